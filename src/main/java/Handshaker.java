import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract interface Handshaker
{
    public abstract void handshake(InputStream is, OutputStream os, byte[] b, byte firstByte, byte[] p) throws IOException;
}
