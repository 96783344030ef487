package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * The JDBC CallableStatement of the driver (the class creator's createStatement).
 */
public class CallableStatementLegacy extends ResultSetLegacy
{
    private static String footprint = "$Revision: #1 $";

    public CallableStatementLegacy(BaseConnection connection, String sql, int resultSetType,
            int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
        super(connection, sql, resultSetType, resultSetConcurrency, resultSetHoldability, false,
                null, null);
    }
}
