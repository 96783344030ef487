/*
 * Answers database-metadata calls for a pooled connection by forwarding them to the driver's
 * DatabaseMetaData held in metaData. The constructor reads the driver's version numbers and
 * registers the wrapper with its PooledConnectionWrapper as a dependent; release or invalidate
 * later set metaData to null. Each delegating method dereferences that field inside a try block.
 * For a released wrapper, the resulting NullPointerException becomes exception 6009 from the
 * connection's exception factory. A driver SQLException is first handed to notifyError and then
 * rethrown unchanged. Result sets pass through wrap so the caller gets a reader bound to the
 * pooled connection, and getConnection answers with the pooled connection itself.
 */
package adobe.jdbcx.sqlserverbase;

import adobe.jdbc.extensions.ExtDatabaseMetaData;
import adobe.jdbc.sqlserverbase.DriverUtils;
import adobe.jdbc.sqlserverbase.TypeCasts;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * The DatabaseMetaData of a logical pooled connection, over the driver's. Each method calls the
 * wrapped metadata, as in ResultSetWrapper; the result sets it returns are wrapped by the class
 * creator (createResultSetReader), and getConnection gives the logical connection.
 */
public class MetaDataWrapper implements DatabaseMetaData, ExtDatabaseMetaData, BaseDependent
{
    private static String footprint = "$Revision: #1 $";

    /** null after release() */
    protected DatabaseMetaData metaData;

    /**
     * Owner of this wrapper. It receives the addDependent registration, builds the 6009 exception,
     * is told of each driver SQLException through notifyError, binds wrapped result sets, and is
     * what getConnection returns. Nothing here reassigns it, so it stays usable after release().
     */
    protected PooledConnectionWrapper pooledConnection;

    /** the driver's version, which a closed wrapper gives too: these calls throw no SQLException */
    private final int driverMajorVersion;

    /**
     * Read in the same constructor step as the major number, so both fields describe the same
     * driver metadata object; being final, neither can change afterwards.
     */
    private final int driverMinorVersion;

    /**
     * The metadata argument must not be null: its version getters run at once, so a null argument
     * fails here with a plain NullPointerException rather than later as 6009. Registration with
     * the pooled connection comes last, so every field is already set before the connection holds
     * a reference to this wrapper.
     */
    public MetaDataWrapper(DatabaseMetaData metaData, PooledConnectionWrapper pooledConnection)
    {
        this.metaData = metaData;
        // getDriverMajorVersion and getDriverMinorVersion declare no SQLException, so they cannot
        // use the try/catch pattern of the other methods; reading them now is what lets them
        // answer after metaData is nulled.
        this.driverMajorVersion = metaData.getDriverMajorVersion();
        this.driverMinorVersion = metaData.getDriverMinorVersion();
        this.pooledConnection = pooledConnection;
        // Hands this wrapper to the pooled connection, which can then reach it through the release
        // and invalidate hooks below.
        pooledConnection.addDependent(this);
    }

    /**
     * Drops the reference to the underlying metadata; the logical connection was closed.
     */
    public void release()
    {
        // Only the driver metadata is dropped; pooledConnection stays set, so closedException and
        // notifyError still have an owner to call. A second call just assigns null again.
        metaData = null;
    }

    public void invalidate()
    {
        // Treats invalidation exactly like release: afterwards each delegating method reports
        // 6009, while the cached driver version getters keep answering.
        release();
    }

    public Object getDependency()
    {
        // Reports the pooled connection passed to the constructor, the same object this wrapper
        // registered itself with through addDependent.
        return pooledConnection;
    }

    /**
     * The exception for a call on a released wrapper (6009, object closed).
     */
    protected SQLException closedException()
    {
        // Builds a new exception on each call through the pooled connection's exception factory,
        // so callers never share one exception instance.
        return pooledConnection.getExceptions().createException(6009);
    }

    private ResultSet wrap(ResultSet resultSet) throws SQLException
    {
        // A null driver result stays null instead of going to the creator. Any other result set is
        // replaced by the reader that the shared DriverUtils.creator builds for the pooled
        // connection. An SQLException from the creator reaches the calling method's catch and goes
        // through notifyError like a driver error.
        return resultSet == null ? null
                : DriverUtils.creator.createResultSetReader(resultSet, pooledConnection);
    }

