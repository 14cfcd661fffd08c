import java.io.IOException;
import java.io.OutputStream;

/**
 * The application data of an SSL connection, sent as records. Each write is copied first, since
 * the record layer encrypts in place.
 */
public final class RecordOutputStream extends OutputStream {
    private final SslConnection2 connection;

    public RecordOutputStream(SslConnection2 connection) {
        this.connection = connection;
    }

    public void write(int b) throws IOException {
        connection.writeApplicationData(new byte[] {(byte) b});
    }

    public void write(byte[] b, int off, int len) throws IOException {
        byte[] data = new byte[len];
        System.arraycopy(b, off, data, 0, len);
        connection.writeApplicationData(data);
    }

    public void flush() throws IOException {
        connection.flush();
    }

    public void close() throws IOException {
        connection.close();
    }
}
