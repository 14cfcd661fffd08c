/*
 * Exercises PerfView end to end through JobTest. Each test signs in or opens applets against the
 * in-process server, pushes lines with server.broadcast, then waits on the applet's fields, the
 * printed output or painted pixels. Drawing is checked by painting on the event thread into an
 * image of the 300 by 150 size that JobTest.open sets. One test reads the real screen with Robot,
 * and the last counts threads running PerfView.run to see workers end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import org.junit.Test;

public class PerfViewTest extends JobTest {
    static int rgb(BufferedImage image, int x, int y) {
        // Masks off alpha so the value compares with Color.getRGB() masked the same way.
        return image.getRGB(x, y) & 0xffffff;
    }

    // Paints on the event thread, where the window's own paints run, and copies what was drawn.
    static BufferedImage painted(PerfView applet) throws Exception {
        // 300 by 150 matches the width and height JobTest.open passes, so the whole offscreen
        // image fits.
        BufferedImage copy = new BufferedImage(300, 150, BufferedImage.TYPE_INT_RGB);
        EventQueue.invokeAndWait(() -> {
            applet.paint(applet.getGraphics());
            copy.getGraphics().drawImage(applet.offscreen, 0, 0, null);
        });
        return copy;
    }

    @Test
    public void monitorDrawsSamplesBarsAndBoxes() throws Exception {
        PerfView applet = signIn();
        awaitSamples(applet);
        assertTrue(applet.connected);
        server.broadcast("C100");
        // Waits for 100 to reach the last history slot, so the paint that follows includes the
        // full bar.
        await("full CPU bar", () -> applet.cpuHistory[applet.cpuHistory.length - 1] == 100);
        BufferedImage image = painted(applet);
        java.awt.FontMetrics fm = applet.getFontMetrics(applet.getFont());
        // Plot height as this test computes it: the applet height less one line of text and 4
        // pixels. At row plot + 3, the left edge is expected in the foreground color and the right
        // edge in the memory color.
        int plot = 150 - fm.getAscent() - fm.getDescent() - 4;
        int fg = applet.foreground.getRGB() & 0xffffff;
        assertEquals(fg, rgb(image, 5, 1));
        assertEquals(fg, rgb(image, 0, plot + 3));
        assertEquals(applet.memColor.getRGB() & 0xffffff, rgb(image, 299, plot + 3));
    }

    @Test
    public void refusedSignInAndMissingSettingsEndWithoutConnection() throws Exception {
        serve();
        // Three failed setups: a session id the server denies, SSLOK left out, and
        // ForceTunnel=yes.
        PerfView wrongId = open("sessionid=other", "SSLOK=0", "ForceTunnel=0");
        awaitPrinted("Authentication failed - DENIED");
        PerfView noSslok = open("sessionid=s1", "ForceTunnel=0");
        PerfView badTunnel = open("sessionid=s1", "SSLOK=0", "ForceTunnel=yes");
        for (PerfView applet : new PerfView[] {wrongId, noSslok, badTunnel}) {
            await("status", () -> applet.statusText.equals("No direct connection."));
            assertFalse(applet.connected);
        }
        // split with limit -1 gives one more part than there are occurrences, so this asserts
        // exactly one Sign-in line since mark: only the applet with the denied id reached the
        // server's sign-in.
        assertEquals(1, printed.substring(mark).split("Sign-in", -1).length - 1);
    }

    @Test
    public void pingIsAnsweredWithPong() throws Exception {
        PerfView applet = signIn();
        server.broadcast("PING");
        // The expected text is two lines, PONG followed by an empty one, each printed with the
        // applet: prefix.
        awaitPrinted("applet: PONG\napplet: \n");
    }

    @Test
    public void longStatusTextIsWrapped() throws Exception {
        PerfView applet = signIn();
        String text = "The remote machine is being restarted - please wait a few minutes/then reload";
        server.broadcast("T" + text);
        await("status text", () -> applet.statusText.equals(text));
        BufferedImage image = painted(applet);
        // Records the first and last rows that hold a foreground pixel; a span larger than one
        // line's height shows the text took more than one line.
        int fg = applet.foreground.getRGB() & 0xffffff, top = -1, bottom = -1;
        for (int y = 0; y < 150; y++)
            for (int x = 0; x < 300; x++)
                if (rgb(image, x, y) == fg) { if (top < 0) top = y; bottom = y; }
        assertTrue("text drawn on more than one line", bottom - top > applet.getFontMetrics(applet.getFont()).getHeight());
    }

    @Test
    public void progressMessagesDriveTheDialog() throws Exception {
        PerfView applet = signIn("barname=Loading");
        server.broadcast("PP40");
        // PP sets the value and shows the dialog, PV steps it by one and PD hides it and resets it
        // to 0, traced here as 40, 41, 0; the dialog title comes from barname.
        await("dialog at 40", () -> applet.progressDialog.isVisible() && applet.progress == 40);
        assertEquals("Loading", applet.progressDialog.getTitle());
        server.broadcast("PV");
        await("step", () -> applet.progress == 41);
        server.broadcast("PD");
        await("dialog done", () -> !applet.progressDialog.isVisible() && applet.progress == 0);
    }

    @Test
    public void exitShowsMessageAndAsksForExitUrl() throws Exception {
        PerfView applet = signIn("exitmsg-q=Bye.", "exiturl-q=done.html");
        // The letter after X picks exitmsg-q and exiturl-q. The URL is resolved against the page,
        // and AppletHost prints the showDocument request with target _top.
        server.broadcast("Xq");
        awaitPrinted("showDocument http://localhost:" + server.server.getLocalPort() + "/done.html _top");
        assertEquals("Bye.", applet.statusText);
    }

    @Test
    public void watchdogSignsInAndShowsOnlyItsBackground() throws Exception {
        serve();
        PerfView applet = open("sessionid=s1", "SSLOK=0", "ForceTunnel=0", "watchdog=1", "bgcolor=DarkGreen");
        awaitPrinted("Sign-in WDOG s1: OK");
        awaitSignIn(applet);
        // Reads the real screen: each poll repaints, waits for AWT to go idle and samples a point
        // inside the 300 by 150 applet, expecting DarkGreen, 0x006400.
        Robot robot = new Robot();
        await("background on screen", () -> {
            applet.repaint();
            robot.waitForIdle();
            Point p = applet.getLocationOnScreen();
            return robot.getPixelColor(p.x + 150, p.y + 140).equals(new Color(0x006400));
        });
    }

    @Test
    public void colorsAndLabelsComeFromParameters() throws Exception {
        // Color names in any case and # hex are both accepted; labels come straight from the
        // parameters.
        PerfView applet = signIn("bgcolor=NAVY", "fgcolor=#00ff80", "fmcolor=white", "cputext=Load", "memtext=RAM");
        assertEquals(new Color(0x000080), applet.background);
        assertEquals(new Color(0x00ff80), applet.foreground);
        assertEquals(Color.white, applet.memColor);
        assertEquals("Load", applet.cpuLabel);
        assertEquals("RAM", applet.memLabel);
        // An unknown name and a five-digit hex value leave the background at 0x31108C and the
        // foreground at 0xFFFF79.
        PerfView typo = open("sessionid=s1", "SSLOK=0", "ForceTunnel=0", "bgcolor=zzzzzz", "fgcolor=#12345");
        assertEquals(new Color(0x31108C), typo.background);
        assertEquals(new Color(0xFFFF79), typo.foreground);
    }

    @Test
    public void tunnelCarriesTheSession() throws Exception {
        serve();
        // With ForceTunnel=1, the printed tunnel line confirms the path before samples and PING
        // are sent through it.
        PerfView applet = open("sessionid=s1", "SSLOK=0", "ForceTunnel=1");
        awaitPrinted("Connecting HTTP tunnel...");
        awaitSamples(applet);
        server.broadcast("PING");
        awaitPrinted("applet: PONG");
    }

    @Test
    public void stopClosesTheSessionAndEndsTheWorker() throws Exception {
        PerfView applet = signIn();
        // An open progress dialog lets the test check that stop hides it too.
        server.broadcast("PP10");
        await("dialog", () -> applet.progressDialog.isVisible());
        applet.stop();
        awaitPrinted("Session ended.");
        assertFalse(applet.progressDialog.isVisible());
        assertNull(applet.socket);
        // Waiting for 0 live workers shows the old worker thread exited, not only that the socket
        // was dropped.
        await("worker ended", () -> workers() == 0);
        // A start right after a stop leaves only the new worker reading the session.
        applet.start();
        awaitSignIn(applet);
        // A stop followed at once by a start must leave exactly one worker.
        applet.stop();
        applet.start();
        awaitSignIn(applet);
        await("old worker ended", () -> workers() == 1);
    }

    static long workers() {
        // A worker is any thread whose current stack holds PerfView.run. The count is a snapshot,
        // so callers poll it.
        return Thread.getAllStackTraces().values().stream().filter(
            trace -> Arrays.stream(trace).anyMatch(f -> f.getClassName().equals("PerfView") && f.getMethodName().equals("run"))).count();
    }
}
