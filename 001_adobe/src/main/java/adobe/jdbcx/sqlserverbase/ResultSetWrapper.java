package adobe.jdbcx.sqlserverbase;

import java.sql.ResultSet;

/**
 * The ResultSet of a logical pooled connection, over the driver's.
 */
public class ResultSetWrapper
{
    private static String footprint = "$Revision: #1 $";

    /** the statement wrapper the result set came from, or null for metadata results */
    protected StatementWrapper statementWrapper;

    protected ResultSet resultSet;

    protected PooledConnectionWrapper pooledConnection;

    public ResultSetWrapper(StatementWrapper statementWrapper, ResultSet resultSet,
            PooledConnectionWrapper pooledConnection)
    {
        this.statementWrapper = statementWrapper;
        this.resultSet = resultSet;
        this.pooledConnection = pooledConnection;
    }

    public ResultSetWrapper(ResultSet resultSet, PooledConnectionWrapper pooledConnection)
    {
        this(null, resultSet, pooledConnection);
    }
}
