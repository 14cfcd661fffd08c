/*
 * Frames records with two- or three-byte headers over the connection's streams. readRecord fills
 * record and resets recordPos; readFully, readByte, readInto and readHandshake drain record and
 * refill it on demand. Once readMac or writeMac is set, each record carries a MAC over key, data
 * and sequence number, and MAC and data are RC4-encrypted in place using the states built by
 * deriveKeys.
 */
import java.io.IOException;
import java.security.MessageDigest;

public abstract class SslRecordLayer extends SslConnection2 {
    private int recordLength;
    private int padLength;
    public int readSeq;
    public int writeSeq;

    public SslRecordLayer() throws IOException {
        try {
            header = new byte[3];
            cipherSuite = 0x7fffff;
            serverRandom = new byte[16];
            clientRandom = new byte[16];
        } catch (Exception e) {
            throw new IOException("Ssl2: " + e.toString());
        }
    }

    public final int readByte() throws IOException {
        if (readFully(oneByte) == 0)
            return -1;
        return oneByte[0] & 0xff;
    }

    public final int readInto(byte[] data) throws IOException {
        int b = readByte();
        if (b < 0)
            return b;
        // After the first byte, only the bytes that available() reports are read, capped so the
        // total fits in data.
        int count = available();
        if (data.length - 1 < count)
            count = data.length - 1;
        byte[] buf = new byte[count];
        readFully(buf);
        data[0] = (byte) b;
        System.arraycopy(buf, 0, data, 1, count);
        return count + 1;
    }

    public final void writeApplicationData(byte[] data) throws IOException {
        int pos;
        int len;
        // Data of 16384 bytes or more goes out in 16383-byte chunks; for example, 40000 bytes
        // become 16383, 16383 and 7234.
        if (data.length < 0x4000) {
            writeRecord(data, 0x17);
        } else {
            byte[] buf = new byte[0x3fff];
            for (pos = 0; pos != data.length; pos += len) {
                len = buf.length;
                if ((pos + len) > data.length) {
                    buf = new byte[data.length - pos];
                    len = data.length - pos;
                }
                System.arraycopy(data, pos, buf, 0, len);
                writeRecord(buf, 0x17);
            }
        }
    }

    public final int readRecord() throws IOException {
        int pos = 0;
        int read;
        // A negative pushback is a header byte already read elsewhere. Its top bit is set, so the
        // two-byte form applies.
        if (pushback < 0) {
            header[pos++] = pushback;
            pushback = 0;
        }
        for (; pos < 2; pos += read) {
            read = input.read(header, pos, 2 - pos);
            if (read < 0)
                return 0;
        }
        recordPos = 0;
        // With the top bit set, the header is two bytes with a 15-bit length. Otherwise a third
        // byte is read, the length has 14 bits, and the third byte gives padLength.
        if ((header[0] & 0xff) >= 0x80) {
            recordLength = ((header[0] & 0x7f) << 8) | (header[1] & 0xff);
        } else {
            read = input.read(header, pos, 1);
            if (read < 0)
                return 0;
            pos += read;
            recordLength = ((header[0] & 0x3f) << 8) | (header[1] & 0xff);
            padLength = header[2] & 0xff;
        }
        if (readMac != null) {
            for (int i = 0; i < readMacLength; i += read) {
                read = input.read(macBuffer, i, readMacLength - i);
                if (read < 0)
                    return 0;
            }
            // The wire length counts the MAC, so the MAC length is subtracted before the body is
            // read.
            recordLength -= readMacLength;
            record = new byte[recordLength];
            for (int i = 0; i < record.length; i += read) {
                read = input.read(record, i, record.length - i);
                if (read < 0)
                    return 0;
            }
            // The MAC is decrypted before the body, matching the order in which writeRecord
            // encrypts them, because both share one RC4 stream.
            rc4Crypt(macBuffer, readRc4State);
            rc4Crypt(record, readRc4State);
            byte[] mac = computeMac(readMac, readKey, readSeq++, record);
            if (!regionEquals(macBuffer, 0, mac, 0, readMacLength))
                throw new IOException("MAC error");
            return record.length;
        }
        readSeq++;
        record = new byte[recordLength + padLength];
        for (pos = 0; pos < record.length; pos += read) {
            read = input.read(record, pos, record.length - pos);
            if (read < 0)
                return 0;
        }
        return record.length;
    }

