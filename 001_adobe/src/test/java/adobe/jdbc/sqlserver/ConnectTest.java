package adobe.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandinServer;

/**
 * Connect through DriverManager to the stand-in server: session, catalog, login errors,
 * connection errors and TLS.
 */
class ConnectTest {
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

    /**
     * options are appended as given, so they must be empty or start with ";".
     */
    private static String url(String options) {
        return "jdbc:adobe:sqlserver://localhost:" + server.getPort() + ";databaseName=shop" + options;
    }

    @Test
    void opensSessionAndSwitchesCatalog() throws SQLException {
        // packetSize and programName go into the login, and the session must still work with them.
        Connection c = DriverManager.getConnection(url(";packetSize=8;programName=ConnectTest"), "sa", "secret");
        assertFalse(c.isClosed());
        assertTrue(c.isValid(5));
        assertEquals("shop", c.getCatalog());
        c.setCatalog("stock");
        assertEquals("stock", c.getCatalog());
        c.close();
        assertTrue(c.isClosed());
        // After close, isValid reports false instead of throwing.
        assertFalse(c.isValid(5));

        // a bracketed host with an instance and a port, and no properties in the URL
        Properties props = new Properties();
        props.setProperty("user", "sa");
        props.setProperty("password", "secret");
        props.setProperty("allowPortWithNamedInstance", "true");
        try (Connection named = DriverManager.getConnection(
                "jdbc:adobe:sqlserver://[localhost]\\inst:" + server.getPort(), props)) {
            assertTrue(named.isValid(5));
        }
    }

    @Test
    void wrongPasswordGivesLoginError() {
        SQLException e = assertThrows(SQLException.class,
                () -> DriverManager.getConnection(url(""), "sa", "wrong"));
        assertTrue(e.getMessage().contains("Login failed for user 'sa'"), e.getMessage());
        // 28000 is the SQL state class for invalid authorization.
        assertEquals("28000", e.getSQLState());
    }

    @Test
    void noListenerGivesConnectionError() throws Exception {
        int port;
        // The socket is opened and closed again, leaving a free loopback port on which nothing
        // listens.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(
                "jdbc:adobe:sqlserver://localhost:" + port + ";databaseName=shop", "sa", "secret"));
        // Class 08 covers connection failures, and the message must name the port that was tried.
        assertTrue(e.getSQLState().startsWith("08"), e.getSQLState());
        assertTrue(e.getMessage().contains(Integer.toString(port)), e.getMessage());
    }

    @Test
    void connectsOverTlsWithoutValidation() throws SQLException {
        // Validation is off, so TLS succeeds against the self-signed certificate without any trust
        // store.
        Connection c = DriverManager.getConnection(
                url(";encryptionMethod=SSL;ValidateServerCertificate=false"), "sa", "secret");
        assertEquals("shop", c.getCatalog());
        c.setCatalog("stock");
        assertEquals("stock", c.getCatalog());
        c.close();
    }

    @Test
    void connectsOverTlsWithTrustStore() throws Exception {
        // trustStore takes a file path, so the classpath key store is copied to a temporary file.
        File trustStore = File.createTempFile("standin", ".p12");
        trustStore.deleteOnExit();
        try (InputStream in = StandinServer.class.getResourceAsStream("standin.p12")) {
            Files.copy(in, trustStore.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Connection c = DriverManager.getConnection(url(";encryptionMethod=SSL;trustStore="
                + trustStore.getAbsolutePath() + ";trustStorePassword=standin"), "sa", "secret");
        assertEquals("shop", c.getCatalog());
        c.close();
    }
}
