/*
 * Keeps one Bluetooth link between two phones and moves byte frames over it. A guest calls
 * startInquiry, waits for status 0, picks an index from the device list, then calls connect(false,
 * device) and open(); a host calls connect(true, null). Every attempt runs as Job threads tagged
 * with gen, and disconnect bumps gen, so threads and callbacks of an old attempt drop their
 * results. Once the status is CONNECTED, a READ job splits incoming frames into the command and
 * state queues that receive() and transfer() take from under the object lock.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * The two-player link over Bluetooth serial (btspp). The host accepts one guest; the guest runs an
 * inquiry, picks a device, searches the game service and connects. Frames on the stream are
 * kind:u8 (command or state), length:u16, payload; a reader thread queues them by kind.
 */
public class Menu {
    /**
     * Status values are bits; only CONNECTED is tested with &, the others as whole values.
     */
    static final int INQUIRY = 1, CONNECTING = 4, ACCEPTING = 8, CONNECTED = 0x200;
    /**
     * ACCEPT..NAMES are Job kinds and CMD, STATE frame kinds; CLIENT and CMD share 1 in these two
     * different uses.
     */
    static final int ACCEPT = 0, CLIENT = 1, READ = 2, NAMES = 3, CMD = 1, STATE = 2;
    /**
     * The host registers this service and the guest searches for it, so both sides must use the
     * same UUID.
     */
    static final UUID SERVICE = new UUID("6b2f0a1e3c4d4e5f8a9b0c1d2e3f4a5b", false);

    /** The local device; null when there is no Bluetooth stack. */
    public LocalDevice localDevice;
    /** 0 idle, finished or failed; other values busy; CONNECTED when the link is up. */
    public volatile int status;
    /** Connection attempts left; 0 after a local stack error. */
    public int retries;
    /** Seconds transfer() waits for the peer's frame. */
    public int timeout = 5;
    /** Written by the game, not read. */
    public int slotValueReset;

    private DiscoveryAgent agent;
    private final Vector devices = new Vector(), names = new Vector();
    private final Vector commands = new Vector(), states = new Vector();
    private StreamConnectionNotifier notifier;
    private StreamConnection conn;
    private DataInputStream in;
    private DataOutputStream out;
    private RemoteDevice target;
    private Job job;
    private long deadline;
    private int gen; // bumped by disconnect, so threads of an older attempt change nothing

    public Menu() {
        try {
            // getLocalDevice throws when there is no stack; agent then stays null, and
            // startInquiry returns before using it.
            localDevice = LocalDevice.getLocalDevice();
            agent = localDevice.getDiscoveryAgent();
        } catch (Throwable t) {
            localDevice = null;
        }
    }

    /** Cancels everything and forgets the device list. */
    public void reset() {
        disconnect();
        synchronized (this) {
            devices.removeAllElements();
            names.removeAllElements();
        }
    }

    /** Cancels the inquiry, service search, notifier and link; status 0. */
    public void disconnect() {
        Job j;
        Object[] open;
        synchronized (this) {
            gen++;
            status = 0;
            deadline = 0;
            commands.removeAllElements();
            states.removeAllElements();
            j = job;
            job = null;
            open = new Object[] { in, out, notifier, conn }; // streams too, or the link stays up
            notifier = null;
            conn = null;
            in = null;
            out = null;
            // Wakes a transfer() that is waiting, so it returns null at once now that the queues
            // are empty.
            notifyAll();
        }
        if (j != null) {
            try {
                // The job is the listener the inquiry was started with; a service search is
                // cancelled only if it got an id.
                agent.cancelInquiry(j);
                if (j.search > 0) agent.cancelServiceSearch(j.search);
            } catch (Throwable t) {
            }
        }
        // Closing happens outside the lock, so a slow close does not hold up other callers.
        for (int i = 0; i < open.length; i++) close(open[i]);
    }

    /** Guest: starts the device inquiry; status returns to 0 once the names are known. */
    public void startInquiry() {
        // The old device list is cleared, so indices refer only to this inquiry.
        reset();
        Job j = new Job(NAMES);
        synchronized (this) {
            if (agent == null) return;
            status = INQUIRY;
            job = j;
        }
        try {
            // The job collects devices in deviceDiscovered; inquiryCompleted runs it as a NAMES
            // thread that fills in the names, then sets status 0.
            agent.startInquiry(DiscoveryAgent.GIAC, j);
        } catch (Throwable t) {
            status = 0;
        }
    }