    /**
     * The logical connection, not the driver's.
     */
    public Connection getConnection() throws SQLException
    {
        // The driver's connection is fetched and discarded: the call makes a released wrapper fail
        // with 6009 and sends a driver error to notifyError. A successful call hands back the
        // pooled connection, not the driver's.
        try { metaData.getConnection(); return pooledConnection; }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }
    /**
     * Pattern shared by the delegating methods below. With metaData set, the driver's boolean is
     * returned as is. After release(), the dereference throws NullPointerException and the caller
     * sees 6009 instead. If the driver throws SQLException, notifyError runs first and the same
     * exception object is rethrown, so its SQLState and error code are unchanged.
     */
    public boolean allProceduresAreCallable() throws SQLException
    {
        try { return metaData.allProceduresAreCallable(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * A released wrapper throws 6009 rather than returning false, so a caller cannot mistake a
     * closed wrapper for a negative answer.
     */
    public boolean allTablesAreSelectable() throws SQLException
    {
        try { return metaData.allTablesAreSelectable(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Forwarded without arguments; the wrapper does not adjust the driver's answer for pooling.
     */
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException
    {
        try { return metaData.autoCommitFailureClosesAllResultSets(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * A driver SQLException reaches notifyError before it propagates, so the pooled connection
     * hears of it even if the caller later swallows the exception.
     */
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException
    {
        try { return metaData.dataDefinitionCausesTransactionCommit(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Plain forward of the driver's flag; nothing is cached, so each call asks the driver again.
     */
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException
    {
        try { return metaData.dataDefinitionIgnoredInTransactions(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * The result-set type constant goes straight to the driver with no range check here; an
     * unexpected value is for the driver to reject or answer.
     */
    public boolean deletesAreDetected(int type) throws SQLException
    {
        try { return metaData.deletesAreDetected(type); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Read from the driver on each call, like getMaxRowSize; the two answers are not combined or
     * cached here.
     */
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException
    {
        try { return metaData.doesMaxRowSizeIncludeBlobs(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * As everywhere in this class, the NullPointerException catch also covers one raised inside
     * the driver call, which the caller would then see as 6009.
     */
    public boolean generatedKeyAlwaysReturned() throws SQLException
    {
        try { return metaData.generatedKeyAlwaysReturned(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * All four patterns are forwarded unmodified, null included. The driver's result set goes
     * through wrap, so the caller receives a reader bound to the pooled connection rather than the
     * driver's own result set.
     */
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException
    {
        try { return wrap(metaData.getAttributes(catalog, schemaPattern, typeNamePattern, attributeNamePattern)); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * scope and nullable reach the driver as given; the returned result set is wrapped, and a null
     * one is returned as null.
     */
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException
    {
        try { return wrap(metaData.getBestRowIdentifier(catalog, schema, table, scope, nullable)); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * String results are not wrapped: the driver's string reference is returned directly.
     */
    public String getCatalogSeparator() throws SQLException
    {
        try { return metaData.getCatalogSeparator(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Only ResultSet results go through wrap; this text comes back exactly as the driver produced
     * it.
     */
    public String getCatalogTerm() throws SQLException
    {
        try { return metaData.getCatalogTerm(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * wrap runs inside the try, so a failure while building the reader is reported through
     * notifyError just like a driver failure.
     */
    public ResultSet getCatalogs() throws SQLException
    {
        try { return wrap(metaData.getCatalogs()); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * The property rows come back through the wrapping reader, tied to the pooled connection.
     */
    public ResultSet getClientInfoProperties() throws SQLException
    {
        try { return wrap(metaData.getClientInfoProperties()); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * table is an exact name while columnNamePattern is a pattern in the JDBC signature; the
     * wrapper forwards both untouched.
     */
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException
    {
        try { return wrap(metaData.getColumnPrivileges(catalog, schema, table, columnNamePattern)); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Four filters forwarded in order; for example getColumns(null, "app", "T%", null) reaches the
     * driver with exactly those values, and its rows come back through the wrapping reader.
     */
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException
    {
        try { return wrap(metaData.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern)); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Six arguments, the parent triple first and the foreign triple second, forwarded in the same
     * order; swapping them here would reverse the key relationship reported.
     */
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException
    {
        try { return wrap(metaData.getCrossReference(parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable)); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Unlike the driver version, the database version is not cached, so a released wrapper throws
     * 6009 here while getDriverMajorVersion still answers.
     */
    public int getDatabaseMajorVersion() throws SQLException
    {
        try { return metaData.getDatabaseMajorVersion(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Fetched live like the major number, so it is unavailable once metaData is null.
     */
    public int getDatabaseMinorVersion() throws SQLException
    {
        try { return metaData.getDatabaseMinorVersion(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * The product name is asked of the driver each time; nothing here stores it across release().
     */
    public String getDatabaseProductName() throws SQLException
    {
        try { return metaData.getDatabaseProductName(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live forward of the product version string; 6009 after release.
     */
    public String getDatabaseProductVersion() throws SQLException
    {
        try { return metaData.getDatabaseProductVersion(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * The driver's isolation constant, one of the Connection.TRANSACTION_* values, is returned
     * with no mapping here.
     */
    public int getDefaultTransactionIsolation() throws SQLException
    {
        try { return metaData.getDefaultTransactionIsolation(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Reads the cached field, never metaData, so it neither throws 6009 nor calls notifyError.
     */
    public int getDriverMajorVersion()
    {
        return driverMajorVersion;
    }

    /**
     * Cached twin of the major number: for a driver that reported 4.2 at construction, this
     * returns 2 both before and after release().
     */
    public int getDriverMinorVersion()
    {
        return driverMinorVersion;
    }

    /**
     * The driver name is not cached, unlike the numeric driver version, so this call fails with
     * 6009 once the wrapper is released.
     */
    public String getDriverName() throws SQLException
    {
        try { return metaData.getDriverName(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * A released wrapper can still report the numeric driver version through the cached fields,
     * but not this string, which needs a live call.
     */
    public String getDriverVersion() throws SQLException
    {
        try { return metaData.getDriverVersion(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * catalog, schema and table are exact names passed unchanged; the exported-key rows are
     * wrapped before they are returned.
     */
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException
    {
        try { return wrap(metaData.getExportedKeys(catalog, schema, table)); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Returned as the driver gives it; no trimming or null replacement happens here.
     */
    public String getExtraNameCharacters() throws SQLException
    {
        try { return metaData.getExtraNameCharacters(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Function and column patterns are forwarded raw; the rows are wrapped against the pooled
     * connection.
     */
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException
    {
        try { return wrap(metaData.getFunctionColumns(catalog, schemaPattern, functionNamePattern, columnNamePattern)); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Pattern arguments go to the driver untouched, and its result set, if not null, is replaced
     * by the wrapping reader.
     */
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException
    {
        try { return wrap(metaData.getFunctions(catalog, schemaPattern, functionNamePattern)); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * The quote string comes straight from the driver on each call.
     */
    public String getIdentifierQuoteString() throws SQLException
    {
        try { return metaData.getIdentifierQuoteString(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Same wrap and error path as getExportedKeys, with the same three exact-name arguments.
     */
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException
    {
        try { return wrap(metaData.getImportedKeys(catalog, schema, table)); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * unique and approximate are forwarded as given; the wrapper neither validates nor defaults
     * them.
     */
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException
    {
        try { return wrap(metaData.getIndexInfo(catalog, schema, table, unique, approximate)); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * The driver's JDBC level is fetched on each call and is not cached like the driver version,
     * so it needs an unreleased wrapper.
     */
    public int getJDBCMajorVersion() throws SQLException
    {
        try { return metaData.getJDBCMajorVersion(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live forward like getJDBCMajorVersion; throws 6009 after release().
     */
    public int getJDBCMinorVersion() throws SQLException
    {
        try { return metaData.getJDBCMinorVersion(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Limit getters from here to getMaxUserNameLength share one shape: the driver's int is
     * returned unchanged, so a value of 0 keeps whatever meaning the driver gives it, and the
     * wrapper never substitutes a default.
     */
    public int getMaxBinaryLiteralLength() throws SQLException
    {
        try { return metaData.getMaxBinaryLiteralLength(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Driver's limit returned directly; an SQLException is reported to the pool first.
     */
    public int getMaxCatalogNameLength() throws SQLException
    {
        try { return metaData.getMaxCatalogNameLength(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live forward of the character-literal limit.
     */
    public int getMaxCharLiteralLength() throws SQLException
    {
        try { return metaData.getMaxCharLiteralLength(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Column-name limit straight from the driver.
     */
    public int getMaxColumnNameLength() throws SQLException
    {
        try { return metaData.getMaxColumnNameLength(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Forwarded with no arguments; 6009 once released.
     */
    public int getMaxColumnsInGroupBy() throws SQLException
    {
        try { return metaData.getMaxColumnsInGroupBy(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Index column limit as the driver reports it.
     */
    public int getMaxColumnsInIndex() throws SQLException
    {
        try { return metaData.getMaxColumnsInIndex(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * ORDER BY column limit, unmodified.
     */
    public int getMaxColumnsInOrderBy() throws SQLException
    {
        try { return metaData.getMaxColumnsInOrderBy(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Select-list column limit, unmodified.
     */
    public int getMaxColumnsInSelect() throws SQLException
    {
        try { return metaData.getMaxColumnsInSelect(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Table column limit straight from the driver.
     */
    public int getMaxColumnsInTable() throws SQLException
    {
        try { return metaData.getMaxColumnsInTable(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Reports the driver's connection limit for the database, not anything about this pool; the
     * wrapper passes it through untouched.
     */
    public int getMaxConnections() throws SQLException
    {
        try { return metaData.getMaxConnections(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Cursor-name limit, live call.
     */
    public int getMaxCursorNameLength() throws SQLException
    {
        try { return metaData.getMaxCursorNameLength(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Index length limit, live call.
     */
    public int getMaxIndexLength() throws SQLException
    {
        try { return metaData.getMaxIndexLength(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * The only long-valued getter in this class; the value passes through without narrowing to
     * int.
     */
    public long getMaxLogicalLobSize() throws SQLException
    {
        try { return metaData.getMaxLogicalLobSize(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Procedure-name limit straight from the driver.
     */
    public int getMaxProcedureNameLength() throws SQLException
    {
        try { return metaData.getMaxProcedureNameLength(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Driver's row-size limit, read fresh each call.
     */
    public int getMaxRowSize() throws SQLException
    {
        try { return metaData.getMaxRowSize(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Schema-name limit, unmodified.
     */
    public int getMaxSchemaNameLength() throws SQLException
    {
        try { return metaData.getMaxSchemaNameLength(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Statement-length limit, unmodified.
     */
    public int getMaxStatementLength() throws SQLException
    {
        try { return metaData.getMaxStatementLength(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Reports the driver's statement limit; the wrapper neither counts nor enforces statements.
     */
    public int getMaxStatements() throws SQLException
    {
        try { return metaData.getMaxStatements(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Table-name limit straight from the driver.
     */
    public int getMaxTableNameLength() throws SQLException
    {
        try { return metaData.getMaxTableNameLength(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Table count limit for a select, unmodified.
     */
    public int getMaxTablesInSelect() throws SQLException
    {
        try { return metaData.getMaxTablesInSelect(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Last of the limit getters; same pass-through shape.
     */
    public int getMaxUserNameLength() throws SQLException
    {
        try { return metaData.getMaxUserNameLength(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * The driver's function list string is returned as is; no parsing happens here.
     */
    public String getNumericFunctions() throws SQLException
    {
        try { return metaData.getNumericFunctions(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Exact catalog, schema and table names forwarded; the key rows are wrapped.
     */
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException
    {
        try { return wrap(metaData.getPrimaryKeys(catalog, schema, table)); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Procedure and column patterns forwarded raw; wrapped result.
     */
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException
    {
        try { return wrap(metaData.getProcedureColumns(catalog, schemaPattern, procedureNamePattern, columnNamePattern)); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Term string straight from the driver.
     */
    public String getProcedureTerm() throws SQLException
    {
        try { return metaData.getProcedureTerm(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Pattern arguments unchanged; the procedure rows come back through wrap.
     */
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException
    {
        try { return wrap(metaData.getProcedures(catalog, schemaPattern, procedureNamePattern)); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Four filters forwarded in order; the pseudo-column rows are wrapped.
     */
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException
    {
        try { return wrap(metaData.getPseudoColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern)); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Holdability constant passed straight from the driver.
     */
    public int getResultSetHoldability() throws SQLException
    {
        try { return metaData.getResultSetHoldability(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Returns the driver's RowIdLifetime enum constant; only ResultSet values are wrapped, so this
     * one is not.
     */
    public RowIdLifetime getRowIdLifetime() throws SQLException
    {
        try { return metaData.getRowIdLifetime(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Keyword list string returned exactly as the driver builds it.
     */
    public String getSQLKeywords() throws SQLException
    {
        try { return metaData.getSQLKeywords(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * The driver's SQLState convention constant, unmapped.
     */
    public int getSQLStateType() throws SQLException
    {
        try { return metaData.getSQLStateType(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Schema term string, live call.
     */
    public String getSchemaTerm() throws SQLException
    {
        try { return metaData.getSchemaTerm(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Neither getSchemas overload calls the other: each reaches the matching driver overload and
     * wraps its result.
     */
    public ResultSet getSchemas() throws SQLException
    {
        try { return wrap(metaData.getSchemas()); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * catalog and schemaPattern are forwarded as given, null included; the rows are wrapped.
     */
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException
    {
        try { return wrap(metaData.getSchemas(catalog, schemaPattern)); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * The pattern arguments of this class's result-set methods are forwarded raw, so any escaping
     * with this string is left to the caller.
     */
    public String getSearchStringEscape() throws SQLException
    {
        try { return metaData.getSearchStringEscape(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * String function list passed through unchanged.
     */
    public String getStringFunctions() throws SQLException
    {
        try { return metaData.getStringFunctions(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Pattern arguments forwarded; the super-table rows are wrapped.
     */
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException
    {
        try { return wrap(metaData.getSuperTables(catalog, schemaPattern, tableNamePattern)); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Same path as getSuperTables, for types.
     */
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException
    {
        try { return wrap(metaData.getSuperTypes(catalog, schemaPattern, typeNamePattern)); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * System function list passed through unchanged.
     */
    public String getSystemFunctions() throws SQLException
    {
        try { return metaData.getSystemFunctions(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Patterns forwarded raw; the privilege rows are wrapped.
     */
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException
    {
        try { return wrap(metaData.getTablePrivileges(catalog, schemaPattern, tableNamePattern)); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * No arguments; the table-type rows come back through wrap.
     */
    public ResultSet getTableTypes() throws SQLException
    {
        try { return wrap(metaData.getTableTypes()); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * The types array is passed as the caller's own reference, not copied, and a null array
     * reaches the driver as null.
     */
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException
    {
        try { return wrap(metaData.getTables(catalog, schemaPattern, tableNamePattern, types)); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Time and date function list passed through unchanged.
     */
    public String getTimeDateFunctions() throws SQLException
    {
        try { return metaData.getTimeDateFunctions(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Type rows from the driver are wrapped before they are returned.
     */
    public ResultSet getTypeInfo() throws SQLException
    {
        try { return wrap(metaData.getTypeInfo()); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * As with getTables, the int[] of type codes reaches the driver as the caller's own array.
     */
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException
    {
        try { return wrap(metaData.getUDTs(catalog, schemaPattern, typeNamePattern, types)); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * The URL string comes from the driver's metadata on each call.
     */
    public String getURL() throws SQLException
    {
        try { return metaData.getURL(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * The user name is asked of the driver, not of the pooled connection.
     */
    public String getUserName() throws SQLException
    {
        try { return metaData.getUserName(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Exact names forwarded; the version-column rows are wrapped.
     */
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException
    {
        try { return wrap(metaData.getVersionColumns(catalog, schema, table)); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Result-set type constant passed unchanged, as in deletesAreDetected.
     */
    public boolean insertsAreDetected(int type) throws SQLException
    {
        try { return metaData.insertsAreDetected(type); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Driver flag returned as is.
     */
    public boolean isCatalogAtStart() throws SQLException
    {
        try { return metaData.isCatalogAtStart(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Reports the driver's read-only answer; the wrapper keeps no read-only state of its own.
     */
    public boolean isReadOnly() throws SQLException
    {
        try { return metaData.isReadOnly(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Plain forward of the locator flag.
     */
    public boolean locatorsUpdateCopy() throws SQLException
    {
        try { return metaData.locatorsUpdateCopy(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Driver flag returned as is; 6009 after release.
     */
    public boolean nullPlusNonNullIsNull() throws SQLException
    {
        try { return metaData.nullPlusNonNullIsNull(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * The four null-sorting queries are separate driver calls; the wrapper does not derive one
     * from another.
     */
    public boolean nullsAreSortedAtEnd() throws SQLException
    {
        try { return metaData.nullsAreSortedAtEnd(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Independent live call, like nullsAreSortedAtEnd.
     */
    public boolean nullsAreSortedAtStart() throws SQLException
    {
        try { return metaData.nullsAreSortedAtStart(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Independent live call.
     */
    public boolean nullsAreSortedHigh() throws SQLException
    {
        try { return metaData.nullsAreSortedHigh(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Last of the null-sorting flags; same path.
     */
    public boolean nullsAreSortedLow() throws SQLException
    {
        try { return metaData.nullsAreSortedLow(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Each visibility query forwards the result-set type constant unchanged.
     */
    public boolean othersDeletesAreVisible(int type) throws SQLException
    {
        try { return metaData.othersDeletesAreVisible(type); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Type constant forwarded unchanged.
     */
    public boolean othersInsertsAreVisible(int type) throws SQLException
    {
        try { return metaData.othersInsertsAreVisible(type); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Type constant forwarded unchanged.
     */
    public boolean othersUpdatesAreVisible(int type) throws SQLException
    {
        try { return metaData.othersUpdatesAreVisible(type); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Own-change visibility, asked of the driver with the given type.
     */
    public boolean ownDeletesAreVisible(int type) throws SQLException
    {
        try { return metaData.ownDeletesAreVisible(type); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Type constant forwarded unchanged.
     */
    public boolean ownInsertsAreVisible(int type) throws SQLException
    {
        try { return metaData.ownInsertsAreVisible(type); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Type constant forwarded unchanged.
     */
    public boolean ownUpdatesAreVisible(int type) throws SQLException
    {
        try { return metaData.ownUpdatesAreVisible(type); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * The six identifier-case flags are separate driver calls; nothing here checks that they
     * agree.
     */
    public boolean storesLowerCaseIdentifiers() throws SQLException
    {
        try { return metaData.storesLowerCaseIdentifiers(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Quoted-identifier variant, live call.
     */
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException
    {
        try { return metaData.storesLowerCaseQuotedIdentifiers(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean storesMixedCaseIdentifiers() throws SQLException
    {
        try { return metaData.storesMixedCaseIdentifiers(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException
    {
        try { return metaData.storesMixedCaseQuotedIdentifiers(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean storesUpperCaseIdentifiers() throws SQLException
    {
        try { return metaData.storesUpperCaseIdentifiers(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Last identifier-case flag; same path.
     */
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException
    {
        try { return metaData.storesUpperCaseQuotedIdentifiers(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * The supports* queries from here on are plain boolean forwards with the shared null and
     * SQLException handling.
     */
    public boolean supportsANSI92EntryLevelSQL() throws SQLException
    {
        try { return metaData.supportsANSI92EntryLevelSQL(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsANSI92FullSQL() throws SQLException
    {
        try { return metaData.supportsANSI92FullSQL(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsANSI92IntermediateSQL() throws SQLException
    {
        try { return metaData.supportsANSI92IntermediateSQL(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsAlterTableWithAddColumn() throws SQLException
    {
        try { return metaData.supportsAlterTableWithAddColumn(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsAlterTableWithDropColumn() throws SQLException
    {
        try { return metaData.supportsAlterTableWithDropColumn(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Reports the driver's batch support; the wrapper adds no batching of its own.
     */
    public boolean supportsBatchUpdates() throws SQLException
    {
        try { return metaData.supportsBatchUpdates(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsCatalogsInDataManipulation() throws SQLException
    {
        try { return metaData.supportsCatalogsInDataManipulation(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException
    {
        try { return metaData.supportsCatalogsInIndexDefinitions(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException
    {
        try { return metaData.supportsCatalogsInPrivilegeDefinitions(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsCatalogsInProcedureCalls() throws SQLException
    {
        try { return metaData.supportsCatalogsInProcedureCalls(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsCatalogsInTableDefinitions() throws SQLException
    {
        try { return metaData.supportsCatalogsInTableDefinitions(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsColumnAliasing() throws SQLException
    {
        try { return metaData.supportsColumnAliasing(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * The no-argument overload stays separate from the typed one below; each reaches its own
     * driver method.
     */
    public boolean supportsConvert() throws SQLException
    {
        try { return metaData.supportsConvert(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Both type codes pass unchanged: supportsConvert(Types.INTEGER, Types.VARCHAR) asks the
     * driver about exactly that pair.
     */
    public boolean supportsConvert(int fromType, int toType) throws SQLException
    {
        try { return metaData.supportsConvert(fromType, toType); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsCoreSQLGrammar() throws SQLException
    {
        try { return metaData.supportsCoreSQLGrammar(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsCorrelatedSubqueries() throws SQLException
    {
        try { return metaData.supportsCorrelatedSubqueries(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException
    {
        try { return metaData.supportsDataDefinitionAndDataManipulationTransactions(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException
    {
        try { return metaData.supportsDataManipulationTransactionsOnly(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsDifferentTableCorrelationNames() throws SQLException
    {
        try { return metaData.supportsDifferentTableCorrelationNames(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsExpressionsInOrderBy() throws SQLException
    {
        try { return metaData.supportsExpressionsInOrderBy(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsExtendedSQLGrammar() throws SQLException
    {
        try { return metaData.supportsExtendedSQLGrammar(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsFullOuterJoins() throws SQLException
    {
        try { return metaData.supportsFullOuterJoins(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Driver answer only; the wrapper has no generated-key handling of its own.
     */
    public boolean supportsGetGeneratedKeys() throws SQLException
    {
        try { return metaData.supportsGetGeneratedKeys(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsGroupBy() throws SQLException
    {
        try { return metaData.supportsGroupBy(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsGroupByBeyondSelect() throws SQLException
    {
        try { return metaData.supportsGroupByBeyondSelect(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsGroupByUnrelated() throws SQLException
    {
        try { return metaData.supportsGroupByUnrelated(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsIntegrityEnhancementFacility() throws SQLException
    {
        try { return metaData.supportsIntegrityEnhancementFacility(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsLikeEscapeClause() throws SQLException
    {
        try { return metaData.supportsLikeEscapeClause(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsLimitedOuterJoins() throws SQLException
    {
        try { return metaData.supportsLimitedOuterJoins(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsMinimumSQLGrammar() throws SQLException
    {
        try { return metaData.supportsMinimumSQLGrammar(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsMixedCaseIdentifiers() throws SQLException
    {
        try { return metaData.supportsMixedCaseIdentifiers(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException
    {
        try { return metaData.supportsMixedCaseQuotedIdentifiers(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsMultipleOpenResults() throws SQLException
    {
        try { return metaData.supportsMultipleOpenResults(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsMultipleResultSets() throws SQLException
    {
        try { return metaData.supportsMultipleResultSets(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsMultipleTransactions() throws SQLException
    {
        try { return metaData.supportsMultipleTransactions(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsNamedParameters() throws SQLException
    {
        try { return metaData.supportsNamedParameters(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsNonNullableColumns() throws SQLException
    {
        try { return metaData.supportsNonNullableColumns(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException
    {
        try { return metaData.supportsOpenCursorsAcrossCommit(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException
    {
        try { return metaData.supportsOpenCursorsAcrossRollback(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException
    {
        try { return metaData.supportsOpenStatementsAcrossCommit(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException
    {
        try { return metaData.supportsOpenStatementsAcrossRollback(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsOrderByUnrelated() throws SQLException
    {
        try { return metaData.supportsOrderByUnrelated(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsOuterJoins() throws SQLException
    {
        try { return metaData.supportsOuterJoins(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsPositionedDelete() throws SQLException
    {
        try { return metaData.supportsPositionedDelete(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsPositionedUpdate() throws SQLException
    {
        try { return metaData.supportsPositionedUpdate(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsRefCursors() throws SQLException
    {
        try { return metaData.supportsRefCursors(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * type and concurrency constants are forwarded as a pair, unchanged.
     */
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException
    {
        try { return metaData.supportsResultSetConcurrency(type, concurrency); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Holdability constant forwarded unchanged.
     */
    public boolean supportsResultSetHoldability(int holdability) throws SQLException
    {
        try { return metaData.supportsResultSetHoldability(holdability); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Type constant forwarded unchanged.
     */
    public boolean supportsResultSetType(int type) throws SQLException
    {
        try { return metaData.supportsResultSetType(type); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsSavepoints() throws SQLException
    {
        try { return metaData.supportsSavepoints(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsSchemasInDataManipulation() throws SQLException
    {
        try { return metaData.supportsSchemasInDataManipulation(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsSchemasInIndexDefinitions() throws SQLException
    {
        try { return metaData.supportsSchemasInIndexDefinitions(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException
    {
        try { return metaData.supportsSchemasInPrivilegeDefinitions(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsSchemasInProcedureCalls() throws SQLException
    {
        try { return metaData.supportsSchemasInProcedureCalls(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsSchemasInTableDefinitions() throws SQLException
    {
        try { return metaData.supportsSchemasInTableDefinitions(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsSelectForUpdate() throws SQLException
    {
        try { return metaData.supportsSelectForUpdate(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Driver's sharding answer passed through; the wrapper does nothing for sharding.
     */
    public boolean supportsSharding() throws SQLException
    {
        try { return metaData.supportsSharding(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Reports the driver's statement pooling; this wrapper pools no statements.
     */
    public boolean supportsStatementPooling() throws SQLException
    {
        try { return metaData.supportsStatementPooling(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException
    {
        try { return metaData.supportsStoredFunctionsUsingCallSyntax(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsStoredProcedures() throws SQLException
    {
        try { return metaData.supportsStoredProcedures(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsSubqueriesInComparisons() throws SQLException
    {
        try { return metaData.supportsSubqueriesInComparisons(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsSubqueriesInExists() throws SQLException
    {
        try { return metaData.supportsSubqueriesInExists(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsSubqueriesInIns() throws SQLException
    {
        try { return metaData.supportsSubqueriesInIns(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsSubqueriesInQuantifieds() throws SQLException
    {
        try { return metaData.supportsSubqueriesInQuantifieds(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsTableCorrelationNames() throws SQLException
    {
        try { return metaData.supportsTableCorrelationNames(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * The isolation level constant is forwarded unchanged for the driver to judge.
     */
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException
    {
        try { return metaData.supportsTransactionIsolationLevel(level); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsTransactions() throws SQLException
    {
        try { return metaData.supportsTransactions(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsUnion() throws SQLException
    {
        try { return metaData.supportsUnion(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean supportsUnionAll() throws SQLException
    {
        try { return metaData.supportsUnionAll(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Type constant forwarded unchanged.
     */
    public boolean updatesAreDetected(int type) throws SQLException
    {
        try { return metaData.updatesAreDetected(type); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Live call.
     */
    public boolean usesLocalFilePerTable() throws SQLException
    {
        try { return metaData.usesLocalFilePerTable(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Last of the standard DatabaseMetaData forwards; same path.
     */
    public boolean usesLocalFiles() throws SQLException
    {
        try { return metaData.usesLocalFiles(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /*
     * ExtDatabaseMetaData
     */

    public int getClientApplicationNameLength() throws SQLException
    {
        // Each ExtDatabaseMetaData method casts metaData at call time. Casting a null reference
        // succeeds, so a released wrapper still reaches the dereference and reports 6009. A driver
        // metadata that lacks this interface would throw ClassCastException, which neither catch
        // handles.
        try { return ((ExtDatabaseMetaData)metaData).getClientApplicationNameLength(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Same cast-then-call path as getClientApplicationNameLength.
     */
    public int getClientHostNameLength() throws SQLException
    {
        try { return ((ExtDatabaseMetaData)metaData).getClientHostNameLength(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Cast-then-call; a released wrapper gives 6009.
     */
    public int getClientUserLength() throws SQLException
    {
        try { return ((ExtDatabaseMetaData)metaData).getClientUserLength(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Cast-then-call, driver value returned unchanged.
     */
    public int getClientAccountingInfoLength() throws SQLException
    {
        try { return ((ExtDatabaseMetaData)metaData).getClientAccountingInfoLength(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Cast-then-call, driver value returned unchanged.
     */
    public int getClientProgramIDLength() throws SQLException
    {
        try { return ((ExtDatabaseMetaData)metaData).getClientProgramIDLength(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Cast-then-call, driver value returned unchanged.
     */
    public int getClientActionLength() throws SQLException
    {
        try { return ((ExtDatabaseMetaData)metaData).getClientActionLength(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Cast-then-call, driver value returned unchanged.
     */
    public int getClientIDLength() throws SQLException
    {
        try { return ((ExtDatabaseMetaData)metaData).getClientIDLength(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Last extension getter; same cast, null and SQLException handling.
     */
    public int getClientModuleLength() throws SQLException
    {
        try { return ((ExtDatabaseMetaData)metaData).getClientModuleLength(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    /**
     * Tests the requested type against this wrapper, not against the driver's metadata, and does
     * not touch metaData, so it answers after release too.
     */
    public boolean isWrapperFor(Class<?> castTarget) throws SQLException
    {
        return TypeCasts.isInstance(castTarget, this);
    }

    @SuppressWarnings("unchecked")
    public <T> T unwrap(Class<T> castTarget) throws SQLException
    {
        // The cast is tried on this wrapper only; no attempt is made to reach the driver's
        // metadata through unwrap.
        Object result = TypeCasts.castOrNull(castTarget, this);
        // A null from castOrNull means the wrapper cannot be presented as the requested type, so
        // an SQLException with SQLState HY000 and the target's canonical name is thrown;
        // pooledConnection.notifyError is not called for it.
        if (result == null)
            throw new SQLException("Cannot unwrap object to class " + castTarget.getCanonicalName(), "HY000");
        return (T) result;
    }
}
