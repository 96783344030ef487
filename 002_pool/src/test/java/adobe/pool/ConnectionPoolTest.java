/*
 * Each test builds its pool through pool(), which caps maxPoolSize at 1 so that the second request
 * already meets the cap. The pool sits over a CountingSource, whose opened and closed counters are
 * the only results the tests read. CountingPooledConnection behaves as a driver's pooled
 * connection would: closing its logical connection calls connectionClosed on the listeners the
 * pool registered. The pool then either keeps that pooled connection or closes it, and
 * CountingSource.closed records the close.
 */
package adobe.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import adobe.jdbc.extensions.ExtDataSource;

import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

import org.junit.jupiter.api.Test;

/**
 * The pool's rules over a ConnectionPoolDataSource made here, whose pooled connections count
 * how often they are opened and closed: a returned connection is used again, maxPoolSize caps
 * the pool (HardCap waits up to the login timeout, SoftCap closes the extra one when it comes
 * back), and a user's pool is not handed to another password.
 */
class ConnectionPoolTest {

    /**
     * It also implements ExtDataSource because a pool set to reauthenticate casts its source to
     * that type to get the login user. getUser and getPassword give the same u and p that the
     * no-argument getPooledConnection passes on, so both ways of opening add to opened.
     */
    static class CountingSource implements ConnectionPoolDataSource, ExtDataSource {
        int opened;
        int closed;
        /**
         * ConnectionPool.checkOut reads this as the HardCap wait limit in seconds. Its default of
         * 0 makes a capped request wait with no limit.
         */
        int loginTimeout;

        public PooledConnection getPooledConnection() { return getPooledConnection("u", "p"); }
        public PooledConnection getPooledConnection(String user, String password) {
            opened++;
            return new CountingPooledConnection(this);
        }
        public String getUser() { return "u"; }
        public String getPassword() { return "p"; }
        public String getAuthenticatedUser(String user) { return user; }
        /**
         * A null log writer makes the pool's trace return before it builds a line, so the tracing
         * settings have no effect in these tests.
         */
        public PrintWriter getLogWriter() { return null; }
        public void setLogWriter(PrintWriter out) { }
        public void setLoginTimeout(int seconds) { loginTimeout = seconds; }
        public int getLoginTimeout() { return loginTimeout; }
        public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
    }

    static class CountingPooledConnection implements PooledConnection {
        final CountingSource source;
        final List<ConnectionEventListener> listeners = new ArrayList<>();

        CountingPooledConnection(CountingSource source) { this.source = source; }

        /** a logical connection whose close gives the pooled connection back */
        public Connection getConnection() {
            // Every proxy method returns null. Only close has an effect, and it fires
            // connectionClosed on every call, even a repeated one. The listener list is copied
            // first because the pool, when it discards the pooled connection inside that callback,
            // removes its listener from this list, and the iterator would then throw
            // ConcurrentModificationException.
            return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("close"))
                            for (ConnectionEventListener l : new ArrayList<>(listeners))
                                l.connectionClosed(new ConnectionEvent(this));
                        return null;
                    });
        }
        /**
         * Only counts. The pool reaches this through discard when it drops a pooled connection, so
         * closed counts the physical connections the pool let go.
         */
        public void close() { source.closed++; }
        public void addConnectionEventListener(ConnectionEventListener l) { listeners.add(l); }
        public void removeConnectionEventListener(ConnectionEventListener l) { listeners.remove(l); }
        public void addStatementEventListener(StatementEventListener l) { }
        public void removeStatementEventListener(StatementEventListener l) { }
    }

    private static PooledConnectionDataSource pool(String name, CountingSource source, String behavior) {
        PooledConnectionDataSource ds = new PooledConnectionDataSource40();
        ds.setDataSourceName(name, source);
        ds.setMaxPoolSize(1);
        ds.setMaxPoolSizeBehavior(behavior);
        return ds;
    }

    @Test
    void reusesAReturnedConnectionAndWaitsAtTheHardCap() throws SQLException {
        CountingSource source = new CountingSource();
        PooledConnectionDataSource ds = pool("hard", source, "HardCap");
        // The first connection comes back through the proxy's close and lands on the free list.
        // The second request reuses it, so opened stays at 1.
        ds.getConnection().close();
        Connection c = ds.getConnection();
        assertEquals(1, source.opened);
        // With the one connection in use and the free list empty, checkOut waits until now plus 1
        // × 1000 ms. This assertion therefore takes about a second before the 08001 timeout error.
        source.setLoginTimeout(1);
        assertThrows(SQLException.class, () -> ds.getConnection());
        c.close();
        // c.close() puts the connection back on the free list, and closing the pool discards it.
        // It is the only physical connection ever opened, so closed becomes 1.
        ds.close();
        assertEquals(1, source.closed);
    }

    @Test
    void closesTheConnectionBeyondTheSoftCapWhenItComesBack() throws SQLException {
        CountingSource source = new CountingSource();
        PooledConnectionDataSource ds = pool("soft", source, "SoftCap");
        // SoftCap never enters checkOut's wait loop. The second request therefore opens a second
        // physical connection while the first is still in use.
        Connection first = ds.getConnection();
        Connection second = ds.getConnection();
        assertEquals(2, source.opened);
        // With 2 held and maxPoolSize 1, whichever connection comes back first is discarded, here
        // the first one, so closed is 1 at once.
        first.close();
        assertEquals(1, source.closed);
        // The pool now holds 1, which is not above the cap, so this one goes to the free list and
        // closed stays at 1.
        second.close();
        assertEquals(1, source.closed);
        ds.close();
    }

    @Test
    void refusesAnotherPasswordForAUsersPool() throws SQLException {
        CountingSource source = new CountingSource();
        PooledConnectionDataSource ds = pool("users", source, "SoftCap");
        // This request builds the pool for scott with password tiger. Closing the connection
        // leaves that pool open with one free connection.
        ds.getConnection("scott", "tiger").close();
        // The same user with another password finds that pool, and matchesPassword fails with
        // SQLState 28000 before any connection is opened.
        assertThrows(SQLException.class, () -> ds.getConnection("scott", "lion"));
        ds.close();
    }
}
