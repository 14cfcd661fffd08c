/*
 * Implements SSL 3.0 record I/O over the inherited input and output streams, with RC4 and an
 * appended SSL 3.0 MAC once the MAC digests are set. Incoming records are buffered in record and
 * consumed by readByte, readInto and take; readHandshake uses take, checks message types and feeds
 * both running handshake hashes. Outgoing data goes through send, either as 16 KB application
 * records or as handshake messages. prf, setupCipher and finishedHash derive keys and Finished
 * values from masterSecret and the two randoms, so masterSecret must be set before setupCipher
 * runs.
 */
import java.io.EOFException;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * The SSL 3.0 record layer under SslClientHandshake: 5-byte record headers, the handshake
 * hashes, the SSL 3.0 key derivation, and RC4 with the SSL 3.0 MAC (MD5 or SHA).
 */
public abstract class SslHandshakeBase extends SslConnection2 {
    public static final byte[] senderClient = {0x43, 0x4C, 0x4E, 0x54};
    public static final byte[] senderServer = {0x53, 0x52, 0x56, 0x52};
    public MessageDigest handshakeMd5;
    public MessageDigest handshakeSha1;
    // While false, writeRecord receives the peer's record of that type into the array it is given.
    public boolean encrypting;
    // The sequence numbers of the records written and read under a MAC.
    public long handshakeSeq;
    public long recordSeq;
    /**
     * Type of the record now held in record; take compares it with the type its caller expects.
     */
    private int recordType;

    /**
     * Allocates the 5-byte header and the two 32-byte randoms, and fails with IOException if
     * either digest algorithm is missing.
     */
    public SslHandshakeBase() throws IOException {
        header = new byte[5];
        clientRandom = new byte[32];
        serverRandom = new byte[32];
        try {
            handshakeMd5 = MessageDigest.getInstance("MD5");
            handshakeSha1 = MessageDigest.getInstance("SHA");
        } catch (Exception e) {
            throw new IOException("SSL: " + e);
        }
    }

    // Reads the next non-empty record into record; 0 at the end of the input or a close_notify.
    public final int readRecord() throws IOException {
        int pos = 0;
        // A nonzero pushback is the first byte of a header that was already read, so it fills
        // header[0] and readFully reads only the rest. A zero pushback means there is none.
        if (pushback != 0) {
            header[pos++] = pushback;
            pushback = 0;
        }
        byte[] body = null;
        if (readFully(header, pos))
            body = new byte[((header[3] & 0xff) << 8) | (header[4] & 0xff)];
        // Running out of input inside the header or the body counts as the end of the stream:
        // record is emptied, 0 is returned and any partial bytes are dropped.
        if (body == null || !readFully(body, 0)) {
            record = new byte[0];
            return 0;
        }
        recordType = header[0];
        if (readMac != null) {
            rc4Crypt(body, readRc4State);
            // After RC4 decryption, the last readMacLength bytes are the MAC over the first n. A
            // body shorter than the MAC fails before recordSeq moves, and each record that passes
            // the check advances recordSeq by one.
            int n = body.length - readMacLength;
            if (n < 0 || !regionEquals(body, n, mac(readMac, readKey, recordSeq++, recordType, body, n), 0, readMacLength))
                throw new IOException("SSL: MAC error");
            body = Arrays.copyOf(body, n);
        }
        record = body;
        recordPos = 0;
        // Only a two-byte alert whose second byte is 0 ends the input quietly. For example, body
        // 1,0 returns 0, body 2,40 throws "alert 40", and an alert of any other length reports -1.
        if (recordType == 21) {
            if (body.length == 2 && body[1] == 0)
                return 0;
            throw new IOException("SSL: alert " + (body.length == 2 ? body[1] : -1));
        }
        // Empty records are skipped by reading the next one, so a caller sees 0 only at the end of
        // the stream.
        return body.length == 0 ? readRecord() : body.length;
    }

    /**
     * Reads from pos until data is full. It returns false at end of input and leaves the bytes
     * already read in data.
     */
    private boolean readFully(byte[] data, int pos) throws IOException {
        for (int n; pos < data.length; pos += n)
            if ((n = input.read(data, pos, data.length - pos)) < 0)
                return false;
        return true;
    }

