/*
 * Starts a PerfServer with a keystore, opens the applet over direct and tunnelled SSL, and checks
 * the server's printed handshake line, the samples, and for tunnels a broadcast PING answered by
 * PONG.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SslTest extends JobTest {
    static final String KEYSTORE = "target/perfserver.p12";

    String cert() {
        return PerfServer.hex(server.cert);
    }

    @Test
    public void jsseSessionWithTheRightCertificate() throws Exception {
        serve("-keystore", KEYSTORE);
        PerfView applet = open("sessionid=s1", "SSLOK=1", "ForceTunnel=0", "RACERT=" + cert());
        awaitPrinted("\nTLS_");
        awaitSamples(applet);
    }

    @Test
    public void wrongCertificateIsRejected() throws Exception {
        serve("-keystore", KEYSTORE);
        // Neither certificate matches: 00ff is a single byte, and substring(2) drops the first
        // byte of the real certificate's encoding.
        PerfView applet = open("sessionid=s1", "SSLOK=1", "ForceTunnel=0", "RACERT=00ff", "CACERT=" + cert().substring(2));
        awaitPrinted("RAPV: Possible MITM attack detected!");
        await("status", () -> applet.statusText.equals("No direct connection."));
        assertFalse(applet.connected);
        // PerfServer prints "Sign-in" for each sign-in attempt, so its absence after mark shows
        // the rejected connection never signed in.
        assertFalse(printed.substring(mark).contains("Sign-in"));
    }

    @Test
    public void rawSslSetsServerNameAndGoesOn() throws Exception {
        serve("-keystore", KEYSTORE);
        PerfView applet = open("sessionid=s1", "SSLOK=1", "ForceTunnel=0", "RAWSSL=1", "CACERT=" + cert());
        awaitSamples(applet);
    }

    @Test
    public void ownSsl3ClientThroughTheTunnel() throws Exception {
        serve("-keystore", KEYSTORE);
        PerfView applet = open("sessionid=s1", "SSLOK=1", "ForceTunnel=1", "RACERT=" + cert());
        // This prefix matches either RC4 suite PerfServer adds to its enabled list, SHA or MD5.
        awaitPrinted("SSL: SSLv3 SSL_RSA_WITH_RC4_128_");
        awaitSamples(applet);
        server.broadcast("PING");
        awaitPrinted("applet: PONG");
    }

    @Test
    public void ownSsl2ClientThroughTheTunnel() throws Exception {
        serve("-keystore", KEYSTORE, "-ssl2");
        PerfView applet = open("sessionid=s1", "SSLOK=1", "ForceTunnel=1", "RACERT=" + cert());
        // With -ssl2, PerfServer's own SSL 2.0 code answers a hello whose first byte has its high
        // bit set, and it prints this line.
        awaitPrinted("SSL: SSL 2.0");
        awaitSamples(applet);
        server.broadcast("PING");
        awaitPrinted("applet: PONG");
    }
}
