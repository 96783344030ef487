package adobe.jdbc.sqlserverbase;

import adobe.jdbc.extensions.DDBulkLoad;
import adobe.sqlserverutil.logging.ConnectionLogHandler;
import adobe.sqlserverutil.logging.Logger;

import java.net.Socket;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The database-specific half of a connection. BaseConnection holds one as its implConnection and
 * hands it the work that depends on the server: the login, transactions, catalogs, savepoints and
 * the statements. A driver's ImplConnection class (loaded by DriverUtils.newImplConnection)
 * extends this class and fills in the hooks.
 */
public abstract class ConnectionContext
{
    private static String footprint = "$Revision: #1 $";

    /** the character that quotes literals in this database's SQL */
    public char quoteChar;

    /** true if the database accepts quoted literals */
    public boolean supportsQuotedLiterals;

    /** the number of parts a qualified object name may have */
    public int maxNameParts;

    /** the JDBC connection this context belongs to */
    public BaseConnection connection;

    /** makes the exceptions of this connection */
    public ExceptionGenerator exceptionFactory;

    /** warnings of this connection */
    public WarningCollector warnings;

    /** the merged login properties of this connection */
    public LoginProperties properties;

    public boolean serverAtLeast2005;

    /** true while the connection takes part in a distributed transaction */
    public boolean inDistributedTransaction;

    /** 0 while the connection can be used; 1 once it is dead or closed */
    public int state;

    /**
     * true when the results still pending on the connection are discarded through
     * discardPendingResults, false when the statement that holds them discards them
     */
    public boolean discardViaConnection;

    /** the holdability that new result sets get */
    protected int defaultHoldability = ResultSet.HOLD_CURSORS_OVER_COMMIT;

    /** the log handler of this connection; null when logging is off */
    protected ConnectionLogHandler logHandler;

    /** the event log of this connection; made when first asked for */
    private Logger logger;

    public void setState(int state)
    {
        this.state = state;
    }

    /**
     * The merged login properties, as the settings a bulk load of this connection reads.
     */
    public LoginProperties getDriverSettings()
    {
        return properties;
    }

    /**
     * The bulk loader that BaseBulkLoad sends its rows through; a driver without one raises 6137.
     */
    public BulkLoadBase createBulkLoader() throws SQLException
    {
        throw exceptionFactory.createException(6137, new String[] {"createBulkLoader"});
    }

    /**
     * The columns of a table as the bulk load sees them (DDBulkLoad.validateTableFromFile); a
     * driver without bulk load raises 6137.
     */
    public ColumnDescriptor[] getTableColumns(String tableName) throws SQLException
    {
        throw exceptionFactory.createException(6137, new String[] {"getTableColumns"});
    }

    /**
     * Marks the connection as closed after it was found dead, and releases its network
     * resources. Failures while closing are ignored.
     */
    public void markClosed()
    {
        state = 1;
        try
        {
            closeConnection();
        }
        catch (Exception e)
        {
            // the connection is already dead
        }
    }

    /**
     * Discards the results still pending on the connection. This base keeps no results of its
     * own; a driver that sets discardViaConnection overrides it.
     */
    public void discardPendingResults() throws SQLException
    {
    }

    public ConnectionLogHandler getLogHandler()
    {
        return logHandler;
    }

    /**
     * Returns the event log of this connection, a java.util.logging logger named after the
     * driver's package (e.g. "adobe.jdbc.sqlserver").
     */
    public Logger getLogger()
    {
        if (logger == null)
            logger = new Logger(java.util.logging.Logger.getLogger(getClass().getPackage().getName()));
        return logger;
    }

    public void setLogHandler(ConnectionLogHandler logHandler)
    {
        this.logHandler = logHandler;
    }

    protected void setDefaultHoldability(int holdability)
    {
        defaultHoldability = holdability;
    }

    public int getDefaultHoldability()
    {
        return defaultHoldability;
    }

    /**
     * Sets the time a read on the connection's socket may block.
     *
     * @param milliseconds The timeout; 0 waits without limit.
     */
    public void applyNetworkTimeout(int milliseconds) throws SQLException
    {
        Socket socket = getSocket();
        if (socket == null)
            return;
        try
        {
            socket.setSoTimeout(milliseconds);
        }
        catch (java.net.SocketException e)
        {
            throw exceptionFactory.translateException(e);
        }
    }

