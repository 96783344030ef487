/*
 * Covers large objects through DriverManager against a StandinServer. It fills Blob, Clob and
 * NClob objects made by the connection and stores them through a prepared insert. It reads xml
 * columns as SQLXML by default and as LONGVARCHAR when XMLDescribeType says so. It also reads long
 * values streamed with longDataCacheSize=-1, where columns are read in order, partly read, or
 * skipped. Each test opens its own connection with options appended to a shared URL, and the
 * tables it creates stay on the server between connections.
 */
package adobe.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandinServer;

/**
 * LOBs through DriverManager against the stand-in server: the connection's factories, xml as
 * SQLXML, and long values streamed with longDataCacheSize=-1.
 */
class LobJobsTest {
    private static StandinServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = StandinServer.start(0, "sa", "secret");
        Class.forName("adobe.jdbc.sqlserver.SQLServerDriver");
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    private static Connection connect(String options) throws Exception {
        return DriverManager.getConnection("jdbc:adobe:sqlserver://localhost:" + server.getPort()
                + ";databaseName=lobs" + options, "sa", "secret");
    }

    private static String text(int n, char first) {
        char[] c = new char[n];
        for (int i = 0; i < n; i++) {
            // Characters cycle through 23 letters starting at first; for example, text(3, 'a') is
            // "abc", and position 23 wraps back to 'a'.
            c[i] = (char) (first + i % 23);
        }
        return new String(c);
    }

    @Test
    void createdLobsAreFilledInsertedAndReadBack() throws Exception {
        byte[] bytes = new byte[100_000];
        for (int i = 0; i < bytes.length; i++) {
            // The cast keeps only the low byte of i * 7, so the values wrap around; for example, i
            // = 40 gives 280, stored as 24.
            bytes[i] = (byte) (i * 7);
        }
        String chars = text(60_000, 'a');
        try (Connection c = connect(""); Statement s = c.createStatement()) {
            s.execute("create table lob1 (id int, b varbinary(max), cl varchar(max), n nvarchar(max))");
            Blob blob = c.createBlob();
            // A new Blob starts empty, so writes must begin at position 1.
            assertEquals(0, blob.length());
            // LOB positions start at 1, so the first 10 bytes go to positions 1 to 10 and the
            // stream opened at 11 continues right after them; together they reproduce the whole
            // array.
            blob.setBytes(1, Arrays.copyOf(bytes, 10));
            try (OutputStream out = blob.setBinaryStream(11)) {
                out.write(bytes, 10, bytes.length - 10);
            }
            Clob clob = c.createClob();
            // The Clob is filled the same way: 5 characters are set, then a writer is opened at
            // position 6 for the rest.
            clob.setString(1, chars.substring(0, 5));
            try (Writer w = clob.setCharacterStream(6)) {
                w.write(chars.substring(5));
            }
            NClob nclob = c.createNClob();
            nclob.setString(1, "h\u00e9llo \u4e16\u754c");
            try (PreparedStatement ps = c.prepareStatement("insert into lob1 values (1, ?, ?, ?)")) {
                ps.setBlob(1, blob);
                ps.setClob(2, clob);
                ps.setNClob(3, nclob);
                assertEquals(1, ps.executeUpdate());
            }
            try (ResultSet rs = s.executeQuery("select b, cl, n from lob1")) {
                assertTrue(rs.next());
                assertArrayEquals(bytes, rs.getBlob(1).getBytes(1, bytes.length));
                Clob back = rs.getClob(2);
                assertEquals(chars.length(), back.length());
                assertEquals(chars, back.getSubString(1, chars.length()));
                // The NClob text is exactly 8 characters long, including the space and the two
                // non-Latin characters, so getSubString(1, 8) reads all of it.
                assertEquals("h\u00e9llo \u4e16\u754c", rs.getNClob(3).getSubString(1, 8));
            }
        }
    }

