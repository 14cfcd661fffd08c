/*
 * Runs the client side of a version 2 handshake after TlsClient has already sent the hello and
 * read the first reply byte, which arrives here as firstByte along with the streams and the
 * 16-byte challenge. The steps run in a fixed order. It reads the server hello (type 4), which
 * parseServerHello splits into a certificate, a cipher suite and a connection id kept in
 * serverRandom. For a new session it sends a type 2 message built by buildClientKeyExchange around
 * a random secret. It then sets up MACs and keys, echoes the connection id as type 3, checks the
 * type 5 challenge echo and stores the type 6 payload as sessionId, all in inherited fields.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class ClientHandshake extends SslRecordLayer implements Handshaker
{
    /**
     * Second byte of the server hello, stored by parseServerHello.
     */
    private byte certificateType;
    
    public ClientHandshake() throws IOException
    {
    }
    
    public final void handshake(InputStream is, OutputStream os, byte[] clientRandom, byte firstByte, byte[] clientHello) throws IOException
    {
        setStreams(is, os);
        this.clientRandom = clientRandom;
        // firstByte has already been taken off the stream by the caller, so it is handed over in
        // pushback rather than lost.
        this.pushback = firstByte;
        
        try
        {
            // The client hello written by TlsClient already used write number 0, so the next
            // record written is number 1; nothing has been read yet.
            writeSeq = 1;
            readSeq = 0;
            // MACs stay null until the key exchange below has been sent.
            writeMac = null;
            readMac = null;
            
            // analyse server hello
            
            byte serverHello[] = readHandshake(4);
            // A reply whose version field is not 2 yields cipher suite 0.
            cipherSuite = parseServerHello(serverHello);
            
            // reuse previous keys or generate new ones
            
            if (sessionId == null)
            {
                // Reached only when sessionId is null, which parseServerHello forces when the
                // server's first byte is 0. A null certificates vector makes size() throw, which
                // surfaces as the generic "client handshake" IOException.
                byte[] clientKey = buildClientKeyExchange(certificates);
                
                // send client key pack
                
                writeHandshake(clientKey, 2);
                
            }
            
            
            // Set only after the key message has gone out; 16 is the MAC size in bytes, also used
            // to size macBuffer.
            writeMac = md5;
            writeMacLength = 16;
            deriveKeys(false);
            
            // Reads use the same MAC object and length as writes.
            readMac = writeMac;
            readMacLength = writeMacLength;
            macBuffer = new byte[readMacLength];
            
            // send the connection id back
            
            {
                // Sends a copy of the connection id that parseServerHello stored in serverRandom.
                byte r[] = copyConnectionId();
                writeHandshake( r, 3);
            }
            
            // receive challenge
            
            {
                byte[] challenge = readHandshake(5);
                
                
                // The server must echo the 16-byte challenge at the start of this message; any
                // difference in those bytes aborts the handshake.
                if ( !SslConnection2.regionEquals(clientRandom, 0, challenge, 0, clientRandom.length ) )
                    throw new IOException("corrupt challenge");
            }
            
            // The final server payload becomes sessionId, the field tested before key exchange.
            sessionId = readHandshake(6);
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            // Other failures, such as an index out of range on a short server message or a null
            // pointer, become one IOException with no cause attached.
            throw new IOException("client handshake");
        }
    }
    
    /**
     * Reads in order: a flag byte, the certificate type, a 16-bit version, 16-bit lengths of
     * certificate, cipher specs and connection id, then those three fields. Returns the chosen
     * suite, or 0 when the version is not 2, in which case nothing past the version is read and
     * certificates and serverRandom keep their old values.
     */
    private final int parseServerHello(byte[] p) throws Exception
    {
        int pos = 0;
        
        if (p[pos++] == 0)
            sessionId = null;   // force new negotiation
        
        certificateType = p[pos++];
        
        // Big-endian 16-bit value; masking with 0xFF stops a negative byte from sign-extending, so
        // bytes 0x01 0x00 give 256.
        int protoVersion = ((p[pos++] & 0xFF) << 8) | (p[pos++] & 0xFF);
        
        // get protocol version
        
        if ( protoVersion != 2 )
        	return 0;
        
        // get certificate length
        
        int certificateLength = ((p[pos++] & 0xFF) << 8) | (p[pos++] & 0xFF);
        
        // get cipher spec length
        
        
        int cipherSpeclength = ((p[pos++] & 0xFF) << 8) | (p[pos++] & 0xFF);
        
        // get connection id length
        
        int connectionIdLength = ((p[pos++] & 0xFF) << 8) | (p[pos++] & 0xFF);
        
        // Only one certificate is kept, in a new Vector that replaces the old list; with length 0
        // the old certificates stay.
        if (certificateLength > 0)
        {
            byte[] certificate = new byte[certificateLength];
            System.arraycopy(p, pos, certificate, 0, certificateLength);
            
            certificates = new Vector();
            certificates.addElement(certificate);
            pos += certificateLength;
        }
        
        // With no cipher specs offered, the current cipherSuite is kept.
        int newCipherSuite = cipherSuite;
        
        if (cipherSpeclength > 0)
        {
            int spec = 0x7fffffff;
            
            // pick the lowest offered cipher spec
            for (int i = 0, n = cipherSpeclength / 3; n > 0; n--, i++)
            {
                // Each spec is 3 big-endian bytes; the numerically smallest one wins.
                int x = ((p[pos] & 0xFF) << 16) | ((p[pos + 1] & 0xFF) << 8) | (p[pos + 2] & 0xFF);
                
                if (spec > x)
                    spec = x;
                
                pos += 3;
            }
            
            // Only the top byte of the chosen spec matters: 0x010080 gives 7 - 2*1 = 5 and
            // 0x020080 gives 7 - 2*2 = 3, matching what buildClientKeyExchange writes for those
            // suites.
            newCipherSuite = 7 - 2 * (spec >>> 16);
        }
        
        // The connection id is kept in serverRandom, which copyConnectionId later echoes.
        byte[] connectionId = serverRandom = new byte[connectionIdLength];
        System.arraycopy(p, pos, connectionId, 0, connectionIdLength );

        return newCipherSuite;
    }
    
    /**
     * Uses only the first certificate, since the loop body returns on its first pass; an empty
     * vector gives null. It draws a 16-byte secret into masterSecret, pads part of it into a block
     * that is RSA-encrypted, and returns 9 header bytes, the clear key bytes and the encrypted
     * block.
     */
    private final byte[] buildClientKeyExchange(Vector certs) throws IOException
    {
        for (int i = 0; i < certs.size(); i++)
        {
            byte[] cert = (byte[]) certs.elementAt(i);
            
            // Narrows the certificate with a fixed tag path; m and e below are both read from this
            // inner value.
            cert = SslConnection2.extractAsn1Value(cert, new int[]
                                                               {
                                                144,
                                                144,
                                                16,
                                                16,
                                                16,
                                                16,
                                                144,
                                                131
                                                               }, 0);
            
            // A leading zero byte in the inner value moves the start offset for the next two
            // extractions to 1.
            int modulusPos = cert[0] == 0 ? 1 : 0;
            
            byte[] m = SslConnection2.extractAsn1Value(cert, new int[]
                                                                     {
                                                   144,
                                                   130
                                                                     }, modulusPos);
            
            modulusPos = cert[0] == 0 ? 1 : 0;
            
            byte[] e = SslConnection2.extractAsn1Value(cert, new int[]
                                                                     {
                                                   144,
                                                   2,
                                                   130
                                                                     }, modulusPos);
            
            // The same 16 random bytes are kept as masterSecret and are the source of every key
            // byte sent.
            byte[] preMaster = masterSecret = new byte[16];
            SslConnection2.random.nextBytes(preMaster);
            
            // number of key bytes sent in clear
            int ofs = cipherSuite < 4 ? 11 : 0;
            
            // Suites below 4 send 11 key bytes in the clear and encrypt the remaining 5; other
            // suites encrypt all 16.
            int secretLength = 16 - ofs;
            
            int modulusLength = m.length;
            // A leading zero byte of m is not counted, so a 129-byte m starting with 0 gives a
            // 128-byte block.
            if (m[0] == 0)
                modulusLength--;
            
            byte[] p = new byte[modulusLength];
            
            // Padding must be nonzero so that the single zero placed below marks where the secret
            // starts.
            SslConnection2.fillNonZero(p);
            
            // Layout 00 02, nonzero padding, 00, secret bytes, as in PKCS #1 v1.5 type 2 padding.
            // The zero sits at length - 17 + ofs, just before the last 16 - ofs bytes: in a
            // 128-byte block with ofs 11 it lands at 122 and the 5 secret bytes fill 123 to 127.
            p[0] = 0;
            p[1] = 2;
            p[p.length - 17 + ofs] = 0;
            System.arraycopy( preMaster, ofs, p, p.length - secretLength, secretLength );
            
            // The encrypted length field is the block length, so rsaEncrypt must return exactly
            // that many bytes for the array below to fit.
            modulusLength = p.length;
            byte[] rsa = SslConnection2.rsaEncrypt(p, m, e);
            
            // 9 header bytes: cipher spec (3), clear length (2), encrypted length (2), a zero
            // length (2).
            p = new byte[9 + ofs + modulusLength];
            int pos = 0;
            
            //  client key exchange
            
            p[pos++] = (byte) (cipherSuite == 5 ? 1 : 2);
            
            // With the byte before, this forms the spec 0x010080 for suite 5 or 0x020080
            // otherwise, the values parseServerHello maps to 5 and 3.
            p[pos++] = (byte) 0;
            p[pos++] = (byte) 0x80;
            
            // clear key length
            
            p[pos++] = (byte) (ofs >>> 8);
            p[pos++] = (byte) ofs;
            
            // encrypted key length
            
            p[pos++] = (byte) (modulusLength >>> 8);
            p[pos++] = (byte) modulusLength;
            
            // A 2-byte length of 0 for a field this message leaves empty.
            p[pos++] = (byte) 0;
            p[pos++] = (byte) 0;
            
            // The first ofs bytes of the secret travel in the clear, and the encrypted block holds
            // the rest.
            System.arraycopy(preMaster, 0, p, pos, ofs);
            pos += ofs;
            System.arraycopy(rsa, 0, p, pos, rsa.length);
            
            return p;
        }
        
        return null;
    }
    
    private final byte[] copyConnectionId()
    {
        // Returns a separate array, so anything the writer does to it leaves serverRandom
        // unchanged.
        byte[] z = new byte[serverRandom.length];
        System.arraycopy(serverRandom, 0, z, 0, z.length);
        return z;
    }
    
    
}
