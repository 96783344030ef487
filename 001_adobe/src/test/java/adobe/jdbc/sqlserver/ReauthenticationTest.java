/*
 * Checks that the driver's extension interface can switch the login an open connection runs as and
 * then restore it, reading the active login back from the server through suser_sname. The server
 * is started once for the class, and each test opens its own connection to the reauth database.
 * The login helper asks the server, and its answer is compared with what getCurrentUser reports on
 * the client. A Subject's Kerberos principal name is accepted as the user, a Subject with no
 * principals is rejected, and a logical connection taken from a PooledConnection passes the call
 * through.
 */
package adobe.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import adobe.jdbc.extensions.ExtConnection;
import adobe.jdbcx.sqlserver.SQLServerDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.sql.PooledConnection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandinServer;

/**
 * Switching the current user of an open connection (EXECUTE AS LOGIN and REVERT on the server)
 * through DriverManager against the stand-in server.
 */
class ReauthenticationTest {
    private static StandinServer server;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 is passed here, and every connection URL below is built from server.getPort()
        // instead.
        server = StandinServer.start(0, "sa", "secret");
        // Loading the driver class up front makes it known to DriverManager before any test
        // connects.
        Class.forName("adobe.jdbc.sqlserver.SQLServerDriver");
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    /**
     * Asks the server rather than the driver for the session's login, so a passing check shows
     * that the switch reached the session.
     */
    private static String login(Connection c) throws SQLException {
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("select suser_sname()")) {
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    void setCurrentUserRunsAsTheUserAndResetUserGivesTheLoginBack() throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:adobe:sqlserver://localhost:" + server.getPort()
                + ";databaseName=reauth", "sa", "secret")) {
            ExtConnection ext = (ExtConnection) c;
            ext.resetUser();   // nothing to revert yet
            assertEquals("sa", ext.getCurrentUser());
            ext.setCurrentUser("bob");
            assertEquals("bob", login(c));
            assertEquals("bob", ext.getCurrentUser());
            // A name holding a quote must survive the round trip, and getCurrentUser must give it
            // back unchanged.
            ext.setCurrentUser("o'hara");
            assertEquals("o'hara", ext.getCurrentUser());
            // One reset after two switches brings back sa, not bob, so a reset undoes every switch
            // rather than only the latest.
            ext.resetUser();
            assertEquals("sa", login(c));
            assertEquals("sa", ext.getCurrentUser());
            // The database named in the URL must still be the catalog after the switches and the
            // reset.
            assertEquals("reauth", c.getCatalog());
        }
    }

    @Test
    void setCurrentUserTakesTheSubjectsPrincipal() throws SQLException {
        Subject subject = new Subject();
        subject.getPrincipals().add(new KerberosPrincipal("bob@STANDIN.LOCAL"));
        try (Connection c = DriverManager.getConnection("jdbc:adobe:sqlserver://localhost:" + server.getPort()
                + ";databaseName=reauth", "sa", "secret")) {
            ExtConnection ext = (ExtConnection) c;
            ext.setCurrentUser(subject);
            assertEquals("bob@STANDIN.LOCAL", login(c));
            ext.resetUser();
            // The rejected empty Subject must leave the session on the original login, which the
            // next line checks.
            assertThrows(SQLException.class, () -> ext.setCurrentUser(new Subject()));
            assertEquals("sa", login(c));
        }
        // the pooled connection's logical connection hands the call on
        SQLServerDataSource ds = new SQLServerDataSource();
        ds.setServerName("localhost");
        ds.setPortNumber(server.getPort());
        ds.setDatabaseName("reauth");
        PooledConnection pc = ds.getPooledConnection("sa", "secret");
        try (Connection c = pc.getConnection()) {
            ((ExtConnection) c).setCurrentUser(subject, null);
            assertEquals("bob@STANDIN.LOCAL", login(c));
        } finally {
            // In finally, so the physical connection is released even when an assertion above
            // fails.
            pc.close();
        }
    }
}
