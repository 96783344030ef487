/*
 * Puts a pooled logical connection in front of a driver Statement: bind() stores the connection
 * and the driver statement and registers this wrapper with the connection through addDependent,
 * and every Statement method then forwards to the stored statement. A null statement field means
 * the wrapper was released or never bound. The NullPointerException raised by such a call becomes
 * closedException(), except that close() ignores it and isClosed() answers true. Each SQLException
 * from the driver is first passed to pooledConnection.notifyError and then rethrown as is. Result
 * sets returned by executeQuery, getGeneratedKeys and getResultSet go through wrap(), so callers
 * get the class creator's handler instead of the driver's object.
 */
package adobe.jdbcx.sqlserverbase;

import adobe.jdbc.sqlserverbase.DriverUtils;
import adobe.jdbc.sqlserverbase.TypeCasts;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * The Statement of a logical pooled connection. Each method calls the wrapped statement; a
 * released wrapper reports that it is closed, and every SQLException from the driver is told to
 * the pooled connection before it is rethrown.
 */
public class StatementWrapper implements Statement, BaseDependent {
    private static String footprint = "$Revision: #1 $";

    /** the logical connection this statement belongs to */
    protected PooledConnectionWrapper pooledConnection;

    /** null before bind() and after release() */
    protected Statement statement;

    /** Leaves statement null until bind() is called. */
    StatementWrapper() {}

    /**
     * Binds at once, so a wrapper built this way can forward calls as soon as the constructor
     * returns.
     */
    public StatementWrapper( PooledConnectionWrapper pooledConnection, Statement statement ) {
        bind( pooledConnection, statement );
    }

    /**
     * Must run before any forwarding call on a wrapper made with the no-argument constructor,
     * since until then statement is null and every call reports closed. pooledConnection must not
     * be null, because it is used right away to register this wrapper.
     */
    public void bind( PooledConnectionWrapper pooledConnection, Statement statement ) {
        this.pooledConnection = pooledConnection;
        this.statement = statement;
        // The fields are set first, so the wrapper is fully bound by the time the connection holds
        // it as a dependent.
        pooledConnection.addDependent(this);
    }

    /**
     * Drops the reference to the underlying statement. The pooled connection is kept, so that
     * closedException() still works after release.
     */
    public void release() {
        // From here on each forwarding method hits a NullPointerException on statement and throws
        // the 6009 error; close() then does nothing and isClosed() returns true.
        statement = null;
    }

    /**
     * The logical connection was closed: the driver's statement is closed and let go.
     */
    public void invalidate() {
        // The driver statement is read into a local before release() nulls the field, so it can
        // still be closed afterwards.
        Statement current = statement;
        // Releasing before closing means the wrapper reports closed even when the driver's close
        // throws and the exception is swallowed below.
        release();
        try {
            // Skips the close when the wrapper was never bound or already released, so a second
            // invalidate() does not close the driver statement again.
            if( current != null )
                current.close();
        }
        catch (SQLException e) {
            // the wrapper reports closed from now on, whatever the driver says
        }
    }

    /**
     * The dependency is the logical connection given to bind(), the same object that
     * getConnection() returns.
     */
    public Object getDependency() {
        return pooledConnection;
    }

    /**
     * A result set of this statement, wrapped by the class creator; null stays null.
     */
    protected ResultSet wrap( ResultSet resultSet ) throws SQLException {
        // A null from the driver, for example getResultSet() when the current result is an update
        // count, is returned as null and not wrapped. Otherwise the creator gets this wrapper and
        // the logical connection along with the driver's result set.
        return resultSet == null ? null
                : DriverUtils.creator.createResultSetHandler( this, resultSet, pooledConnection );
    }

    /**
     * The exception for a call on a released wrapper (6009, object closed).
     */
    protected SQLException closedException() {
        // Relies on pooledConnection, which release() leaves in place, so a released wrapper can
        // still build its error through the connection's exception factory.
        return pooledConnection.getExceptions().createException(6009);
    }

