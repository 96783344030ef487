package adobe.jdbcx.sqlserverbase;

import adobe.jdbc.extensions.ExtPooledConnection;
import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.DriverUtils;

import java.sql.Connection;
import java.sql.NClob;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.util.ArrayList;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * A pooled connection: a physical connection made by a data source (the class creator's
 * createSession). Its ExtPooledConnection calls go to the physical connection.
 */
public class DataSourceConnection implements PooledConnection, ExtPooledConnection
{
    private static String footprint = "$Revision: #1 $";

    protected DataSourceContext source;

    /** the physical connection */
    protected BaseConnection connection;

    public DataSourceConnection(DataSourceContext source, BaseConnection connection)
    {
        this.source = source;
        this.connection = connection;
    }

    private ArrayList connectionListeners = new ArrayList();

    private ArrayList statementListeners = new ArrayList();

    /** the logical connection handed out last; null once it is closed */
    private PooledConnectionWrapper handedOut;

    /**
     * A new logical connection over the physical one. One handed out before stops working, as a
     * pooled connection has one logical connection at a time.
     */
    public synchronized Connection getConnection() throws SQLException
    {
        physical();
        if (handedOut != null)
            handedOut.invalidate();
        handedOut = DriverUtils.creator.createParameterSet(
                DriverUtils.creator.createConnectionWrapper(connection), connection.getExceptions());
        handedOut.owner = this;
        return handedOut;
    }

    /**
     * The open physical connection; a closed one raises 08003.
     */
    private BaseConnection physical() throws SQLException
    {
        BaseConnection current = connection;
        if (current == null || current.isClosed())
            throw new SQLException("The object has been closed.", "08003");
        return current;
    }

    public String getCurrentUser() throws SQLException
    {
        return physical().getCurrentUser();
    }

    public void setCurrentUser(String currentUser) throws SQLException
    {
        physical().setCurrentUser(currentUser);
    }

    public NClob createNClob() throws SQLException
    {
        return physical().createNClob();
    }

    public SQLXML createSQLXML() throws SQLException
    {
        return physical().createSQLXML();
    }

    /**
     * Closes the physical connection; the pool calls it when it drops this pooled connection.
     */
    public synchronized void close() throws SQLException
    {
        if (handedOut != null)
            handedOut.invalidate();
        handedOut = null;
        if (connection != null)
        {
            BaseConnection physical = connection;
            connection = null;
            physical.close();
        }
    }

    public synchronized void addConnectionEventListener(ConnectionEventListener listener)
    {
        connectionListeners.add(listener);
    }

    public synchronized void removeConnectionEventListener(ConnectionEventListener listener)
    {
        connectionListeners.remove(listener);
    }

    public synchronized void addStatementEventListener(StatementEventListener listener)
    {
        statementListeners.add(listener);
    }

    public synchronized void removeStatementEventListener(StatementEventListener listener)
    {
        statementListeners.remove(listener);
    }

    /**
     * The application closed the logical connection: the listeners (the pool) get it back.
     */
    void logicalConnectionClosed(PooledConnectionWrapper logical)
    {
        Object[] listeners;
        synchronized (this)
        {
            if (logical != handedOut)
                return;
            handedOut = null;
            listeners = connectionListeners.toArray();
        }
        ConnectionEvent event = new ConnectionEvent(this);
        for (int i = 0; i < listeners.length; i++)
            ((ConnectionEventListener)listeners[i]).connectionClosed(event);
    }

    /**
     * The physical connection had a fatal error: the listeners drop this pooled connection.
     */
    void connectionErrorOccurred(SQLException error)
    {
        Object[] listeners;
        synchronized (this)
        {
            listeners = connectionListeners.toArray();
        }
        ConnectionEvent event = new ConnectionEvent(this, error);
        for (int i = 0; i < listeners.length; i++)
            ((ConnectionEventListener)listeners[i]).connectionErrorOccurred(event);
    }
}