    // Fills data from records of the given type.
    private void take(byte[] data, int type) throws IOException {
        // Handshake data may span records. Each pass copies what the current record still holds
        // and reads a new record, which resets recordPos, once that one is used up. The type check
        // runs on every pass, so a record of any other type fails the read.
        for (int pos = 0, n; pos < data.length; pos += n, recordPos += n) {
            if (recordPos >= record.length && readRecord() == 0)
                throw new EOFException("SSL: connection closed");
            if (recordType != type)
                throw new IOException("SSL: record " + recordType + " where " + type + " was expected");
            n = Math.min(data.length - pos, record.length - recordPos);
            System.arraycopy(record, recordPos, data, pos, n);
        }
    }

    public final int readByte() throws IOException {
        if (recordPos >= record.length && readRecord() == 0)
            return -1;
        return record[recordPos++] & 0xff;
    }

    /**
     * Copies at most what remains of the current record, so one call never spans two records; it
     * returns -1 only at the end of the stream.
     */
    public final int readInto(byte[] data) throws IOException {
        if (recordPos >= record.length && readRecord() == 0)
            return -1;
        int n = Math.min(data.length, record.length - recordPos);
        System.arraycopy(record, recordPos, data, 0, n);
        recordPos += n;
        return n;
    }

    public final void writeApplicationData(byte[] data) throws IOException {
        // Splits data into type 23 records of at most 0x4000 (16384) bytes. For example, 40000
        // bytes go out as 16384, 16384 and 7232, and empty data sends nothing.
        for (int pos = 0; pos < data.length; pos += 0x4000)
            send(Arrays.copyOfRange(data, pos, Math.min(data.length, pos + 0x4000)), 23);
    }

    public final void writeRecord(byte[] data, int type) throws IOException {
        // The same call serves both roles: while encrypting is false, the array is filled from the
        // peer's records of that type instead of being sent.
        if (encrypting)
            send(data, type);
        else
            take(data, type);
    }

    private void send(byte[] data, int type) throws IOException {
        byte[] body = data;
        // With a MAC set, the MAC over the plaintext, numbered by handshakeSeq, is appended, and
        // plaintext and MAC are RC4-encrypted together. This works on a copy, so the caller's data
        // is left as it was.
        if (writeMac != null) {
            byte[] mac = mac(writeMac, writeKey, handshakeSeq++, type, data, data.length);
            body = Arrays.copyOf(data, data.length + mac.length);
            System.arraycopy(mac, 0, body, data.length, mac.length);
            rc4Crypt(body, writeRc4State);
        }
        // The header holds the type, version 3.0 (byte 2 stays 0) and the body length in two
        // bytes. Each record is flushed as soon as it is written.
        byte[] out = new byte[5 + body.length];
        out[0] = (byte) type;
        out[1] = 3;
        out[3] = (byte) (body.length >> 8);
        out[4] = (byte) body.length;
        System.arraycopy(body, 0, out, 5, body.length);
        output.write(out);
        output.flush();
    }

    // Writes a record; a handshake record (type 22) goes into the handshake hashes too.
    public final void writeHandshake(byte[] data, int type) throws IOException {
        // Only type 22 feeds the two hashes, and they are updated before writeRecord runs.
        if (type == 22) {
            handshakeMd5.update(data);
            handshakeSha1.update(data);
        }
        writeRecord(data, type);
    }

    public final void writeKeyExchange(byte[] data, int type) throws IOException {
        // Prefixes the 4-byte handshake header: the message type, then a 24-bit big-endian length.
        // For example, 130 bytes give 0x00 0x00 0x82.
        byte[] message = new byte[4 + data.length];
        message[0] = (byte) type;
        message[1] = (byte) (data.length >> 16);
        message[2] = (byte) (data.length >> 8);
        message[3] = (byte) data.length;
        System.arraycopy(data, 0, message, 4, data.length);
        writeHandshake(message, 22);
    }

    public final byte[] readHandshake(int type) throws IOException {
        byte[] head = new byte[4];
        take(head, 22);
        // The type is checked before the body is read, and header and body enter the hashes only
        // after both are read, so a mismatched message leaves the hashes untouched.
        if (head[0] != type)
            throw new IOException("SSL: handshake message " + head[0] + " where " + type + " was expected");
        byte[] body = new byte[((head[1] & 0xff) << 16) | ((head[2] & 0xff) << 8) | (head[3] & 0xff)];
        take(body, 22);
        handshakeMd5.update(head);
        handshakeMd5.update(body);
        handshakeSha1.update(head);
        handshakeSha1.update(body);
        return body;
    }

