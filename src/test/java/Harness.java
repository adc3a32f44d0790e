/*
 * Runs the game for tests: start launches GameMidlet in MicroEmulator's headless host, cancels the
 * midlet's timer and keeps its task and board, so the game advances only when a test calls tick,
 * press or until on its own thread. The record helpers read and replace the first record of a
 * named record store through the MIDP record store API, and clearStores empties the emulator's
 * store directory between tests. useEmulator and dropEmulator bracket the tests that need an
 * emulated Bluetooth stack by starting an EmuServer once and setting, then clearing, BlueCove's
 * system properties.
 */
import java.io.File;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host, as GameMidlet joins it, then stops its timer
 * so that a test runs the ticks and presses the keys itself.
 */
class Harness {

    /**
     * Key codes handed straight to board.keyPressed and keyReleased: FIRE selects, UP and DOWN
     * move menuCursor, and the two soft keys drive each page's side commands.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Set by start from GameMidlet.instance and the midlet's own fields, so a test reads and
     * writes the live game objects.
     */
    GameMidlet midlet;
    GameLoopTask task;
    Board board;

    /** Removes the record stores of earlier runs. */
    static void clearStores() {
        // Deletes the whole .microemulator tree under the user's home, so each test starts with
        // empty record stores.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory; listFiles
     * returns null for a plain file or a missing path, which ends the recursion, and failed
     * deletes are ignored.
     */
    private static void delete(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        f.delete();
    }

    /** The first record of the game's record store name, or null when it has none (MIDlet running). */
    static byte[] record(String name) throws Exception {
        // Opening with create true makes a missing store come back empty instead of throwing, so a
        // store that was never written gives null.
        RecordStore store = RecordStore.openRecordStore(name, true);
        RecordEnumeration e = store.enumerateRecords(null, null, false);
        byte[] data = e.hasNextElement() ? e.nextRecord() : null;
        e.destroy();
        store.closeRecordStore();
        return data;
    }

    /** Makes data the only record of store name (MIDlet running). */
    static void putRecord(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        RecordEnumeration e = store.enumerateRecords(null, null, false);
        // Every existing record is deleted first, so afterwards the store holds exactly data and
        // record(name) returns it.
        while (e.hasNextElement()) {
            store.deleteRecord(e.nextRecordId());
        }
        e.destroy();
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
    }

    static Harness start() throws Exception {
        // Cleared first, so the instance read after the launch is the one this launch sets and not
        // one left by an earlier test in the same JVM.
        GameMidlet.instance = null;
        // The system class loader makes the host load the same GameMidlet class as the test, so
        // GameMidlet.instance here is the static the midlet sets; the record stores are file
        // backed.
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "GameMidlet"});
        Harness h = new Harness();
        h.midlet = GameMidlet.instance;
        // From here only tick runs task.run, so each test step happens on the test thread in a
        // known order.
        h.midlet.timer.cancel();
        // Timer.cancel does not stop a run already under way, so the short pause lets one finish
        // before the test takes over.
        Thread.sleep(100);
        h.task = h.midlet.task;
        h.board = h.midlet.board;
        return h;
    }

    /** Runs n ticks. */
    void tick(int n) {
        for (int i = 0; i < n; i++) {
            task.run();
        }
    }

    /** Ticks until the game shows state s, waiting on loader threads; fails after 10 s. */
    void until(int s) throws Exception {
        // The 5 ms sleeps give threads the game starts time to finish loading; after 10 s the
        // error reports the state reached.
        long end = System.currentTimeMillis() + 10000;
        while (task.state != s) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + task.state + ", expected " + s);
            }
            tick(1);
            Thread.sleep(5);
        }
    }

    /** Ends the match: sets the clock (matchClock) to the end of each half, ticking until state 1 is left. */
    void finishMatch() {
        // 5400000 ms is 90 minutes: whenever no banner animates (animState 0) the clock is pushed
        // to the end, the next tick ends the half, and after the half-time banner it is pushed
        // again until state 1 is left.
        while (task.state == 1) {
            if (task.animState == 0) {
                task.matchClock = 5400000;
            }
            tick(1);
        }
    }

    /** Presses and releases a key, with a tick after each. */
    void press(int key) {
        // The game sees the key down on one tick and up on the next.
        board.keyPressed(key);
        tick(1);
        board.keyReleased(key);
        tick(1);
    }

    /** A private field of the task. */
    Object taskField(String name) throws Exception {
        // getDeclaredField finds only fields declared in GameLoopTask itself; setAccessible lets
        // tests read private ones such as worker and channel.
        java.lang.reflect.Field f = GameLoopTask.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(task);
    }

    /** Moves the cursor to row r of the current list. */
    void moveTo(int r) {
        // r must be reachable, since the loops run until menuCursor equals r; each step is a full
        // press and release of two ticks.
        while (task.menuCursor > r) {
            press(UP);
        }
        while (task.menuCursor < r) {
            press(DOWN);
        }
    }

    /** Moves the cursor to row r and selects it. */
    void choose(int r) {
        moveTo(r);
        press(FIRE);
    }

    /** Splash to main menu. */
    static Harness toMainMenu() throws Exception {
        Harness h = start();
        h.until(2);
        h.press(FIRE);
        h.until(3);
        return h;
    }

    /** Text of row i of the current screen. */
    String row(int i) {
        return (String) board.items.elementAt(i);
    }

    String[] rows() {
        // copyInto needs an array at least as long as items, hence the size first.
        String[] r = new String[board.items.size()];
        board.items.copyInto(r);
        return r;
    }

    void exit() {
        // Tests exit before restarting so the next start shows what the game saved.
        midlet.exit();
    }

    /**
     * Port of the single EmuServer shared by all tests in this JVM; null until useEmulator first
     * runs.
     */
    private static String emuPort;

    /**
     * Selects BlueCove's emulated stack on the EmuServer of this JVM, started on a free port the
     * first time (a second EmuServer.main in one JVM is ignored, so all tests share this one).
     */
    static void useEmulator() throws Exception {
        if (emuPort == null) {
            // Port 0 makes the system pick a free port, which is read and released for the
            // EmuServer to bind.
            java.net.ServerSocket s = new java.net.ServerSocket(0);
            emuPort = String.valueOf(s.getLocalPort());
            s.close();
            com.intel.bluetooth.emu.EmuServer.main(new String[] {"--port", emuPort}); // about 2 s
        }
        // These select BlueCove's emulator stack and point it at the registry of this JVM's
        // EmuServer.
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", emuPort);
    }

    /** Closes the BlueCove stacks, so later tests in this JVM see no Bluetooth stack. */
    static void dropEmulator() {
        // Stacks are shut down before the default thread stack id and the stack property are
        // cleared.
        com.intel.bluetooth.BlueCoveImpl.shutdown();
        com.intel.bluetooth.BlueCoveImpl.setDefaultThreadBluetoothStackID(null);
        System.clearProperty("bluecove.stack");
    }
}
