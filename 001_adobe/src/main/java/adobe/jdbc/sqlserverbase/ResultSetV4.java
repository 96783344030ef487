/*
 * Declares the JDBC 4 form of ResultSetLegacy. It adds no fields or methods of its own beyond a
 * revision string, so it behaves exactly as its superclass.
 */
package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * The JDBC 4 form of ResultSetLegacy, made when the connection's implementationLevel is not 0.
 */
public class ResultSetV4 extends ResultSetLegacy
{
    private static String footprint = "$Revision: #1 $";

    public ResultSetV4(BaseConnection connection, String sql, int resultSetType,
            int resultSetConcurrency, int resultSetHoldability, boolean returnGeneratedKeys,
            ResultSetConfig keyColumnIndexes, String[] keyColumnNames) throws SQLException
    {
        // Every argument goes to the superclass unchanged, so the rules and failures of
        // ResultSetLegacy's constructor apply here as they are.
        super(connection, sql, resultSetType, resultSetConcurrency, resultSetHoldability,
                returnGeneratedKeys, keyColumnIndexes, keyColumnNames);
    }
}
