package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * The JDBC PreparedStatement of the driver (the class creator's createResultSet).
 */
public class ResultSetLegacy extends RowSource
{
    private static String footprint = "$Revision: #1 $";

    /** the SQL of the statement */
    protected String sql;

    /** true when the statement returns its generated keys */
    protected boolean returnGeneratedKeys;

    /** the key columns by index, or null */
    protected ResultSetConfig keyColumnIndexes;

    /** the key columns by name, or null */
    protected String[] keyColumnNames;

    public ResultSetLegacy(BaseConnection connection, String sql, int resultSetType,
            int resultSetConcurrency, int resultSetHoldability, boolean returnGeneratedKeys,
            ResultSetConfig keyColumnIndexes, String[] keyColumnNames) throws SQLException
    {
        super(connection, resultSetType, resultSetConcurrency, resultSetHoldability);
        this.sql = sql;
        this.returnGeneratedKeys = returnGeneratedKeys;
        this.keyColumnIndexes = keyColumnIndexes;
        this.keyColumnNames = keyColumnNames;
    }
}
