/*
 * Declares a single factory for the driver's connection, statement, result-set, metadata, row and
 * wrapper objects and its error factories, reached by callers such as BaseDriver through
 * DriverUtils.creator. BaseDriver first calls createErrorFactory and then createErrorFactoryFor
 * with that result's messages and vendor-code flag.
 */
package adobe.jdbc.sqlserverbase;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public interface BaseClassCreator {
    public static final String footprint = "$Revision: #1 $";

    // BaseConnection
    public BaseConnection getConnection();

    public adobe.jdbcx.sqlserverbase.DataSourceConnection createSession(
            adobe.jdbcx.sqlserverbase.DataSourceContext source,
            BaseConnection connection) throws SQLException;

    // CallableStatement classes
    public CallableStatementLegacy createStatement(BaseConnection con, String sql, int type,
            int concurrency, int holdability) throws SQLException;

    /**
     * Takes the CallableStatementLegacy that createStatement returns. createResultSetWrapper pairs
     * with createResultSet in the same way.
     */
    public CallableStatementV4 createStatementWrapper(CallableStatementLegacy statement,
            WrapperContext context);

    public ConnectionWrapper wrapConnection(Connection connection);

    /**
     * BaseDriver.printVersion passes a null context here and only reads the driver version from
     * the result, so implementations can receive a null context.
     */
    public BaseDatabaseMetaData createDatabaseMetaData(BaseConnection connection,
            MetaDataContext context) throws SQLException;

    public ParameterSetWrapper createTypeMap(ParameterSet parameters);

    /**
     * Takes the same type, concurrency and holdability trio as createStatement and
     * createRowSource. The generated-key request comes as a flag, a ResultSetConfig and an array
     * of column names.
     */
    public ResultSetLegacy createResultSet(BaseConnection con, String sql, int type,
            int concurrency, int holdability, boolean returnGeneratedKeys,
            ResultSetConfig keyColumnIndexes, String[] keyColumnNames) throws SQLException;

    public ResultSetLegacyWrapper createResultSetWrapper(ResultSetLegacy resultSet,
            WrapperContext context);

    public RowReader createRowReader(RowSource statement, ResultSetConfig config,
            ResultColumnBase source) throws SQLException;

    public ValueConverter createValueConverter(Object value, ExceptionGenerator errorFactory);

    public RowSource createRowSource(BaseConnection connection, int type, int concurrency,
            int holdability) throws SQLException;

    // base wrapper classes
    public adobe.jdbcx.sqlserverbase.CallableStatementWrapper createCallableWrapper(
            adobe.jdbcx.sqlserverbase.PooledConnectionWrapper connectionWrapper,
            CallableStatement statement);

    /**
     * Returns the PooledConnectionWrapper that most of the wrapper methods below take. Its
     * ConnectionHandle argument is the type that createConnectionWrapper returns.
     */
    public adobe.jdbcx.sqlserverbase.PooledConnectionWrapper createParameterSet(
            adobe.jdbcx.sqlserverbase.ConnectionHandle connectionWrapper,
            ExceptionGenerator errorFactory);

    public adobe.jdbcx.sqlserverbase.ConnectionHandle createConnectionWrapper(
            BaseConnection connection);

    public adobe.jdbcx.sqlserverbase.MetaDataWrapper createMetaDataWrapper(
            DatabaseMetaData metaData,
            adobe.jdbcx.sqlserverbase.PooledConnectionWrapper connectionWrapper);

    public adobe.jdbcx.sqlserverbase.JdbcWrapperBase createPreparedWrapper(
            adobe.jdbcx.sqlserverbase.PooledConnectionWrapper connectionWrapper,
            PreparedStatement statement);

    /**
     * Unlike createResultSetReader, it also takes a StatementWrapper, the type that
     * createStatementReader returns.
     */
    public adobe.jdbcx.sqlserverbase.ResultSetWrapper createResultSetHandler(
            adobe.jdbcx.sqlserverbase.StatementWrapper statementWrapper, ResultSet resultSet,
            adobe.jdbcx.sqlserverbase.PooledConnectionWrapper connectionWrapper)
            throws SQLException;

    public adobe.jdbcx.sqlserverbase.ResultSetWrapper createResultSetReader(ResultSet resultSet,
            adobe.jdbcx.sqlserverbase.PooledConnectionWrapper connectionWrapper)
            throws SQLException;

    public adobe.jdbcx.sqlserverbase.StatementWrapper createStatementReader(
            adobe.jdbcx.sqlserverbase.PooledConnectionWrapper connectionWrapper,
            Statement statement);

    // methods that create driver-specific classes
    public ExceptionGenerator createErrorFactory(String driverName) throws SQLException;

    /**
     * BaseDriver calls this on each connect, passing the messages and flag of the factory it
     * cached from createErrorFactory.
     */
    public ExceptionGenerator createErrorFactoryFor(BaseMessages messages, boolean returnVendorCode)
            throws SQLException;
}
