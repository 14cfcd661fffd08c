/*
 * Base for tests that start PerfServer in process and open PerfView applets in AppletHost frames.
 * A static tee, installed once per JVM, copies everything printed to System.out by any thread into
 * printed. Each test records mark before it runs, so awaitPrinted sees only that test's output.
 * Waits poll a condition instead of sleeping a fixed time, and @After stops and disposes every
 * host before closing the server.
 */
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;

/**
 * Runs PerfView as AppletHost hosts it against an in-process PerfServer, and reads what both
 * print.
 */
public abstract class JobTest {
    /**
     * A StringBuffer because the server, applet and test threads all print into it.
     */
    static final StringBuffer printed = new StringBuffer();
    static {
        PrintStream real = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) { write(new byte[] {(byte) b}, 0, 1); }
            public void write(byte[] b, int off, int len) {
                real.write(b, off, len);
                printed.append(new String(b, off, len));
            }
        }, true));
    }

    PerfServer server;
    final List<AppletHost> hosts = new ArrayList<>();
    int mark;

    @Before
    public void markOutput() {
        mark = printed.length();
    }

    @After
    public void close() throws Exception {
        for (AppletHost h : hosts) {
            h.applet.stop();
            h.dispose();
        }
        if (server != null)
            server.close();
    }

    void serve(String... options) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("0", "s1"));
        args.addAll(Arrays.asList(options));
        server = new PerfServer(args.toArray(new String[0]));
    }

    PerfView open(String... parameters) throws Exception {
        // Width and height come first, so a caller's parameter of the same name replaces them:
        // AppletHost keeps the last value given for a name.
        List<String> args = new ArrayList<>(Arrays.asList("http://localhost:" + server.server.getLocalPort() + "/",
            "width=300", "height=150"));
        args.addAll(Arrays.asList(parameters));
        AppletHost host = new AppletHost(args.toArray(new String[0]));
        hosts.add(host);
        return host.applet;
    }

    // A plain session: direct socket, no SSL, signed in.
    PerfView signIn(String... parameters) throws Exception {
        serve();
        // Caller parameters are added after these defaults and so override them.
        List<String> args = new ArrayList<>(Arrays.asList("sessionid=s1", "SSLOK=0", "ForceTunnel=0"));
        args.addAll(Arrays.asList(parameters));
        PerfView applet = open(args.toArray(new String[0]));
        awaitSignIn(applet);
        return applet;
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 20 seconds. The condition is checked before the first sleep,
        // and the assertion fails only once the time is up.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20))
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
    }

    void awaitPrinted(String text) throws InterruptedException {
        await(text, () -> printed.indexOf(text, mark) >= 0);
    }

    static boolean has(int[] history, int value) {
        return Arrays.stream(history).anyMatch(v -> v == value);
    }

    // Waits on the applet's own state: a line printed by an applet of an earlier test may come late.
    static void awaitSignIn(PerfView applet) throws InterruptedException {
        await("sign-in", () -> applet.connected);
    }

    // Signs in, then checks that a sample the server sends lands in the history.
    void awaitSamples(PerfView applet) throws Exception {
        awaitSignIn(applet);
        server.broadcast("C77");
        server.broadcast("M66");
        await("samples", () -> has(applet.cpuHistory, 77) && has(applet.memHistory, 66));
    }
}
