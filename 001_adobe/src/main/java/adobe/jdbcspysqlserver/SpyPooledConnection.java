package adobe.jdbcspysqlserver;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.ConnectionEvent;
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

    private final Map<ConnectionEventListener, ConnectionEventListener> connectionListeners =
        new HashMap<ConnectionEventListener, ConnectionEventListener>();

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
        ConnectionEventListener wrapper;
        synchronized (connectionListeners)
        {
            wrapper = connectionListeners.get(listener);
            if (wrapper == null)
            {
                wrapper = wrapConnectionEventListener(listener);
                connectionListeners.put(listener, wrapper);
            }
        }
        pooledConnection.addConnectionEventListener(wrapper);
    }

    public void removeConnectionEventListener(ConnectionEventListener listener)
    {
        logger.println("PooledConnection.removeConnectionEventListener(" + listener + ")");
        ConnectionEventListener wrapper;
        synchronized (connectionListeners)
        {
            wrapper = connectionListeners.remove(listener);
        }
        pooledConnection.removeConnectionEventListener(wrapper != null ? wrapper : listener);
    }

    private ConnectionEventListener wrapConnectionEventListener(final ConnectionEventListener listener)
    {
        return new ConnectionEventListener()
        {
            public void connectionClosed(ConnectionEvent event)
            {
                listener.connectionClosed(new ConnectionEvent(SpyPooledConnection.this, event.getSQLException()));
            }

            public void connectionErrorOccurred(ConnectionEvent event)
            {
                listener.connectionErrorOccurred(new ConnectionEvent(SpyPooledConnection.this, event.getSQLException()));
            }
        };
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
