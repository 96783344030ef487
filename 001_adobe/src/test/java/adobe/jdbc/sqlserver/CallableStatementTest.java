package adobe.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandinServer;

/**
 * Callable statements through DriverManager against the stand-in server, whose procedures are
 * H2 functions a user creates with CREATE ALIAS.
 */
class CallableStatementTest {
    private static StandinServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = StandinServer.start(0, "sa", "secret");
        Class.forName("adobe.jdbc.sqlserver.SQLServerDriver");
        try (Connection c = connect(); Statement s = c.createStatement()) {
            // the values of an ARRAY fill the OUTPUT parameters in order
            s.execute("CREATE ALIAS ADD_MUL AS 'Integer[] f(Integer a, Integer b, Integer sum, Integer product) {"
                    + " return new Integer[] {sum + a + b, a * b}; }'");
            // an integer with no OUTPUT parameter is the return status
            s.execute("CREATE ALIAS TWICE AS 'int f(int x) { return 2 * x; }'");
            // another value is the function's return value
            s.execute("CREATE ALIAS HALF AS 'Double f(int x) { return x / 2.0; }'");
            // H2 supplies the Connection argument itself, so the call has one placeholder; n=3
            // gives the rows 1, 2 and 3.
            s.execute("CREATE ALIAS UP_TO AS 'ResultSet f(Connection c, int n) throws SQLException {"
                    + " return c.createStatement().executeQuery(\"SELECT X FROM SYSTEM_RANGE(1, \" + n + \")\"); }'");
            // valueOf(id * 25, 2) gives 0.75 for id=3 and 1.25 for id=5; p is never read, and the
            // single array element fills it.
            s.execute("CREATE ALIAS QUARTERS AS 'java.math.BigDecimal[] f(int id, java.math.BigDecimal p) {"
                    + " return new java.math.BigDecimal[] {java.math.BigDecimal.valueOf(id * 25, 2)}; }'");
        }
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:adobe:sqlserver://localhost:" + server.getPort()
                + ";databaseName=calls", "sa", "secret");
    }

    @Test
    void inInoutAndOutParametersByIndex() throws SQLException {
        try (Connection c = connect(); CallableStatement cs = c.prepareCall("{call ADD_MUL(?, ?, ?, ?)}")) {
            cs.setInt(1, 6);
            cs.setInt(2, 7);
            cs.setInt(3, 100);
            // Parameter 3 is both set and registered, which makes it INOUT: 100 + 6 + 7 = 113.
            cs.registerOutParameter(3, Types.INTEGER);
            cs.registerOutParameter(4, Types.INTEGER);
            // execute returns false because the call gives no result set, only output values.
            assertFalse(cs.execute());
            assertEquals(113, cs.getInt(3));
            assertEquals(42, cs.getInt(4));
            assertEquals(Integer.valueOf(42), cs.getObject(4, Integer.class));
            // wasNull refers to the last getter, getObject(4), which read 42.
            assertFalse(cs.wasNull());
        }
    }

    @Test
    void parametersByNameAndReturnStatus() throws SQLException {
        // The leading "? =" shifts the indexes, so RETURN_VALUE is 1 and a to product are 2 to 5;
        // here all are bound by name.
        try (Connection c = connect(); CallableStatement cs = c.prepareCall("{? = call ADD_MUL(?, ?, ?, ?)}")) {
            cs.registerOutParameter("RETURN_VALUE", Types.INTEGER);
            cs.setInt("a", 3);
            cs.setInt("b", 5);
            cs.setInt("sum", 1);
            cs.registerOutParameter("sum", Types.INTEGER);
            cs.registerOutParameter("product", Types.INTEGER);
            // The call reports no update count, so executeUpdate gives 0.
            assertEquals(0, cs.executeUpdate());
            assertEquals(9, cs.getInt("sum"));
            // The "@" prefix resolves to the same parameter as "product", and getString turns 3 *
            // 5 into "15".
            assertEquals("15", cs.getString("@product"));
            // ADD_MUL returns an array, not an int, so the return status stays 0.
            assertEquals(0, cs.getInt(1));
        }
        // TWICE returns an int and has no OUTPUT parameter, so its value arrives as the return
        // status in parameter 1.
        try (Connection c = connect(); CallableStatement cs = c.prepareCall("{? = call TWICE(?)}")) {
            cs.registerOutParameter(1, Types.INTEGER);
            cs.setInt(2, 21);
            cs.execute();
            assertEquals(42, cs.getInt(1));
            // The statement runs again with a new input and the earlier registration still holds:
            // -4 gives -8.
            cs.setInt(2, -4);
            cs.execute();
            assertEquals(-8, cs.getInt(1));
        }
        // HALF returns a Double, which comes back as a return value rather than a status: 5 / 2.0
        // = 2.5.
        try (Connection c = connect(); CallableStatement cs = c.prepareCall("{? = call HALF(?)}")) {
            cs.registerOutParameter(1, Types.DOUBLE);
            cs.setInt(2, 5);
            cs.execute();
            assertEquals(2.5, cs.getDouble(1));
        }
    }

    @Test
    void decimalOutParameterKeepsRegisteredScale() throws SQLException {
        try (Connection c = connect(); CallableStatement cs = c.prepareCall("{call QUARTERS(?, ?)}")) {
            cs.setInt(1, 3);
            // BigDecimal.equals also compares scale, so this holds only if the registered scale 2
            // is kept: 0.75, not 0.750.
            cs.registerOutParameter(2, Types.DECIMAL, 2);
            cs.execute();
            assertEquals(new BigDecimal("0.75"), cs.getBigDecimal(2));
        }
        try (Connection c = connect(); CallableStatement cs = c.prepareCall("{call QUARTERS(?, ?)}")) {
            // The names id and p are the Java parameter names in the alias body.
            cs.setInt("id", 5);
            cs.registerOutParameter("p", Types.DECIMAL, 2);
            cs.execute();
            assertEquals(new BigDecimal("1.25"), cs.getBigDecimal("p"));
        }
    }

    @Test
    void procedureReturnsResultSet() throws SQLException {
        try (Connection c = connect(); CallableStatement cs = c.prepareCall("{call UP_TO(?)}")) {
            cs.setInt(1, 3);
            try (ResultSet rs = cs.executeQuery()) {
                int sum = 0;
                while (rs.next()) {
                    sum += rs.getInt(1);
                }
                assertEquals(6, sum);
            }
        }
    }

    @Test
    void missingProcedureFails() throws SQLException {
        try (Connection c = connect(); CallableStatement cs = c.prepareCall("{call NO_SUCH_PROC(?)}")) {
            cs.setInt(1, 1);
            SQLException e = assertThrows(SQLException.class, cs::execute);
            // The test expects error number 2812 for a procedure the server does not know, and the
            // procedure's name in the message.
            assertEquals(2812, e.getErrorCode());
            assertTrue(e.getMessage().contains("NO_SUCH_PROC"), e.getMessage());
        }
    }

    @Test
    void getterOnParameterNotRegisteredAsOutFails() throws SQLException {
        try (Connection c = connect(); CallableStatement cs = c.prepareCall("{? = call TWICE(?)}")) {
            cs.registerOutParameter(1, Types.INTEGER);
            cs.setInt(2, 5);
            cs.execute();
            assertEquals(10, cs.getInt(1));
            // Parameter 2 was only set as input, so reading it fails with a message about output
            // parameters.
            SQLException e = assertThrows(SQLException.class, () -> cs.getInt(2));
            assertTrue(e.getMessage().contains("output parameter"), e.getMessage());
            // A name that matches no parameter also fails.
            assertThrows(SQLException.class, () -> cs.getInt("nothing"));
        }
    }
}
