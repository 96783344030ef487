/*
 * Presents one physical driver connection to application code as a logical JDBC connection and
 * forwards nearly every call to it through physical(), which throws 6009 once this logical
 * connection has ended. Each forwarding method passes a caught SQLException through error(), so
 * notifyError can test whether the physical connection is lost; if it is, the owning pooled
 * connection is told and the physical connection is closed. Statements and metadata come back
 * wrapped by DriverUtils.creator with this connection attached, so their errors can reach
 * notifyError as well. Objects registered through addDependent are invalidated when the logical
 * connection ends. close() runs invalidate before telling the owner, so the physical connection
 * can be handed out again while everything given out earlier already reports closed.
 */
package adobe.jdbcx.sqlserverbase;

import adobe.jdbc.base.BaseConnectionInternal;
import adobe.jdbc.extensions.DDBulkLoad;
import adobe.jdbc.extensions.ExtConnection;
import adobe.jdbc.extensions.ExtStatementPoolMonitor;
import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.DriverUtils;
import adobe.jdbc.sqlserverbase.ExceptionGenerator;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

import javax.security.auth.Subject;

/**
 * The logical connection that a pooled connection hands to the application. The statement
 * wrappers report the driver's errors to it (notifyError).
 */
public class PooledConnectionWrapper implements Connection, ExtConnection, BaseConnectionInternal
{
    private static String footprint = "$Revision: #1 $";

    /** the physical connection */
    protected ConnectionHandle handle;

    /** makes the exceptions of this connection */
    protected ExceptionGenerator exceptions;

    /**
     * The owner field is not set here, so it stays null until other code assigns it; while it is
     * null, close() and notifyError() tell no pool and only act on this wrapper and the physical
     * connection.
     */
    public PooledConnectionWrapper(ConnectionHandle handle, ExceptionGenerator exceptions)
    {
        this.handle = handle;
        this.exceptions = exceptions;
    }

    public ExceptionGenerator getExceptions()
    {
        return exceptions;
    }

    /**
     * Told of every SQLException raised through this connection or its statements. An error that
     * says the physical connection is lost closes it.
     */
    public void notifyError(SQLException e)
    {
        // A null handle means this logical connection has already ended, so there is nothing to
        // check. Only errors that the physical connection's isFatalError accepts lead on; all
        // others are left to the caller, who still receives the exception.
        if (handle != null && handle.getConnection() != null
                && handle.getConnection().isFatalError(e))
        {
            // The pooled connection is told before the physical connection is closed below, so its
            // listeners see the error while the connection it came from is still in place.
            if (owner != null)
                owner.connectionErrorOccurred(e);
            try
            {
                // The physical connection itself is closed, not just this logical one. The handle
                // is kept, so physical() still returns it and later calls fail inside the driver,
                // not with 6009.
                handle.getConnection().close();
            }
            catch (SQLException closeError)
            {
                // the connection is already lost
            }
        }
    }

    /** the pooled connection that handed this connection out; null outside a pool */
    protected DataSourceConnection owner;

    /**
     * The physical connection; a closed logical connection raises 6009 (object closed).
     */
    protected BaseConnection physical() throws SQLException
    {
        // The field is read once into a local, so an invalidate() on another thread that sets
        // handle to null between the check and the use cannot cause a NullPointerException here.
        ConnectionHandle current = handle;
        if (current == null)
            throw exceptions.createException(6009);
        return current.getConnection();
    }

    /**
     * Returns the same exception after notifying, so callers can write throw error(e) and keep the
     * driver's original exception, message and stack.
     */
    private SQLException error(SQLException e)
    {
        notifyError(e);
        return e;
    }

