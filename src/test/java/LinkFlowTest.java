/*
 * Runs the two-phone flows on BlueCove's emulated stacks: useEmulator starts or reuses the
 * EmuServer in this JVM, the game runs on one thread-local stack and a bare Menu on another, and
 * the test switches the thread's stack id before each side acts. The host test walks the team and
 * formation exchange, checking each command the peer receives and answering with its own. The
 * other tests cancel a join that finds no game and show the error page when no EmuServer answers.
 * Every test calls dropEmulator in finally, so neither the stacks nor the properties outlive it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.intel.bluetooth.BlueCoveImpl;
import javax.bluetooth.LocalDevice;
import org.junit.Before;
import org.junit.Test;

/**
 * The two-player set-up through GameMidlet: the game hosts (state 31) on one emulated Bluetooth
 * stack, a bare Menu joins it from another (as MenuTest sets them up) and plays the other phone's
 * part with the [value, type] commands that exchangeCommand sends.
 */
public class LinkFlowTest {

    @Before
    public void freshStores() {
        Harness.clearStores();
    }

    @Test(timeout = 90000)
    public void hostTradesTeamsAndFormationsUpToKickOff() throws Exception {
        Harness.useEmulator();
        Menu peer = null;
        try {
            Harness h = toMultiplayer();
            h.choose(1); // Host game
            assertEquals(31, h.task.state);
            // The game's stack was created on this thread by state 29 during toMultiplayer; its id
            // is kept and its address read as the device the peer must find.
            Object gameStack = BlueCoveImpl.getThreadBluetoothStackID();
            String address = LocalDevice.getLocalDevice().getBluetoothAddress();
            // Releasing the thread's stack and asking for a new thread-local one gives the peer
            // Menu a second emulated device.
            BlueCoveImpl.releaseThreadBluetoothStack();
            BlueCoveImpl.useThreadLocalBluetoothStack();
            peer = new Menu();
            assertNotNull(peer.localDevice);
            // The peer's stack becomes the default for threads that have no stack id set.
            BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());

            // the peer joins: inquiry, the game's device, connect
            peer.startInquiry();
            while (peer.status != 0) Thread.sleep(50);
            // Searches the found devices from the last back to the game's address; the loop needs
            // inquiry to have found it.
            int i = peer.getDeviceCount() - 1;
            while (!peer.getDevice(i).getBluetoothAddress().equals(address)) i--;
            assertTrue(peer.connect(false, peer.getDevice(i)));
            peer.open();
            // The thread goes back to the game's stack before ticking the game, which reaches
            // state 11 once the peer has connected.
            BlueCoveImpl.setThreadBluetoothStackID(gameStack);
            h.until(11);

            h.choose(4); // the host's team goes out as [team, 34]
            assertEquals(34, h.task.state);
            // board[406] holds the host's team, the byte the peer must receive first.
            int team = h.task.board[406];
            assertArrayEquals(new byte[] {(byte) team, 34}, next(peer));
            // The peer answers with team 7 as type 34, which lands in board[407] once the game
            // reaches state 36; the host then sends its pick once more.
            peer.send(new byte[] {7, 34}, 2);
            h.until(36);
            assertEquals("the peer's team", 7, h.task.board[407]);
            assertArrayEquals("our pick again", new byte[] {(byte) team, 34}, next(peer));

            // FIRE goes on to state 12, where row 2 sends the formation as type 35.
            h.press(Harness.FIRE);
            assertEquals(12, h.task.state);
            h.choose(2);
            assertEquals(35, h.task.state);
            assertEquals("the first formation message", 35, next(peer)[1]);
            // The peer's formation 2 is stored in board[389] when the game reaches 26, and another
            // type-35 command follows.
            peer.send(new byte[] {2, 35}, 2);
            h.until(26);
            assertEquals("the peer's formation", 2, h.task.board[389]);
            assertEquals(35, next(peer)[1]);
            h.exit();
        } finally {
            if (peer != null) peer.reset();
            Harness.dropEmulator();
        }
    }

    @Test(timeout = 60000)
    public void cancelOnTheTickTheJoinFailsReturnsToMultiplayer() throws Exception {
        Harness.useEmulator();
        Menu peer = null;
        try {
            Harness h = toMultiplayer();
            Object gameStack = BlueCoveImpl.getThreadBluetoothStackID();
            BlueCoveImpl.releaseThreadBluetoothStack();
            BlueCoveImpl.useThreadLocalBluetoothStack();
            peer = new Menu(); // a phone that does not host the game
            // Back on the game's stack before Join is chosen, so the game searches from its own
            // device.
            BlueCoveImpl.setThreadBluetoothStackID(gameStack);
            h.choose(2); // Join game
            h.until(32);
            h.moveTo(1);
            // FIRE is held over the tick that moves to state 42 and starts the join, and is
            // released without a tick, so the test can wait for the join to fail before the next
            // tick runs.
            h.board.keyPressed(Harness.FIRE);
            h.tick(1);
            h.board.keyReleased(Harness.FIRE);
            assertEquals(42, h.task.state);
            // The game's Menu, read by reflection, reports status 0 once its search has ended.
            Menu channel = (Menu) h.taskField("channel");
            while (channel.status != 0) Thread.sleep(50); // no game service there
            // The Quit press lands on the first tick after the failed join and must still lead
            // back to Multiplayer, state 29.
            h.press(Harness.RIGHT_SOFT); // Quit, on the same tick
            assertEquals(29, h.task.state);
            h.exit();
        } finally {
            if (peer != null) peer.reset();
            Harness.dropEmulator();
        }
    }

    @Test(timeout = 30000)
    public void withoutTheEmuServerMultiplayerShowsTheBluetoothError() throws Exception {
        // The socket is closed before the game starts, so the port stays unused.
        java.net.ServerSocket s = new java.net.ServerSocket(0); // a port where no EmuServer listens
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(s.getLocalPort()));
        s.close();
        try {
            Harness h = Harness.toMainMenu();
            h.choose(0);
            h.choose(3);
            // Multiplayer (row 3) gets no Bluetooth stack here and shows state 46.
            assertEquals(46, h.task.state);
            h.exit();
        } finally {
            Harness.dropEmulator();
        }
    }

    /** Main menu to Multiplayer: state 29 builds the game's Menu on this thread's own stack. */
    private static Harness toMultiplayer() throws Exception {
        // From here each thread gets its own stack, so the peer created later on this thread can
        // take another.
        BlueCoveImpl.useThreadLocalBluetoothStack();
        Harness h = Harness.toMainMenu();
        h.choose(0); // New game
        h.choose(3); // Multiplayer
        return h;
    }

    /** The peer's next command, waiting up to 5 s. */
    private static byte[] next(Menu m) throws Exception {
        // 100 polls 50 ms apart make the 5 s; receive returns null while nothing has arrived.
        for (int i = 0; i < 100; i++) {
            byte[] b = m.receive();
            if (b != null) return b;
            Thread.sleep(50);
        }
        throw new AssertionError("no command");
    }
}
