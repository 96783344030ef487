/*
 * Implements the JDBC Statement on top of an EscapeNodeRef that the connection's implConnection
 * creates. Each execute call closes earlier results, loads the SQL and key options into
 * implStatement, and runs it under an optional timer-driven query timeout. It then steps to the
 * first result, and nextResult keeps either currentResultSet or updateCount until
 * getNextResultType reports neither. executeQuery, executeUpdate and executeBatch are built from
 * execute plus getMoreResults loops. Settings such as maxRows, fetch size and warnings live on
 * implStatement; nearly every accessor calls checkOpen first.
 */
package adobe.jdbc.sqlserverbase;

import adobe.jdbc.extensions.ExtStatement;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The JDBC Statement of the driver (the class creator's createRowSource). It runs its SQL
 * through the connection's statement half (an EscapeNodeRef made by
 * ConnectionContext.createResultSet) and walks the results that come back: each is a result
 * set (a RowReader over the rows of createResultCursor) or an update count.
 */
public class RowSource implements Statement, ExtStatement
{
    private static String footprint = "$Revision: #1 $";

    /** cancels statements whose query timeout has passed */
    private static Timer timeoutTimer;

    /** the connection that made this statement */
    public BaseConnection connection;

    /**
     * The cursor type the caller asked for; createResultSet compares it with the type the returned
     * rows actually have.
     */
    protected int resultSetType;

    protected int resultSetConcurrency;

    /**
     * Only stored and reported by getResultSetHoldability.
     */
    protected int resultSetHoldability;

    /** the database-specific half that runs the SQL */
    protected EscapeNodeRef implStatement;

    /**
     * Taken from the connection; builds the SQLExceptions thrown here from numeric codes.
     */
    protected ExceptionGenerator exceptions;

    /** the current result when it is a result set */
    protected RowReader currentResultSet;

    /** the current result when it is an update count; -1 otherwise */
    protected int updateCount = -1;

    /** true once getNextResultType has reported that no results are left */
    protected boolean resultsDone = true;

    /**
     * Set in close's finally block, so it becomes true even when closing the results fails.
     */
    protected boolean closed;

    /** the SQL added by addBatch */
    protected ArrayList<String> batch = new ArrayList<String>();

    /**
     * In seconds; 0 means no timeout task is scheduled.
     */
    protected int queryTimeout;

    /** set by the timeout task when it cancelled the running statement */
    protected volatile boolean timedOut;

    /**
     * Read by resultSetClosed, which closes the statement once its current result set is gone.
     */
    protected boolean closeOnCompletion;

    protected boolean poolable;

