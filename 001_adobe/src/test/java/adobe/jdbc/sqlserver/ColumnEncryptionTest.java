package adobe.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ColumnKeyCommand;
import standin.KeyVaultStandin;
import standin.StandinServer;

/**
 * Column encryption through DriverManager against the stand-in server: a table with a
 * deterministic and a randomized encrypted column, its keys protected by a master key in a
 * PKCS12 key store (test resource cmk.p12, alias cmk1, made with keytool) or in the key vault
 * stand-in over the same key store.
 */
class ColumnEncryptionTest {
    private static final String STORE_PASSWORD = "cmkpass";
    private static StandinServer server;
    private static KeyVaultStandin vault;
    private static String keyStore;

    @BeforeAll
    static void start() throws Exception {
        server = StandinServer.start(0, "sa", "secret");
        // Turning the resource URI into a File path needs the resource to be a file on disk.
        keyStore = new File(ColumnEncryptionTest.class.getResource("cmk.p12").toURI()).getPath();
        // The vault accepts app-id and app-secret as the client credentials that the key vault
        // test sends in its URL.
        vault = KeyVaultStandin.start(0, keyStore, STORE_PASSWORD.toCharArray(), "app-id", "app-secret");
        Class.forName("adobe.jdbc.sqlserver.SQLServerDriver");
    }

    @AfterAll
    static void stop() {
        vault.close();
        server.close();
    }

    /**
     * The options are appended as given, so they must be empty or start with ";".
     */
    private static Connection connect(String db, String options) throws SQLException {
        return DriverManager.getConnection("jdbc:adobe:sqlserver://localhost:" + server.getPort() + ";databaseName=" + db
                + options, "sa", "secret");
    }

    /** The master key, its column key and a table with a deterministic and a randomized column. */
    private static void createTable(String db, String store, String keyPath) throws Exception {
        // The column key is wrapped with master key alias cmk1 and tied to keyPath, the same path
        // the master key is declared with, so the driver can check it against that path.
        createTable(db, store, keyPath, ColumnKeyCommand.encryptedValue(keyStore, STORE_PASSWORD.toCharArray(), "cmk1", keyPath));
    }

    private static void createTable(String db, String store, String keyPath, String encryptedValue) throws Exception {
        // The DDL needs no keys, so this connection runs without column encryption.
        try (Connection c = connect(db, ""); Statement st = c.createStatement()) {
            st.execute("CREATE COLUMN MASTER KEY cmk WITH (KEY_STORE_PROVIDER_NAME = N'" + store + "', KEY_PATH = N'"
                    + keyPath + "')");
            // encryptedValue goes into the statement unquoted, as the literal the server parses.
            st.execute("CREATE COLUMN ENCRYPTION KEY cek WITH VALUES (COLUMN_MASTER_KEY = cmk, ALGORITHM = 'RSA_OAEP', "
                    + "ENCRYPTED_VALUE = " + encryptedValue + ")");
            // ssn uses a BIN2 collation, as SQL Server requires for deterministic encryption of
            // character columns.
            st.execute("CREATE TABLE people (id int, ssn nvarchar(11) COLLATE Latin1_General_BIN2 ENCRYPTED WITH "
                    + "(COLUMN_ENCRYPTION_KEY = cek, ENCRYPTION_TYPE = DETERMINISTIC, ALGORITHM = 'AEAD_AES_256_CBC_HMAC_SHA_256'), "
                    + "salary int ENCRYPTED WITH (COLUMN_ENCRYPTION_KEY = cek, ENCRYPTION_TYPE = RANDOMIZED, "
                    + "ALGORITHM = 'AEAD_AES_256_CBC_HMAC_SHA_256'))");
        }
    }