    /**
     * The statements, result sets and metadata handed out through this connection; they let go
     * of the driver's objects when it is closed. Held weakly, so that dropped ones can go.
     */
    private final Set dependents = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap()));

    /**
     * The set is backed by a WeakHashMap, so a duplicate add is ignored and a dependent the
     * application drops can be collected without ever being removed here.
     */
    void addDependent(BaseDependent dependent)
    {
        dependents.add(dependent);
    }

    /**
     * Ends this logical connection: it and everything it handed out report that they are closed.
     */
    void invalidate()
    {
        // The handle is cleared first, so any new call through physical() fails with 6009 even
        // while the dependents below are still being invalidated.
        handle = null;
        Object[] released;
        // Locking the synchronized set makes the copy and the clear one step, so a dependent added
        // by another thread cannot slip in between them and be cleared without being invalidated.
        synchronized (dependents)
        {
            released = dependents.toArray();
            dependents.clear();
        }
        // The dependents are invalidated outside the lock, so the set is not held while each one
        // does its own work. A second invalidate() finds the set empty and does nothing more.
        for (int i = 0; i < released.length; i++)
            ((BaseDependent)released[i]).invalidate();
    }

    /**
     * Gives the physical connection back to its pooled connection, which tells the pool; the
     * physical connection stays open.
     */
    public void close() throws SQLException
    {
        // A repeated close() returns here. For example, after close() the handle is null, so a
        // second call neither invalidates again nor tells the owner a second time.
        if (handle == null)
            return;
        // Invalidation comes before the owner is told, so by the time the pool can reuse the
        // physical connection, this wrapper and all its dependents already refuse calls.
        invalidate();
        if (owner != null)
            owner.logicalConnectionClosed(this);
    }

    public boolean isClosed() throws SQLException
    {
        ConnectionHandle current = handle;
        // Reports closed either when this logical connection has ended or when the physical
        // connection is closed, for example after notifyError met a fatal error and closed it.
        return current == null || current.getConnection().isClosed();
    }

    /**
     * This logical connection: the physical one stays with the pooled connection.
     */
    public Connection getConnection() throws SQLException
    {
        // physical() is called only for its check: on a closed logical connection it throws 6009
        // instead of returning this.
        physical();
        return this;
    }

    public DDBulkLoad getBulkLoad() throws SQLException
    {
        // The bulk load object is returned as the driver made it; it is neither wrapped nor
        // registered as a dependent, so invalidate() does not reach it.
        try { return physical().getBulkLoad(); }
        catch (SQLException e) { throw error(e); }
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Interfaces this wrapper implements resolve to the wrapper itself; any other interface is
        // passed to the physical connection. Errors raised here, including 6009, are not passed to
        // notifyError.
        if (iface.isInstance(this))
            return iface.cast(this);
        return physical().unwrap(iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        // Like unwrap, this throws 6009 after close only when this wrapper does not implement
        // iface itself, because the check on this object runs first.
        return iface.isInstance(this) || physical().isWrapperFor(iface);
    }

    public Statement createStatement() throws SQLException
    {
        // The driver's statement is wrapped with this connection, so failures in the statement can
        // be reported back through notifyError. If the physical call fails, no wrapper is made and
        // the error goes through error().
        try { return DriverUtils.creator.createStatementReader(this, physical().createStatement()); }
        catch (SQLException e) { throw error(e); }
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
    {
        try { return DriverUtils.creator.createStatementReader(this, physical().createStatement(resultSetType, resultSetConcurrency)); }
        catch (SQLException e) { throw error(e); }
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
        try { return DriverUtils.creator.createStatementReader(this, physical().createStatement(resultSetType, resultSetConcurrency, resultSetHoldability)); }
        catch (SQLException e) { throw error(e); }
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        // Prepared statements get the prepared wrapper, which is handed this connection in the
        // same way as the plain statement wrapper.
        try { return DriverUtils.creator.createPreparedWrapper(this, physical().prepareStatement(sql)); }
        catch (SQLException e) { throw error(e); }
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
    {
        try { return DriverUtils.creator.createPreparedWrapper(this, physical().prepareStatement(sql, autoGeneratedKeys)); }
        catch (SQLException e) { throw error(e); }
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
    {
        try { return DriverUtils.creator.createPreparedWrapper(this, physical().prepareStatement(sql, columnIndexes)); }
        catch (SQLException e) { throw error(e); }
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
    {
        try { return DriverUtils.creator.createPreparedWrapper(this, physical().prepareStatement(sql, columnNames)); }
        catch (SQLException e) { throw error(e); }
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
    {
        try { return DriverUtils.creator.createPreparedWrapper(this, physical().prepareStatement(sql, resultSetType, resultSetConcurrency)); }
        catch (SQLException e) { throw error(e); }
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
        try { return DriverUtils.creator.createPreparedWrapper(this, physical().prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability)); }
        catch (SQLException e) { throw error(e); }
    }

    public CallableStatement prepareCall(String sql) throws SQLException
    {
        // Callable statements get their own wrapper kind, again with this connection passed in.
        try { return DriverUtils.creator.createCallableWrapper(this, physical().prepareCall(sql)); }
        catch (SQLException e) { throw error(e); }
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
    {
        try { return DriverUtils.creator.createCallableWrapper(this, physical().prepareCall(sql, resultSetType, resultSetConcurrency)); }
        catch (SQLException e) { throw error(e); }
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
        try { return DriverUtils.creator.createCallableWrapper(this, physical().prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability)); }
        catch (SQLException e) { throw error(e); }
    }

    public String nativeSQL(String sql) throws SQLException
    {
        try { return physical().nativeSQL(sql); }
        catch (SQLException e) { throw error(e); }
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException
    {
        // The setting is made on the physical connection, and close() in this class does not
        // restore it.
        try { physical().setAutoCommit(autoCommit); }
        catch (SQLException e) { throw error(e); }
    }

    public boolean getAutoCommit() throws SQLException
    {
        try { return physical().getAutoCommit(); }
        catch (SQLException e) { throw error(e); }
    }

    public void commit() throws SQLException
    {
        try { physical().commit(); }
        catch (SQLException e) { throw error(e); }
    }

    public void rollback() throws SQLException
    {
        try { physical().rollback(); }
        catch (SQLException e) { throw error(e); }
    }

    public void rollback(Savepoint savepoint) throws SQLException
    {
        try { physical().rollback(savepoint); }
        catch (SQLException e) { throw error(e); }
    }

    public Savepoint setSavepoint() throws SQLException
    {
        try { return physical().setSavepoint(); }
        catch (SQLException e) { throw error(e); }
    }

    public Savepoint setSavepoint(String name) throws SQLException
    {
        try { return physical().setSavepoint(name); }
        catch (SQLException e) { throw error(e); }
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException
    {
        try { physical().releaseSavepoint(savepoint); }
        catch (SQLException e) { throw error(e); }
    }

    public DatabaseMetaData getMetaData() throws SQLException
    {
        // The metadata is wrapped as well; note that the creator takes the driver object first and
        // this connection second, unlike the statement creators.
        try { return DriverUtils.creator.createMetaDataWrapper(physical().getMetaData(), this); }
        catch (SQLException e) { throw error(e); }
    }

    public void setReadOnly(boolean readOnly) throws SQLException
    {
        try { physical().setReadOnly(readOnly); }
        catch (SQLException e) { throw error(e); }
    }

    public boolean isReadOnly() throws SQLException
    {
        try { return physical().isReadOnly(); }
        catch (SQLException e) { throw error(e); }
    }

    public void setCatalog(String catalog) throws SQLException
    {
        try { physical().setCatalog(catalog); }
        catch (SQLException e) { throw error(e); }
    }

    public String getCatalog() throws SQLException
    {
        try { return physical().getCatalog(); }
        catch (SQLException e) { throw error(e); }
    }

    public void setTransactionIsolation(int level) throws SQLException
    {
        try { physical().setTransactionIsolation(level); }
        catch (SQLException e) { throw error(e); }
    }

    public int getTransactionIsolation() throws SQLException
    {
        try { return physical().getTransactionIsolation(); }
        catch (SQLException e) { throw error(e); }
    }

    /**
     * Warnings come straight from the physical connection, so they include any raised through
     * earlier logical connections on it unless something cleared them.
     */
    public SQLWarning getWarnings() throws SQLException
    {
        try { return physical().getWarnings(); }
        catch (SQLException e) { throw error(e); }
    }

    public void clearWarnings() throws SQLException
    {
        try { physical().clearWarnings(); }
        catch (SQLException e) { throw error(e); }
    }

    public Map<String, Class<?>> getTypeMap() throws SQLException
    {
        try { return physical().getTypeMap(); }
        catch (SQLException e) { throw error(e); }
    }

    public void setTypeMap(Map<String, Class<?>> map) throws SQLException
    {
        try { physical().setTypeMap(map); }
        catch (SQLException e) { throw error(e); }
    }

    public void setHoldability(int holdability) throws SQLException
    {
        try { physical().setHoldability(holdability); }
        catch (SQLException e) { throw error(e); }
    }

    public int getHoldability() throws SQLException
    {
        try { return physical().getHoldability(); }
        catch (SQLException e) { throw error(e); }
    }

    public Clob createClob() throws SQLException
    {
        try { return physical().createClob(); }
        catch (SQLException e) { throw error(e); }
    }

    public Blob createBlob() throws SQLException
    {
        try { return physical().createBlob(); }
        catch (SQLException e) { throw error(e); }
    }

    public NClob createNClob() throws SQLException
    {
        try { return physical().createNClob(); }
        catch (SQLException e) { throw error(e); }
    }

    public SQLXML createSQLXML() throws SQLException
    {
        try { return physical().createSQLXML(); }
        catch (SQLException e) { throw error(e); }
    }

    public boolean isValid(int timeout) throws SQLException
    {
        // On a closed logical connection this throws 6009 from physical() and does not return
        // false.
        try { return physical().isValid(timeout); }
        catch (SQLException e) { throw error(e); }
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException
    {
        // The signature allows only SQLClientInfoException, so any other SQLException is turned
        // into one that keeps its message, SQL state and cause, with a null map of failed
        // properties. Both kinds are passed to notifyError first.
        try { physical().setClientInfo(name, value); } catch (SQLClientInfoException e) { notifyError(e); throw e; }
        catch (SQLException e) { notifyError(e); throw new SQLClientInfoException(e.getMessage(), e.getSQLState(), null, e); }
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException
    {
        // Same conversion as the single-property form, applied to the whole set of properties.
        try { physical().setClientInfo(properties); } catch (SQLClientInfoException e) { notifyError(e); throw e; }
        catch (SQLException e) { notifyError(e); throw new SQLClientInfoException(e.getMessage(), e.getSQLState(), null, e); }
    }

    public String getClientInfo(String name) throws SQLException
    {
        try { return physical().getClientInfo(name); }
        catch (SQLException e) { throw error(e); }
    }

    public Properties getClientInfo() throws SQLException
    {
        try { return physical().getClientInfo(); }
        catch (SQLException e) { throw error(e); }
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException
    {
        try { return physical().createArrayOf(typeName, elements); }
        catch (SQLException e) { throw error(e); }
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException
    {
        try { return physical().createStruct(typeName, attributes); }
        catch (SQLException e) { throw error(e); }
    }

    public void setSchema(String schema) throws SQLException
    {
        try { physical().setSchema(schema); }
        catch (SQLException e) { throw error(e); }
    }

    public String getSchema() throws SQLException
    {
        try { return physical().getSchema(); }
        catch (SQLException e) { throw error(e); }
    }

    public void abort(Executor executor) throws SQLException
    {
        // Abort acts on the physical connection; this logical connection is not invalidated here
        // and its handle is kept.
        try { physical().abort(executor); }
        catch (SQLException e) { throw error(e); }
    }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
    {
        // The timeout is set on the physical connection, so it stays in force for later users of
        // that connection.
        try { physical().setNetworkTimeout(executor, milliseconds); }
        catch (SQLException e) { throw error(e); }
    }

    public void setNetworkTimeout(int milliseconds) throws SQLException
    {
        try { physical().setNetworkTimeout(milliseconds); }
        catch (SQLException e) { throw error(e); }
    }

    public int getNetworkTimeout() throws SQLException
    {
        try { return physical().getNetworkTimeout(); }
        catch (SQLException e) { throw error(e); }
    }

    public void setClientApplicationName(String name) throws SQLException
    {
        try { physical().setClientApplicationName(name); }
        catch (SQLException e) { throw error(e); }
    }

    public String getClientApplicationName() throws SQLException
    {
        try { return physical().getClientApplicationName(); }
        catch (SQLException e) { throw error(e); }
    }

    public void setApplicationName(String name) throws SQLException
    {
        try { physical().setApplicationName(name); }
        catch (SQLException e) { throw error(e); }
    }

    public String getApplicationName() throws SQLException
    {
        try { return physical().getApplicationName(); }
        catch (SQLException e) { throw error(e); }
    }

    public void setClientHostName(String name) throws SQLException
    {
        try { physical().setClientHostName(name); }
        catch (SQLException e) { throw error(e); }
    }

    public String getClientHostName() throws SQLException
    {
        try { return physical().getClientHostName(); }
        catch (SQLException e) { throw error(e); }
    }

    public void setClientUser(String user) throws SQLException
    {
        try { physical().setClientUser(user); }
        catch (SQLException e) { throw error(e); }
    }

    public String getClientUser() throws SQLException
    {
        try { return physical().getClientUser(); }
        catch (SQLException e) { throw error(e); }
    }

    public void setClientAccountingInfo(String info) throws SQLException
    {
        try { physical().setClientAccountingInfo(info); }
        catch (SQLException e) { throw error(e); }
    }

    public String getClientAccountingInfo() throws SQLException
    {
        try { return physical().getClientAccountingInfo(); }
        catch (SQLException e) { throw error(e); }
    }

    public void setAccountingInfo(String info) throws SQLException
    {
        try { physical().setAccountingInfo(info); }
        catch (SQLException e) { throw error(e); }
    }

    public String getAccountingInfo() throws SQLException
    {
        try { return physical().getAccountingInfo(); }
        catch (SQLException e) { throw error(e); }
    }

    public void setClientProgramID(String id) throws SQLException
    {
        try { physical().setClientProgramID(id); }
        catch (SQLException e) { throw error(e); }
    }

    public String getClientProgramID() throws SQLException
    {
        try { return physical().getClientProgramID(); }
        catch (SQLException e) { throw error(e); }
    }

    public void setProgramID(String id) throws SQLException
    {
        try { physical().setProgramID(id); }
        catch (SQLException e) { throw error(e); }
    }

    public String getProgramID() throws SQLException
    {
        try { return physical().getProgramID(); }
        catch (SQLException e) { throw error(e); }
    }

    public void abortConnection() throws SQLException
    {
        // As with abort, the handle is kept, so later calls reach the aborted physical connection
        // and fail inside the driver.
        try { physical().abortConnection(); }
        catch (SQLException e) { throw error(e); }
    }

    public String getCurrentUser() throws SQLException
    {
        try { return physical().getCurrentUser(); }
        catch (SQLException e) { throw error(e); }
    }

    public void setCurrentUser(String currentUser) throws SQLException
    {
        // The user change is made on the physical connection and lasts beyond this logical
        // connection; close() does not call resetUser.
        try { physical().setCurrentUser(currentUser); }
        catch (SQLException e) { throw error(e); }
    }

    public void setCurrentUser(String currentUser, Properties properties) throws SQLException
    {
        try { physical().setCurrentUser(currentUser, properties); }
        catch (SQLException e) { throw error(e); }
    }

    public void setCurrentUser(Subject subject) throws SQLException
    {
        try { physical().setCurrentUser(subject); }
        catch (SQLException e) { throw error(e); }
    }

    public void setCurrentUser(Subject subject, Properties properties) throws SQLException
    {
        try { physical().setCurrentUser(subject, properties); }
        catch (SQLException e) { throw error(e); }
    }

    public void resetUser() throws SQLException
    {
        try { physical().resetUser(); }
        catch (SQLException e) { throw error(e); }
    }

    public boolean supportsReauthentication() throws SQLException
    {
        try { return physical().supportsReauthentication(); }
        catch (SQLException e) { throw error(e); }
    }

    public ExtStatementPoolMonitor getStatementPoolMonitor() throws SQLException
    {
        // The monitor object is returned unwrapped and is not registered as a dependent.
        try { return physical().getStatementPoolMonitor(); }
        catch (SQLException e) { throw error(e); }
    }

    public void setAttribute(String key, Object value) throws SQLException
    {
        // Attributes are stored on the physical connection, so they are still visible to later
        // logical connections on it.
        try { physical().setAttribute(key, value); }
        catch (SQLException e) { throw error(e); }
    }

    public Object getAttribute(String key) throws SQLException
    {
        try { return physical().getAttribute(key); }
        catch (SQLException e) { throw error(e); }
    }

    public Array createArray(String typeName, Object[] elements) throws SQLException
    {
        try { return physical().createArray(typeName, elements); }
        catch (SQLException e) { throw error(e); }
    }

    public String getCommunicationCharset() throws SQLException
    {
        // The charset is reported by the physical connection; it does not change with this
        // wrapper.
        try { return physical().getCommunicationCharset(); }
        catch (SQLException e) { throw error(e); }
    }

    public String getUnicodeCommunicationCharset() throws SQLException
    {
        try { return physical().getUnicodeCommunicationCharset(); }
        catch (SQLException e) { throw error(e); }
    }
}