    public RowSource(BaseConnection connection, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException
    {
        this.connection = connection;
        this.resultSetType = resultSetType;
        this.resultSetConcurrency = resultSetConcurrency;
        this.resultSetHoldability = resultSetHoldability;
        this.exceptions = connection.getExceptions();
        // Each statement gets its own EscapeNodeRef, initialised with the same connection and
        // exception generator before any SQL is set on it.
        this.implStatement = connection.implConnection.createResultSet(resultSetType,
                resultSetConcurrency);
        this.implStatement.init(connection.implConnection, exceptions);
    }

    protected void checkOpen() throws SQLException
    {
        // A closed connection makes this statement unusable even if the statement itself was never
        // closed.
        if (closed || connection.isClosed())
            throw exceptions.createException(6009);
    }

    /**
     * Closes the current result set and forgets the results of the last execution.
     */
    protected void closeResults() throws SQLException
    {
        if (currentResultSet != null)
        {
            // The field is cleared before closeInternal, so the statement stops handing out this
            // result set even if closing it throws.
            RowReader rs = currentResultSet;
            currentResultSet = null;
            rs.closeInternal();
        }
        updateCount = -1;
        // clearResults runs only while results are still pending, discarding the unread ones;
        // resultsDone then stays true until the next execute.
        if (!resultsDone)
        {
            resultsDone = true;
            implStatement.clearResults();
        }
    }

    /**
     * Runs the SQL already set on implStatement and moves to its first result.
     *
     * @return true when the first result is a result set
     */
    protected boolean executeInternal() throws SQLException
    {
        // Warnings of the previous run are dropped, so getWarnings reports only this execution's.
        implStatement.warnings.clear();
        TimerTask timeout = startTimeout();
        try
        {
            implStatement.execute();
            // Set only after execute succeeds, so a failed execute leaves nextResult returning
            // false.
            resultsDone = false;
            return nextResult();
        }
        catch (SQLException e)
        {
            // When the timer cancelled the run, the driver error is wrapped with SQLState HYT00;
            // any other error is rethrown unchanged.
            if (timedOut)
                throw exceptions.createException(e, 6085, "HYT00");
            throw e;
        }
        finally
        {
            // The timer covers execute and the step to the first result only; later getMoreResults
            // calls run without one.
            stopTimeout(timeout);
        }
    }

    /**
     * Reads on to the next result and makes it current.
     *
     * @return true when it is a result set
     */
    protected boolean nextResult() throws SQLException
    {
        // Reset on every call so a count from the previous result never survives. Type 2 is a
        // result set, 3 an update count, anything else ends the results.
        updateCount = -1;
        if (resultsDone)
            return false;
        int type = implStatement.getNextResultType();
        if (type == 2)
        {
            ResultColumnBase rows = implStatement.createResultCursor();
            rows.setStatement(implStatement);
            currentResultSet = createResultSet(rows);
            return true;
        }
        if (type == 3)
        {
            updateCount = implStatement.getUpdateCount();
            return false;
        }
        resultsDone = true;
        // Reaching the end after the timer's cancel is reported as a timeout instead of as an
        // empty result.
        if (timedOut)
            throw exceptions.createException(6085, "HYT00");
        return false;
    }

    /**
     * Wraps the rows of the current result in the driver's result set. A scrollable result set
     * asked for over rows that only read forward gets a copy kept by the driver.
     */
    protected RowReader createResultSet(ResultColumnBase rows) throws SQLException
    {
        ResultColumnBase source = rows;
        int type = rows.getCursorType();
        // For example, a TYPE_SCROLL_INSENSITIVE statement whose rows report TYPE_FORWARD_ONLY
        // gets its rows wrapped in an InMemoryResultStore; a forward-only statement always uses
        // the rows directly.
        if (resultSetType != ResultSet.TYPE_FORWARD_ONLY
                && type != ResultSet.TYPE_SCROLL_INSENSITIVE && type != ResultSet.TYPE_SCROLL_SENSITIVE)
        {
            InMemoryResultStore store = new InMemoryResultStore();
            store.setStatement(implStatement);
            store.setColumns(implStatement.getResultMetadata(null));
            store.setSource(rows);
            source = store;
        }
        return DriverUtils.creator.createRowReader(this, null, source);
    }

    private TimerTask startTimeout()
    {
        // Reset at the start of every run, so a cancel from an earlier execution does not mark
        // this one as timed out.
        timedOut = false;
        if (queryTimeout <= 0)
            return null;
        TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {
                try
                {
                    // Runs on the timer thread; timedOut is volatile so the executing thread sees
                    // what cancel returned.
                    timedOut = implStatement.cancel(1);
                }
                catch (SQLException e)
                {
                    // the statement has ended
                }
            }
        };
        // The class lock guards the lazy creation of the shared timer; its daemon thread does not
        // keep the JVM running.
        synchronized (RowSource.class)
        {
            if (timeoutTimer == null)
                timeoutTimer = new Timer("statement timeout", true);
            // The long multiply avoids int overflow: 3000000 seconds times 1000 would overflow an
            // int but not a long.
            timeoutTimer.schedule(task, queryTimeout * 1000L);
        }
        return task;
    }

    private void stopTimeout(TimerTask task)
    {
        // A task that has already run is simply left alone by cancel.
        if (task != null)
            task.cancel();
    }

    /*
     * Statement
     */

    @Override
    public ResultSet executeQuery(String sql) throws SQLException
    {
        boolean isResultSet = execute(sql);
        // Leading update counts are skipped: for "update ...; select ..." the count comes first,
        // then getMoreResults reaches the rows. With no result set at all, 6040 is thrown.
        while (!isResultSet && updateCount != -1)
            isResultSet = getMoreResults();
        if (!isResultSet)
            throw exceptions.createException(6040);
        return currentResultSet;
    }

    @Override
    public int executeUpdate(String sql) throws SQLException
    {
        if (execute(sql))
            throw exceptions.createException(6041);
        // A run that yields no update count leaves -1, which max turns into 0.
        return Math.max(updateCount, 0);
    }

    @Override
    public boolean execute(String sql) throws SQLException
    {
        return execute(sql, null, false);
    }

