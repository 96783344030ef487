/*
 * Exercises result sets that the driver reads through server cursors: scrolling both ways with
 * absolute and relative moves, rerunning a prepared cursor query with new parameters, forward-only
 * cursors chosen by selectMethod=cursor, positioned update, delete and insert, and scrollable
 * updatable rows with max-length columns held on the client. Each test creates its own table in
 * the cursors database and connects through the connect helper, which appends extra URL options.
 * Several tests change rows from a second connection partway through a read and use the fetch size
 * to predict which rows were already buffered. For that reason the fetch sizes, row counts and
 * expected values depend on one another.
 */
package adobe.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandinServer;

/**
 * Scrollable and updatable result sets over server cursors, and the driver's client-side copy
 * of rows, through DriverManager against the stand-in server.
 */
class ServerCursorTest {
    /**
     * Shared by every test in the class, so each test uses its own table name.
     */
    private static StandinServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = StandinServer.start(0, "sa", "secret");
        // Registers the driver with DriverManager before the first connect call.
        Class.forName("adobe.jdbc.sqlserver.SQLServerDriver");
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    /**
     * options must be empty or begin with a semicolon, because it is appended directly after the
     * database name.
     */
    private static Connection connect(String options) throws SQLException {
        return DriverManager.getConnection("jdbc:adobe:sqlserver://localhost:" + server.getPort()
                + ";databaseName=cursors" + options, "sa", "secret");
    }

    @Test
    void scrollableReadOnlyCursors() throws SQLException {
        try (Connection c = connect("")) {
            try (Statement s = c.createStatement()) {
                s.execute("create table scroll1 (id int primary key, v varchar(10))");
                for (int i = 1; i <= 7; i++) {
                    s.executeUpdate("insert into scroll1 values (" + i + ", 'v" + i + "')");
                }
            }
            // Both scrollable types go through the same walk over the seven rows, and only the
            // sensitive type gets the extra check at the end.
            for (int type : new int[] {ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.TYPE_SCROLL_SENSITIVE}) {
                try (Statement s = c.createStatement(type, ResultSet.CONCUR_READ_ONLY)) {
                    // With fetch size 3, rows arrive in blocks of three, and the sensitive-cursor
                    // check below relies on that.
                    s.setFetchSize(3);
                    ResultSet rs = s.executeQuery("select id, v from scroll1 order by id");
                    assertEquals(type, rs.getType());
                    assertEquals(2, rs.getMetaData().getColumnCount());
                    assertTrue(rs.isBeforeFirst());
                    // Before the first next() there is no current row, and the driver reports
                    // SQLSTATE HY109 rather than returning a value.
                    assertEquals("HY109", assertThrows(SQLException.class, () -> rs.getInt(1)).getSQLState());
                    for (int i = 1; i <= 4; i++) {
                        assertTrue(rs.next());
                        assertEquals(i, rs.getInt(1));
                        // getRow is 1-based and tracks the position, so after four next() calls it
                        // reads 4.
                        assertEquals(i, rs.getRow());
                    }
                    // From row 4, previous() lands on row 3, which is checked through its v
                    // column.
                    assertTrue(rs.previous());
                    assertEquals("v3", rs.getString(2));
                    assertTrue(rs.last());
                    assertEquals(7, rs.getInt(1));
                    assertTrue(rs.isLast());
                    assertEquals(7, rs.getRow());
                    assertTrue(rs.first());
                    assertTrue(rs.isFirst());
                    assertTrue(rs.absolute(5));
                    assertEquals(5, rs.getInt("id"));
                    // absolute(-2) counts back from the end: with 7 rows it lands on row 6,
                    // relative(-3) then gives row 3, and relative(2) gives row 5.
                    assertTrue(rs.absolute(-2));
                    assertEquals(6, rs.getInt(1));
                    assertTrue(rs.relative(-3));
                    assertEquals(3, rs.getInt(1));
                    assertTrue(rs.relative(2));
                    assertEquals(5, rs.getInt(1));
                    // absolute(9) is beyond the 7 rows, so it returns false and leaves the cursor
                    // after the last row, where getRow is 0 and previous() returns to row 7.
                    assertFalse(rs.absolute(9));
                    assertTrue(rs.isAfterLast());
                    assertEquals(0, rs.getRow());
                    assertTrue(rs.previous());
                    assertEquals(7, rs.getInt(1));
                    rs.afterLast();
                    assertTrue(rs.isAfterLast());
                    assertFalse(rs.next());
                    rs.beforeFirst();
                    assertTrue(rs.isBeforeFirst());
                    assertTrue(rs.next());
                    assertEquals(1, rs.getInt(1));
                    if (type == ResultSet.TYPE_SCROLL_SENSITIVE) {
                        // rows 2 and 3 came in the buffer of the last fetch, row 4 is fetched afresh
                        try (Connection other = connect(""); Statement o = other.createStatement()) {
                            o.executeUpdate("update scroll1 set v = 'new'");
                        }
                        // Rows 2 and 3 keep their old values from the buffer, while row 4 shows
                        // the other connection's update.
                        assertTrue(rs.next());
                        assertEquals("v2", rs.getString(2));
                        assertTrue(rs.next());
                        assertEquals("v3", rs.getString(2));
                        assertTrue(rs.next());
                        assertEquals("new", rs.getString(2));
                    }
                    rs.close();
                }
            }
        }
    }

