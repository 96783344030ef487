package adobe.jdbc.sqlserverbase;

import adobe.sqlserverutil.IndexedList;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The database-specific half of a statement. The JDBC statements (RowSource and its prepared
 * and callable forms) hold one, made by ConnectionContext.createResultSet, and drive it: set
 * the SQL, execute, then read the results one by one through getNextResultType
 * (1 no more results, 2 a result set, 3 an update count). A driver's statement class extends
 * this class and fills in the hooks.
 */
public abstract class EscapeNodeRef
{
    private static String footprint = "$Revision: #1 $";

    /** the connection this statement runs on */
    public ConnectionContext connection;

    /** warnings of this statement; the server's INFO messages land here */
    public WarningCollector warnings;

    /** the SQL of the statement, parsed and with its escapes translated */
    protected ParsedStatement parsedSql;

    /** translates the escapes of this statement's SQL; reset before each new SQL */
    protected EscapeTranslator statementContext;

    /** the ParameterSets of one execution, one per batch row */
    public IndexedList parameterSets;

    /** the columns whose values getGeneratedKeys returns; null for the identity value */
    public String[] generatedKeyColumns;

    /** true when the statement was asked to return its generated keys */
    public boolean returnGeneratedKeys;

    /** catalog request arguments; entry 2 names the object */
    public IndexedList generatedKeyInfo;

    /** 0 for a statement; other values name the catalog request being run */
    public int executeType;

    /** the catalog request kind whose rows ColumnTypeAccessor adjusts */
    public int requestType;

    /** why the last batch could not use bulk load, or null */
    public String bulkLoadFailureReason;

    /** the byte limit on character and binary values; 0 for none */
    public int maxFieldSize;

    /** the row limit of a result set; 0 for none */
    public int maxRows;

    /** rows fetched ahead by the result set; -1 reads values as they stream in */
    public int cursorPrefetch;

    public int fetchDirection = ResultSet.FETCH_FORWARD;

    protected int fetchSize;

    /** 0 lets a server cursor scroll itself; other values scroll over rows kept by the driver */
    protected int cursorEmulation;

    protected EscapeNodeRef()
    {
    }

    /**
     * Joins the statement to its connection and makes its warning list.
     */
    public void init(ConnectionContext context, ExceptionGenerator exceptions) throws SQLException
    {
        setConnection(context);
        warnings = new WarningCollector(exceptions.getMessages());
        // the connection's longDataCacheSize option is the default of every statement
        String cacheSize = (context.properties == null) ? null
                : context.properties.getProperty("longDataCacheSize");
        if (cacheSize != null)
        {
            try
            {
                cursorPrefetch = Integer.parseInt(cacheSize.trim());
            }
            catch (NumberFormatException e)
            {
                // an invalid value was refused when the connection was opened
            }
        }
    }

    /**
     * Parses sql, translates its escapes with the connection's translator, and makes it the SQL
     * the next execute runs.
     */
    public void setSql(String sql) throws SQLException
    {
        if (statementContext == null)
        {
            statementContext = connection.createSqlHelper();
            statementContext.setNode(this);
            statementContext.setContext(warnings);
            statementContext.setExceptions(connection.exceptionFactory);
        }
        statementContext.reset();
        setStatement(new ParsedStatement(sql, statementContext, connection.exceptionFactory));
    }

    protected void setStatement(ParsedStatement sqlStatement) throws SQLException
    {
        parsedSql = sqlStatement;
    }

    public ParsedStatement getStatementInfo()
    {
        return parsedSql;
    }

    /**
     * Forgets the results of the last execution.
     */
    public void clearResults() throws SQLException
    {
        bulkLoadFailureReason = null;
    }

    public int getFetchSize()
    {
        return fetchSize;
    }

    public void setFetchSize(int rows)
    {
        fetchSize = rows;
    }

    public int getCursorEmulation()
    {
        return cursorEmulation;
    }

    /*
     * Hooks of the driver.
     */

    public abstract void setConnection(ConnectionContext connectionContext);

    public abstract void close() throws SQLException;

    /**
     * Sends a cancel to the server. mode 0 cancels only a statement left running on purpose
     * (a trace); any other mode cancels the running request.
     *
     * @return true when a cancel was sent
     */
    public abstract boolean cancel(int mode) throws SQLException;

    /** how the escapes of sql are to be translated */
    public abstract int getEscapeMode(String sql);

    /** marks the statement as prepared: executions reuse the server's plan */
    public abstract void setPrepared() throws SQLException;

    public abstract void execute() throws SQLException;

    /** runs every ParameterSet of parameterSets; the counts come from getBatchUpdateCounts */
    public abstract void executeBatch() throws SQLException;

    public abstract int[] getBatchUpdateCounts() throws SQLException;

    public abstract boolean hasPendingMetadata() throws SQLException;

    /**
     * Describes the columns of the current result, or of the result the statement would give
     * before it was run. columns, when given, get their data types from the description.
     */
    public abstract ColumnDescriptors getResultMetadata(ColumnDescriptors columns) throws SQLException;

    /** reads on to the next result: 1 none left, 2 a result set, 3 an update count */
    public abstract int getNextResultType() throws SQLException;

    public abstract ColumnDescriptors getGeneratedKeysMetadata() throws SQLException;

    public abstract ResultColumnBase getGeneratedKeys() throws SQLException;

    public abstract ResultColumnBase createResultCursor(int kind);

    public abstract ResultColumnBase createResultCursor();

    public abstract int getCursorType();

    public abstract int getUpdateCount() throws SQLException;

    /** true when a result set of this type is served by a server cursor */
    public abstract boolean isServerCursorType(int resultSetType);

    public abstract boolean usesServerCursors();

    public abstract boolean supportsMultipleResults();

    /** reads and drops what is left of this statement's results */
    public abstract void discardResults() throws SQLException;

    public abstract BulkLoadHandler getBulkLoader();

    public abstract boolean isTraceActive();
}