    /**
     * Runs sql; keyColumns or returnKeys ask for the generated keys of an INSERT.
     */
    protected boolean execute(String sql, String[] keyColumns, boolean returnKeys) throws SQLException
    {
        checkOpen();
        closeResults();
        // Reset on every plain run so values from an earlier run on this implStatement do not
        // carry over.
        implStatement.executeType = 0;
        implStatement.parameterSets = null;
        // Keys with named columns go only to generatedKeyColumns: execute(sql, new String[]
        // {"id"}) leaves returnGeneratedKeys false and generatedKeyColumns holding "id".
        implStatement.returnGeneratedKeys = returnKeys && keyColumns == null;
        implStatement.generatedKeyColumns = keyColumns;
        implStatement.setSql(sql);
        return executeInternal();
    }

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
    {
        // Any value other than RETURN_GENERATED_KEYS, such as NO_GENERATED_KEYS, asks for no keys.
        if (execute(sql, null, autoGeneratedKeys == RETURN_GENERATED_KEYS))
            throw exceptions.createException(6041);
        return Math.max(updateCount, 0);
    }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
    {
        // Column indexes for generated keys are not supported; 6003 is thrown without running the
        // SQL.
        throw exceptions.createException(6003);
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException
    {
        if (execute(sql, columnNames, true))
            throw exceptions.createException(6041);
        return Math.max(updateCount, 0);
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
    {
        return execute(sql, null, autoGeneratedKeys == RETURN_GENERATED_KEYS);
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException
    {
        throw exceptions.createException(6003);
    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException
    {
        return execute(sql, columnNames, true);
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException
    {
        checkOpen();
        // Keys are available only after a run that asked for them in either form; otherwise 6003.
        if (!implStatement.returnGeneratedKeys && implStatement.generatedKeyColumns == null)
            throw exceptions.createException(6003);
        ColumnDescriptors columns = implStatement.getGeneratedKeysMetadata();
        ResultColumnBase rows = implStatement.getGeneratedKeys();
        rows.setStatement(implStatement);
        RowReader keys = DriverUtils.creator.createRowReader(this, null, rows);
        // The key metadata is read before the rows and set on the reader returned to the caller.
        keys.setColumns(columns);
        return keys;
    }

    @Override
    public ResultSet getResultSet() throws SQLException
    {
        checkOpen();
        // Null when the current result is an update count or when results are exhausted.
        return currentResultSet;
    }

    @Override
    public int getUpdateCount() throws SQLException
    {
        checkOpen();
        // -1 when the current result is a result set or no results remain.
        return updateCount;
    }

    @Override
    public boolean getMoreResults() throws SQLException
    {
        return getMoreResults(CLOSE_CURRENT_RESULT);
    }

    @Override
    public boolean getMoreResults(int current) throws SQLException
    {
        checkOpen();
        // The current argument is not read: an open result set is closed in every case before
        // reading on.
        if (currentResultSet != null)
        {
            RowReader rs = currentResultSet;
            currentResultSet = null;
            rs.closeInternal();
        }
        return nextResult();
    }

    @Override
    public void addBatch(String sql) throws SQLException
    {
        checkOpen();
        // Strings are only kept here; nothing reaches the database until executeBatch.
        batch.add(sql);
    }

    @Override
    public void clearBatch() throws SQLException
    {
        checkOpen();
        batch.clear();
    }

    /**
     * Runs the SQL of the batch one after another. A statement that fails, or returns a
     * result set, stops the batch with a BatchUpdateException holding the counts so far.
     */
    @Override
    public int[] executeBatch() throws SQLException
    {
        checkOpen();
        // Sized from the batch at the start; entries added afterwards are not run.
        int[] counts = new int[batch.size()];
        try
        {
            for (int i = 0; i < counts.length; i++)
            {
                int count;
                try
                {
                    // Each entry goes through execute, so the previous entry's results are closed
                    // and each entry gets its own timeout.
                    if (execute(batch.get(i)))
                        throw exceptions.createException(6053);
                    count = updateCount;
                    // the count of the last statement of the SQL is the one reported
                    while (getMoreResults() || updateCount != -1)
                    {
                        if (currentResultSet != null)
                            throw exceptions.createException(6053);
                        count = updateCount;
                    }
                }
                catch (SQLException e)
                {
                    // Failing at the third entry (i = 2) gives an array of the two counts already
                    // recorded.
                    int[] done = new int[i];
                    System.arraycopy(counts, 0, done, 0, i);
                    throw new BatchUpdateException(e.getMessage(), e.getSQLState(),
                            e.getErrorCode(), done, e);
                }
                // A negative count, from an entry with no update count, becomes SUCCESS_NO_INFO.
                counts[i] = count < 0 ? SUCCESS_NO_INFO : count;
            }
        }
        finally
        {
            // The batch is emptied whether it finished or threw.
            batch.clear();
        }
        return counts;
    }

    @Override
    public void close() throws SQLException
    {
        // Closing twice does nothing the second time.
        if (closed)
            return;
        try
        {
            closeResults();
            implStatement.close();
        }
        finally
        {
            closed = true;
        }
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        // Unlike checkOpen, this does not look at the connection.
        return closed;
    }

    /**
     * Called by a result set of this statement when it was closed.
     */
    protected void resultSetClosed(RowReader rs) throws SQLException
    {
        // A reader that is not the current one, such as the generated-keys reader, leaves
        // currentResultSet unchanged.
        if (rs == currentResultSet)
            currentResultSet = null;
        if (closeOnCompletion && currentResultSet == null)
            close();
    }

    @Override
    public void cancel() throws SQLException
    {
        checkOpen();
        // The same cancel(1) the timer uses, but timedOut stays unset, so the resulting error is
        // not reported as a timeout.
        implStatement.cancel(1);
    }

    @Override
    public int getMaxFieldSize() throws SQLException
    {
        checkOpen();
        // A stored Integer.MAX_VALUE is reported as 0, JDBC's value for no limit.
        return implStatement.maxFieldSize == Integer.MAX_VALUE ? 0 : implStatement.maxFieldSize;
    }

    @Override
    public void setMaxFieldSize(int max) throws SQLException
    {
        checkOpen();
        if (max < 0)
            throw exceptions.createException(6069, new String[] {"maxFieldSize"});
        implStatement.maxFieldSize = max;
    }

    @Override
    public int getMaxRows() throws SQLException
    {
        checkOpen();
        return implStatement.maxRows;
    }

    @Override
    public void setMaxRows(int max) throws SQLException
    {
        checkOpen();
        if (max < 0)
            throw exceptions.createException(6069, new String[] {"maxRows"});
        implStatement.maxRows = max;
    }

    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException
    {
        // The open check runs, but the setting is not stored.
        checkOpen();
    }

    @Override
    public int getQueryTimeout() throws SQLException
    {
        checkOpen();
        return queryTimeout;
    }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException
    {
        checkOpen();
        if (seconds < 0)
            throw exceptions.createException(6069, new String[] {"queryTimeout"});
        // Takes effect at the next execute, where 0 schedules no timer.
        queryTimeout = seconds;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        checkOpen();
        return implStatement.warnings.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        checkOpen();
        implStatement.warnings.clear();
    }

    @Override
    public void setCursorName(String name) throws SQLException
    {
        throw exceptions.createException(6003);
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException
    {
        checkOpen();
        if (direction != ResultSet.FETCH_FORWARD && direction != ResultSet.FETCH_REVERSE
                && direction != ResultSet.FETCH_UNKNOWN)
            throw exceptions.createException(6069, new String[] {"fetchDirection"});
        // Only the three ResultSet fetch constants are accepted; anything else throws 6069 naming
        // the property.
        implStatement.fetchDirection = direction;
    }

    @Override
    public int getFetchDirection() throws SQLException
    {
        checkOpen();
        return implStatement.fetchDirection;
    }

    @Override
    public void setFetchSize(int rows) throws SQLException
    {
        checkOpen();
        if (rows < 0)
            throw exceptions.createException(6069, new String[] {"fetchSize"});
        // 0 is accepted and passed on as given.
        implStatement.setFetchSize(rows);
    }

    @Override
    public int getFetchSize() throws SQLException
    {
        checkOpen();
        return implStatement.getFetchSize();
    }

    @Override
    public int getResultSetConcurrency() throws SQLException
    {
        checkOpen();
        return resultSetConcurrency;
    }

    @Override
    public int getResultSetType() throws SQLException
    {
        checkOpen();
        return resultSetType;
    }

    @Override
    public int getResultSetHoldability() throws SQLException
    {
        checkOpen();
        return resultSetHoldability;
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        checkOpen();
        return connection;
    }

    @Override
    public void setPoolable(boolean poolable) throws SQLException
    {
        checkOpen();
        this.poolable = poolable;
    }

    @Override
    public boolean isPoolable() throws SQLException
    {
        checkOpen();
        return poolable;
    }

    @Override
    public void closeOnCompletion() throws SQLException
    {
        checkOpen();
        closeOnCompletion = true;
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException
    {
        checkOpen();
        return closeOnCompletion;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        // True only for types this object itself is an instance of; no wrapped object is
        // consulted.
        return iface.isInstance(this);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        if (iface.isInstance(this))
            return iface.cast(this);
        throw exceptions.createException(6003);
    }

    /*
     * ExtStatement
     */

    /**
     * -1 reads long values as they stream in, in column order; other values keep them.
     */
    @Override
    public void setLongDataCacheSize(int size) throws SQLException
    {
        checkOpen();
        // -1 and above are accepted; -2 and below throw 6069, and the value is stored on
        // implStatement.cursorPrefetch.
        if (size < -1)
            throw exceptions.createException(6069, new String[] {"longDataCacheSize"});
        implStatement.cursorPrefetch = size;
    }

    @Override
    public int getLongDataCacheSize() throws SQLException
    {
        checkOpen();
        return implStatement.cursorPrefetch;
    }
}
