/*
 * Encodes and decodes the same text with a Cp1252 CharsetCodec and a little-endian
 * ByteOrderStringCodec: whole, through a Reader, and in fixed-size byte pieces whose state carries
 * from one piece to the next.
 */
package adobe.sqlserverutil;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.Reader;

import org.junit.jupiter.api.Test;

/**
 * Text sent and received through a code page codec and the UTF-16LE codec, the way the packet
 * writer encodes and the data classes decode (whole values, and long values piece by piece).
 */
class CodecRoundTripTest
{
    /**
     * é (U+00E9) and € (U+20AC) are both outside ASCII and encode differently in each codec.
     */
    private static final String TEXT = "Caf\u00e9 \u20ac5";

    @Test
    void cp1252RoundTrip() throws Exception
    {
        Codec codec = new CharsetCodec("Cp1252");
        int[] length = new int[1];
        byte[] bytes = codec.encodeInto(TEXT, length);
        // encodeInto may return a longer buffer; only the first length[0] bytes are the value.
        // Cp1252 maps é to 0xE9 and € to 0x80.
        assertArrayEquals(new byte[] { 'C', 'a', 'f', (byte) 0xE9, ' ', (byte) 0x80, '5' },
                java.util.Arrays.copyOf(bytes, length[0]));

        byte[] wire = codec.encode(TEXT);
        assertEquals(TEXT, codec.decode(wire, 0, wire.length));
        char[] chars = new char[16];
        int n = codec.decodeToChars(wire, 0, wire.length, chars, 0);
        assertEquals(TEXT, new String(chars, 0, n));
        assertEquals(TEXT, readAll(codec.openReader(new ByteArrayInputStream(wire))));
        assertEquals(TEXT, decodeInPieces(codec, wire, 2));
    }

    @Test
    void utf16LittleEndianRoundTrip() throws Exception
    {
        ByteOrderStringCodec codec = new ByteOrderStringCodec();
        codec.setLittleEndian();
        byte[] wire = codec.encode(TEXT);
        // Each char takes two bytes, low byte first, so € (0x20AC) is 0xAC then 0x20, and seven
        // chars make 14 bytes.
        assertArrayEquals(new byte[] { 'C', 0, 'a', 0, 'f', 0, (byte) 0xE9, 0, ' ', 0, (byte) 0xAC, 0x20, '5', 0 }, wire);

        byte[] out = new byte[wire.length];
        assertEquals(wire.length, codec.encodeChars(TEXT.toCharArray(), 0, TEXT.length(), out, 0));
        assertArrayEquals(wire, out);

        assertEquals(TEXT, codec.decode(wire, 0, wire.length));
        assertEquals(TEXT, readAll(codec.openReader(new ByteArrayInputStream(wire))));
        // pieces of 3 bytes cut every other char in two
        assertEquals(TEXT, decodeInPieces(codec, wire, 3));
    }

    /** As LobCharData decodes a long value: pieces through the codec's state, then the end. */
    private static String decodeInPieces(Codec codec, byte[] wire, int piece) throws BufferException
    {
        CodecState state = codec.getCachedState();
        StringBuilder sb = new StringBuilder();
        // One spare char, because a piece may finish a char begun in the previous one: with pieces
        // of 3, the second piece completes char 2 and holds char 3, giving 2 chars.
        char[] cbuf = new char[piece + 1];
        for (int off = 0; off < wire.length; off += piece)
        {
            int len = Math.min(piece, wire.length - off);
            int n = state.decode(wire, off, len, cbuf, 0, cbuf.length, false);
            sb.append(cbuf, 0, n);
        }
        // The final call with end true takes no input and its output is not kept; 14 bytes in
        // pieces of 3 end on a whole char, so nothing is left to flush.
        state.decode(null, 0, 0, null, 0, 0, true);
        return sb.toString();
    }

    private static String readAll(Reader reader) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        char[] cbuf = new char[4];
        for (int n; (n = reader.read(cbuf, 0, cbuf.length)) != -1;)
            sb.append(cbuf, 0, n);
        return sb.toString();
    }
}
