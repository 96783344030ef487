/*
 * Tests prepared statements with parameters through DriverManager against a StandinServer. One
 * test round-trips every typed setter, then setObject, setNull and calendar setters, on a single
 * reused statement. Others cover batches, the errors for an unset marker and a bad index,
 * parameter metadata and generated keys, long values, and varchar string parameters chosen through
 * URL options. Each test opens its own connection and creates its own table (p1 to p6).
 */
package adobe.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandinServer;

/**
 * Prepared statements with parameters through DriverManager against the stand-in server.
 */
class PreparedStatementTest {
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

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:adobe:sqlserver://localhost:" + server.getPort()
                + ";databaseName=prep", "sa", "secret");
    }

    /**
     * The order here fixes the column indexes used below: id is 1, i is 2, and so on up to ts at
     * 12.
     */
    private static final String COLUMNS = "id, i, l, d, f, b, s, ns, vb, dt, tm, ts";

    private static void createTable(Connection c, String name) throws SQLException {
        try (Statement s = c.createStatement()) {
            // One column per setter under test; id is not null because every insert sets it.
            s.executeUpdate("create table " + name + " (id int not null, i int, l bigint,"
                    + " d decimal(18,4), f float, b bit, s nvarchar(50), ns nvarchar(50),"
                    + " vb varbinary(50), dt date, tm time, ts datetime2)");
        }
    }

    @Test
    void everySetterInsertsAndSelectsBack() throws SQLException {
        // The same UTC calendar is used to write and to read the second row, so the date, time and
        // timestamp come back equal whatever the JVM's default zone is.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Date date = Date.valueOf("2024-02-29");
        Time time = Time.valueOf("13:14:15");
        Timestamp ts = Timestamp.valueOf("2024-02-29 13:14:15.123");
        try (Connection c = connect()) {
            createTable(c, "p1");
            try (PreparedStatement ps = c.prepareStatement("insert into p1 (" + COLUMNS
                    + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                ps.setInt(1, 1);
                ps.setInt(2, -7);
                ps.setLong(3, 9000000000L);
                ps.setBigDecimal(4, new BigDecimal("1234.5678"));
                ps.setDouble(5, 2.25);
                ps.setBoolean(6, true);
                ps.setString(7, "plain");
                ps.setNString(8, "h\u00e9llo \u4e16\u754c");
                ps.setBytes(9, new byte[] {1, 2, (byte) 0xFF});
                ps.setDate(10, date);
                ps.setTime(11, time);
                ps.setTimestamp(12, ts);
                assertEquals(1, ps.executeUpdate());

                // the same statement again with new values: calendars, setObject and setNull
                ps.setInt(1, 2);
                ps.setObject(2, Integer.valueOf(42));
                // The string "77" is converted for a BIGINT target and reads back as 77L.
                ps.setObject(3, "77", Types.BIGINT);
                // A scale of 4 means -0.5 is stored and read back as -0.5000, as the later
                // assertion expects.
                ps.setObject(4, new BigDecimal("-0.5"), Types.DECIMAL, 4);
                ps.setObject(5, Double.valueOf(-1.5));
                // The string "false" is converted for a BIT target, so the second row's b column
                // is false.
                ps.setObject(6, "false", Types.BIT);
                ps.setObject(7, "obj");
                ps.setNull(8, Types.NVARCHAR);
                ps.setNull(9, Types.VARBINARY);
                ps.setDate(10, date, utc);
                ps.setTime(11, time, utc);
                ps.setTimestamp(12, ts, utc);
                // execute returns false because an insert yields an update count, which
                // getUpdateCount then reports as 1.
                assertFalse(ps.execute());
                assertEquals(1, ps.getUpdateCount());
            }
            try (PreparedStatement ps = c.prepareStatement("select " + COLUMNS + " from p1 where id = ?")) {
                ps.setInt(1, 1);
                try (ResultSet rs = ps.executeQuery()) {
                    assertTrue(rs.next());
                    assertEquals(-7, rs.getInt(2));
                    assertEquals(9000000000L, rs.getLong(3));
                    assertEquals(new BigDecimal("1234.5678"), rs.getBigDecimal(4));
                    assertEquals(2.25, rs.getDouble(5));
                    assertTrue(rs.getBoolean(6));
                    assertEquals("plain", rs.getString(7));
                    assertEquals("h\u00e9llo \u4e16\u754c", rs.getString(8));
                    assertArrayEquals(new byte[] {1, 2, (byte) 0xFF}, rs.getBytes(9));
                    assertEquals(date, rs.getDate(10));
                    assertEquals(time, rs.getTime(11));
                    // The .123 fraction of the timestamp survives the round trip through the
                    // datetime2 column.
                    assertEquals(ts, rs.getTimestamp(12));
                    assertFalse(rs.next());
                }
                ps.setInt(1, 2);
                try (ResultSet rs = ps.executeQuery()) {
                    assertTrue(rs.next());
                    assertEquals(42, rs.getInt(2));
                    assertEquals(77L, rs.getLong(3));
                    assertEquals(new BigDecimal("-0.5000"), rs.getBigDecimal(4));
                    assertEquals(-1.5, rs.getDouble(5));
                    assertFalse(rs.getBoolean(6));
                    assertEquals("obj", rs.getString(7));
                    assertNull(rs.getString(8));
                    assertNull(rs.getBytes(9));
                    assertEquals(date, rs.getDate(10, utc));
                    assertEquals(time, rs.getTime(11, utc));
                    assertEquals(ts, rs.getTimestamp(12, utc));
                }
            }
        }
    }

    @Test
    void batchOfThreeInsertsGivesThreeCounts() throws SQLException {
        try (Connection c = connect()) {
            createTable(c, "p2");
            try (PreparedStatement ps = c.prepareStatement("insert into p2 (id, s) values (?, ?)")) {
                for (int n = 1; n <= 3; n++) {
                    ps.setInt(1, n);
                    ps.setString(2, "row " + n);
                    ps.addBatch();
                }
                // Three batched inserts give one count per row, in the order the rows were added.
                assertArrayEquals(new int[] {1, 1, 1}, ps.executeBatch());
            }
            try (PreparedStatement ps = c.prepareStatement("select count(*), max(s) from p2 where id > ?")) {
                ps.setInt(1, 0);
                try (ResultSet rs = ps.executeQuery()) {
                    assertTrue(rs.next());
                    assertEquals(3, rs.getInt(1));
                    // max(s) compares strings, and "row 3" sorts last.
                    assertEquals("row 3", rs.getString(2));
                }
            }
        }
    }

    @Test
    void unsetMarkerAndBadIndexGiveTheDriversError() throws SQLException {
        try (Connection c = connect();
                PreparedStatement ps = c.prepareStatement("select ? + ?")) {
            ps.setInt(1, 1);
            // With only marker 1 set, executing fails with SQLState 07002 and the message names
            // parameter 2.
            SQLException e = assertThrows(SQLException.class, ps::executeQuery);
            assertEquals("07002", e.getSQLState());
            assertTrue(e.getMessage().contains("No value was set for parameter 2"), e.getMessage());
            // The statement has two markers, so index 3 is out of range and gives 07009.
            e = assertThrows(SQLException.class, () -> ps.setInt(3, 1));
            assertEquals("07009", e.getSQLState());
            // clearParameters also unsets marker 1, so executing fails again.
            ps.clearParameters();
            assertThrows(SQLException.class, ps::executeQuery);
        }
    }

    @Test
    void describesParametersAndReturnsGeneratedKeys() throws SQLException {
        try (Connection c = connect()) {
            try (Statement s = c.createStatement()) {
                s.executeUpdate("create table p3 (id int identity primary key, v int)");
            }
            try (PreparedStatement ps = c.prepareStatement("insert into p3 (v) values (?)",
                    Statement.RETURN_GENERATED_KEYS)) {
                ParameterMetaData md = ps.getParameterMetaData();
                // Metadata is taken before any value is set and still counts the single marker.
                assertEquals(1, md.getParameterCount());
                ps.setInt(1, 5);
                assertEquals(Types.INTEGER, md.getParameterType(1));
                assertEquals(ParameterMetaData.parameterModeIn, md.getParameterMode(1));
                assertEquals(1, ps.executeUpdate());
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    assertTrue(keys.next());
                    // The table is new, so the first identity value is 1.
                    assertEquals(1, keys.getInt(1));
                }
            }
        }
    }
    @Test
    void longValuesAndVarcharStrings() throws SQLException {
        StringBuilder text = new StringBuilder();
        // 2500 copies of a four-character piece give 10,000 characters with a non-ASCII letter in
        // every group, stored in nvarchar(max).
        for (int n = 0; n < 2500; n++) {
            text.append("abc\u00e9");
        }
        byte[] bytes = new byte[20000];
        for (int n = 0; n < bytes.length; n++) {
            bytes[n] = (byte) n;
        }
        try (Connection c = DriverManager.getConnection("jdbc:adobe:sqlserver://localhost:" + server.getPort()
                + ";databaseName=prep;sendStringParametersAsUnicode=false", "sa", "secret")) {
            try (Statement s = c.createStatement()) {
                s.executeUpdate("create table p4 (id int, t nvarchar(max), v varchar(20), b varbinary(max))");
            }
            try (PreparedStatement ps = c.prepareStatement("insert into p4 values (?, ?, ?, ?)")) {
                ps.setInt(1, 1);
                ps.setNString(2, text.toString());
                ps.setString(3, "single byte");
                ps.setBytes(4, bytes);
                assertEquals(1, ps.executeUpdate());
            }
            try (PreparedStatement ps = c.prepareStatement("select t, v, b from p4 where v = ?")) {
                // The varchar parameter is used in a where clause and still matches the value
                // stored.
                ps.setString(1, "single byte");
                try (ResultSet rs = ps.executeQuery()) {
                    assertTrue(rs.next());
                    assertEquals(text.toString(), rs.getString(1));
                    assertEquals("single byte", rs.getString(2));
                    assertArrayEquals(bytes, rs.getBytes(3));
                }
            }
        }
    }

    @Test
    void varcharParameterKeepsAccentedLetters() throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:adobe:sqlserver://localhost:" + server.getPort()
                + ";databaseName=prep;stringInputParameterType=varchar", "sa", "secret")) {
            try (Statement s = c.createStatement()) {
                s.executeUpdate("create table p6 (v varchar(20))");
            }
            try (PreparedStatement ps = c.prepareStatement("insert into p6 values (?)")) {
                ps.setString(1, "Gr\u00fc\u00dfe");
                assertEquals(1, ps.executeUpdate());
            }
            try (Statement s = c.createStatement();
                    ResultSet rs = s.executeQuery("select v, ascii(substring(v, 3, 1)), ascii(substring(v, 4, 1)) from p6")) {
                assertTrue(rs.next());
                assertEquals("Gr\u00fc\u00dfe", rs.getString(1));
                // ü is U+00FC, which is 252, and ß is U+00DF, which is 223, so the stored
                // single-byte codes keep the accented letters instead of replacing them.
                assertEquals(252, rs.getInt(2));
                assertEquals(223, rs.getInt(3));
            }
        }
    }

    @Test
    void generatedKeysByColumnIndexAndName() throws SQLException {
        try (Connection c = connect()) {
            try (Statement s = c.createStatement()) {
                s.executeUpdate("create table p5 (id int identity primary key, v int)");
            }
            // Asking for column index 1 returns the identity value of the first row, which is 1.
            try (PreparedStatement ps = c.prepareStatement("insert into p5 (v) values (?)", new int[] {1})) {
                ps.setInt(1, 20);
                assertEquals(1, ps.executeUpdate());
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    assertTrue(keys.next());
                    assertEquals(1, keys.getInt(1));
                }
            }
            // Asking for the names id and v returns both columns in that order; id is 2 because
            // the table already holds one row, and there is exactly one key row.
            try (PreparedStatement ps = c.prepareStatement("insert into p5 (v) values (?)", new String[] {"id", "v"})) {
                ps.setInt(1, 21);
                assertEquals(1, ps.executeUpdate());
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    assertTrue(keys.next());
                    assertEquals(2, keys.getInt(1));
                    assertEquals(21, keys.getInt(2));
                    assertFalse(keys.next());
                }
            }
        }
    }
}
