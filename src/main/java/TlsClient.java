/*
 * Client entry point for the secured link. It sends a hello with three cipher specs and a fresh
 * 16-byte challenge, reads one reply byte, and picks a handshake class by that byte's sign. The
 * chosen engine completes the exchange and then serves the streams, cipher name and certificates.
 * Each accessor throws IOException while no engine exists, and the two-argument constructor runs
 * the handshake at once.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class TlsClient
{
    /**
     * Refilled by each buildClientHello and passed to the handshake, which checks the server's
     * echo of it.
     */
    private byte clientRandom[] = new byte[16];
    public SslConnection2 engine = null;
    
    public TlsClient()
    {
    }
    
    public TlsClient(InputStream is, OutputStream os) throws IOException
    {
        handshake(is, os);
    }
    
    public final void handshake(InputStream is, OutputStream os) throws IOException
    {
        try
        {
            byte p[] = buildClientHello();
            os.write(p);

            // A negative value (high bit set, or -1 at end of stream) selects ClientHandshake, and
            // anything else selects SslClientHandshake. The byte is consumed, so it is passed on
            // as firstByte.
            byte firstByte = (byte) is.read();
            
            // An existing engine is reused whatever the first byte is.
            if (engine == null)
            {
                if (firstByte < 0)
                    engine = new ClientHandshake();
                else
                    engine = new SslClientHandshake();
            }

            ((Handshaker) engine).handshake(is, os, clientRandom, firstByte, p);
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            // Any other failure becomes an IOException carrying the caught exception's text.
            throw new IOException("SSL connect:" + e.toString());
        }
    }
    
    public final InputStream getInputStream() throws IOException
    {
        if (engine == null)
            throw new IOException("SSL: not connected");
        else
            return engine.getInputStream();
    }
    
    public final OutputStream getOutputStream() throws IOException
    {
        if (engine == null)
            throw new IOException("SSL: not connected");
        else
            return engine.getOutputStream();
    }
    
    public final String getCipherName() throws IOException
    {
        if (engine == null)
            throw new IOException("SSL: not connected");
        else
            return engine.cipherName();
    }
    
    public final Vector getCertificates() throws IOException
    {
        if (engine == null)
            throw new IOException("SSL: not connected");
        else
            return engine.getCertificates();
    }
    
    /**
     * The session id is always cleared first, so sz is always 0 and the message is 11 + 9 + 16 =
     * 36 bytes: a header, three 2-byte lengths, 9 bytes of cipher specs and the challenge.
     */
    private final byte[] buildClientHello()
    {
        if (engine != null)
            engine.sessionId = null;
        
        int sz = engine == null || engine.sessionId == null ? 0 : engine.sessionId.length;
        
        // header, session id, cipher specs, challenge
        byte[] p = new byte[11 + sz + 9 + 16];
        
        int pos = 0;
        
        p[pos++] = (byte) 0x80;
        // Only the low byte of the body length is written, here 36 - 2 = 34, so the body must stay
        // under 256 bytes.
        p[pos++] = (byte) (p.length - 2);
        p[pos++] = (byte) 1;
        p[pos++] = (byte) 3;
        p[pos++] = (byte) 0;
        
        // cipher spec length
        p[pos++] = (byte) 0;
        p[pos++] = (byte) 9;
        
        // session id length
        p[pos++] = (byte) 0;
        p[pos++] = (byte) sz;
        
        // challenge length
        p[pos++] = (byte) 0;
        p[pos++] = (byte) 16;
        
        
        if (sz != 0)
        {
            System.arraycopy(engine.sessionId, 0, p, pos, sz);
            pos += sz;
        }
        
        // cipher specs
        
        p[pos++] = (byte) 0;
        // Specs 0x000005, 0x000004 and 0x010080; parseServerHello turns these into suites 7, 7 and
        // 5.
        p[pos++] = (byte) 0;
        p[pos++] = (byte) 5;
        
        p[pos++] = (byte) 0;
        p[pos++] = (byte) 0;
        p[pos++] = (byte) 4;
        
        p[pos++] = (byte) 1;
        p[pos++] = (byte) 0;
        p[pos++] = (byte) (1 << 7);
        
        // A fresh random challenge fills the last 16 bytes.
        SslConnection2.random.nextBytes(clientRandom);
        System.arraycopy(clientRandom, 0, p, pos, 16);
        
        return p;
    }
}
