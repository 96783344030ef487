/*
 * Exercises one connection's statement pool through its monitor. With the default size nothing is
 * reused. With a maximum of two, the test checks hits, misses, eviction, per-type listings, a
 * frozen pool, export and import, and emptying on close. Hit and miss counts follow the exact
 * order of prepare and close calls, so reordering steps changes the expected numbers.
 */
package adobe.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import adobe.jdbc.extensions.ExtConnection;
import adobe.jdbc.extensions.ExtStatementPoolMonitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandinServer;

/**
 * The connection's statement pool through its monitor, through DriverManager against the
 * stand-in server.
 */
class StatementPoolTest {
    private static StandinServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = StandinServer.start(0, "sa", "secret");
        // Loading the driver class lets DriverManager resolve the jdbc:adobe:sqlserver URL used
        // below.
        Class.forName("adobe.jdbc.sqlserver.SQLServerDriver");
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    /**
     * Binds the single parameter, runs the query and returns the first column of the first row;
     * the result set is closed before returning.
     */
    private static int plusOne(PreparedStatement ps, int value) throws SQLException {
        ps.setInt(1, value);
        try (ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void reusesClosedStatementsAndCountsHitsAndMisses() throws Exception {
        String query = "select ? + 1";
        String call = "{call sp_helpdb(?)}";
        Connection c = DriverManager.getConnection("jdbc:adobe:sqlserver://localhost:" + server.getPort()
                + ";databaseName=pool", "sa", "secret");
        ExtStatementPoolMonitor monitor = ((ExtConnection) c).getStatementPoolMonitor();
        PreparedStatement first = c.prepareStatement(query);
        first.close();
        assertNotSame(first, c.prepareStatement(query));   // size 0 pools nothing
        assertEquals(0, monitor.getCurrentSize());

        monitor.setMaxSize(2);
        // Counts restart here, so the expected totals cover only what follows: one hit for b, and
        // misses for a, scroll and cs.
        monitor.resetCounts();
        PreparedStatement a = c.prepareStatement(query);
        assertEquals(2, plusOne(a, 1));
        a.close();
        assertTrue(a.isClosed());
        PreparedStatement b = c.prepareStatement(query);
        assertSame(a, b);
        assertEquals(42, plusOne(b, 41));
        // Same SQL with a different result set type is a separate pool entry, so this is a miss
        // and a new object.
        PreparedStatement scroll = c.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        assertNotSame(b, scroll);
        CallableStatement cs = c.prepareCall(call);
        b.close();
        scroll.close();
        cs.close();   // the third one back: b, which waited longest, leaves
        assertEquals(1, monitor.getHitCount());
        assertEquals(3, monitor.getMissCount());
        assertEquals(2, monitor.getCurrentSize());
        assertEquals(Arrays.asList(query), monitor.poolEntries(ExtStatementPoolMonitor.TYPE_PREPARED_STATEMENT, 0, 5));
        assertEquals(Arrays.asList(call), monitor.poolEntries(ExtStatementPoolMonitor.TYPE_CALLABLE_STATEMENT, 0, 5));
        // b was evicted, and the pooled scroll statement has another result set type, so this
        // default-type request gets a new object.
        assertNotSame(b, c.prepareStatement(query));

        monitor.setFrozen(true);   // takes back only what it handed out
        c.prepareStatement("select 2").close();
        CallableStatement again = c.prepareCall(call);
        assertSame(cs, again);
        again.close();
        // The pool still holds the scroll statement and cs, which went back because the pool had
        // handed it out.
        assertEquals(2, monitor.getCurrentSize());

        ByteArrayOutputStream exported = new ByteArrayOutputStream();
        monitor.exportStatements(exported);
        monitor.emptyPool();
        assertEquals(0, monitor.getCurrentSize());
        monitor.setFrozen(false);
        // Unfreezing before the import lets the exported entries back in; the scroll-type request
        // below is then the third hit, after b and the frozen cs fetch.
        monitor.importStatements(new ByteArrayInputStream(exported.toByteArray()));
        assertEquals(Arrays.asList(call), monitor.poolEntries(ExtStatementPoolMonitor.TYPE_CALLABLE_STATEMENT, 0, 5));
        c.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        assertEquals(3, monitor.getHitCount());
        c.close();
        assertEquals(0, monitor.getCurrentSize());
    }
}
