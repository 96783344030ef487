package adobe.sqlserverutil;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

/**
 * Temp buffers used as the LOB classes and the packet writer use them: a Clob's buffer that
 * outgrows its memory and moves to a file, and the writer's memory buffer reused value after
 * value.
 */
class TempBufferSpillTest
{
    @Test
    void clobBufferSpillsToFileAndReadsBack() throws Exception
    {
        // TempBufferClob's buffer: 16 KB in memory, filled with 40000 chars, two bytes each
        UtilTempBuffer buffer = new UtilDefaultTempBuffer(2, 16);
        byte[] expected = new byte[80000];
        for (int i = 0; i < expected.length; i++)
            expected[i] = (byte) (i * 31 + (i >> 8));
        int before = spillFiles();
        for (int off = 0; off < expected.length; off += 2048)
            buffer.writeAt(off, expected, off, Math.min(2048, expected.length - off));
        assertEquals(80000L, buffer.length());
        assertEquals(before + 1, spillFiles());

        byte[] back = new byte[expected.length];
        for (int off = 0; off < back.length;)
            off += buffer.readAt(off, back, off, Math.min(3000, back.length - off));
        assertArrayEquals(expected, back);
        assertArrayEquals(expected, readAll(buffer.getInputStream()));
        assertEquals(expected[12345], buffer.getByte(12345));

        // truncate, as Clob.truncate does, then write past the end: the gap reads as zeros
        buffer.seek(100);
        buffer.writeAt(104, new byte[] { 7 }, 0, 1);
        byte[] tail = new byte[5];
        assertEquals(5, buffer.readAt(100, tail, 0, 5));
        assertArrayEquals(new byte[] { 0, 0, 0, 0, 7 }, tail);
        assertEquals(105L, buffer.length());

        buffer.close();
        assertEquals(0L, buffer.length());
        assertEquals(before, spillFiles());
    }

    @Test
    void writerBufferConvertsReaderAndIsReused() throws Exception
    {
        // TdsPacketWriter with a codec that is not fixed width: convert into the buffer, send
        // its bytes, close it, release it at the end of the request, use it for the next value
        Codec codec = new CharsetCodec("UTF-8");
        UtilTempBuffer tempBuffer = new MemoryTempBuffer();
        String first = "gr\u00fc\u00dfe \u20ac \ud83d\ude00";
        codec.convertReader(new StringReader(first), first.length(), tempBuffer.getOutputStream());
        assertEquals(first.getBytes("UTF-8").length, (int) tempBuffer.length());
        assertArrayEquals(first.getBytes("UTF-8"), readAll(tempBuffer.getInputStream()));
        tempBuffer.close();
        tempBuffer.setReadOnly(true);

        String second = "\u00e9t\u00e9";
        codec.convertReader(new StringReader(second), second.length(), tempBuffer.getOutputStream());
        assertArrayEquals(second.getBytes("UTF-8"), readAll(tempBuffer.getInputStream()));
    }

    private static int spillFiles()
    {
        String[] names = new File(System.getProperty("java.io.tmpdir")).list((d, n) -> n.startsWith("utb_"));
        return names == null ? 0 : names.length;
    }

    private static byte[] readAll(InputStream in) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[1000];
        for (int n; (n = in.read(b)) != -1;)
            out.write(b, 0, n);
        return out.toByteArray();
    }
}
