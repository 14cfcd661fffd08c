/*
 * Wraps an already connected socket in a JSSE TLS socket and runs the handshake in the
 * constructor, so a constructed SslEngine is ready for data. The streams, the peer's encoded
 * certificates and the negotiated suite name all come from that one SSLSocket and its session, and
 * setServerName edits that socket's SSLParameters.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Vector;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSL through the JVM's own SSL (JSSE), layered over a connected socket. Any server certificate
 * is taken here: PerfView itself compares the first one with RACERT and CACERT.
 */
public final class SslEngine {
    private final SSLSocket socket;

    public SslEngine(Socket socket, InputStream is, OutputStream os) throws IOException {
        if (socket == null)
            throw new IOException("SSL: no socket to layer on");
        // IOExceptions pass through unchanged. Any other failure, such as no TLS algorithm or a
        // failed context init, is wrapped, so callers catch only IOException.
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) { }
                public void checkServerTrusted(X509Certificate[] chain, String authType) { }
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }}, null);
            // autoClose true makes closing the TLS socket close the socket under it. The host name
            // comes from the socket's address, which may need a reverse lookup.
            this.socket = (SSLSocket) context.getSocketFactory().createSocket(socket,
                socket.getInetAddress().getHostName(), socket.getPort(), true);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("SSL: " + e);
        }
        // Starting the handshake here makes a failed handshake the constructor's exception rather
        // than a failure of the first read or write.
        this.socket.startHandshake();
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public Vector getCertificates() throws IOException {
        Vector v = new Vector();
        try {
            // Each element is the DER encoding of one peer certificate, in the session's chain
            // order with the peer's own first. An unverified peer makes getPeerCertificates throw,
            // and that exception is wrapped.
            for (Certificate c : socket.getSession().getPeerCertificates())
                v.addElement(c.getEncoded());
        } catch (Exception e) {
            throw new IOException("SSL: " + e);
        }
        return v;
    }

    public String getCipherName() {
        return socket.getSession().getCipherSuite();
    }

    /**
     * Replaces the SNI list with this single host name; parameters set on the socket apply to a
     * handshake begun after this call.
     */
    public void setServerName(String serverName) {
        SSLParameters p = socket.getSSLParameters();
        p.setServerNames(Collections.singletonList(new SNIHostName(serverName)));
        socket.setSSLParameters(p);
    }
}