    @Test
    void preparedStatementOverServerCursor() throws SQLException {
        try (Connection c = connect("")) {
            try (Statement s = c.createStatement()) {
                s.execute("create table prep1 (id int primary key, v varchar(10))");
                s.executeUpdate("insert into prep1 values (1, 'a'), (2, 'b'), (3, 'c'), (4, 'd')");
            }
            PreparedStatement ps = c.prepareStatement("select id, v from prep1 where id > ? order by id",
                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // The same prepared statement runs twice with new parameters: from = 1 keeps ids 2 to
            // 4 (3 rows) and from = 2 keeps ids 3 and 4 (2 rows), which is what 4 - from and from
            // + 1 check.
            for (int from = 1; from <= 2; from++) {
                ps.setInt(1, from);
                ResultSet rs = ps.executeQuery();
                // last() followed by getRow() gives the row count without reading every row.
                assertTrue(rs.last());
                assertEquals(4 - from, rs.getRow());
                assertTrue(rs.first());
                assertEquals(from + 1, rs.getInt(1));
                rs.close();
            }
            ps.close();
        }
    }

    @Test
    void selectMethodCursorForwardOnly() throws SQLException {
        // With selectMethod=cursor, even a default statement reads through a cursor, so fetch size
        // 2 sets how many rows each fetch brings.
        try (Connection c = connect(";selectMethod=cursor"); Statement s = c.createStatement()) {
            s.execute("create table forward1 (id int primary key, v varchar(10))");
            for (int i = 1; i <= 5; i++) {
                s.executeUpdate("insert into forward1 values (" + i + ", 'v" + i + "')");
            }
            s.setFetchSize(2);
            ResultSet rs = s.executeQuery("select id, v from forward1 order by id");
            // The statement was created with the default type, so the result set stays
            // forward-only.
            assertEquals(ResultSet.TYPE_FORWARD_ONLY, rs.getType());
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            // row 2 came with row 1; rows 3 to 5 are fetched after the change
            try (Connection other = connect(""); Statement o = other.createStatement()) {
                o.executeUpdate("update forward1 set v = 'new'");
            }
            assertTrue(rs.next());
            assertEquals("v2", rs.getString(2));
            // Rows 3 to 5 show the other connection's update, and getRow keeps counting from 1.
            for (int i = 3; i <= 5; i++) {
                assertTrue(rs.next());
                assertEquals(i, rs.getInt(1));
                assertEquals("new", rs.getString("v"));
                assertEquals(i, rs.getRow());
            }
            assertFalse(rs.next());
            rs.close();
            // the statement runs again on the same connection once the cursor is closed
            assertEquals(5, s.executeUpdate("delete from forward1"));
        }
    }

    @Test
    void updatableServerCursor() throws SQLException {
        // The URL option is combined with a scroll-sensitive, updatable statement, and the same
        // statement first creates and fills the table.
        try (Connection c = connect(";useServerSideUpdatableCursors=true");
                Statement s = c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE)) {
            s.execute("create table upd1 (id int primary key, v varchar(10), n int)");
            for (int i = 1; i <= 4; i++) {
                s.executeUpdate("insert into upd1 values (" + i + ", 'v" + i + "', " + i + ")");
            }
            s.setFetchSize(2);
            ResultSet rs = s.executeQuery("select id, v, n from upd1 order by id");
            assertEquals(ResultSet.CONCUR_UPDATABLE, rs.getConcurrency());
            assertEquals(3, rs.getMetaData().getColumnCount());
            // Two next() calls move to row 2, which has not been changed yet, so rowUpdated is
            // false.
            assertTrue(rs.next());
            assertTrue(rs.next());
            assertFalse(rs.rowUpdated());
            // Columns can be set by name or by index, and updateRow sends both changes, after
            // which rowUpdated is true and the row reads back its new value.
            rs.updateString("v", "two");
            rs.updateInt(3, 20);
            rs.updateRow();
            assertEquals(2, rs.getRow());
            assertTrue(rs.rowUpdated());
            assertEquals("two", rs.getString(2));
            assertTrue(rs.next());
            // Row 3 is deleted in place, and the final listing confirms it is gone from the table.
            rs.deleteRow();
            assertTrue(rs.rowDeleted());
            // The insert row gets id 9, and moveToCurrentRow goes back to the cursor position held
            // before the insert.
            rs.moveToInsertRow();
            rs.updateInt(1, 9);
            rs.updateString(2, "nine");
            rs.updateInt(3, 90);
            rs.insertRow();
            rs.moveToCurrentRow();
            // The table now holds ids 1, 2, 4 and 9, yet last() reports row 5, because the result
            // set still counts deleted row 3 and places the inserted row at the end, where
            // rowInserted is true.
            assertTrue(rs.last());
            assertEquals(5, rs.getRow());
            assertTrue(rs.rowInserted());
            assertEquals("nine", rs.getString(2));
            assertTrue(rs.first());
            // Row 1 was never touched, so none of the three flags is set.
            assertFalse(rs.rowUpdated() || rs.rowDeleted() || rs.rowInserted());
            try (Connection other = connect(""); Statement o = other.createStatement()) {
                o.executeUpdate("update upd1 set v = 'one' where id = 1");
            }
            // refreshRow reads row 1 again from the server and picks up the other connection's
            // change.
            rs.refreshRow();
            assertEquals("one", rs.getString(2));
            rs.close();

            rs = s.executeQuery("select id, v, n from upd1 order by id");
            StringBuilder rows = new StringBuilder();
            while (rs.next()) {
                rows.append(rs.getInt(1)).append(rs.getString(2)).append(rs.getInt(3)).append(' ');
            }
            // Each entry is id, v and n joined without separators: deleted row 3 is missing, row 2
            // holds the update, and the inserted row 9 sorts last.
            assertEquals("1one1 2two20 4v44 9nine90 ", rows.toString());
        }
    }

