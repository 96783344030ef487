/*
 * Opens pooled connections from SQLServerDataSource against a StandinServer and checks what a
 * logical connection hands out: each statement, result set and metadata object points back to it,
 * all of them fail once it is closed, and closing it fires one closed event. A second logical
 * connection from the same pooled connection sees the same data, and an error on it once the
 * server is gone fires one error event. The last test uses ExtPooledConnection directly, with no
 * logical connection.
 */
package adobe.jdbcx.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import adobe.jdbc.extensions.ExtPooledConnection;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.NClob;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import standin.StandinServer;

/**
 * Pooled connections of the driver's DataSource against the stand-in server: the logical
 * connection and the objects it hands out, the events, and ExtPooledConnection.
 */
class PooledConnectionTest {

    static SQLServerDataSource dataSource(StandinServer server) {
        SQLServerDataSource ds = new SQLServerDataSource();
        ds.setServerName("localhost");
        ds.setPortNumber(server.getPort());
        ds.setDatabaseName("pooled");
        ds.setUser("sa");
        ds.setPassword("secret");
        return ds;
    }

    /**
     * Counts by reading to the end, which also finishes the result before the next statement runs.
     */
    private static int rows(ResultSet rs) throws SQLException {
        int n = 0;
        while (rs.next())
            n++;
        return n;
    }

    @Test
    void logicalObjectsCloseWithTheirConnectionAndErrorsReachTheListener() throws Exception {
        // try-with-resources closes the server even when an assertion fails.
        try (StandinServer server = StandinServer.start(0, "sa", "secret")) {
            PooledConnection pc = dataSource(server).getPooledConnection();
            List<ConnectionEvent> closed = new ArrayList<>();
            List<ConnectionEvent> errors = new ArrayList<>();
            pc.addConnectionEventListener(new ConnectionEventListener() {
                public void connectionClosed(ConnectionEvent e) { closed.add(e); }
                public void connectionErrorOccurred(ConnectionEvent e) { errors.add(e); }
            });
            Connection c = pc.getConnection();
            Statement st = c.createStatement();
            st.executeUpdate("create table t (i int)");
            st.executeUpdate("insert into t values (1), (2)");
            // Defines UP_TO, a function that returns the rows 1 to n, so the call escape below
            // gets a result set.
            st.execute("CREATE ALIAS UP_TO AS 'ResultSet f(Connection c, int n) throws SQLException {"
                    + " return c.createStatement().executeQuery(\"SELECT X FROM SYSTEM_RANGE(1, \" + n + \")\"); }'");
            // each result is read to its end before the next statement runs
            ResultSet rs = st.executeQuery("select i from t order by i");
            assertEquals(2, rows(rs));
            PreparedStatement ps = c.prepareStatement("select i from t where i = ?");
            ps.setInt(1, 2);
            ResultSet prs = ps.executeQuery();
            assertEquals(1, rows(prs));
            CallableStatement cs = c.prepareCall("{call UP_TO(?)}");
            cs.setInt(1, 2);
            ResultSet crs = cs.executeQuery();
            assertEquals(2, rows(crs));
            DatabaseMetaData md = c.getMetaData();
            // The pattern is the upper-case T, and the name comes back as t, as the table was
            // created.
            ResultSet tables = md.getTables(null, null, "T", null);
            assertTrue(tables.next());
            assertEquals("t", tables.getString("TABLE_NAME"));
            assertTrue(!tables.next());
            // Each object gives back the logical connection c, not whatever lies under it.
            assertSame(c, st.getConnection());
            assertSame(c, ps.getConnection());
            assertSame(c, cs.getConnection());
            assertSame(c, md.getConnection());
            assertSame(st, rs.getStatement());
            assertSame(ps, prs.getStatement());
            assertSame(cs, crs.getStatement());
            assertNull(tables.getStatement());

            // closing the connection a statement hands back gives the pooled connection back
            st.getConnection().close();
            assertEquals(1, closed.size());
            // Every object made through the closed connection, metadata included, now fails with
            // the closed-object message.
            for (Executable call : new Executable[] {() -> st.execute("select 1"), ps::executeQuery,
                    cs::executeQuery, rs::next, prs::next, crs::next, tables::next,
                    () -> md.getTables(null, null, "T", null)}) {
                SQLException e = assertThrows(SQLException.class, call);
                assertTrue(e.getMessage().endsWith("The object has been closed."), e.getMessage());
            }
            // closing them again does nothing, and they say they are closed
            st.close();
            rs.close();
            assertTrue(st.isClosed());
            assertTrue(rs.isClosed());

            // The same pooled connection hands out a new logical connection, and the two rows
            // inserted through the first are still there.
            Connection next = pc.getConnection();
            DatabaseMetaData nextMd = next.getMetaData();
            ResultSet count = next.createStatement().executeQuery("select count(*) from t");
            assertTrue(count.next());
            assertEquals(2, count.getInt(1));
            // The closed-object failures above did not count as connection errors.
            assertTrue(errors.isEmpty());

            // the server goes away: the metadata's error reaches the listener
            server.close();
            // The error comes from metadata, not a statement, yet still reaches the listener
            // exactly once.
            assertThrows(SQLException.class, () -> nextMd.getTables(null, null, "T", null));
            assertEquals(1, errors.size());
            pc.close();
        }
    }

    @Test
    void pooledConnectionGivesCurrentUserAndNewLobs() throws Exception {
        try (StandinServer server = StandinServer.start(0, "sa", "secret")) {
            PooledConnection pc = dataSource(server).getPooledConnection();
            ExtPooledConnection ext = (ExtPooledConnection) pc;
            // The pooled connection answers without a logical connection being opened first.
            assertEquals("sa", ext.getCurrentUser());
            NClob clob = ext.createNClob();
            // The NClob keeps non-ASCII chars: three chars in, the same three out.
            clob.setString(1, "ünï");
            assertEquals("ünï", clob.getSubString(1, 3));
            SQLXML xml = ext.createSQLXML();
            xml.setString("<a/>");
            assertEquals("<a/>", xml.getString());
            pc.close();
        }
    }
}