    // The SSL 3.0 expansion: MD5(secret + SHA("A" + secret + r1 + r2)) + MD5(secret + SHA("BB" + ...)) ...
    public final byte[] prf(byte[] secret, int length, byte[] r1, byte[] r2) {
        byte[] out = new byte[length];
        // Block i uses a label of i+1 copies of 'A'+i (A, BB, CCC, ...) and gives 16 bytes, with
        // the last block cut to fit. For example, length 48 takes 3 full blocks, and length 42
        // takes 3 blocks with 10 bytes from the last. Each digest() call resets sha1 and md5 for
        // the next block.
        for (int i = 0; i * 16 < length; i++) {
            byte[] label = new byte[i + 1];
            Arrays.fill(label, (byte) ('A' + i));
            sha1.update(label);
            sha1.update(secret);
            sha1.update(r1);
            sha1.update(r2);
            md5.update(secret);
            md5.update(sha1.digest());
            System.arraycopy(md5.digest(), 0, out, i * 16, Math.min(16, length - i * 16));
        }
        return out;
    }

    // Derives the MAC secrets and RC4 states of both directions from masterSecret; cipher suite 3
    // is the export cipher, whose 5-byte keys are widened with MD5.
    public final void setupCipher(boolean server, int macLength) {
        // The key block holds the client MAC secret, server MAC secret, client key and server key,
        // with serverRandom hashed before clientRandom. For example, a 16-byte MAC with 16-byte
        // keys needs 64 bytes, and with the 5-byte export keys it needs 42.
        int keyLength = cipherSuite == 3 ? 5 : 16;
        byte[] block = prf(masterSecret, 2 * (macLength + keyLength), serverRandom, clientRandom);
        byte[] clientMac = Arrays.copyOfRange(block, 0, macLength);
        byte[] serverMac = Arrays.copyOfRange(block, macLength, 2 * macLength);
        byte[] clientKey = Arrays.copyOfRange(block, 2 * macLength, 2 * macLength + keyLength);
        byte[] serverKey = Arrays.copyOfRange(block, 2 * macLength + keyLength, block.length);
        // Each 5-byte export key becomes a 16-byte MD5 digest of the key and both randoms, with
        // its own side's random first.
        if (cipherSuite == 3) {
            md5.update(clientKey);
            md5.update(clientRandom);
            clientKey = md5.digest(serverRandom);
            md5.update(serverKey);
            md5.update(serverRandom);
            serverKey = md5.digest(clientRandom);
        }
        // The server flag swaps the directions, so either end can use this code: the keys one end
        // writes with are the keys the other end reads with.
        writeKey = server ? serverMac : clientMac;
        readKey = server ? clientMac : serverMac;
        writeRc4State = new byte[258];
        readRc4State = new byte[258];
        rc4Init(server ? serverKey : clientKey, writeRc4State);
        rc4Init(server ? clientKey : serverKey, readRc4State);
    }

    /**
     * The caller's running handshake hash gives the inner hash over the messages so far, the
     * sender, masterSecret and the 0x36 pad. digest() resets that hash, so this call uses it up.
     */
    public final byte[] finishedHash(MessageDigest hash, int padLength, byte[] sender) {
        hash.update(sender);
        hash.update(masterSecret);
        hash.update(pad(0x36, padLength));
        return outerHash(hash, masterSecret, padLength, hash.digest());
    }

    private byte[] mac(MessageDigest hash, byte[] secret, long seq, int type, byte[] data, int length) {
        // The pad is 48 bytes for a 16-byte digest (MD5) and 40 for any other (SHA). reset makes
        // the MAC independent of whatever the digest held before.
        int padLength = hash.getDigestLength() == 16 ? 48 : 40;
        hash.reset();
        hash.update(secret);
        hash.update(pad(0x36, padLength));
        // The sequence number goes in as 8 big-endian bytes; for example, 1 is seven zero bytes
        // followed by 01. Only the first length bytes of data are covered.
        for (int i = 7; i >= 0; i--)
            hash.update((byte) (seq >>> (8 * i)));
        hash.update((byte) type);
        hash.update((byte) (length >> 8));
        hash.update((byte) length);
        hash.update(data, 0, length);
        return outerHash(hash, secret, padLength, hash.digest());
    }

    /**
     * Outer step shared by the MAC and Finished computations: a hash over secret, the 0x5c pad and
     * the inner digest.
     */
    private static byte[] outerHash(MessageDigest hash, byte[] secret, int padLength, byte[] inner) {
        hash.update(secret);
        hash.update(pad(0x5c, padLength));
        return hash.digest(inner);
    }

    private static byte[] pad(int value, int length) {
        byte[] p = new byte[length];
        Arrays.fill(p, (byte) value);
        return p;
    }
}
