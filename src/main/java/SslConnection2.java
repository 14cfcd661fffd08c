/*
 * Holds connection state shared by the record layer and the handshake: MAC digests, RC4 keys and
 * states, both randoms, the master secret, and the current decoded record with its read cursor
 * recordPos. Subclasses supply record reading and writing, and the stream wrappers and available()
 * build on them. Static helpers perform RC4, raw RSA with BigInteger, DER element lookup and
 * nonzero random filling.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;
import java.util.Vector;

public abstract class SslConnection2 {
    private InputStream inputStream;
    private OutputStream outputStream;
    public MessageDigest md5;
    public MessageDigest sha1;
    public Vector certificates;
    public static Random random;
    public InputStream input;
    public OutputStream output;
    public int cipherSuite;
    public byte[] header;
    public byte[] sessionId;
    public byte[] readKey;
    public byte[] writeKey;
    public byte[] readRc4State;
    public byte[] writeRc4State;
    public MessageDigest readMac;
    public MessageDigest writeMac;
    public int readMacLength;
    public int writeMacLength;
    public byte[] macBuffer;
    public byte[] record;
    public byte pushback = 0;
    public byte[] oneByte;
    public byte[] serverRandom;
    public byte[] clientRandom;
    public byte[] masterSecret;
    public int recordPos;

    static {
        // Falls back to SecureRandomFallback.create() if a SHA1PRNG instance cannot be obtained
        // for any reason.
        try {
            random = SecureRandom.getInstance("SHA1PRNG");
        } catch (Throwable t) {
            random = SecureRandomFallback.create();
        }
    }

    public SslConnection2() {
        // An empty record with recordPos 0 counts as already consumed, so the first read fetches a
        // new record.
        record = new byte[0];
        oneByte = new byte[1];
        recordPos = 0;
        // A missing digest algorithm is swallowed here, which leaves md5 or sha1 null.
        try {
            md5 = MessageDigest.getInstance("MD5");
            sha1 = MessageDigest.getInstance("SHA");
        } catch (Exception e) {
        }
    }

    public final void setStreams(InputStream input, OutputStream output) {
        this.input = input;
        this.output = output;
    }

    public final String cipherName() {
        switch (cipherSuite) {
            case 3:
                return "RC4 (40 bits) with MD5 MAC and RSA key exchange";
            case 4:
                return "RC4 (128 bits) with MD5 MAC and RSA key exchange";
            case 5:
                return "RC4 (128 bits) with SHA MAC and RSA key exchange";
            default:
                return "Unknown";
        }
    }

    public final InputStream getInputStream() {
        if (inputStream == null)
            inputStream = new RecordInputStream(this);
        return inputStream;
    }

    public final OutputStream getOutputStream() {
        if (outputStream == null)
            outputStream = new RecordOutputStream(this);
        return outputStream;
    }

    public final Vector getCertificates() {
        return certificates;
    }

    public abstract int readRecord() throws IOException;

    public abstract int readByte() throws IOException;

    public abstract int readInto(byte[] data) throws IOException;

    public abstract void writeApplicationData(byte[] data) throws IOException;

    public final void flush() throws IOException {
        output.flush();
    }

    public void close() throws IOException {
        input.close();
        output.flush();
        output.close();
    }

    /**
     * Unread bytes of the current record are reported first. Otherwise a new record is read only
     * when the stream already holds at least a header plus a MAC, so an empty stream reports 0
     * without blocking.
     */
    public final int available() throws IOException {
        if (recordPos < record.length)
            return record.length - recordPos;
        if (input.available() < header.length + readMacLength)
            return 0;
        readRecord();
        return record.length - recordPos;
    }

    /**
     * Zero bytes are redrawn until they are nonzero, as the RSA padding filler requires.
     */
    public static final void fillNonZero(byte[] data) {
        random.nextBytes(data);
        for (int i = 0; i < data.length; i++)
            while (data[i] == 0)
                data[i] = (byte) random.nextInt();
    }

    /**
     * Stops at the first differing byte; any index past either array throws.
     */
    public static final boolean regionEquals(byte[] region1, int offset1, byte[] region2, int offset2, int length) {
        for (int i = 0; i < length; i++)
            if (region1[i + offset1] != region2[i + offset2])
                return false;
        return true;
    }

    // state[256] and state[257] carry the two RC4 indices between calls
    public static final void rc4Crypt(byte[] data, byte[] state) {
        // The indices resume from the previous call, so calls on one state continue a single
        // keystream and must happen in the same order on both ends. Masking with 0xff makes signed
        // byte sums wrap modulo 256.
        int x = state[256] & 0xff;
        int y = state[257] & 0xff;
        for (int i = 0; i < data.length; i++) {
            x = (x + 1) & 0xff;
            y = (state[x] + y) & 0xff;
            byte b = state[x];
            state[x] = state[y];
            state[y] = b;
            int m = (state[x] + state[y]) & 0xff;

            data[i] ^= state[m];
        }
        state[256] = (byte) x;
        state[257] = (byte) y;
    }

    /**
     * Key bytes are cycled through 256 mixing steps; an empty key fails at the modulo.
     */
    public static final void rc4Init(byte[] key, byte[] state) {
        for (int i = 0; i < 256; i++)
            state[i] = (byte) i;
        state[256] = 0;
        state[257] = 0;
        int keyIndex = 0;
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = (key[keyIndex] + state[i] + j) & 0xff;
            byte b = state[i];
            state[i] = state[j];
            state[j] = b;
            keyIndex = (keyIndex + 1) % key.length;
        }
    }

    public static final byte[] rsaEncrypt(byte[] data, byte[] modulus, byte[] exponent) {
        // BigInteger reads byte arrays as two's complement, so a modulus with a leading zero byte
        // stays positive. The data gets one such byte prepended for the same reason.
        BigInteger m = new BigInteger(modulus);
        BigInteger e = new BigInteger(exponent);
        byte[] padded = new byte[data.length + 1];
        System.arraycopy(data, 0, padded, 1, data.length);
        BigInteger n = new BigInteger(padded);
        byte[] pow = n.modPow(e, m).toByteArray();
        byte[] result = new byte[data.length];
        // The result is fitted to data.length. For 128 bytes, a 129-byte power drops its leading
        // byte, and a 127-byte power lands at offset 1 behind a zero.
        if (pow.length > result.length)
            System.arraycopy(pow, pow.length - result.length, result, 0, result.length);
        else
            System.arraycopy(pow, 0, result, result.length - pow.length, pow.length);
        return result;
    }

    // Walks DER elements: a tag with bit 0x80 set descends into the matching element,
    // a plain tag steps over it; the last tag selects the value to return.
    public static final byte[] extractAsn1Value(byte[] b, int[] expectedTags, int i) {
        if (b == null)
            return null;
        int l = 0;
        int end = b.length;
        try {
            int j = 0;
            while (j < expectedTags.length) {
                int tokenStart = i;
                // Only the low five bits of the identifier byte are compared.
                int t = b[i++] & 0x1f;
                l = b[i++];
                // In long form, 0x82 0x01 0x0A gives k=2 and a length of 266. A zero long-form
                // length runs to the current end.
                if (l < 0) {
                    int k = l & 0x7f;
                    l = 0;
                    while (k-- > 0)
                        l = (l << 8) | (b[i++] & 0xff);
                    if (l == 0)
                        l = end - i;
                }
                // A plain match steps over the element, unless it is the last tag, in which case
                // the header is included in the result. A 0x80 match narrows end and enters the
                // content. A tag matching neither is skipped without advancing j.
                if (expectedTags[j] == t) {
                    j++;
                    if (j == expectedTags.length) {
                        l += i - tokenStart;
                        i = tokenStart;
                    }
                } else if ((0x7f & expectedTags[j]) == t) {
                    j++;
                    end = i + l;
                    continue;
                }
                if (j < expectedTags.length)
                    i += l;
            }
            byte[] result = new byte[l];
            System.arraycopy(b, i, result, 0, l);
            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
