import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A byte stream to the server carried over HTTP, for where no direct socket can be had. The
 * first POST to /tunnel opens the tunnel and answers its id; each POST to /tunnel?id=... then
 * carries the client's bytes, possibly none, and its reply the server's. A POST with &close ends
 * the tunnel; an unknown id is answered 404.
 */
public final class HttpTunnel {
    private final String url;
    private volatile boolean closed;
    private byte[] received = new byte[0];
    private int receivedPos;

    public HttpTunnel(String protocol, String host, int port) throws IOException {
        String base = protocol + "://" + host + ":" + port + "/tunnel";
        url = base + "?id=" + new String(post(base, new byte[0]), "US-ASCII").trim();
        if (closed)
            throw new IOException("HTTP tunnel refused");
    }

    public InputStream getInputStream() {
        return new SslInputStream(this);
    }

    public OutputStream getOutputStream() {
        return new SslOutputStream(this);
    }

    private byte[] post(String to, byte[] data) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(to).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setUseCaches(false);
        c.setFixedLengthStreamingMode(data.length);
        c.getOutputStream().write(data);
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
            closed = true;
            return new byte[0];
        }
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    // Sends the bytes and keeps what the reply brings, in order behind what is not read yet.
    private synchronized void exchange(byte[] data) throws IOException {
        byte[] reply = post(url, data);
        if (reply.length == 0)
            return;
        byte[] all = new byte[received.length - receivedPos + reply.length];
        System.arraycopy(received, receivedPos, all, 0, received.length - receivedPos);
        System.arraycopy(reply, 0, all, all.length - reply.length, reply.length);
        received = all;
        receivedPos = 0;
    }

    public synchronized int available() {
        return received.length - receivedPos;
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        while (available() == 0) {
            if (closed)
                return -1;
            exchange(new byte[0]);
        }
        synchronized (this) {
            int n = Math.min(len, available());
            System.arraycopy(received, receivedPos, b, off, n);
            receivedPos += n;
            return n;
        }
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (closed)
            throw new IOException("HTTP tunnel closed");
        byte[] data = new byte[len];
        System.arraycopy(b, off, data, 0, len);
        exchange(data);
    }

    public void close() throws IOException {
        if (closed)
            return;
        closed = true;
        post(url + "&close", new byte[0]);
    }
}
