/*
 * Checks the driver's Clob and Blob classes over temporary buffers, and its length-checked and
 * region streams, with no server. Each test builds its own ExceptionGenerator and passes it to
 * every object that can fail. Values are built so that a searched pattern appears exactly once,
 * which lets the tests assert exact 1-based positions and the -1 of a search that starts past the
 * match.
 */
package adobe.jdbc.sqlserverbase;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/**
 * The rules of the driver's LOBs and length-checked streams, without a server: values that
 * spill from memory to a temporary file read back whole, searches give 1-based positions,
 * writes are seen by later reads, and streams count what they skip.
 */
class LobRulesTest {
    private static ExceptionGenerator errors() throws SQLException {
        return new ExceptionGenerator("SQLServer");
    }

    /**
     * Only lowercase letters come out, since (i * 7) % 26 stays in 0 to 25, so an uppercase
     * pattern such as NEEDLE can match only where it is inserted; for i = 4 the char is 'a' + 28 %
     * 26 = 'c'.
     */
    private static String text(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            sb.append((char) ('a' + (i * 7) % 26));
        return sb.toString();
    }

    @Test
    void clobSpillsToFileAndReadsBack() throws Exception {
        ExceptionGenerator errors = errors();
        String value = text(40000) + "NEEDLE" + text(100);
        Clob clob = new ClobImpl(new TempBufferClob(errors, new StringReader(value)), null, errors);
        assertEquals(value.length(), clob.length());
        assertEquals(value, clob.getSubString(1, (int) clob.length()));
        // The 40000 filler chars take 0-based indexes 0 to 39999, so NEEDLE begins at index 40000,
        // which is 1-based position 40001.
        assertEquals(40001, clob.position("NEEDLE", 1));
        assertEquals(-1, clob.position("NEEDLE", 40002));

        // a write is seen by the next read
        assertEquals(value.substring(0, 3), clob.getSubString(1, 3));
        // Position 2 is 1-based: XYZ replaces the chars at indexes 1 to 3 and the length stays the
        // same.
        clob.setString(2, "XYZ");
        assertEquals(value.charAt(0) + "XYZ" + value.substring(4, 10), clob.getSubString(1, 10));
        try (Writer w = clob.setCharacterStream(value.length() + 1)) {
            w.write("tail");
        }
        assertEquals(value.length() + 4, clob.length());
        // Ten chars are asked for but only the four appended ones remain, so the result is shorter
        // than asked.
        assertEquals("tail", clob.getSubString(value.length() + 1, 10));
        clob.truncate(5);
        assertEquals(5, clob.length());
    }

    @Test
    void blobSearchAndStreamWrite() throws Exception {
        ExceptionGenerator errors = errors();
        byte[] data = new byte[70000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i % 50);
        // Every other byte is i % 50, at most 49, so 'P' (80) and 'Q' (81) form the only match of
        // the pattern.
        data[65000] = 'P';
        data[65001] = 'Q';
        Blob blob = new ManagedBlob(new TempBufferBlob(errors, new ByteArrayInputStream(data)), null, errors);
        assertEquals(data.length, blob.length());
        assertEquals(65001, blob.position(new byte[] {'P', 'Q'}, 1));
        assertEquals(-1, blob.position(new byte[] {'P', 'Q'}, 65002));
        assertArrayEquals(new byte[] {10, 11}, blob.getBytes(11, 2));

        try (OutputStream out = blob.setBinaryStream(3)) {
            out.write(new byte[] {1, 2, 3});
        }
        // The stream began at position 3, so indexes 2 to 4 changed from 2, 3, 4 to 1, 2, 3.
        assertArrayEquals(new byte[] {0, 1, 1, 2, 3, 5}, blob.getBytes(1, 6));

        blob.truncate(4);
        assertEquals(4, blob.length());
    }

    @Test
    void lengthLimitedReaderCountsSkipsAndMarks() throws Exception {
        ExceptionGenerator errors = errors();
        LengthLimitedReader reader = new LengthLimitedReader(new StringReader("0123456789"), 10, null, errors);
        char[] buf = new char[3];
        assertEquals(3, reader.read(buf, 0, 3));
        reader.mark(100);
        assertEquals(2, reader.skip(2));
        assertEquals('5', reader.read());
        reader.reset();
        assertEquals('3', reader.read());
        // the skipped characters count against the limit
        reader.limit = 6;
        // Skipping 5 yields 2, which the test expects because 4 chars are counted after the reset,
        // the three first reads plus '3', and 4 + 2 reaches the limit of 6.
        assertEquals(2, reader.skip(5));
        assertEquals(-1, reader.read());

        // The source holds three chars but the declared length is five: the first read returns
        // what there is, and the next, finding the source ended short of five, throws.
        LengthLimitedReader shortOne = new LengthLimitedReader(new StringReader("abc"), 5, null, errors);
        char[] all = new char[8];
        shortOne.read(all, 0, 8);
        assertThrows(IOException.class, () -> shortOne.read(all, 0, 8));
    }

    @Test
    void blobStreamStopsAtLimitAndChecksLength() throws Exception {
        ExceptionGenerator errors = errors();
        BlobStream stream = new BlobStream(new ByteArrayInputStream(new byte[] {1, 2, 3, 4, 5}), 5, null, errors);
        stream.limit = 3;
        byte[] b = new byte[10];
        assertEquals(3, stream.read(b, 0, 10));
        assertEquals(-1, stream.read());

        BlobStream tooLong = new BlobStream(new ByteArrayInputStream(new byte[] {1, 2, 3}), 2, null, errors);
        assertThrows(IOException.class, () -> tooLong.read(new byte[10], 0, 10));
    }

    @Test
    void blobInputStreamResetWithoutMarkFails() throws Exception {
        ExceptionGenerator errors = errors();
        LobStream lob = new TempBufferBlob(errors, new ByteArrayInputStream(new byte[] {7, 8, 9}));
        BlobInputStream in = new BlobInputStream(null, lob, errors);
        assertEquals(7, in.read());
        assertThrows(IOException.class, in::reset);
        in.mark(10);
        assertEquals(8, in.read());
        in.reset();
        assertEquals(8, in.read());
    }

    @Test
    void clobReaderReadsItsRegionOfASharedFile() throws Exception {
        java.io.File file = java.io.File.createTempFile("lobrules", ".tmp");
        file.deleteOnExit();
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(file, "rw")) {
            // writeChars stores each char as two bytes, high byte first, so the two x chars take
            // bytes 0 to 3 and HELLO bytes 4 to 13.
            raf.writeChars("xxHELLOyy");
            Reader r = new ClobReader(raf, 4, 10);
            InputStream bytes = new BlobFileStream(raf, 0, 4);
            char[] c = new char[10];
            assertEquals(5, r.read(c, 0, 10));
            assertEquals("HELLO", new String(c, 0, 5));
            assertEquals(0, bytes.read());
            assertEquals('x', bytes.read());
            // The byte stream's reads in between do not move the reader, which still ends after
            // its five chars: each stream keeps to its own region of the shared file.
            assertEquals(-1, r.read(c, 0, 10));
        }
    }
}
