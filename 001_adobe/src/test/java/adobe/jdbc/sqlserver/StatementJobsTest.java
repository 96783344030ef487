/*
 * Runs plain statements, prepared statements and transactions against a server started once for
 * the class, with each test opening its own connection to the jobs database. The tests cover type
 * mapping and metadata for fourteen column types including nulls, server errors, and print output
 * reported as warnings. They also cover rollback to the start and to a savepoint, isolation and
 * read-only settings, batches with a failing entry, several results from one execute, maxRows,
 * generated keys, and query timeouts. A final test keeps a partly read result open while other
 * statements run on the same connection. Every test creates a differently named table, because the
 * server and database are shared across all tests.
 */
package adobe.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Types;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandinServer;

/**
 * Statements, result sets and transactions through DriverManager against the stand-in server.
 */
class StatementJobsTest {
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

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:adobe:sqlserver://localhost:" + server.getPort()
                + ";databaseName=jobs", "sa", "secret");
    }

    @Test
    void everyColumnTypeWithMetadata() throws SQLException {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            // DDL produces no result set, so execute returns false.
            assertFalse(s.execute("create table types1 (id int not null, ti tinyint, si smallint,"
                    + " bi bigint, b bit, r real, f float, d decimal(10,2), dt date, tm time,"
                    + " ts datetime2, vb varbinary(10), c nchar(3), vc nvarchar(20))"));
            // 9000000000 is larger than Integer.MAX_VALUE (2147483647), and the datetime2 value
            // carries half a second that getTimestamp must keep.
            assertEquals(1, s.executeUpdate("insert into types1 values (1, 7, -2, 9000000000, 1,"
                    + " 1.5, 2.25, 12.34, '2024-02-29', '13:14:15', '2024-02-29 13:14:15.5',"
                    + " 0x0102ff, 'abc', N'h\u00e9llo')"));
            // Only id is given, so the other thirteen columns are null for the null checks further
            // down.
            assertEquals(1, s.executeUpdate("insert into types1 (id) values (2)"));

            ResultSet rs = s.executeQuery("select * from types1 order by id");
            ResultSetMetaData md = rs.getMetaData();
            assertEquals(14, md.getColumnCount());
            // Names are compared in lower case, so the check does not depend on the case the
            // server reports.
            assertEquals("id", md.getColumnName(1).toLowerCase());
            assertEquals("vc", md.getColumnLabel(14).toLowerCase());
            assertEquals(Types.INTEGER, md.getColumnType(1));
            // Precision 10 for int is the digit count of its largest value, 2147483647.
            assertEquals(10, md.getPrecision(1));
            assertTrue(md.isSigned(1));
            assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(1));
            assertEquals(ResultSetMetaData.columnNullable, md.isNullable(2));
            assertEquals(Types.DECIMAL, md.getColumnType(8));
            assertEquals(10, md.getPrecision(8));
            assertEquals(2, md.getScale(8));
            assertEquals(Types.BIGINT, md.getColumnType(4));
            assertEquals(Types.NVARCHAR, md.getColumnType(14));

            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            assertEquals(7, rs.getByte("ti"));
            assertEquals(-2, rs.getShort(3));
            assertEquals(9000000000L, rs.getLong("bi"));
            // getInt on 9000000000 must fail rather than truncate, because the value does not fit
            // in 32 bits.
            assertThrows(SQLException.class, () -> rs.getInt("bi"));
            assertTrue(rs.getBoolean(5));
            assertEquals(1.5f, rs.getFloat(6));
            assertEquals(2.25, rs.getDouble("f"));
            assertEquals(new BigDecimal("12.34"), rs.getBigDecimal(8));
            assertEquals(java.sql.Date.valueOf("2024-02-29"), rs.getDate("dt"));
            assertEquals(java.sql.Time.valueOf("13:14:15"), rs.getTime(10));
            assertEquals(java.sql.Timestamp.valueOf("2024-02-29 13:14:15.5"), rs.getTimestamp(11));
            assertArrayEquals(new byte[] {1, 2, (byte) 0xff}, rs.getBytes("vb"));
            assertEquals("abc", rs.getString(13));
            assertEquals("h\u00e9llo", rs.getString("vc"));
            // getString on the decimal column keeps its scale of 2.
            assertEquals("12.34", rs.getString(8));
            // getObject on an int column must return an Integer, not a wider type.
            assertEquals(Integer.valueOf(1), rs.getObject(1));
            assertFalse(rs.wasNull());

            assertTrue(rs.next());
            // A null numeric column reads as 0, and wasNull is what tells it apart from a stored
            // zero.
            assertEquals(0, rs.getInt("ti"));
            assertTrue(rs.wasNull());
            assertNull(rs.getString("vc"));
            assertNull(rs.getObject(8));
            assertFalse(rs.next());
            rs.close();
            assertTrue(rs.isClosed());
        }
    }

    @Test
    void missingTableGivesServerError() throws SQLException {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("select * from nosuchtable"));
            // The message is matched in lower case and is also passed as the failure text, so a
            // mismatch shows what the server actually sent.
            assertTrue(e.getMessage().toLowerCase().contains("nosuchtable"), e.getMessage());
            assertNotNull(e.getSQLState());
            assertTrue(e.getErrorCode() != 0);
            // the statement is still usable
            assertTrue(s.execute("select 1"));
        }
    }

    @Test
    void printGivesWarning() throws SQLException {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            // The print text arrives as a warning on the statement rather than as a result, and
            // clearWarnings empties the chain.
            s.execute("print 'hello from the server'");
            SQLWarning w = s.getWarnings();
            assertNotNull(w);
            assertTrue(w.getMessage().contains("hello from the server"), w.getMessage());
            s.clearWarnings();
            assertNull(s.getWarnings());
        }
    }

    @Test
    void rollbackUndoesInsertAndSavepoints() throws SQLException {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            s.executeUpdate("create table tx1 (n int)");
            c.setAutoCommit(false);
            s.executeUpdate("insert into tx1 values (1)");
            // The rollback discards insert 1, insert 2 starts the next transaction, and rolling
            // back to sp1 drops only insert 3, so the commit leaves n = 2 alone.
            c.rollback();
            s.executeUpdate("insert into tx1 values (2)");
            Savepoint sp = c.setSavepoint("sp1");
            s.executeUpdate("insert into tx1 values (3)");
            c.rollback(sp);
            c.commit();
            c.setAutoCommit(true);
            ResultSet rs = s.executeQuery("select n from tx1");
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
            assertFalse(rs.next());

            c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
            assertEquals(Connection.TRANSACTION_SERIALIZABLE, c.getTransactionIsolation());
            // TRANSACTION_SNAPSHOT is a driver constant outside the java.sql levels, and
            // getTransactionIsolation must return it unchanged.
            c.setTransactionIsolation(adobe.jdbc.extensions.ExtConstants.TRANSACTION_SNAPSHOT);
            assertEquals(adobe.jdbc.extensions.ExtConstants.TRANSACTION_SNAPSHOT, c.getTransactionIsolation());
            c.setReadOnly(true);
            assertTrue(c.isReadOnly());
            // A statement with no escape syntax comes back from nativeSQL unchanged.
            assertEquals("select 1", c.nativeSQL("select 1"));
        }
    }

    @Test
    void batchCountsAndSeveralResults() throws SQLException {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            s.executeUpdate("create table b1 (n int)");
            s.addBatch("insert into b1 values (1)");
            s.addBatch("insert into b1 values (2)");
            s.addBatch("update b1 set n = n + 10");
            // Each insert counts 1 row, and the update counts 2 because both rows exist by then.
            assertArrayEquals(new int[] {1, 1, 2}, s.executeBatch());

            s.addBatch("insert into b1 values (3)");
            s.addBatch("insert into nosuchtable values (4)");
            // The second entry fails, so getUpdateCounts holds only the count of the entry before
            // it, which is 1.
            BatchUpdateException e = assertThrows(BatchUpdateException.class, s::executeBatch);
            assertArrayEquals(new int[] {1}, e.getUpdateCounts());

            // The first result is an update count, so execute returns false, and the select that
            // follows sees 3, 5, 11 and 12, since the batch insert of 3 stayed in autocommit mode.
            assertFalse(s.execute("insert into b1 values (5); select n from b1 order by n"));
            assertEquals(1, s.getUpdateCount());
            assertTrue(s.getMoreResults());
            ResultSet rs = s.getResultSet();
            int rows = 0;
            while (rs.next())
                rows++;
            assertEquals(4, rows);
            // No more results remain: getMoreResults returns false, and an update count of -1
            // marks the end.
            assertFalse(s.getMoreResults());
            assertEquals(-1, s.getUpdateCount());

            // maxRows of 2 limits the four rows to two, so the third next() returns false.
            s.setMaxRows(2);
            rs = s.executeQuery("select n from b1 order by n");
            assertTrue(rs.next());
            assertTrue(rs.next());
            assertFalse(rs.next());
        }
    }

    @Test
    void generatedKeysAndTimeout() throws SQLException {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            s.executeUpdate("create table k1 (id int identity primary key, v int)");
            s.executeUpdate("insert into k1 (v) values (10)", Statement.RETURN_GENERATED_KEYS);
            s.executeUpdate("insert into k1 (v) values (20)", Statement.RETURN_GENERATED_KEYS);
            // getGeneratedKeys reports only the latest insert, which is identity value 2.
            ResultSet keys = s.getGeneratedKeys();
            assertTrue(keys.next());
            assertEquals(2, keys.getInt(1));

            s.setQueryTimeout(1);
            // A one-second timeout against a five-second wait must fail with HYT00, and resetting
            // it to 0 then lets the next statement run without a limit.
            SQLException e = assertThrows(SQLException.class, () -> s.execute("waitfor delay '00:00:05'"));
            assertEquals("HYT00", e.getSQLState());
            s.setQueryTimeout(0);
            assertTrue(s.execute("select 1"));
        }
    }

    @Test
    void partlyReadResultKeepsItsRowsWhileOtherStatementsRun() throws SQLException {
        try (Connection c = connect(); Statement s = c.createStatement(); Statement other = c.createStatement();
                PreparedStatement ps = c.prepareStatement("select ? + 1")) {
            // Each row carries a 3000-character pad, and the final loop checks that every pad
            // arrives whole.
            s.executeUpdate("create table keep1 (n int, pad varchar(3000))");
            for (int n = 1; n <= 5; n++)
                s.executeUpdate("insert into keep1 values (" + n + ", space(3000))");
            // in autocommit mode the other statement's pending results are drained instead
            c.setAutoCommit(false);
            // rs is read only to row 1 before two other statements run on the same connection, and
            // its remaining rows must still be readable afterwards.
            ResultSet rs = s.executeQuery("select n, pad from keep1 order by n");
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            ResultSet count = other.executeQuery("select count(*) from keep1");
            assertTrue(count.next());
            assertEquals(5, count.getInt(1));
            ps.setInt(1, 1);
            ResultSet two = ps.executeQuery();
            assertTrue(two.next());
            assertEquals(2, two.getInt(1));
            // Rows 2 to 5, read after the other statements, come back in order with their full
            // padding.
            for (int n = 2; n <= 5; n++) {
                assertTrue(rs.next());
                assertEquals(n, rs.getInt(1));
                assertEquals(3000, rs.getString(2).length());
            }
            assertFalse(rs.next());
        }
    }
}
