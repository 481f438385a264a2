package kettle;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Wi-Fi kettle and its cloud server, written for this project (neither can be
 * had). It listens on 127.0.0.1 only: UDP 7681 (search 0x02, smart-config credentials from the
 * IoTManagerNative stand-in, answered with the 0x01 finish report; both replies go to the
 * asker's address on UDP port 2003), TCP 7681 (the kettle on the home Wi-Fi) and TCP 5003 (the
 * cloud server, the same kettle plus the 0x20 user-info upload: its "Key=Value" lines are parsed,
 * and Command=UserInfo with a non-empty User keeps that user's nick, QQ and e-mail and is answered
 * Result=OK; anything else gets Result=Error and keeps nothing). It has its own encoder and
 * decoder of the frames described at the top of src/main/jni/framehandle_jni.c, real state and
 * a simple heating model: the temperature rises 15 degrees every 250 ms to the target, then the
 * boiled event and keep-warm or idle; one purify minute passes as one second. State changes are
 * reported unprompted with 0xF0 to every TCP connection.
 *
 * Run: java stubs/kettle/KettleStandIn.java [--id HEX10] [--password 6chars] [--protocol 1|2]
 * then type "event N" (e.g. event 9 for SOS, event 2 for dry boil), "state" or "quit".
 * Tests: new KettleStandIn(id, password, protocol).start() ... stop().
 */
public class KettleStandIn {
    public static final int KETTLE_PORT = 7681;
    public static final int SERVER_PORT = 5003;
    public static final int APP_UDP_PORT = 2003;
    private static final int TICK_MS = 250;
    private static final int STEP = 15;
    private static final int ROOM_TEMPERATURE = 25;
    /** pause after each TCP frame, so the app's single read() never sees two frames */
    private static final int FRAME_PAUSE_MS = 60;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final byte[] id;
    private final int protocol;
    private String password;
    private boolean verbose = false;

    // state of the kettle, guarded by this
    private int temperature = ROOM_TEMPERATURE, status = 0, statusData = 0, event = 0;
    private int modeId = 0, dest = 0, keepWarm = 0, isBoil = 0, purify = 0;
    private final byte[] modeName = new byte[48];
    private int timingHour = 0, timingMinute = 0, purifyTicks = 0;
    private long timingAt = 0, runStart = 0;
    private boolean timedRun = false;
    private int lastCmd = -1;
    private byte[] lastAppUid = new byte[6];
    private String wifiSsid = "", wifiPassword = "";
    private long lastFinishReport = 0;
    /** the cloud server's user records from 0x20 uploads: User -> {Nick, QQ, Email} */
    private final Map<String, String[]> users = new HashMap<String, String[]>();

    private volatile boolean running = false;
    private DatagramSocket udp;
    private ServerSocket kettleServer, cloudServer;
    private Timer timer;
    /** held while a state change is turned into frames and sent, so frames leave in the order of the changes */
    private final Object order = new Object();
    private final List<Conn> conns = new CopyOnWriteArrayList<Conn>();

    public KettleStandIn(String idHex, String password, int protocol) {
        this.id = new byte[5];
        for (int i = 0; i < 5; i++) {
            id[i] = (byte) Integer.parseInt(idHex.substring(2 * i, 2 * i + 2), 16);
        }
        this.password = password;
        this.protocol = protocol;
    }

