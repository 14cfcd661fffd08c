/*
 * Unit checks that need no server or window: color and hex parsing, bean introspection of
 * PerfView, and the SSL classes fed fixed byte arrays through ByteArrayInputStream, with a null
 * output where nothing is to be written.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import org.junit.Test;

public class RulesTest {
    @Test
    public void colorParserTakesNamesInAnyCaseAndHex() {
        ColorParser p = new ColorParser();
        // Names match in any case. Hex needs exactly six digits, with or without #, so five or
        // seven digits, an unknown name and null all give null.
        assertEquals(new Color(0xFFFF00), p.parseColor("yELLOW"));
        assertEquals(new Color(0x9ACD32), p.parseColor("YellowGreen"));
        assertEquals(new Color(0x31108C), p.parseColor("#31108C"));
        assertEquals(new Color(0xab0c7f), p.parseColor("ab0c7f"));
        assertNull(p.parseColor("#31108"));
        assertNull(p.parseColor("#31108C0"));
        assertNull(p.parseColor("zzzzzz"));
        assertNull(p.parseColor(null));
    }

    @Test
    public void hexToBytesReadsPairsAndDropsAnOddTail() {
        assertArrayEquals(new byte[] {0x3f, (byte) 0xa0, 0x09}, PerfView.hexToBytes("3fa009"));
        // Bytes are read in pairs: "ABc" gives 0xAB and drops the odd c, and an empty string gives
        // no bytes.
        assertArrayEquals(new byte[] {(byte) 0xAB}, PerfView.hexToBytes("ABc"));
        assertArrayEquals(new byte[0], PerfView.hexToBytes(""));
    }

    @Test
    public void beanIntrospectionFallsBackToReflection() throws Exception {
        assertTrue(Arrays.stream(Introspector.getBeanInfo(PerfView.class).getPropertyDescriptors())
            .map(PropertyDescriptor::getName).anyMatch("background"::equals));
    }

    @Test
    public void ssl3AlertsEndOrBreakTheInput() throws Exception {
        SslClientHandshake closeNotify = new SslClientHandshake();
        // Record type 21, version 3.0, length 2, body 1,0 is a close_notify, so the first read
        // returns -1. The second array carries body 2,40 and must throw with alert 40.
        closeNotify.setStreams(new ByteArrayInputStream(new byte[] {21, 3, 0, 0, 2, 1, 0}), null);
        assertEquals(-1, closeNotify.getInputStream().read());
        SslClientHandshake fatal = new SslClientHandshake();
        fatal.setStreams(new ByteArrayInputStream(new byte[] {21, 3, 0, 0, 2, 2, 40}), null);
        try {
            fatal.getInputStream().read();
            throw new AssertionError("a fatal alert must fail the read");
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("alert 40"));
        }
    }

    @Test
    public void ownSslHelloOffersNoExportCipher() {
        ByteArrayOutputStream hello = new ByteArrayOutputStream();
        try {
            // The test reads whatever hello was written before the constructor fails on the empty
            // input, and it expects that IOException.
            new TlsClient(new ByteArrayInputStream(new byte[0]), hello);
        } catch (IOException e) {
        }
        byte[] p = hello.toByteArray();
        // Cipher entries are read as 3 bytes each from offset 11, with p[6] as their total length.
        // An entry counts as export if it starts with 2, or if it starts with 0 and ends with 3,
        // suite 3 being the one setupCipher treats as export.
        for (int i = 11; i < 11 + p[6]; i += 3)
            assertFalse("export cipher offered", p[i] == 2 || p[i] == 0 && p[i + 2] == 3);
    }

    @Test
    public void ssl2RecordKeepsALeadingZeroByte() throws Exception {
        ClientHandshake ssl2 = new ClientHandshake();
        // 0x80 marks the two-byte header with length 3, so the body 0,'O','K' must come back
        // whole: the zero first byte is data.
        ssl2.setStreams(new ByteArrayInputStream(new byte[] {(byte) 0x80, 3, 0, 'O', 'K'}), null);
        byte[] data = new byte[8];
        assertEquals(3, ssl2.getInputStream().read(data));
        assertArrayEquals(new byte[] {0, 'O', 'K'}, Arrays.copyOf(data, 3));
    }
}