    public final int readFully(byte[] data) throws IOException {
        int pos = 0;
        while (pos < data.length) {
            if (recordPos < record.length) {
                int len = data.length - pos;
                if (len > record.length - recordPos)
                    len = record.length - recordPos;
                System.arraycopy(record, recordPos, data, pos, len);
                pos += len;
                recordPos += len;
            }
            // Returns a short count when the stream ends; readByte treats 0 as end of stream.
            if (pos < data.length && readRecord() == 0)
                return pos;
        }
        return data.length;
    }

    public final byte[] readHandshake(int type) throws IOException {
        readFully(oneByte);
        // On a type mismatch the byte is still consumed and null is returned.
        if ((oneByte[0] & 0xff) != type)
            return null;
        // The body length comes from the last record read, so the message must fill that record;
        // for example, recordLength 75 gives 74 bytes.
        byte[] data = new byte[recordLength - 1];
        readFully(data);
        return data;
    }

    public final void writeRecord(byte[] data, int type) throws IOException {
        int len = data.length;
        if (writeMac != null)
            len += writeMacLength;
        // The header is always two bytes. output.write keeps only the low 8 bits, so 56 bytes (40
        // data plus a 16-byte MAC) give 0x80 0x38.
        output.write((len >>> 8) | 0x80);
        output.write(len);
        if (writeMac == null) {
            output.write(data);
            writeSeq++;
            return;
        }
        // The MAC covers the plaintext. MAC and data are then encrypted in place, which alters the
        // caller's array.
        byte[] digest = computeMac(writeMac, writeKey, writeSeq++, data);
        rc4Crypt(digest, writeRc4State);
        rc4Crypt(data, writeRc4State);
        output.write(digest);
        output.write(data);
    }

    public final void writeHandshake(byte[] data, int type) throws IOException {
        byte[] buf = new byte[data.length + 1];
        buf[0] = (byte) type;
        System.arraycopy(data, 0, buf, 1, data.length);
        writeRecord(buf, 0x16);
    }

    public final synchronized byte[] computeMac(MessageDigest hash, byte[] secret, int seqNumber, byte[] data) {
        hash.update(secret);
        hash.update(data);
        // The sequence number is appended big-endian, so 258 gives 00 00 01 02. digest() also
        // resets the hash for the next call.
        for (int i = 0; i < 4; i++)
            hash.update((byte) (((seqNumber >>> (3 - i) * 8) & 0xff)));
        return hash.digest();
    }

    /**
     * Two MD5 digests, each over the master secret, the byte 0x30 or 0x31, and both randoms, give
     * 16-byte keys. Client and server swap them, so each side's write key is the other side's read
     * key.
     */
    public final void deriveKeys(boolean isServer) {
        md5.reset();
        md5.update(masterSecret);
        md5.update((byte) 0x30);
        md5.update(clientRandom);
        md5.update(serverRandom);
        byte[] out0 = md5.digest();
        md5.reset();
        md5.update(masterSecret);
        md5.update((byte) 0x31);
        md5.update(clientRandom);
        md5.update(serverRandom);
        byte[] out1 = md5.digest();
        readRc4State = new byte[258];
        writeRc4State = new byte[258];
        if (isServer) {
            readKey = out1;
            writeKey = out0;
        } else {
            readKey = out0;
            writeKey = out1;
        }
        rc4Init(readKey, readRc4State);
        rc4Init(writeKey, writeRc4State);
    }
}