    /**
     * Every forwarding method from here down uses the same two catch clauses; only close() and
     * isClosed() handle the released case differently.
     */
    public void addBatch(String sql) throws SQLException
    {
        try
        {
            statement.addBatch(sql);
        }
        catch (NullPointerException e)
        {
            // Reached when statement is null, meaning the wrapper was released or never bound. The
            // caller sees the closed-object error instead of a bare NullPointerException.
            throw closedException();
        }
        catch (SQLException e)
        {
            // The pooled connection is told about the driver error before the caller sees it. The
            // same exception object is rethrown, so its message and SQLState are kept.
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * Forwarded like the others; on a released wrapper it throws the closed error rather than
     * doing nothing.
     */
    public void cancel() throws SQLException
    {
        try
        {
            statement.cancel();
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public void clearBatch() throws SQLException
    {
        try
        {
            statement.clearBatch();
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public void clearWarnings() throws SQLException
    {
        try
        {
            statement.clearWarnings();
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * Unlike the other methods, a released wrapper does not throw here, so closing twice, or
     * closing after invalidate(), succeeds quietly.
     */
    public void close() throws SQLException
    {
        try
        {
            // Only the driver statement is closed. The field keeps its reference, so later calls
            // go to the closed driver statement and not to closedException().
            statement.close();
        }
        catch (NullPointerException e)
        {
            // already released: closing again is a no-op
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public void closeOnCompletion() throws SQLException
    {
        try
        {
            statement.closeOnCompletion();
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * The column index array is passed to the driver as given, and the driver's boolean is
     * returned unchanged.
     */
    public boolean execute(String sql, int[] columnIndexes) throws SQLException
    {
        try
        {
            return statement.execute(sql, columnIndexes);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public boolean execute(String sql, String[] columnNames) throws SQLException
    {
        try
        {
            return statement.execute(sql, columnNames);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
    {
        try
        {
            return statement.execute(sql, autoGeneratedKeys);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public boolean execute(String sql) throws SQLException
    {
        try
        {
            return statement.execute(sql);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * Returns the driver's update-count array directly; if the driver fails, the batch error still
     * goes through notifyError.
     */
    public int[] executeBatch() throws SQLException
    {
        try
        {
            return statement.executeBatch();
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public ResultSet executeQuery(String sql) throws SQLException
    {
        try
        {
            // Unlike executeUpdate, the query result is wrapped, so the caller's result set is
            // tied to this wrapper and the logical connection.
            return wrap(statement.executeQuery(sql));
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
    {
        try
        {
            return statement.executeUpdate(sql, columnIndexes);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public int executeUpdate(String sql, String[] columnNames) throws SQLException
    {
        try
        {
            return statement.executeUpdate(sql, columnNames);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
    {
        try
        {
            return statement.executeUpdate(sql, autoGeneratedKeys);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public int executeUpdate(String sql) throws SQLException
    {
        try
        {
            return statement.executeUpdate(sql);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public Connection getConnection() throws SQLException
    {
        try
        {
            // The driver's connection is fetched only so a released wrapper fails here and driver
            // errors are reported. The value is discarded.
            statement.getConnection();
            // The logical connection is returned in place of the driver's own connection object.
            return pooledConnection;
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public int getFetchDirection() throws SQLException
    {
        try
        {
            return statement.getFetchDirection();
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public int getFetchSize() throws SQLException
    {
        try
        {
            return statement.getFetchSize();
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public ResultSet getGeneratedKeys() throws SQLException
    {
        try
        {
            // Generated keys come back as a result set, so they are wrapped like a query result; a
            // null from the driver stays null.
            return wrap(statement.getGeneratedKeys());
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public int getMaxFieldSize() throws SQLException
    {
        try
        {
            return statement.getMaxFieldSize();
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public int getMaxRows() throws SQLException
    {
        try
        {
            return statement.getMaxRows();
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * Only advances the driver statement; the next result set must be fetched with getResultSet()
     * to come back wrapped.
     */
    public boolean getMoreResults() throws SQLException
    {
        try
        {
            return statement.getMoreResults();
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public boolean getMoreResults(int current) throws SQLException
    {
        try
        {
            return statement.getMoreResults(current);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public int getQueryTimeout() throws SQLException
    {
        try
        {
            return statement.getQueryTimeout();
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public ResultSet getResultSet() throws SQLException
    {
        try
        {
            // Wrapped on every call, so two calls for the same current result give two separate
            // handler objects around one driver result set.
            return wrap(statement.getResultSet());
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public int getResultSetConcurrency() throws SQLException
    {
        try
        {
            return statement.getResultSetConcurrency();
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public int getResultSetHoldability() throws SQLException
    {
        try
        {
            return statement.getResultSetHoldability();
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public int getResultSetType() throws SQLException
    {
        try
        {
            return statement.getResultSetType();
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public int getUpdateCount() throws SQLException
    {
        try
        {
            return statement.getUpdateCount();
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public SQLWarning getWarnings() throws SQLException
    {
        try
        {
            return statement.getWarnings();
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public boolean isCloseOnCompletion() throws SQLException
    {
        try
        {
            return statement.isCloseOnCompletion();
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public boolean isClosed() throws SQLException
    {
        try
        {
            // While bound, the driver's own answer is returned, which can be true after close().
            return statement.isClosed();
        }
        catch (NullPointerException e)
        {
            // A released or unbound wrapper counts as closed without asking the driver.
            return true;
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public boolean isPoolable() throws SQLException
    {
        try
        {
            return statement.isPoolable();
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public void setCursorName(String name) throws SQLException
    {
        try
        {
            statement.setCursorName(name);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * The flag goes straight to the driver statement; this wrapper keeps no copy of any setting.
     */
    public void setEscapeProcessing(boolean value) throws SQLException
    {
        try
        {
            statement.setEscapeProcessing(value);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public void setFetchDirection(int value) throws SQLException
    {
        try
        {
            statement.setFetchDirection(value);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public void setFetchSize(int value) throws SQLException
    {
        try
        {
            statement.setFetchSize(value);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public void setMaxFieldSize(int value) throws SQLException
    {
        try
        {
            statement.setMaxFieldSize(value);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public void setMaxRows(int value) throws SQLException
    {
        try
        {
            statement.setMaxRows(value);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public void setPoolable(boolean value) throws SQLException
    {
        try
        {
            statement.setPoolable(value);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public void setQueryTimeout(int value) throws SQLException
    {
        try
        {
            statement.setQueryTimeout(value);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * Only this wrapper is handed to TypeCasts; the wrapped driver statement is not consulted.
     */
    public boolean isWrapperFor(Class<?> castTarget) throws SQLException {
        return TypeCasts.isInstance(castTarget, this);
    }

    @SuppressWarnings("unchecked")
    public <T> T unwrap(Class<T> castTarget) throws SQLException {
        // castOrNull returns null when this wrapper cannot serve as castTarget, which is turned
        // into the exception below.
        Object result = TypeCasts.castOrNull(castTarget, this);
        // The SQLException carries SQLState HY000 and the target's canonical name. It is not
        // passed to notifyError, because the driver statement is not involved.
        if( result == null )
            throw new SQLException("Cannot unwrap object to class " + castTarget.getCanonicalName(), "HY000");
        return (T) result;
    }
}