    /** Inserts plain values, reads them back and finds a row by the deterministic column. */
    private static void insertAndRead(Connection c) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO people (id, ssn, salary) VALUES (?, ?, ?)")) {
            ps.setInt(1, 1);
            ps.setString(2, "123-45-6789");
            ps.setInt(3, 50000);
            assertEquals(1, ps.executeUpdate());
            ps.setInt(1, 2);
            ps.setString(2, "987-65-4321");
            ps.setInt(3, 70000);
            assertEquals(1, ps.executeUpdate());
        }
        // The lookup works only because ssn is deterministic: the driver encrypts the parameter,
        // and equal plain text gives equal cipher text.
        try (PreparedStatement ps = c.prepareStatement("SELECT id, salary FROM people WHERE ssn = ?")) {
            ps.setString(1, "987-65-4321");
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
            assertEquals(70000, rs.getInt(2));
            assertFalse(rs.next());
        }
    }

    @Test
    void keyStoreEncryptsParametersAndDecryptsResults() throws Exception {
        createTable("ks", "JAVA_KEY_STORE", "cmk1");
        String keys = ";AEKEYSTORELOCATION=" + keyStore + ";AEKEYSTORESECRET=" + STORE_PASSWORD;
        // ENABLED makes the driver encrypt parameters that target encrypted columns and decrypt
        // encrypted results.
        try (Connection c = connect("ks", ";columnEncryption=ENABLED" + keys)) {
            insertAndRead(c);
        }
        // RESULTSETONLY only decrypts results; that is enough here because the id parameter
        // targets a plain column.
        try (Connection c = connect("ks", ";columnEncryption=RESULTSETONLY" + keys);
                PreparedStatement ps = c.prepareStatement("SELECT ssn, salary FROM people WHERE id = ?")) {
            ps.setInt(1, 1);
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertEquals("123-45-6789", rs.getString(1));
            assertEquals(50000, rs.getInt(2));
        }
    }

    @Test
    void keyVaultEncryptsParametersAndDecryptsResults() throws Exception {
        // The KEY_PATH is the vault's key URL, so the driver unwraps the column key through the
        // vault, logging in with the principal id and client secret.
        createTable("kv", "AZURE_KEY_VAULT", vault.keyUrl("cmk1"));
        try (Connection c = connect("kv", ";columnEncryption=ENABLED;AEKEYSTOREPRINCIPALID=app-id;AEKEYSTORECLIENTSECRET=app-secret")) {
            insertAndRead(c);
        }
    }

    @Test
    void wrongSecretFailsAndPlainConnectionReadsCipherText() throws Exception {
        createTable("wrong", "JAVA_KEY_STORE", "cmk1");
        // With the wrong store secret the key store cannot be opened, and the failure appears when
        // the insert needs the key for @P2, the ssn value.
        try (Connection c = connect("wrong", ";columnEncryption=ENABLED;AEKEYSTORELOCATION=" + keyStore + ";AEKEYSTORESECRET=nope");
                PreparedStatement ps = c.prepareStatement("INSERT INTO people (id, ssn, salary) VALUES (?, ?, ?)")) {
            ps.setInt(1, 1);
            ps.setString(2, "123-45-6789");
            ps.setInt(3, 50000);
            SQLException e = assertThrows(SQLException.class, ps::executeUpdate);
            // 7073, inside the 7077 of the describe call
            assertTrue(e.getMessage().contains("The column master key cmk1 of @P2 cannot be read from the key store"), e.getMessage());
        }
        // Two rows with identical values give two cipher texts of each column to compare below.
        try (Connection c = connect("wrong", ";columnEncryption=ENABLED;AEKEYSTORELOCATION=" + keyStore + ";AEKEYSTORESECRET="
                + STORE_PASSWORD); PreparedStatement ps = c.prepareStatement("INSERT INTO people (id, ssn, salary) VALUES (?, ?, ?)")) {
            for (int id = 1; id <= 2; id++) {
                ps.setInt(1, id);
                ps.setString(2, "123-45-6789");
                ps.setInt(3, 50000);
                ps.executeUpdate();
            }
        }
        // Without columnEncryption the driver passes cipher text through as VARBINARY.
        try (Connection c = connect("wrong", ""); Statement st = c.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT ssn, salary FROM people ORDER BY id");
            assertEquals(java.sql.Types.VARBINARY, rs.getMetaData().getColumnType(1));
            assertTrue(rs.next());
            byte[] ssn1 = rs.getBytes(1);
            byte[] salary1 = rs.getBytes(2);
            // The test expects 1 as the first byte of the stored cipher text.
            assertEquals(1, ssn1[0]);
            assertTrue(rs.next());
            // deterministic: the same value gives the same cipher text; randomized: another one
            assertArrayEquals(ssn1, rs.getBytes(1));
            assertFalse(Arrays.equals(salary1, rs.getBytes(2)));
        }
    }

    @Test
    void cutSignatureNamesKeyAndPath() throws Exception {
        // The key path cmk1 matches the KEY_PATH that createTable declares.
        String value = ColumnKeyCommand.encryptedValue(keyStore, STORE_PASSWORD.toCharArray(), "cmk1", "cmk1");
        // Dropping the last two characters of the literal leaves the table creatable but damages
        // the signed column key value.
        createTable("cut", "JAVA_KEY_STORE", "cmk1", value.substring(0, value.length() - 2));
        try (Connection c = connect("cut", ";columnEncryption=ENABLED;AEKEYSTORELOCATION=" + keyStore + ";AEKEYSTORESECRET="
                + STORE_PASSWORD); PreparedStatement ps = c.prepareStatement("SELECT id FROM people WHERE ssn = ?")) {
            ps.setString(1, "123-45-6789");
            // The query fails before any row is read, once the driver fetches and checks the key
            // for @P1.
            SQLException e = assertThrows(SQLException.class, ps::executeQuery);
            assertTrue(e.getMessage().contains("The signature of the column encryption key @P1 cannot be checked with the "
                    + "column master key at cmk1: "), e.getMessage());
        }
    }
}
