/*
 * Drives two Menu instances against each other over the emulated Bluetooth stack. One Menu opens a
 * notifier as host. The other runs an inquiry, finds the host's address among the discovered
 * devices and connects. Each Menu is built on its own thread-local stack, and the current thread's
 * stack ID is switched before each call so that host calls run on the host's stack and guest calls
 * on the guest's. Once both sides show the linked status bit, the test checks command order,
 * paired transfers and how quickly the host sees the guest leave.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.intel.bluetooth.BlueCoveImpl;
import org.junit.Test;

/**
 * Host and guest Menu on the BlueCove emulator in one JVM: the EmuServer runs in-process on a free
 * port, each Menu gets its own emulated device through BlueCove's thread-local stacks. The guest's
 * stack is the default one, so the threads that Menu starts (which have no stack) use it.
 */
public class MenuTest {

    @Test(timeout = 60000)
    public void guestFindsHostAndLinkKeepsOrder() throws Exception {
        Harness.useEmulator(); // one EmuServer per JVM, shared with LinkFlowTest
        try {
            link();
        } finally { // later tests in this JVM see no Bluetooth stack again
            Harness.dropEmulator();
        }
    }

    /**
     * Each useThreadLocalBluetoothStack and release pair gives the next Menu its own stack. The ID
     * is captured right after construction so it can be reinstated before that side's later calls.
     */
    private void link() throws Exception {
        BlueCoveImpl.useThreadLocalBluetoothStack();
        final Menu host = new Menu();
        assertNotNull(host.localDevice);
        Object hostStack = BlueCoveImpl.getThreadBluetoothStackID();
        BlueCoveImpl.releaseThreadBluetoothStack();
        BlueCoveImpl.useThreadLocalBluetoothStack();
        final Menu guest = new Menu();
        assertNotNull(guest.localDevice);
        Object guestStack = BlueCoveImpl.getThreadBluetoothStackID();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(guestStack);
        BlueCoveImpl.setThreadBluetoothStackID(hostStack); // the host's notifier is opened on its stack
        assertTrue(host.connect(true, null));
        BlueCoveImpl.setThreadBluetoothStackID(guestStack);

        // guest: inquiry, pick the host, connect
        guest.startInquiry();
        // startInquiry leaves status non-zero while discovery runs. The loop polls until it is
        // back to zero and relies on the 60-second test timeout if it never is.
        assertTrue(guest.status != 0);
        while (guest.status != 0) Thread.sleep(50);
        // Scans the discovered devices from the last one down for the host's address. i ends at -1
        // when the host is absent, which the assertion rejects, and the host must also have a
        // non-empty name.
        int i = guest.getDeviceCount() - 1;
        String address = host.localDevice.getBluetoothAddress();
        while (i >= 0 && !guest.getDevice(i).getBluetoothAddress().equals(address)) i--;
        assertTrue(i >= 0 && guest.getDeviceName(i).length() > 0);
        assertTrue(guest.connect(false, guest.getDevice(i)));
        guest.open();
        guest.waitFor(10000);
        // The mask is ANDed into both statuses, so the loop ends only when each side has bit 0x200
        // set. waitFor(10000) arms the deadline that timedOut checks on every pass.
        while ((guest.status & host.status & 0x200) == 0) {
            assertFalse(guest.timedOut());
            Thread.sleep(20);
        }

        // commands: in order, never blocking, apart from the match frames
        assertNull(host.receive());
        // Two commands from the guest and one from the host are queued before the transfers. The
        // later receive checks show that they come out in send order, untouched by the interleaved
        // transfers, and that an empty queue gives null.
        guest.send(new byte[] { 3, 34 }, 2);
        guest.send(new byte[] { 1, 26 }, 2);
        host.send(new byte[] { 5, 34 }, 2);
        final int n = 20;
        final byte[][] atGuest = new byte[n][];
        // A transfer waits for the other side's matching transfer, so the guest's run on a second
        // thread while this thread drives the host. In round k, 18 bytes are exchanged for 332
        // bytes, and the offset k makes every round's content distinct.
        Thread g = new Thread(new Runnable() {
            public void run() {
                for (int k = 0; k < n; k++) atGuest[k] = guest.transfer(fill(18, k));
            }
        });
        g.start();
        for (int k = 0; k < n; k++) assertArrayEquals(fill(18, k), host.transfer(fill(332, k)));
        g.join();
        for (int k = 0; k < n; k++) assertArrayEquals(fill(332, k), atGuest[k]);
        assertArrayEquals(new byte[] { 3, 34 }, host.receive());
        assertArrayEquals(new byte[] { 1, 26 }, host.receive());
        assertNull(host.receive());
        assertArrayEquals(new byte[] { 5, 34 }, guest.receive());

        // the guest quits: the host's transfer returns null at once, not after the timeout
        guest.reset();
        long t = System.currentTimeMillis();
        assertNull(host.transfer(fill(332, 0)));
        assertTrue(System.currentTimeMillis() - t < 2000);
        assertEquals(0, host.status & 0x200);
        host.reset();
    }

    /**
     * Each byte is value + k cut to a byte, so it wraps at 256: fill(3, 254) gives {-2, -1, 0}.
     */
    static byte[] fill(int length, int value) {
        byte[] b = new byte[length];
        for (int k = 0; k < length; k++) b[k] = (byte) (value + k);
        return b;
    }
}
