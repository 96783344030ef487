/*
 * Exercises the driver as DriverManager discovers it: which URLs it accepts or turns down, the
 * options getPropertyInfo reports, its version numbers, the error raised for malformed URL
 * properties, and the line main prints. Each test fetches the driver again through
 * DriverManager.getDriver with the shared URL, so no test depends on another's state. Only
 * mainPrintsVersionLine touches global state: it swaps System.out and restores it in a finally
 * block.
 */
package adobe.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import adobe.jdbc.sqlserverbase.BaseMessages;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The driver as a host program finds it through DriverManager: the URLs it takes, its options,
 * its version, and the error for malformed URL properties.
 */
class DriverStartTest {
    private static final String URL = "jdbc:adobe:sqlserver://localhost:1433;databaseName=db";

    @Test
    void driverManagerFindsDriverAndChecksUrls() throws SQLException {
        // No Class.forName: DriverManager loads the driver through META-INF/services.
        Driver driver = DriverManager.getDriver(URL);
        // The instanceof check shows the services lookup resolved the URL to this driver class and
        // not to some other registered driver.
        assertTrue(driver instanceof SQLServerDriver);
        assertTrue(driver.acceptsURL(URL));
        // A bracketed IPv6 host, a backslash named instance and an upper-case prefix are all
        // accepted, so prefix matching ignores case and the host part is not parsed strictly here.
        assertTrue(driver.acceptsURL("jdbc:adobe:sqlserver://[::1]:1433"));
        assertTrue(driver.acceptsURL("JDBC:ADOBE:SQLSERVER://host\\inst;user=sa"));
        assertFalse(driver.acceptsURL("jdbc:other:sqlserver://localhost:1433"));
        assertFalse(driver.acceptsURL("jdbc:adobe:oracle://localhost:1521"));
        // The bare prefix without the sqlserver subprotocol is turned down, as are other vendors
        // and other databases.
        assertFalse(driver.acceptsURL("jdbc:adobe"));
        assertTrue(driver.jdbcCompliant());
        // A foreign URL makes connect return null rather than throw, which lets DriverManager go
        // on to try other drivers.
        assertNull(driver.connect("jdbc:other:sqlserver://localhost:1433", new Properties()));
    }

    @Test
    void propertyInfoListsRegisteredOptions() throws SQLException {
        Driver driver = DriverManager.getDriver(URL);
        // An empty Properties is passed so each entry reports its default value, such as
        // portNumber 1433 and encryptionMethod NoEncryption.
        DriverPropertyInfo[] info = driver.getPropertyInfo(URL, new Properties());
        Set<String> names = new HashSet<>();
        for (DriverPropertyInfo p : info) {
            names.add(p.name);
            if (p.name.equals("serverName")) {
                assertTrue(p.required);
            }
            if (p.name.equals("portNumber")) {
                assertEquals("1433", p.value);
            }
            if (p.name.equals("encryptionMethod")) {
                assertEquals("NoEncryption", p.value);
                assertEquals(4, p.choices.length);
            }
        }
        for (String name : new String[] { "user", "password", "databaseName", "serverName",
                "portNumber", "selectMethod", "authenticationMethod", "encryptionMethod",
                "packetSize", "transactionMode", "applicationIntent", "columnEncryption" }) {
            assertTrue(names.contains(name), name);
        }
        // For a URL the driver does not accept, getPropertyInfo returns null instead of an empty
        // array.
        assertNull(driver.getPropertyInfo("jdbc:other:sqlserver://localhost", new Properties()));
    }

    @Test
    void versionNumbers() throws SQLException {
        Driver driver = DriverManager.getDriver(URL);
        assertEquals(1, driver.getMajorVersion());
        assertEquals(0, driver.getMinorVersion());
    }

    @Test
    void malformedUrlPropertiesRaise6030() throws SQLException {
        // The expected text is built from message 6030 with no arguments, as the driver builds it,
        // so the test does not hard-code its wording.
        String expected = new BaseMessages("SQLServer").getMessage(6030, null, false);
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(
                "jdbc:adobe:sqlserver://localhost:1433;databaseName", "sa", "secret"));
        assertEquals(expected, e.getMessage());
        assertEquals("HY000", e.getSQLState());
        e = assertThrows(SQLException.class, () -> DriverManager.getConnection(
                "jdbc:adobe:sqlserver://localhost:1433;user=(sa", new Properties()));
        assertEquals(expected, e.getMessage());
    }

    @Test
    void mainPrintsVersionLine() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        // Autoflush is on so that everything main prints reaches the buffer before System.out is
        // restored.
        System.setOut(new PrintStream(out, true));
        try {
            SQLServerDriver.main(new String[0]);
        } finally {
            System.setOut(saved);
        }
        // trim removes the line separator that println adds after the version line.
        assertEquals("[Examplesoft][SQLServer JDBC Driver]Driver version: 1.0.0",
                out.toString().trim());
    }
}