    /**
     * Returns the read timeout of the connection's socket in milliseconds, 0 for none.
     */
    public int getNetworkTimeout() throws SQLException
    {
        Socket socket = getSocket();
        if (socket == null)
            return 0;
        try
        {
            return socket.getSoTimeout();
        }
        catch (java.net.SocketException e)
        {
            throw exceptionFactory.translateException(e);
        }
    }

    /**
     * Returns the handler of the values of a column of the given type. This base knows no type;
     * a driver returns its own handlers and falls back on this method.
     *
     * @param type The driver's type id.
     * @param info The precision, scale and codec of the column.
     * @return null: the type is not known.
     */
    public BaseData createTypeHandler(int type, DriverFactory info)
    {
        return null;
    }

    /**
     * A new value of the given type holding value; a type without its own handler gets a plain
     * BaseData.
     */
    public BaseData createValue(int type, DriverFactory info, Object value) throws SQLException
    {
        BaseData data = createTypeHandler(type, info);
        if (data == null)
            data = new BaseData(connection, type);
        data.setObject(type, value);
        return data;
    }

    /*
     * Values of the rows the driver makes itself (catalog results, result set metadata).
     */

    public BaseData createIntValue()
    {
        return new IntegerData(connection);
    }

    public BaseData createShortValue()
    {
        return new SmallIntData(connection);
    }

    public BaseData createStringValue()
    {
        return new BaseData(connection, java.sql.Types.VARCHAR);
    }

    public BaseData createBooleanValue()
    {
        return new BaseData(connection, java.sql.Types.BIT);
    }

    /**
     * true when the streams over large values are buffered. This base buffers none; a driver
     * whose reads are costly overrides it.
     */
    public boolean useBufferedStreams()
    {
        return false;
    }

    /**
     * Tells whether the driver supports an optional feature, by its number. This base supports
     * none.
     */
    public boolean supportsFeature(int feature)
    {
        return false;
    }

    /*
     * Hooks of the driver.
     */

    /** Adds the driver's connection options, with their defaults, to props. */
    protected abstract void registerProperties(DriverProperties props);

    /**
     * Checks and adjusts the login properties before the driver defaults are merged in.
     */
    public abstract void applyProperties(LoginProperties props, BaseConnection connection,
            ExceptionGenerator exceptionFactory) throws SQLException;

    public abstract StatementFactory createStatementFactory() throws SQLException;

    public abstract DDBulkLoad createBulkLoad() throws SQLException;

    public abstract EscapeTranslator createSqlHelper() throws SQLException;

    /** Opens the connection to the server with the properties set on this context. */
    public abstract void applySessionSettings() throws SQLException;

    /** Closes the connection to the server. */
    public abstract void closeConnection() throws SQLException;

    protected abstract EscapeNodeRef createResultSet(int resultSetType, int concurrency)
            throws SQLException;

    public abstract int getResultSetHoldability();

    protected abstract void beginTransaction() throws SQLException;

    protected abstract void commitTransaction() throws SQLException;

    protected abstract void rollbackTransaction() throws SQLException;

    protected abstract void rollbackToSavepoint(String savepoint) throws SQLException;

    protected abstract void setSavepoint(String savepoint) throws SQLException;

    protected abstract void endTransaction() throws SQLException;

    protected abstract int getResultSetType() throws SQLException;

    protected abstract void setTransactionIsolation(int level) throws SQLException;

    protected abstract String getCatalogName() throws SQLException;

    protected abstract void setCatalog(String name) throws SQLException;

    public abstract boolean supportsSavepoints();

    public abstract boolean supportsMultipleOpenResults();

    public abstract boolean supportsNamedParameters();

    public abstract boolean supportsGeneratedKeysInBatch();

    protected abstract boolean supportsIsolationLevelChange();

    public abstract void cancelPendingRequest() throws SQLException;

    public abstract Socket getSocket();

    protected abstract boolean supportsSnapshotIsolation();

    protected abstract String getCurrentLogin() throws SQLException;

    protected abstract void executeAsLogin(String user, Properties connectionProps)
            throws SQLException;

    protected abstract void revertImpersonation() throws SQLException;

    public abstract ImplDatabaseMetaData createDatabaseMetaData();

    public abstract boolean supportsCatalogs();

    public abstract int getBulkLoadOptions();
}
