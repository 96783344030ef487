package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * The JDBC 4 form of RowSource, made when the connection's implementationLevel is not 0.
 */
public class RowSourceV4 extends RowSource
{
    private static String footprint = "$Revision: #1 $";

    public RowSourceV4(BaseConnection connection, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException
    {
        super(connection, resultSetType, resultSetConcurrency, resultSetHoldability);
    }
}
