/*
 * Adapts an SslConnection2 to InputStream: single-byte reads, bulk reads, available and close each
 * go straight to the connection, and bulk reads are staged through a fresh array because readInto
 * always fills from index 0.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * The application data of an SSL connection, read record by record.
 */
public final class RecordInputStream extends InputStream {
    private final SslConnection2 connection;

    public RecordInputStream(SslConnection2 connection) {
        this.connection = connection;
    }

    public int read() throws IOException {
        return connection.readByte();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        byte[] data = new byte[len];
        // The -1 that readInto returns at the end is passed on unchanged, and it may return fewer
        // than len bytes, since the SslHandshakeBase version stops at the end of the current
        // record.
        int n = connection.readInto(data);
        if (n > 0)
            System.arraycopy(data, 0, b, off, n);
        return n;
    }

    public int available() throws IOException {
        return connection.available();
    }

    public void close() throws IOException {
        connection.close();
    }
}
