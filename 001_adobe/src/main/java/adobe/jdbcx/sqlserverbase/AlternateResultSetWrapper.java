package adobe.jdbcx.sqlserverbase;

import java.sql.ResultSet;

/**
 * The ResultSetWrapper that AlternateClassCreator makes.
 */
public class AlternateResultSetWrapper extends ResultSetWrapper
{
    private static String footprint = "$Revision: #1 $";

    public AlternateResultSetWrapper(StatementWrapper statementWrapper, ResultSet resultSet,
            PooledConnectionWrapper pooledConnection)
    {
        super(statementWrapper, resultSet, pooledConnection);
    }

    public AlternateResultSetWrapper(ResultSet resultSet, PooledConnectionWrapper pooledConnection)
    {
        super(resultSet, pooledConnection);
    }
}