    /** Host (true, null): opens the notifier and accepts in a thread. Guest: arms open() for device. */
    public boolean connect(boolean host, RemoteDevice device) {
        disconnect();
        if (localDevice == null) return false;
        if (!host) {
            if (device == null) return false;
            target = device;
            // The CLIENT job gets three tries at Connector.open.
            retries = 3;
            status = CONNECTING;
            return true;
        }
        try {
            // Being discoverable lets the guest's inquiry find this device; a failure is ignored.
            localDevice.setDiscoverable(DiscoveryAgent.GIAC);
        } catch (Throwable t) {
        }
        try {
            notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + SERVICE
                    + ";name=Football;authenticate=false;encrypt=false");
        } catch (Throwable t) {
            return false;
        }
        status = ACCEPTING;
        start(ACCEPT);
        return true;
    }

    /** Guest: service search and connection in a thread. */
    public void open() {
        if (status == CONNECTING) start(CLIENT);
    }

    /** Arms a deadline for timedOut(); does not block. */
    public void waitFor(int ms) {
        deadline = System.currentTimeMillis() + ms;
    }

    /** True when the deadline passed without a link. */
    public boolean timedOut() {
        // After waitFor(10000), this turns true 10 s later unless the link is up; a deadline of 0,
        // set by disconnect, never times out.
        return (status & CONNECTED) == 0 && deadline != 0 && System.currentTimeMillis() > deadline;
    }

    public int getDeviceCount() {
        // Names arrive one by one in device order, so name i belongs to getDevice(i), and the
        // count can lag behind devices while names resolve.
        return names.size();
    }

    public String getDeviceName(int i) {
        return (String) names.elementAt(i);
    }

    public RemoteDevice getDevice(int i) {
        return (RemoteDevice) devices.elementAt(i);
    }

    /** Sends one command. */
    public void send(byte[] b, int len) {
        write(CMD, b, len);
    }

    /** The next command, or null; never blocks. */
    public synchronized byte[] receive() {
        return take(commands);
    }

    /** Sends this tick's frame, then takes the peer's next one; null on timeout or a lost link. */
    public byte[] transfer(byte[] frame) {
        // Both peers send first and then wait, so neither blocks the other; with timeout 5 the
        // wait is at most 5000 ms.
        write(STATE, frame, frame.length);
        long end = System.currentTimeMillis() + timeout * 1000L;
        synchronized (this) {
            try {
                // The wait also ends when the status drops, which idle and disconnect signal with
                // notifyAll.
                while (states.isEmpty() && (status & CONNECTED) != 0) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) break;
                    wait(left);
                }
            } catch (InterruptedException e) {
            }
            // A frame that came in just as the time ran out is still returned; otherwise null.
            return take(states);
        }
    }

    private byte[] take(Vector q) {
        if (q.isEmpty()) return null;
        byte[] b = (byte[]) q.elementAt(0);
        q.removeElementAt(0);
        return b;
    }

    private void write(int kind, byte[] b, int len) {
        DataOutputStream o;
        int g;
        synchronized (this) {
            o = out;
            g = gen;
        }
        // With no link the frame is dropped.
        if (o == null) return;
        byte[] f = new byte[len + 3];
        f[0] = (byte) kind;
        // The length goes big-endian in two bytes: 300 gives 1 and 44.
        f[1] = (byte) (len >> 8);
        f[2] = (byte) len;
        System.arraycopy(b, 0, f, 3, len);
        try {
            o.write(f);
            o.flush();
        } catch (Throwable t) {
            // A failed write ends the attempt only if it is still the current one.
            idle(g);
        }
    }

    private synchronized void start(int kind) {
        new Thread(new Job(kind)).start();
    }

    /** Status 0 if attempt g is still the current one. */
    private synchronized void idle(int g) {
        if (g == gen) {
            status = 0;
            notifyAll();
        }
    }

    /** Takes a new link for attempt g and starts its reader. */
    private void attach(int g, StreamConnection c) {
        Connection n = null;
        synchronized (this) {
            // A link that arrives after a disconnect or a newer attempt is not taken and is closed
            // below.
            if (g == gen) {
                try {
                    in = c.openDataInputStream();
                    out = c.openDataOutputStream();
                    conn = c;
                    c = null;
                    n = notifier; // one guest only
                    notifier = null;
                    status = CONNECTED;
                    // The reader starts inside the lock, after in is set, so it reads this link's
                    // stream.
                    start(READ);
                } catch (Throwable t) {
                    status = 0;
                }
            }
        }
        // c is null once taken, so only a link that was not taken gets closed here.
        close(c);
        close(n);
    }

    private static void close(Object x) {
        try {
            if (x instanceof Connection) ((Connection) x).close();
            else if (x instanceof InputStream) ((InputStream) x).close();
            else if (x instanceof OutputStream) ((OutputStream) x).close();
        } catch (Throwable t) {
        }
    }

    private void work(Job j) {
        int g = j.gen;
        try {
            if (j.kind == ACCEPT) {
                // acceptAndOpen blocks until a guest connects, or throws once disconnect closes
                // the notifier, which ends in idle.
                attach(g, notifier.acceptAndOpen());
                return;
            } else if (j.kind == READ) {
                DataInputStream i = in;
                // Reads frames until the end of the stream or an error; idle below then ends the
                // status.
                for (int k; (k = i.read()) >= 0;) {
                    byte[] b = new byte[i.readUnsignedShort()];
                    i.readFully(b);
                    synchronized (this) {
                        // Frames that arrive after a disconnect are dropped.
                        if (g != gen) return;
                        (k == CMD ? commands : states).addElement(b);
                        notifyAll();
                    }
                }
            } else if (j.kind == NAMES) {
                for (int d = 0; d < devices.size(); d++) {
                    RemoteDevice r = (RemoteDevice) devices.elementAt(d);
                    String s = null;
                    try {
                        // false lets the stack use a name it already knows instead of asking the
                        // device; without a name the address is used.
                        s = r.getFriendlyName(false);
                    } catch (Throwable t) {
                    }
                    if (s == null || s.length() == 0) s = r.getBluetoothAddress();
                    synchronized (this) {
                        if (g != gen) return;
                        names.addElement(s);
                    }
                }
            } else {
                synchronized (this) {
                    // Stored so that disconnect can cancel this service search.
                    job = j;
                }
                j.search = agent.searchServices(null, new UUID[] { SERVICE }, target, j);
                synchronized (j) {
                    while (!j.done && g == gen) j.wait(200);
                }
                if (j.record != null) {
                    String url = j.record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT,
                            false);
                    while (retries > 0 && g == gen) {
                        try {
                            attach(g, (StreamConnection) Connector.open(url));
                            return;
                        } catch (BluetoothStateException e) {
                            retries = 0;
                        } catch (Throwable t) {
                            retries--;
                        }
                    }
                }
            }
        } catch (BluetoothStateException e) {
            retries = 0;
        } catch (Throwable t) {
        }
        // Every path that did not attach a link ends here with status 0 for this attempt.
        idle(g);
    }

    /** A background task of one attempt; also the listener of its inquiry or service search. */
    private class Job implements Runnable, DiscoveryListener {
        final int kind, gen;
        int search;
        boolean done;
        ServiceRecord record;

        Job(int kind) {
            this.kind = kind;
            this.gen = Menu.this.gen;
        }

        public void run() {
            work(this);
        }

        public void deviceDiscovered(RemoteDevice d, DeviceClass c) {
            synchronized (Menu.this) {
                // Duplicates and devices reported to an old attempt are ignored.
                if (gen == Menu.this.gen && !devices.contains(d)) devices.addElement(d);
            }
        }

        public void inquiryCompleted(int type) {
            // The same Job then runs as its own thread; its kind is NAMES.
            new Thread(this).start(); // resolves the names (kind NAMES)
        }

        public void servicesDiscovered(int id, ServiceRecord[] r) {
            // Only the first record found is kept.
            if (r.length > 0) record = r[0];
        }

        public synchronized void serviceSearchCompleted(int id, int code) {
            done = true;
            notifyAll();
        }
    }
}
