package adobe.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandinServer;
import standin.TokenService;

/**
 * Azure AD password login through DriverManager: the stand-in server sends the client to the
 * token-service stand-in, whose token it then takes.
 */
class ActiveDirectoryPasswordTest {
    private static StandinServer server;
    private static TokenService tokens;
    private static String trustStore;
    private static SSLSocketFactory httpsDefault;

    @BeforeAll
    static void startServers() throws Exception {
        server = StandinServer.start(0, "sa", "secret");
        // The token service takes the server it issues tokens for, and the only credentials it
        // accepts.
        tokens = TokenService.start(server, "alice@example.com", "Wonder-1and");
        // Loading the driver class registers it with DriverManager before any getConnection call.
        Class.forName("adobe.jdbc.sqlserver.SQLServerDriver");
        // Both stand-ins use the self-signed key in standin.p12: trust it for TDS and for HTTPS.
        File file = File.createTempFile("standin", ".p12");
        // The driver's trustStore option takes a file path, so the classpath resource is copied to
        // a temporary file.
        file.deleteOnExit();
        try (InputStream in = StandinServer.class.getResourceAsStream("standin.p12")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        trustStore = file.getAbsolutePath();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file.toPath())) {
            ks.load(in, "standin".toCharArray());
        }
        // This trust manager makes the HTTPS calls to the token service accept the self-signed
        // certificate.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        // The old default is kept so stopServers can restore it; otherwise later test classes in
        // the same JVM would go on trusting this key.
        httpsDefault = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }

    @AfterAll
    static void stopServers() {
        HttpsURLConnection.setDefaultSSLSocketFactory(httpsDefault);
        tokens.close();
        server.close();
    }

    private static Connection connect(String user, String password) throws SQLException {
        // User and password here are the directory credentials passed on to the token service, not
        // the server's sa login.
        return DriverManager.getConnection("jdbc:adobe:sqlserver://localhost:" + server.getPort()
                + ";databaseName=shop;authenticationMethod=ActiveDirectoryPassword;trustStore=" + trustStore
                + ";trustStorePassword=standin", user, password);
    }

    @Test
    void logsInWithTokenAndRunsQuery() throws SQLException {
        try (Connection c = connect("alice@example.com", "Wonder-1and");
                ResultSet rs = c.createStatement().executeQuery("select 6 * 7")) {
            assertTrue(rs.next());
            assertEquals(42, rs.getInt(1));
            // The catalog is the databaseName from the URL, so the token login still reaches the
            // named database.
            assertEquals("shop", c.getCatalog());
        }
    }

    @Test
    void refusedPasswordGives7034WithServiceMessage() {
        SQLException e = assertThrows(SQLException.class, () -> connect("alice@example.com", "wrong"));
        // The message carries both the driver's own wording and the text the token service
        // returned.
        assertTrue(e.getMessage().contains("Azure Active Directory authentication failed"), e.getMessage());
        assertTrue(e.getMessage().contains("The user name or password is incorrect."), e.getMessage());
        // 08001 is the SQL state of a failed connection attempt.
        assertEquals("08001", e.getSQLState());
    }
}