    public static void main(String[] args) throws Exception {
        String idHex = "0A0B0C0D0E", pwd = "123456";
        int proto = 1;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--id")) idHex = args[i + 1];
            else if (args[i].equals("--password")) pwd = args[i + 1];
            else if (args[i].equals("--protocol")) proto = Integer.parseInt(args[i + 1]);
        }
        KettleStandIn k = new KettleStandIn(idHex, pwd, proto);
        k.verbose = true;
        k.start();
        System.out.println("kettle " + idHex + " (protocol " + proto + ", password " + pwd + ") on 127.0.0.1: UDP/TCP "
                + KETTLE_PORT + ", server TCP " + SERVER_PORT + ". Commands: event N | state | quit");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("event") && w.length > 1) k.raiseEvent(Integer.parseInt(w[1]));
            else if (w[0].equals("state")) System.out.println(k.describe());
            else if (w[0].equals("quit")) break;
        }
        k.stop();
    }

    // ---------------------------------------------------------------- API for tests and console

    public synchronized void start() throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        // the ports may be held for a moment by the connections of a stand-in just stopped
        for (int attempt = 1; ; attempt++) {
            try {
                udp = new DatagramSocket(null);
                udp.setReuseAddress(true);
                udp.bind(new InetSocketAddress(lo, KETTLE_PORT));
                kettleServer = listen(lo, KETTLE_PORT);
                cloudServer = listen(lo, SERVER_PORT);
                break;
            } catch (IOException e) {
                stop();
                if (attempt == 30) throw e;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
        running = true;
        final DatagramSocket sock = udp;
        thread(new Runnable() { public void run() { udpLoop(sock); } });
        accept(kettleServer, false);
        accept(cloudServer, true);
        timer = new Timer("kettle-heating", true);
        timer.schedule(new TimerTask() { public void run() { synchronized (order) { tick(); } } }, TICK_MS, TICK_MS);
    }

    public void stop() {
        running = false;
        if (timer != null) timer.cancel();
        timer = null;
        close(udp);
        close(kettleServer);
        close(cloudServer);
        udp = null;
        kettleServer = null;
        cloudServer = null;
        for (Conn c : conns) c.close();
        conns.clear();
    }

    /** an event as the kettle would raise it (2 dry boil, 3 slow heating and 4 fault end a heating run) */
    public void raiseEvent(int type) {
        synchronized (order) {
            byte[] report;
            synchronized (this) {
                event = type;
                if ((type == 2 || type == 3 || type == 4) && (status == 1 || status == 7)) status = 0;
                report = reportFrame();
            }
            sendAll(report);
        }
    }

    public synchronized int getTemperature() { return temperature; }
    public synchronized int getStatus() { return status; }
    public synchronized int getEvent() { return event; }
    public synchronized int getDestTemperature() { return dest; }
    public synchronized int getModeId() { return modeId; }
    /** command code of the last TCP command received (0xA0 ...), -1 before any */
    public synchronized int getLastCmd() { return lastCmd; }
    public synchronized String getPassword() { return password; }
    public synchronized String getWifiSsid() { return wifiSsid; }
    public synchronized String getWifiPassword() { return wifiPassword; }
    /** the record kept for a user by the last accepted 0x20 upload: {nick, QQ, e-mail}, or null */
    public synchronized String[] getUserRecord(String user) { return users.get(user); }
    /** phones connected to the server port (cloud) or to the kettle port */
    public int getConnectionCount(boolean cloud) {
        int n = 0;
        for (Conn c : conns) if (c.cloud == cloud) n++;
        return n;
    }

    public synchronized String describe() {
        return String.format("status %d, %d℃ -> %d, mode %d, event %d, keep %d, boil %d, purify %d, timing %02d:%02d, wifi '%s', clients %d",
                status, temperature, dest, modeId, event, keepWarm, isBoil, purify, timingHour, timingMinute, wifiSsid, conns.size());
    }

    // ---------------------------------------------------------------- frames

    static int crc16(byte[] b, int n) {
        int c = 0xFFFF;
        for (int i = 0; i < n; i++) {
            c ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? (c >>> 1) ^ 0xA001 : c >>> 1;
        }
        return c;
    }

    static boolean crcOk(byte[] f, int n) {
        return n >= 4 && crc16(f, n - 2) == ((f[n - 2] & 0xFF) << 8 | (f[n - 1] & 0xFF));
    }

    static byte[] seal(ByteArrayOutputStream o) {
        byte[] b = o.toByteArray();
        int c = crc16(b, b.length);
        o.write(c >> 8);
        o.write(c);
        return o.toByteArray();
    }

    private static int modeLen(boolean v1) { return v1 ? 17 : 55; }

    /** whole length of a command frame the app sends, by its code; -1 for an unknown code */
    private static int commandLength(int cmd, boolean v1) {
        switch (cmd) {
            case 0xA0: return 39;
            case 0xA1: return 33;
            case 0xB0: case 0xB1: case 0xD0: case 0xD1: return 21;
            case 0xC0: return 19 + modeLen(v1) + 2;
            case 0xC1: return 19 + modeLen(v1) + 5 + 2;
            default: return -1;
        }
    }

    /** AckWorkingInfo in this kettle's protocol */
    private void writeInfo(ByteArrayOutputStream o) {
        boolean v1 = protocol == 1;
        int max = v1 ? 12 : 48, len = 0;
        while (len < max && modeName[len] != 0) len++;
        o.write(modeId >> 8);
        o.write(modeId);
        o.write(len);
        o.write(modeName, 0, len);
        for (int i = len; i < max; i++) o.write(0);
        o.write(dest);
        o.write(keepWarm);
        if (!v1) {
            o.write(isBoil);
            o.write(purify);
        }
        o.write(timingHour);
        o.write(timingMinute);
        o.write(temperature);
        o.write(heatTarget());
        long used = status == 0 || runStart == 0 ? 0 : (System.currentTimeMillis() - runStart) / 60000;
        o.write((int) (used / 60));
        o.write((int) (used % 60));
        o.write(status);
        o.write(statusData >> 8);
        o.write(statusData);
        o.write(event);
        o.write(0);
        o.write(0);
    }

    private byte[] ack(int cmd, byte[] f, int st, boolean withInfo) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(protocol);
        o.write(cmd);
        o.write(f, 2, 17);
        o.write(st);
        if (cmd == 0xB1) o.write(id, 0, 5);
        else if (withInfo) writeInfo(o);
        return seal(o);
    }

    private byte[] reportFrame() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(protocol);
        o.write(0xF0);
        o.write(id, 0, 5);
        o.write(lastAppUid, 0, 6);
        for (int i = 0; i < 6; i++) o.write(0);
        writeInfo(o);
        return seal(o);
    }

    private byte[] idAndIpFrame(int cmd, DatagramSocket udp) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(protocol);
        o.write(cmd);
        o.write(id, 0, 5);
        byte[] ip = udp.getLocalAddress().getAddress();
        o.write(ip, 0, 4);
        return seal(o);
    }

    // ---------------------------------------------------------------- commands

    /** one received TCP frame; returns the reply, or null */
    private synchronized byte[] handle(byte[] f, boolean cloud) {
        int cmd = f[1] & 0xFF;
        if (cmd == 0x20) {
            if (!cloud) return null;
            lastCmd = cmd;
            Map<String, String> kv = new HashMap<String, String>();
            for (String line : new String(f, 2, f.length - 2, UTF8).split("\r\n")) {
                int eq = line.indexOf('=');
                if (eq > 0) kv.put(line.substring(0, eq), line.substring(eq + 1));
            }
            String user = kv.get("User");
            boolean ok = "UserInfo".equals(kv.get("Command")) && user != null && !user.isEmpty();
            if (ok) users.put(user, new String[] {kv.get("Nick"), kv.get("QQ"), kv.get("Email")});
            log("user info " + (ok ? "kept: " : "refused: ") + kv);
            byte[] text = (ok ? "Result=OK\r\n\r\n" : "Result=Error\r\n\r\n").getBytes(UTF8);
            byte[] r = new byte[text.length + 2];
            r[0] = 1;
            r[1] = 0x20;
            System.arraycopy(text, 0, r, 2, text.length);
            return r;
        }
        if (!crcOk(f, f.length)) {
            log(String.format("0x%02X refused: bad CRC", cmd));
            return null;
        }
        lastCmd = cmd;
        boolean v1 = f[0] == 1;
        int st = !Arrays.equals(Arrays.copyOfRange(f, 2, 7), id) ? 1
                : !Arrays.equals(Arrays.copyOfRange(f, 13, 19), password.getBytes(UTF8)) ? 2 : 0;
        if (st == 0) lastAppUid = Arrays.copyOfRange(f, 7, 13);
        byte[] reply;
        switch (cmd) {
            case 0xA1:
                if (st == 0 && !Arrays.equals(Arrays.copyOfRange(f, 19, 25), password.getBytes(UTF8))) st = 2;
                if (st == 0) password = new String(f, 25, 6, UTF8);
                reply = ack(cmd, f, st, false);
                break;
            case 0xC0:
            case 0xC1:
                if (st == 0 && status != 0) st = 8;
                if (st == 0) startRun(f, v1, cmd == 0xC1);
                reply = ack(cmd, f, st, true);
                break;
            case 0xD0:
            case 0xD1:
                if (st == 0) {
                    status = 0;
                    statusData = 0;
                    event = 0;
                }
                reply = ack(cmd, f, st, true);
                break;
            default: // 0xA0 register, 0xB0 working info / heartbeat, 0xB1 product data
                reply = ack(cmd, f, st, cmd != 0xA0);
        }
        log(String.format("0x%02X -> status %d; %s", cmd, st, describe()));
        return reply;
    }

    private void startRun(byte[] f, boolean v1, boolean timing) {
        int p = 19, max = v1 ? 12 : 48;
        modeId = (short) ((f[p] & 0xFF) << 8 | (f[p + 1] & 0xFF));
        int len = Math.min(f[p + 2] & 0xFF, max);
        Arrays.fill(modeName, (byte) 0);
        System.arraycopy(f, p + 3, modeName, 0, len);
        p += 3 + max;
        dest = f[p++] & 0xFF;
        keepWarm = f[p++];
        isBoil = v1 ? 0 : f[p++];
        purify = v1 ? 0 : f[p++];
        event = 0;
        timedRun = timing;
        runStart = System.currentTimeMillis();
        if (timing) {
            timingHour = f[p];
            timingMinute = f[p + 1];
            // the delay is the target time minus the phone's time (SystemTime Day Hour Minute)
            int minutes = ((timingHour * 60 + timingMinute) - (f[p + 3] * 60 + f[p + 4]) + 1440) % 1440;
            timingAt = runStart + minutes * 60000L;
            status = 4;
            statusData = minutes;
        } else {
            status = 1;
            statusData = 255;
        }
    }

    /** V1 heats to the set temperature; the new protocol boils first when isBoil is set */
    private int heatTarget() {
        return isBoil != 0 ? 100 : dest;
    }

    private void tick() {
        byte[] report = null;
        synchronized (this) {
            int[] before = {temperature, status, statusData, event};
            if (status == 4) {
                long left = timingAt - System.currentTimeMillis();
                statusData = (int) ((left + 59999) / 60000);
                if (left <= 0) {
                    status = 1;
                    statusData = 255;
                }
            } else if (status == 1) {
                if (temperature < heatTarget()) {
                    temperature = Math.min(heatTarget(), temperature + STEP);
                } else {
                    event = timedRun ? 7 : 5;
                    purifyTicks = purify * 1000 / TICK_MS;
                    status = isBoil != 0 && purify > 0 ? 7 : keepWarm != 0 ? 2 : 0;
                }
            } else if (status == 7) {
                if (--purifyTicks <= 0) status = keepWarm != 0 ? 2 : 0;
            } else if (status == 2 && temperature > dest) {
                temperature = Math.max(dest, temperature - STEP);
            }
            if (!Arrays.equals(before, new int[]{temperature, status, statusData, event})) {
                report = reportFrame();
            }
        }
        if (report != null) sendAll(report);
    }

    // ---------------------------------------------------------------- transport

    private void udpLoop(DatagramSocket udp) {
        byte[] buf = new byte[1024];
        while (running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(p);
            } catch (IOException e) {
                break;
            }
            byte[] reply = null;
            int n = p.getLength();
            String text = new String(buf, 0, n, UTF8);
            synchronized (this) {
                if (text.startsWith("SMARTCONNECTION\n")) {
                    String[] w = text.split("\n", -1);
                    wifiSsid = w.length > 1 ? w[1] : "";
                    wifiPassword = w.length > 2 ? w[2] : "";
                    // the kettle joins the Wi-Fi and reports once, not for every repeated packet
                    if (System.currentTimeMillis() - lastFinishReport > 2000) {
                        lastFinishReport = System.currentTimeMillis();
                        reply = idAndIpFrame(0x01, udp);
                        log("smart config: joined '" + wifiSsid + "'");
                    }
                } else if (n == 9 && buf[1] == 0x02 && crcOk(buf, n)) {
                    byte[] asked = Arrays.copyOfRange(buf, 2, 7);
                    if (Arrays.equals(asked, id) || Arrays.equals(asked, new byte[]{-1, -1, -1, -1, -1})) {
                        reply = idAndIpFrame(0x02, udp);
                        log("search from " + p.getAddress().getHostAddress());
                    }
                }
            }
            if (reply != null) {
                try {
                    udp.send(new DatagramPacket(reply, reply.length, p.getAddress(), APP_UDP_PORT));
                } catch (IOException e) {
                    log("udp send: " + e);
                }
            }
        }
    }

    private static ServerSocket listen(InetAddress lo, int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(lo, port));
        return s;
    }

    private void accept(final ServerSocket server, final boolean cloud) {
        thread(new Runnable() {
            public void run() {
                while (running) {
                    try {
                        final Conn c = new Conn(server.accept(), cloud);
                        conns.add(c);
                        thread(new Runnable() { public void run() { serve(c, cloud); } });
                    } catch (IOException e) {
                        break;
                    }
                }
            }
        });
    }

    private void serve(Conn c, boolean cloud) {
        try {
            DataInputStream in = new DataInputStream(c.socket.getInputStream());
            while (running) {
                byte[] f = readFrame(in);
                synchronized (order) {
                    byte[] reply = f == null ? null : handle(f, cloud);
                    if (reply != null) {
                        c.send(reply);
                        // a changed state also goes to the other phones, after this ack
                        int cmd = f[1] & 0xFF;
                        if (reply.length > 20 && reply[19] == 0 && (cmd == 0xC0 || cmd == 0xC1 || cmd == 0xD0 || cmd == 0xD1)) {
                            byte[] report;
                            synchronized (this) {
                                report = reportFrame();
                            }
                            sendAll(report);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // the phone went away
        } finally {
            conns.remove(c);
            c.close();
        }
    }

    /** reads one frame: its length follows from its protocol id and command code */
    private static byte[] readFrame(DataInputStream in) throws IOException {
        int proto = in.readUnsignedByte(), cmd = in.readUnsignedByte();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(proto);
        o.write(cmd);
        if (cmd == 0x20) { // text up to an empty line, no CRC
            int a = 0, b = 0, c = 0, d;
            while ((d = in.readUnsignedByte()) >= 0) {
                o.write(d);
                if (a == '\r' && b == '\n' && c == '\r' && d == '\n') break;
                a = b;
                b = c;
                c = d;
            }
            return o.toByteArray();
        }
        int n = commandLength(cmd, proto == 1);
        if (n < 0) {
            in.skip(in.available());
            return null;
        }
        byte[] f = new byte[n];
        f[0] = (byte) proto;
        f[1] = (byte) cmd;
        in.readFully(f, 2, n - 2);
        return f;
    }

    private void sendAll(byte[] frame) {
        for (Conn c : conns) {
            try {
                c.send(frame);
            } catch (IOException e) {
                conns.remove(c);
                c.close();
            }
        }
    }

    private void log(String s) {
        if (verbose) System.out.println(s);
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r, "kettle-stand-in");
        t.setDaemon(true);
        t.start();
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    /** one TCP connection of a phone; each frame is one write, followed by a short pause */
    private static class Conn {
        final Socket socket;
        final OutputStream out;
        final boolean cloud;

        Conn(Socket s, boolean cloud) throws IOException {
            socket = s;
            this.cloud = cloud;
            socket.setTcpNoDelay(true);
            out = s.getOutputStream();
        }

        synchronized void send(byte[] frame) throws IOException {
            out.write(frame);
            out.flush();
            try {
                Thread.sleep(FRAME_PAUSE_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        void close() {
            KettleStandIn.close(socket);
        }
    }
}
