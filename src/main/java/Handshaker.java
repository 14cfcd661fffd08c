/*
 * Single entry point through which TlsClient starts whichever handshake class it chose.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Handshaker
{
    void handshake(InputStream is, OutputStream os, byte[] clientRandom, byte firstByte, byte[] clientHello) throws IOException;
}
