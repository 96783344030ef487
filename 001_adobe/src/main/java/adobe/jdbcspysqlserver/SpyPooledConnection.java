package adobe.jdbcspysqlserver;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * A pooled connection that logs its calls; the connections it hands out are SpyConnections.
 */
public class SpyPooledConnection implements PooledConnection
{
    private static String footprint = "$Revision: #1 $";

    protected PooledConnection pooledConnection;

    protected SpyLoggerForDataSource logger;

    public SpyPooledConnection(PooledConnection pooledConnection, SpyLoggerForDataSource logger)
    {
        this.pooledConnection = pooledConnection;
        this.logger = logger;
    }

    public Connection getConnection() throws SQLException
    {
        logger.println("PooledConnection.getConnection()");
        try
        {
            return new SpyConnection(pooledConnection.getConnection(), logger);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public void close() throws SQLException
    {
        logger.println("PooledConnection.close()");
        try
        {
            pooledConnection.close();
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public void addConnectionEventListener(ConnectionEventListener listener)
    {
        logger.println("PooledConnection.addConnectionEventListener(" + listener + ")");
        pooledConnection.addConnectionEventListener(listener);
    }

    public void removeConnectionEventListener(ConnectionEventListener listener)
    {
        logger.println("PooledConnection.removeConnectionEventListener(" + listener + ")");
        pooledConnection.removeConnectionEventListener(listener);
    }

    public void addStatementEventListener(StatementEventListener listener)
    {
        logger.println("PooledConnection.addStatementEventListener(" + listener + ")");
        pooledConnection.addStatementEventListener(listener);
    }

    public void removeStatementEventListener(StatementEventListener listener)
    {
        logger.println("PooledConnection.removeStatementEventListener(" + listener + ")");
        pooledConnection.removeStatementEventListener(listener);
    }
}
