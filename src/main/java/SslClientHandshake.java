/*
 * Runs the client side of an SSL handshake over the given streams, using record-layer methods that
 * are not defined in this class. handshake seeds clientRandom from the challenge and feeds the
 * client hello into running MD5 and SHA-1 digests. It then reads the server hello, the certificate
 * list and message type 14, in that order. On a full handshake, encryptPreMaster wraps a random
 * 48-byte pre-master under the first certificate's RSA key and keeps it for deriving the master
 * secret.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Vector;

public final class SslClientHandshake extends SslHandshakeBase implements Handshaker {
    private byte[] preMaster;

    public SslClientHandshake() throws IOException {
    }

    public final void handshake(InputStream input, OutputStream output, byte[] challenge, byte firstByte, byte[] clientHello) throws IOException {
        try {
            setStreams(input, output);
            readMac = null;
            writeMac = null;
            recordPos = record.length;
            encrypting = true;
            boolean fullHandshake = false;
            // A null sessionId means a full handshake. parseServerHello stores a session id, so a
            // later call on the same object skips the certificate and key-exchange steps.
            if (sessionId == null) {
                handshakeMd5.reset();
                handshakeSha1.reset();
                fullHandshake = true;
            }
            // Right-aligns the challenge in clientRandom. With a 16-byte clientRandom, an 8-byte
            // challenge fills bytes 8 to 15, while a 32-byte challenge copies only its first 16
            // bytes.
            int length = clientRandom.length;
            if (challenge.length <= clientRandom.length) {
                length = challenge.length;
            }

            System.arraycopy(challenge, 0, clientRandom, clientRandom.length - length, length);

            // SslRecordLayer.readRecord treats a negative pushback as a header byte that has
            // already been read.
            pushback = firstByte;
            handshakeMd5.update((byte) 1);
            handshakeMd5.update(clientHello, 3, clientHello.length - 3);
            handshakeSha1.update((byte) 1);
            handshakeSha1.update(clientHello, 3, clientHello.length - 3);
            handshakeSeq = 0;
            cipherSuite = parseServerHello(readHandshake(2));
            if (fullHandshake)
                certificates = parseCertificates(readHandshake(11));
            readHandshake(14);

            if (fullHandshake)
                writeKeyExchange(encryptPreMaster(certificates), 16);
            byte[] ccs = new byte[1];
            ccs[0] = 1;
            writeHandshake(ccs, 20);
            // Suites below 5 get a 16-byte MD5 MAC and all others a 20-byte SHA-1 MAC; the chosen
            // length is also passed to setupCipher.
            if (cipherSuite < 5) {
                writeMac = md5;
                writeMacLength = 16;
            } else {
                writeMac = sha1;
                writeMacLength = 20;
            }
            masterSecret = prf(preMaster, 48, clientRandom, serverRandom);
            setupCipher(false, writeMacLength);

            // Cloning keeps the running digests intact for the server-side hashes computed below.
            byte[] clientMd5 = finishedHash((MessageDigest) handshakeMd5.clone(), 48, senderClient);
            byte[] clientSha = finishedHash((MessageDigest) handshakeSha1.clone(), 40, senderClient);
            byte[] finish = new byte[40];
            finish[0] = 20;
            finish[1] = 0;
            finish[2] = 0;
            finish[3] = 36;
            System.arraycopy(clientMd5, 0, finish, 4, 16);
            System.arraycopy(clientSha, 0, finish, 20, 20);
            writeHandshake(finish, 22);
            byte[] serverMd5 = finishedHash((MessageDigest) handshakeMd5.clone(), 48, senderServer);
            byte[] serverSha = finishedHash((MessageDigest) handshakeSha1.clone(), 40, senderServer);
            encrypting = false;
            writeRecord(ccs, 20);
            // From here the read side uses the same MAC, restarts recordSeq and sizes macBuffer to
            // hold each incoming MAC.
            readMac = writeMac;
            readMacLength = writeMacLength;
            recordSeq = 0;
            macBuffer = new byte[readMacLength];
            writeRecord(finish, 22);
            if (regionEquals(finish, 4, serverMd5, 0, 16) && regionEquals(finish, 20, serverSha, 0, 20))
                return;
            throw new IOException("finished: MAC error");
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("client handshake");
        }
    }

    /**
     * Expects version bytes 3 and 0, a 32-byte random, a length-prefixed session id, a big-endian
     * two-byte suite and a compression byte that must be 0. Returns 0 otherwise, although
     * sessionId is already stored once the version matches.
     */
    private final int parseServerHello(byte[] handshake) throws Exception {
        int i = 0;
        byte b1 = handshake[i++];
        byte b2 = handshake[i++];

        if (b1 == 3 && b2 == 0) {
            System.arraycopy(handshake, i, serverRandom, 0, 32);
            i += 32;
            int sessionIdLength = handshake[i++] & 255;
            sessionId = new byte[sessionIdLength];
            System.arraycopy(handshake, i, sessionId, 0, sessionIdLength);
            i += sessionIdLength;

            int cipherSuite = ((handshake[i] & 0xff) << 8) | (handshake[i + 1] & 0xff);

            if (handshake[i+2] != 0)
                return 0;
            return cipherSuite;
        }
        return 0;
    }

    /**
     * Each entry has a three-byte length and sits inside a three-byte total. For example, 00 00
     * 07, then 00 00 04, then four bytes gives end 10 and one 4-byte entry. A zero-length entry
     * stops the walk.
     */
    private final Vector parseCertificates(byte[] handshake) throws Exception {
        int i = 0;
        int end = ((handshake[i] & 255) << 16) | ((handshake[i + 1] & 255) << 8) | (handshake[i + 2] & 255);
        end += 3;
        i += 3;
        Vector v = new Vector();
        while (i < end) {
            int length = ((handshake[i] & 255) << 16) | ((handshake[i + 1] & 255) << 8) | (handshake[i + 2] & 255);
            if (length == 0)
                break;
            i += 3;
            ByteArrayOutputStream baos = new ByteArrayOutputStream(length);
            baos.write(handshake, i, length);
            v.addElement(baos.toByteArray());
            i += length;
        }
        return v;
    }

    private final byte[] encryptPreMaster(Vector certificates) throws Exception {
        int i = 0;

        if (i < certificates.size()) {
            // Tags with bit 0x80 set (144, 131 and 130 in these paths) descend into tags 16, 3 and
            // 2. Plain tags step over one matching element.
            int[] publicKeyPath = {144, 144, 16, 16, 16, 16, 144, 131};
            byte[] pubKey = extractAsn1Value((byte[]) certificates.elementAt(i), publicKeyPath, 0);
            int[] modulusPath = {144, 130};
            byte[] rsaModulus = extractAsn1Value(pubKey, modulusPath, pubKey[0] == 0 ? 1 : 0);

            int[] exponentPath = {144, 2, 130};
            byte[] rsaExponent = extractAsn1Value(pubKey, exponentPath, pubKey[0] == 0 ? 1 : 0);
            preMaster = new byte[48];
            random.nextBytes(preMaster);
            preMaster[0] = 3;
            preMaster[1] = 0;
            // A leading zero sign byte is not counted, so a 129-byte modulus gives a 128-byte
            // block.
            int length = rsaModulus.length;
            if (rsaModulus[0] == 0)
                length--;
            byte[] data = new byte[length];
            fillNonZero(data);
            // Block layout is 0, 2, nonzero filler, 0, then the pre-master. For 128 bytes the
            // separator sits at index 79 and the pre-master at 80 to 127.
            data[0] = 0;
            data[1] = 2;
            data[data.length - 49] = 0;
            System.arraycopy(preMaster, 0, data, data.length - 48, 48);

            byte[] encrypted = rsaEncrypt(data, rsaModulus, rsaExponent);
            int x = data.length - encrypted.length;

            if (x >= 0) {
                for (int j = 0; j < x; j++)
                    data[j] = 0;
                System.arraycopy(encrypted, 0, data, x, encrypted.length);
            } else {
                System.arraycopy(encrypted, -x, data, 0, data.length);
            }
            return data;
        }
        return null;
    }
}
