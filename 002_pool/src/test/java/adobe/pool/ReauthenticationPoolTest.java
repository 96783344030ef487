/*
 * Runs the pool against a StandinServer that logs in as sa, then reads each connection's login
 * back with select suser_sname(), which BatchRunner answers with the session's user name. With
 * maxPoolSize 1 and HardCap, the three requests in a row share one physical connection. Each
 * request must therefore switch that connection to its caller or back to the pool's user.
 */
package adobe.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import adobe.jdbcx.sqlserver.SQLServerDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import standin.StandinServer;

/**
 * A reauthenticating pool against the stand-in server: one physical connection, logged in as
 * the data source's user, serves each caller as that caller.
 */
class ReauthenticationPoolTest {

    private static String login(Connection c) throws SQLException {
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("select suser_sname()")) {
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    void handsEachCallerAConnectionRunningAsItself() throws Exception {
        try (StandinServer server = StandinServer.start(0, "sa", "secret")) {
            SQLServerDataSource cpds = new SQLServerDataSource();
            cpds.setServerName("localhost");
            cpds.setPortNumber(server.getPort());
            cpds.setDatabaseName("reauth");
            cpds.setUser("sa");
            cpds.setPassword("secret");
            cpds.setLoginTimeout(5);
            PooledConnectionDataSource ds = new PooledConnectionDataSource40();
            ds.setDataSourceName("reauth", cpds);
            ds.setReauthentication("enable");
            ds.setMaxPoolSize(1);
            ds.setMaxPoolSizeBehavior("HardCap");
            // The password given with bob is never compared, because the group skips the password
            // check for the $NULL$ pool of a reauthenticating data source.
            try (Connection c = ds.getConnection("bob", "any")) {
                assertEquals("bob", login(c));
            }
            try (Connection c = ds.getConnection()) {
                assertEquals("sa", login(c));
            }
            try (Connection c = ds.getConnection("bob", "any")) {
                assertEquals("bob", login(c));
            }
            ds.close();
        }
    }
}
