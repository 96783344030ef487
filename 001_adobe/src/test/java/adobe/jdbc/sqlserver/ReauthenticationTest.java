package adobe.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import adobe.jdbc.extensions.ExtConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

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
        server = StandinServer.start(0, "sa", "secret");
        Class.forName("adobe.jdbc.sqlserver.SQLServerDriver");
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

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
            ext.setCurrentUser("o'hara");
            assertEquals("o'hara", ext.getCurrentUser());
            ext.resetUser();
            assertEquals("sa", login(c));
            assertEquals("sa", ext.getCurrentUser());
            assertEquals("reauth", c.getCatalog());
        }
    }
}
