/*
 * Stand-in for the remote machine's monitoring service that PerfView signs in to; not the real
 * service. It speaks PerfView's line protocol on one port, sends this machine's real CPU and
 * memory use about once a second and a PING now and then, relays each line typed on its standard
 * input to the applets, and prints each line an applet sends. The same port answers PerfView's
 * HTTP tunnel (relayed to this port on loopback) and, with -keystore, takes SSL through JSSE; with
 * -ssl2 too, an SSL 2.0 hello is answered by the small SSL 2.0 server below, as no package serves
 * SSL 2.0.
 *
 *   java -cp target/test-classes PerfServer PORT SESSIONID [-keystore FILE [-ssl2]]
 */
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class PerfServer {
    static {
        // The applet's own SSL client speaks SSL 3.0 with RC4, which the JDK disables: this
        // stand-in enables them for itself alone.
        Security.setProperty("jdk.tls.disabledAlgorithms", "");
    }
    static final char[] PASSWORD = "perfview".toCharArray();
    static final SecureRandom random = new SecureRandom();

    public final ServerSocket server;
    public byte[] cert;
    final String sessionId;
    final List<OutputStream> sessions = new CopyOnWriteArrayList<>();
    final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    final Map<String, Tunnel> tunnels = new ConcurrentHashMap<>();
    final AtomicInteger tunnelIds = new AtomicInteger();
    SSLSocketFactory ssl;
    PrivateKey key;
    boolean ssl2;

    public static void main(String[] args) throws Exception {
        PerfServer s = new PerfServer(args);
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = stdin.readLine()) != null; )
            s.broadcast(line);
        Thread.sleep(Long.MAX_VALUE);
    }

    public PerfServer(String[] args) throws Exception {
        sessionId = args[1];
        for (int i = 2; i < args.length; i++) {
            if (args[i].equals("-keystore"))
                loadKeystore(args[++i]);
            else if (args[i].equals("-ssl2"))
                ssl2 = true;
        }
        server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("PerfServer on port " + server.getLocalPort() + ", session id " + sessionId);
        start(() -> {
            while (!server.isClosed()) {
                Socket s = server.accept();
                sockets.add(s);
                start(() -> serve(s));
            }
        });
        start(() -> {
            com.sun.management.OperatingSystemMXBean os =
                (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            for (int tick = 1; !server.isClosed(); tick++) {
                Thread.sleep(1000);
                broadcast("C" + Math.max(0, Math.round(os.getCpuLoad() * 100)));
                broadcast("M" + (os.getTotalMemorySize() - os.getFreeMemorySize()) * 100 / os.getTotalMemorySize());
                if (tick % 10 == 0)
                    broadcast("PING");
            }
        });
    }

    interface Job { void run() throws Exception; }

    static void start(Job job) {
        Thread t = new Thread(() -> {
            try { job.run(); } catch (Exception e) { }
        });
        t.setDaemon(true);
        t.start();
    }

    public void close() throws IOException {
        server.close();
        for (Socket s : sockets)
            s.close();
    }

    void loadKeystore(String file) throws Exception {
        if (!new File(file).exists()) {
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-keystore", file, "-storetype", "PKCS12",
                "-storepass", new String(PASSWORD), "-alias", "perfserver", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=localhost").inheritIO().start();
            if (p.waitFor() != 0)
                throw new IOException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            ks.load(in, PASSWORD);
        }
        key = (PrivateKey) ks.getKey("perfserver", PASSWORD);
        cert = ks.getCertificate("perfserver").getEncoded();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        ssl = context.getSocketFactory();
        System.out.println("Certificate (RACERT or CACERT): " + hex(cert));
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // A first byte 0x16, or one with its high bit set, starts an SSL hello; 'P' an HTTP tunnel
    // request; anything else the plain protocol.
    void serve(Socket s) throws Exception {
        try {
            PushbackInputStream in = new PushbackInputStream(s.getInputStream());
            int b = in.read();
            in.unread(b);
            if (ssl != null && ssl2 && (b & 0x80) != 0) {
                Ssl2 c = new Ssl2(in, s.getOutputStream());
                System.out.println("SSL: SSL 2.0 RC4_128_WITH_MD5");
                session(c.input(), c.output());
            } else if (ssl != null && (b == 0x16 || (b & 0x80) != 0)) {
                in.read();
                SSLSocket t = (SSLSocket) ssl.createSocket(s, new ByteArrayInputStream(new byte[] {(byte) b}), true);
                t.setEnabledProtocols(new String[] {"SSLv2Hello", "SSLv3", "TLSv1.2", "TLSv1.3"});
                List<String> suites = new ArrayList<>(Arrays.asList(t.getEnabledCipherSuites()));
                suites.addAll(Arrays.asList("SSL_RSA_WITH_RC4_128_SHA", "SSL_RSA_WITH_RC4_128_MD5"));
                t.setEnabledCipherSuites(suites.toArray(new String[0]));
                t.startHandshake();
                System.out.println("SSL: " + t.getSession().getProtocol() + " " + t.getSession().getCipherSuite());
                session(t.getInputStream(), t.getOutputStream());
            } else if (b == 'P') {
                http(in, s.getOutputStream());
            } else {
                session(in, s.getOutputStream());
            }
        } catch (Exception e) {
            System.out.println("Connection ended: " + e);
        } finally {
            sockets.remove(s);
            s.close();
        }
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0)
                return null;
            if (c != '\r')
                sb.append((char) c);
        }
        return sb.toString();
    }

    // Each message is followed by one extra line, as PerfView reads it.
    static void send(OutputStream out, String message) throws IOException {
        synchronized (out) {
            out.write((message + "\n\n").getBytes("ISO-8859-1"));
            out.flush();
        }
    }

    public void broadcast(String message) {
        for (OutputStream out : sessions) {
            try {
                send(out, message);
            } catch (IOException e) {
                sessions.remove(out);
            }
        }
    }

    void session(InputStream in, OutputStream out) throws IOException {
        String mode = readLine(in), id = readLine(in);
        boolean ok = ("RAPV".equals(mode) || "WDOG".equals(mode)) && sessionId.equals(id);
        System.out.println("Sign-in " + mode + " " + id + ": " + (ok ? "OK" : "refused"));
        if (!ok) {
            send(out, "DENIED");
            return;
        }
        // Listed before the OK, so that what is broadcast once the applet has it reaches it; the
        // lock keeps every message behind the OK.
        synchronized (out) {
            sessions.add(out);
            send(out, "OK");
        }
        try {
            for (String line; (line = readLine(in)) != null; )
                System.out.println("applet: " + line);
        } finally {
            sessions.remove(out);
            System.out.println("Session ended.");
        }
    }

    // One request a connection: POST /tunnel opens a tunnel and answers its id; POST
    // /tunnel?id=N carries the applet's bytes to the tunnel's relay and answers what came back
    // (waiting up to 250 ms for some when it brought none); &close ends it; an unknown or ended
    // tunnel is answered 404.
    void http(InputStream in, OutputStream out) throws Exception {
        String path = readLine(in).split(" ")[1];
        int length = 0;
        for (String h; (h = readLine(in)) != null && !h.isEmpty(); )
            if (h.toLowerCase().startsWith("content-length:"))
                length = Integer.parseInt(h.substring(15).trim());
        byte[] body = in.readNBytes(length), reply;
        if (path.equals("/tunnel")) {
            String id = String.valueOf(tunnelIds.incrementAndGet());
            tunnels.put(id, new Tunnel(new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())));
            System.out.println("Tunnel " + id + " opened.");
            reply = id.getBytes();
        } else {
            String id = path.replaceAll(".*[?&]id=([0-9]+).*", "$1");
            Tunnel t = tunnels.get(id);
            if (t != null && path.endsWith("&close")) {
                tunnels.remove(id).relay.close();
                System.out.println("Tunnel " + id + " closed.");
                reply = new byte[0];
            } else if ((reply = t == null ? null : t.exchange(body)) == null) {
                tunnels.remove(id);
            }
        }
        out.write(((reply == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK")
            + "\r\nContent-Type: application/octet-stream\r\nContent-Length: " + (reply == null ? 0 : reply.length)
            + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        if (reply != null)
            out.write(reply);
        out.flush();
    }

    class Tunnel {
        final Socket relay;
        final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        boolean ended;

        Tunnel(Socket relay) {
            this.relay = relay;
            start(() -> {
                byte[] buf = new byte[4096];
                try {
                    for (int n; (n = relay.getInputStream().read(buf)) > 0; )
                        synchronized (this) { pending.write(buf, 0, n); notifyAll(); }
                } finally {
                    synchronized (this) { ended = true; notifyAll(); }
                }
            });
        }

        // What the relay sent back; null once it has ended and all was handed on.
        synchronized byte[] exchange(byte[] body) throws Exception {
            if (body.length > 0)
                relay.getOutputStream().write(body);
            else if (pending.size() == 0 && !ended)
                wait(250);
            if (pending.size() == 0 && ended)
                return null;
            byte[] reply = pending.toByteArray();
            pending.reset();
            return reply;
        }
    }

    // SSL 2.0, server side, RC4_128_WITH_MD5 only, in 2-byte-header records.
    class Ssl2 {
        final InputStream in;
        final OutputStream out;
        Cipher readRc4, writeRc4;
        byte[] readSecret, writeSecret;
        int readSeq, writeSeq;

        Ssl2(InputStream in, OutputStream out) throws Exception {
            this.in = in;
            this.out = out;
            byte[] hello = readRecord();
            if (hello == null || hello[0] != 1)
                throw new IOException("SSL 2.0: no CLIENT-HELLO");
            int specs = u16(hello, 3), sid = u16(hello, 5), challengeLength = u16(hello, 7);
            boolean offered = false;
            for (int i = 9; i < 9 + specs; i += 3)
                offered |= hello[i] == 1 && hello[i + 1] == 0 && hello[i + 2] == (byte) 0x80;
            if (!offered)
                throw new IOException("SSL 2.0: RC4_128_WITH_MD5 not offered");
            int c = 9 + specs + sid;
            byte[] challenge = Arrays.copyOfRange(hello, c, c + challengeLength);
            byte[] connectionId = new byte[16];
            random.nextBytes(connectionId);
            ByteArrayOutputStream h = new ByteArrayOutputStream();
            h.write(new byte[] {4, 0, 1, 0, 2, (byte) (cert.length >> 8), (byte) cert.length, 0, 3, 0, 16});
            h.write(cert);
            h.write(new byte[] {1, 0, (byte) 0x80});
            h.write(connectionId);
            writeRecord(h.toByteArray());
            byte[] mk = readRecord();
            if (mk == null || mk[0] != 2)
                throw new IOException("SSL 2.0: no CLIENT-MASTER-KEY");
            int clear = u16(mk, 4), encrypted = u16(mk, 6);
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, key);
            ByteArrayOutputStream master = new ByteArrayOutputStream();
            master.write(mk, 10, clear);
            master.write(rsa.doFinal(mk, 10 + clear, encrypted));
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[][] material = new byte[2][];
            for (int i = 0; i < 2; i++) {
                md5.update(master.toByteArray());
                md5.update((byte) ('0' + i));
                md5.update(challenge);
                material[i] = md5.digest(connectionId);
            }
            // KEY-MATERIAL-0 is the client's read key, KEY-MATERIAL-1 its write key.
            readSecret = material[1];
            writeSecret = material[0];
            readRc4 = rc4(readSecret);
            writeRc4 = rc4(writeSecret);
            byte[] finished = readRecord();
            if (finished == null || finished[0] != 3 || !Arrays.equals(Arrays.copyOfRange(finished, 1, finished.length), connectionId))
                throw new IOException("SSL 2.0: CLIENT-FINISHED does not match");
            writeRecord(concat(new byte[] {5}, challenge));
            byte[] session = new byte[16];
            random.nextBytes(session);
            writeRecord(concat(new byte[] {6}, session));
        }

        int u16(byte[] b, int i) {
            return ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff);
        }

        byte[] concat(byte[] a, byte[] b) {
            byte[] r = Arrays.copyOf(a, a.length + b.length);
            System.arraycopy(b, 0, r, a.length, b.length);
            return r;
        }

        Cipher rc4(byte[] secret) throws Exception {
            Cipher c = Cipher.getInstance("ARCFOUR");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "ARCFOUR"));
            return c;
        }

        byte[] mac(byte[] secret, byte[] data, int seq) throws Exception {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(secret);
            md5.update(data);
            return md5.digest(new byte[] {(byte) (seq >> 24), (byte) (seq >> 16), (byte) (seq >> 8), (byte) seq});
        }

        // A record's data, its MAC checked once the keys are set; null at the end of the input.
        byte[] readRecord() throws Exception {
            int h0 = in.read(), h1 = in.read();
            if (h1 < 0)
                return null;
            if ((h0 & 0x80) == 0)
                throw new IOException("SSL 2.0: padded records are not served");
            byte[] r = in.readNBytes(((h0 & 0x7f) << 8) | h1);
            int seq = readSeq++;
            if (readRc4 == null)
                return r;
            r = readRc4.update(r);
            byte[] data = Arrays.copyOfRange(r, 16, r.length);
            if (!MessageDigest.isEqual(Arrays.copyOf(r, 16), mac(readSecret, data, seq)))
                throw new IOException("SSL 2.0: MAC error");
            return data;
        }

        void writeRecord(byte[] data) throws Exception {
            int seq = writeSeq++;
            byte[] body = writeRc4 == null ? data : writeRc4.update(concat(mac(writeSecret, data, seq), data));
            out.write(concat(new byte[] {(byte) (0x80 | body.length >> 8), (byte) body.length}, body));
            out.flush();
        }

        InputStream input() {
            return new InputStream() {
                byte[] data = new byte[0];
                int pos;

                public int read() throws IOException {
                    try {
                        while (pos >= data.length) {
                            if ((data = readRecord()) == null)
                                return -1;
                            pos = 0;
                        }
                    } catch (IOException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new IOException(e);
                    }
                    return data[pos++] & 0xff;
                }
            };
        }

        OutputStream output() {
            return new OutputStream() {
                public void write(int b) throws IOException {
                    write(new byte[] {(byte) b}, 0, 1);
                }

                public void write(byte[] b, int off, int len) throws IOException {
                    try {
                        writeRecord(Arrays.copyOfRange(b, off, off + len));
                    } catch (Exception e) {
                        throw new IOException(e);
                    }
                }
            };
        }
    }
}
