/*
 * Runs the driver with spy logging against one StandinServer shared by both tests, started before
 * and closed after all of them, then reads the log file each test named in SpyAttributes. The
 * checks follow the log's format: a call line such as Statement.executeQuery(select 1), then a
 * line with OK and the result, or a note of the caught SQLException. A connection opened this way
 * implements the Ext* interfaces, ExtLogControl included, through which logging is switched off.
 */
package adobe.jdbcspysqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import adobe.jdbc.extensions.ExtConnection;
import adobe.jdbc.extensions.ExtLogControl;
import adobe.jdbcx.sqlserver.SQLServerDataSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.PooledConnection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/**
 * Spy logging (SpyAttributes) against the stand-in server, on a DriverManager connection and on
 * the driver's data source: the calls and exceptions in the named log file, the Ext* calls of the
 * spied connection, and the log turned off through ExtLogControl.
 */
class SpyLogTest {
    private static StandinServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = StandinServer.start(0, "sa", "secret");
        // Loading the class makes the driver available to DriverManager before any test connects.
        Class.forName("adobe.jdbc.sqlserver.SQLServerDriver");
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    @Test
    void driverConnectionLogsCallsAndErrorsUntilTurnedOff(@TempDir Path dir) throws Exception {
        Path log = dir.resolve("spy.log");
        Connection c = DriverManager.getConnection("jdbc:adobe:sqlserver://localhost:" + server.getPort()
                + ";databaseName=spy;SpyAttributes=(log=(file)" + log + ")", "sa", "secret");
        // The casts work on the spied connection itself, so its log control and ExtConnection
        // calls are reached without unwrapping.
        assertTrue(c instanceof ExtLogControl);
        assertEquals("sa", ((ExtConnection) c).getCurrentUser());
        Statement st = c.createStatement();
        st.executeQuery("select 1").close();
        // The failed call is still logged, with the exception noted under it.
        assertThrows(SQLException.class, () -> st.executeQuery("select * from no_such_table"));
        ((ExtLogControl) c).setEnableLogging(false);
        assertFalse(((ExtLogControl) c).getEnableLogging());
        // With logging off, neither this query nor the close below reaches the log.
        st.executeQuery("select 2").close();
        c.close();

        String text = Files.readString(log);
        assertTrue(text.contains("Connection.getCurrentUser()\nOK (sa)"), text);
        assertTrue(text.contains("Statement.executeQuery(select 1)"), text);
        assertTrue(text.contains("Statement.executeQuery(select * from no_such_table)\n*** SQLException caught ***"), text);
        assertFalse(text.contains("select 2"), text);
        assertFalse(text.contains("Connection.close()"), text);
    }

    @Test
    void dataSourceLineGoesToTheNamedLog(@TempDir Path dir) throws Exception {
        Path log = dir.resolve("ds.log");
        SQLServerDataSource ds = new SQLServerDataSource();
        ds.setServerName("localhost");
        ds.setPortNumber(server.getPort());
        ds.setDatabaseName("spy");
        ds.setUser("sa");
        ds.setPassword("secret");
        ds.setSpyAttributes("(log=(file)" + log + ")");
        PooledConnection pc = ds.getPooledConnection();
        Connection c = pc.getConnection();
        assertTrue(c instanceof ExtConnection);
        assertEquals("sa", ((ExtConnection) c).getCurrentUser());
        c.close();
        pc.close();

        String text = Files.readString(log);
        // The data source writes a first line with its own toString before any call.
        assertTrue(text.startsWith("DataSource " + ds + "\n"), text);
        // Calls on the pooled connection and on the logical connection it hands out go to the same
        // file.
        assertTrue(text.contains("PooledConnection.getConnection()"), text);
        assertTrue(text.contains("Connection.getCurrentUser()\nOK (sa)"), text);
    }
}
