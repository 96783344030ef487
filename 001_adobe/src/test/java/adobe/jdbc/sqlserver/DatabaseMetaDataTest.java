package adobe.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandinServer;

/**
 * DatabaseMetaData through DriverManager against the stand-in server: the product and driver
 * versions, and the catalog results of a table the test creates.
 */
class DatabaseMetaDataTest {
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

    @Test
    void describesDatabaseAndItsTables() throws Exception {
        try (Connection c = DriverManager.getConnection(
                "jdbc:adobe:sqlserver://localhost:" + server.getPort() + ";databaseName=meta", "sa", "secret")) {
            try (Statement st = c.createStatement()) {
                // The table is created before getMetaData so every catalog call below can find it.
                st.executeUpdate("create table parts (id int not null primary key, name nvarchar(40), price decimal(9,2))");
            }
            DatabaseMetaData md = c.getMetaData();
            assertEquals("Microsoft SQL Server", md.getDatabaseProductName());
            assertEquals("16.0.1000.0", md.getDatabaseProductVersion());
            assertEquals(16, md.getDatabaseMajorVersion());
            assertEquals("1.0.0", md.getDriverVersion());
            assertEquals(1, md.getDriverMajorVersion());
            assertEquals("sa", md.getUserName());
            assertEquals("\"", md.getIdentifierQuoteString());
            assertTrue(md.supportsTransactions());
            assertTrue(md.supportsSavepoints());

            // The pattern "PARTS" finds the table created as parts, and TABLE_NAME comes back in
            // its created case.
            try (ResultSet rs = md.getTables(null, null, "PARTS", new String[] {"TABLE"})) {
                assertTrue(rs.next());
                assertEquals("meta", rs.getString("TABLE_CAT"));
                assertEquals("dbo", rs.getString("TABLE_SCHEM"));
                assertEquals("parts", rs.getString("TABLE_NAME"));
                assertEquals("TABLE", rs.getString("TABLE_TYPE"));
                assertEquals(null, rs.getString("REF_GENERATION"));
                // getTables is expected to return ten columns, ending with REF_GENERATION.
                assertEquals(10, rs.getMetaData().getColumnCount());
                assertFalse(rs.next());
            }

            // The "%" pattern matches every column, and the rows follow ordinal position: id,
            // name, price.
            try (ResultSet rs = md.getColumns("meta", "dbo", "parts", "%")) {
                assertTrue(rs.next());
                assertEquals("id", rs.getString("COLUMN_NAME"));
                assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
                assertEquals("int", rs.getString("TYPE_NAME"));
                // id is declared not null primary key, so it must report columnNoNulls.
                assertEquals(DatabaseMetaData.columnNoNulls, rs.getInt("NULLABLE"));
                assertEquals(1, rs.getInt("ORDINAL_POSITION"));
                assertTrue(rs.next());
                // Columns 4 to 7 are COLUMN_NAME, DATA_TYPE, TYPE_NAME and COLUMN_SIZE in the
                // standard getColumns order.
                assertEquals("name", rs.getString(4));
                assertEquals(Types.NVARCHAR, rs.getInt(5));
                assertEquals("nvarchar", rs.getString(6));
                assertEquals(40, rs.getInt(7));
                // nvarchar(40) holds 40 characters of two bytes each, giving 80 octets.
                assertEquals(80, rs.getInt("CHAR_OCTET_LENGTH"));
                assertEquals("NO", rs.getString("IS_AUTOINCREMENT"));
                assertTrue(rs.next());
                assertEquals("price", rs.getString("COLUMN_NAME"));
                assertEquals(Types.DECIMAL, rs.getInt("DATA_TYPE"));
                // For decimal(9,2), COLUMN_SIZE is the precision 9 and DECIMAL_DIGITS the scale 2.
                assertEquals(9, rs.getInt("COLUMN_SIZE"));
                assertEquals(2, rs.getInt("DECIMAL_DIGITS"));
                assertFalse(rs.next());
            }

            try (ResultSet rs = md.getPrimaryKeys(null, null, "parts")) {
                assertTrue(rs.next());
                assertEquals("id", rs.getString("COLUMN_NAME"));
                assertEquals(1, rs.getInt("KEY_SEQ"));
                assertFalse(rs.next());
            }

            try (ResultSet rs = md.getSchemas()) {
                boolean dbo = false;
                while (rs.next()) {
                    // The |= keeps the flag true once dbo has been seen on any row.
                    dbo |= "dbo".equalsIgnoreCase(rs.getString("TABLE_SCHEM"));
                }
                assertTrue(dbo);
            }

            try (ResultSet rs = md.getTypeInfo()) {
                boolean found = false;
                while (rs.next()) {
                    // The whole type list is searched for an int row mapped to Types.INTEGER.
                    found |= "int".equals(rs.getString("TYPE_NAME")) && rs.getInt("DATA_TYPE") == Types.INTEGER;
                }
                assertTrue(found);
            }

            // the connection still runs statements after the catalog requests
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("select count(*) from parts")) {
                assertTrue(rs.next());
                assertEquals(0, rs.getInt(1));
            }
        }
    }

    @Test
    void rowIdentifierPrivilegesAndEveryCatalog() throws Exception {
        // Opening and closing a connection to database other makes it one of the catalogs
        // getCatalogs must list below.
        DriverManager.getConnection("jdbc:adobe:sqlserver://localhost:" + server.getPort() + ";databaseName=other",
                "sa", "secret").close();
        try (Connection c = DriverManager.getConnection(
                "jdbc:adobe:sqlserver://localhost:" + server.getPort() + ";databaseName=md2", "sa", "secret")) {
            try (Statement st = c.createStatement()) {
                st.executeUpdate("create table dept (id int primary key, name varchar(20))");
                st.executeUpdate("create table emp (id int primary key, dept_id int references dept(id), name varchar(20))");
                st.executeUpdate("create table badge (code int not null, note int, constraint badge_code unique (code))");
            }
            DatabaseMetaData md = c.getMetaData();
            // emp has primary key id, so the best row identifier is that single real column,
            // reported as bestRowNotPseudo.
            try (ResultSet rs = md.getBestRowIdentifier(null, null, "emp", DatabaseMetaData.bestRowSession, true)) {
                assertTrue(rs.next());
                assertEquals("id", rs.getString("COLUMN_NAME"));
                assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
                assertEquals(DatabaseMetaData.bestRowNotPseudo, rs.getInt("PSEUDO_COLUMN"));
                assertFalse(rs.next());
            }
            // no primary key: the unique index's columns
            try (ResultSet rs = md.getBestRowIdentifier(null, null, "badge", DatabaseMetaData.bestRowSession, false)) {
                assertTrue(rs.next());
                assertEquals("code", rs.getString(2));
                assertFalse(rs.next());
            }
            try (ResultSet rs = md.getVersionColumns(null, null, "emp")) {
                // emp has no version columns, yet the result still has its eight columns.
                assertEquals(8, rs.getMetaData().getColumnCount());
                assertFalse(rs.next());
            }
            try (ResultSet rs = md.getTablePrivileges(null, null, "emp")) {
                int n = 0;
                while (rs.next()) {
                    assertEquals("emp", rs.getString("TABLE_NAME"));
                    // Each row must be for emp, and exactly one must grant SELECT to dbo.
                    n += "SELECT".equals(rs.getString("PRIVILEGE")) && "dbo".equals(rs.getString("GRANTEE")) ? 1 : 0;
                }
                assertEquals(1, n);
            }
            try (ResultSet rs = md.getColumnPrivileges(null, null, "emp", "%")) {
                assertTrue(rs.next());
                // Rows come in column name order, so dept_id comes before id and name.
                assertEquals("dept_id", rs.getString("COLUMN_NAME"));
            }
            try (ResultSet rs = md.getCatalogs()) {
                List<String> names = new ArrayList<>();
                while (rs.next()) {
                    names.add(rs.getString("TABLE_CAT"));
                }
                // containsAll is used because other databases, such as meta from the other test,
                // may also be listed.
                assertTrue(names.containsAll(Arrays.asList("md2", "other")), names.toString());
            }
        }
    }
}