    @Test
    void xmlColumnAsSqlxml() throws Exception {
        String doc = "<order id=\"7\"><item>caf\u00e9</item></order>";
        try (Connection c = connect(""); Statement s = c.createStatement()) {
            s.execute("create table xml1 (id int, x xml)");
            SQLXML created = c.createSQLXML();
            try (Writer w = created.setCharacterStream()) {
                w.write(doc);
            }
            try (PreparedStatement ps = c.prepareStatement("insert into xml1 values (?, ?)")) {
                ps.setInt(1, 1);
                ps.setSQLXML(2, created);
                assertEquals(1, ps.executeUpdate());
            }
            try (ResultSet rs = s.executeQuery("select x from xml1")) {
                // By default an xml column is described as SQLXML, and getObject returns an SQLXML
                // as well.
                assertEquals(Types.SQLXML, rs.getMetaData().getColumnType(1));
                assertTrue(rs.next());
                assertEquals(doc, rs.getSQLXML(1).getString());
                SQLXML asObject = (SQLXML) rs.getObject(1);
                try (Reader r = asObject.getCharacterStream()) {
                    // The buffer is larger than the document so that a single read can hold all of
                    // it.
                    char[] buf = new char[doc.length() + 10];
                    int n = r.read(buf);
                    assertEquals(doc, new String(buf, 0, n));
                }
            }
        }
        // A second connection reads the table the first one created; with
        // XMLDescribeType=LONGVARCHAR the column is described as LONGVARCHAR and getObject returns
        // a String.
        try (Connection c = connect(";XMLDescribeType=LONGVARCHAR"); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("select x from xml1")) {
            assertEquals(Types.LONGVARCHAR, rs.getMetaData().getColumnType(1));
            assertTrue(rs.next());
            assertEquals(doc, rs.getObject(1));
        }
    }

    @Test
    void streamedLongValuesReadInOrderOrLeftUnread() throws Exception {
        byte[] bytes = new byte[20_000];
        for (int i = 0; i < bytes.length; i++) {
            // Taking i % 251 gives a byte pattern that repeats every 251 values, so it never lines
            // up with power-of-two buffer sizes.
            bytes[i] = (byte) (i % 251);
        }
        String chars = text(9_000, 'A');
        // longDataCacheSize=-1 makes the result set read long values from the wire as the columns
        // are visited, so the order of reads matters.
        try (Connection c = connect(";longDataCacheSize=-1"); Statement s = c.createStatement()) {
            s.execute("create table stream1 (id int, b varbinary(max), v varchar(max), n nvarchar(max))");
            try (PreparedStatement ps = c.prepareStatement("insert into stream1 values (?, ?, ?, ?)")) {
                for (int id = 1; id <= 4; id++) {
                    ps.setInt(1, id);
                    ps.setBytes(2, bytes);
                    ps.setString(3, chars);
                    // The id is appended to the nvarchar value so each row's n column is distinct.
                    ps.setString(4, chars + id);
                    ps.executeUpdate();
                }
            }
            try (ResultSet rs = s.executeQuery("select id, b, v, n from stream1 order by id")) {
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
                // Row 1 reads every column in order, each one in full.
                assertArrayEquals(bytes, rs.getBytes(2));
                assertEquals(chars, rs.getString(3));
                assertEquals(chars + 1, rs.getString(4));
                assertTrue(rs.next());
                assertEquals(2, rs.getInt(1));
                // Row 2 reads only the first bytes of b and the first character of v, and never
                // touches n, so next must skip the unread data of all three.
                InputStream in = rs.getBinaryStream(2);
                assertEquals(0, in.read());
                assertEquals(1, in.read());
                Reader r = rs.getCharacterStream(3);
                assertEquals('A', r.read());
                // n is left unread
                assertTrue(rs.next());
                assertEquals(3, rs.getInt(1));
                // Row 3 reads across types: getString on varbinary gives hexadecimal text, and
                // getBytes on nvarchar gives the UTF-16LE bytes of the text.
                assertEquals(hex(bytes), rs.getString(2));
                assertArrayEquals((chars + 3).getBytes(StandardCharsets.UTF_16LE), rs.getBytes(4));
                assertTrue(rs.next());
                assertEquals(4, rs.getInt(1));
                // Row 4 opens a stream and reads a single byte, leaving the value half read when
                // the result set is closed.
                rs.getBinaryStream(2).read();
                // the stream is left half read when the result set closes
            }
            // A new query on the same statement returning 4 shows that the connection is still
            // usable after the half-read close.
            try (ResultSet rs = s.executeQuery("select count(*) from stream1")) {
                assertTrue(rs.next());
                assertEquals(4, rs.getInt(1));
                assertFalse(rs.next());
            }
        }
    }

    /** The hexadecimal text getString gives for binary values. */
    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            // The Byte argument is formatted as an unsigned value, so (byte) -1 becomes FF and 10
            // becomes 0A, matching the hex text the driver produces.
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }
}