    @Test
    void clientSideRowsKeepTheirLongValues() throws SQLException {
        // A scroll-insensitive, updatable statement without the server-cursor URL option, whose
        // max-length columns must still read back correctly as the cursor moves backwards.
        try (Connection c = connect("");
                Statement s = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE)) {
            s.execute("create table long1 (id int, b varbinary(max), v varchar(max), nv nvarchar(max))");
            for (int i = 1; i <= 3; i++) {
                // For i = 1 the literal becomes 0x01ff, the two bytes 1 and 0xff that the reads
                // below expect.
                s.executeUpdate("insert into long1 values (" + i + ", 0x0" + i + "ff, 'v" + i + "', N'n" + i + "')");
            }
            ResultSet rs = s.executeQuery("select id, b, v, nv from long1 order by id");
            // Walks from row 3 back to row 1, and previous() returns false only after row 1, which
            // the i > 1 check captures.
            assertTrue(rs.last());
            for (int i = 3; i >= 1; i--) {
                assertEquals(i, rs.getInt(1));
                assertArrayEquals(new byte[] {(byte) i, (byte) 0xff}, rs.getBytes(2));
                assertEquals("v" + i, rs.getString(3));
                assertEquals("n" + i, rs.getString(4));
                assertEquals(i > 1, rs.previous());
            }
        }
    }
}
