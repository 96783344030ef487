/*
 * Runs integrated logins through DriverManager against a StandinServer. The NTLM variants done in
 * Java use a domain option, and Kerberos uses a StandinKdc tied to that server. Each successful
 * login is proven by running select 6 * 7 and getting 42, and each refusal by the SQLException
 * that getConnection throws. The server is started once for the class and closed after all tests.
 */
package adobe.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinKdc;
import standin.StandinServer;

/**
 * Integrated logins through DriverManager: NTLM in Java against the stand-in's CHALLENGE, and
 * Kerberos with a ticket from the stand-in KDC.
 */
class IntegratedLoginTest {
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

    private static String url(String options) {
        // The authentication method comes last in the URL, so callers can append further options
        // such as domain or servicePrincipalName after it with a semicolon.
        return "jdbc:adobe:sqlserver://localhost:" + server.getPort() + ";databaseName=shop;authenticationMethod=" + options;
    }

    private static int answer(Connection c) throws SQLException {
        // The connection is one of the try resources, so answer closes the connection it is given
        // and no login stays open after its check.
        try (c; ResultSet rs = c.createStatement().executeQuery("select 6 * 7")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void ntlmJavaLogsInAndRefusesWrongPassword() throws SQLException {
        // Both Java NTLM variants must accept the right password and refuse a wrong one.
        for (String method : new String[] {"NTLMJava", "NTLM2Java"}) {
            assertEquals(42, answer(DriverManager.getConnection(url(method + ";domain=WORK"), "sa", "secret")));
            SQLException e = assertThrows(SQLException.class,
                    () -> DriverManager.getConnection(url(method + ";domain=WORK"), "sa", "wrong"));
            // The refusal names the user qualified by the domain, WORK\sa, which shows the domain
            // option reached the login.
            assertTrue(e.getMessage().contains("Login failed for user 'WORK\\sa'"), e.getMessage());
        }
        SQLException e = assertThrows(SQLException.class,
                () -> DriverManager.getConnection(url("NTLM"), "sa", "secret"));
        // Plain NTLM, without the Java suffix, fails with a message that names Windows SSPI
        // instead of logging in.
        assertTrue(e.getMessage().contains("Windows SSPI"), e.getMessage());
    }

    @Test
    void kerberosLogsInAndRefusesUnknownPrincipal(@TempDir Path dir) throws Exception {
        // The KDC is closed by try-with-resources at the end of the test, and it is given the
        // temporary directory that JUnit removes afterwards.
        try (StandinKdc kdc = StandinKdc.start(server, dir.toFile())) {
            assertEquals(42, answer(DriverManager.getConnection(url("Kerberos"), "sa", "secret")));
            // a service class alone gets /host:port
            assertEquals(42, answer(DriverManager.getConnection(url("Kerberos;servicePrincipalName=MSSQLSvc"), "sa", "secret")));
            assertThrows(SQLException.class, () -> DriverManager.getConnection(url("Kerberos"), "sa", "wrong"));
            SQLException e = assertThrows(SQLException.class,
                    () -> DriverManager.getConnection(url("Kerberos"), "nobody", "secret"));
            // An unknown principal is refused with SQLState 28000, the standard class for invalid
            // authorization.
            assertEquals("28000", e.getSQLState());
        }
    }
}
