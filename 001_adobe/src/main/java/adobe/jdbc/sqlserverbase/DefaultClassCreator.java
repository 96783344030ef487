/*
 * Default BaseClassCreator in which each method builds and returns a new instance from its
 * arguments, so callers get driver and wrapper objects through the creator instead of calling
 * constructors. No state is kept between calls. createResultSet, createRowReader and
 * createRowSource choose between a legacy class and a V4 subclass by the connection's
 * implementationLevel, where 0 selects legacy and any other value selects V4.
 * AlternateClassCreator extends this class and swaps in other wrapper types, and DriverUtils keeps
 * the chosen instance in its static creator field.
 */
package adobe.jdbc.sqlserverbase;

import adobe.jdbcx.sqlserverbase.CallableStatementWrapper;
import adobe.jdbcx.sqlserverbase.ConnectionHandle;
import adobe.jdbcx.sqlserverbase.DataSourceConnection;
import adobe.jdbcx.sqlserverbase.DataSourceContext;
import adobe.jdbcx.sqlserverbase.JdbcWrapperBase;
import adobe.jdbcx.sqlserverbase.MetaDataWrapper;
import adobe.jdbcx.sqlserverbase.ResultSetWrapper;
import adobe.jdbcx.sqlserverbase.PooledConnectionWrapper;
import adobe.jdbcx.sqlserverbase.StatementWrapper;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DefaultClassCreator implements BaseClassCreator {

    private static String footprint = "$Revision: #1 $";

        /**
         * Returns a bare connection. DriverUtils.createConnection fills in implConnection and
         * driverName afterwards, so the object is incomplete until then.
         */
        @Override
        public BaseConnection getConnection() {
            return new BaseConnection();
        }
        @Override
        public DataSourceConnection createSession(DataSourceContext dsc, BaseConnection conn) throws SQLException {
            return new DataSourceConnection(dsc, conn);
        }

        /**
         * The returned CallableStatementLegacy is the object that createStatementWrapper later
         * takes as input.
         */
        @Override
        public CallableStatementLegacy createStatement(BaseConnection conn, String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
            return new CallableStatementLegacy(conn,sql,resultSetType,resultSetConcurrency,resultSetHoldability);
        }

        @Override
        public CallableStatementV4 createStatementWrapper(CallableStatementLegacy ps, WrapperContext context) {
            return new CallableStatementV4(ps, context);
        }

        @Override
        public ConnectionWrapper wrapConnection(Connection conn) {
            return new ConnectionWrapper(conn);
        }

        @Override
        public BaseDatabaseMetaData createDatabaseMetaData(BaseConnection conn, MetaDataContext metaDataContext) throws SQLException {
            return new BaseDatabaseMetaData(conn, metaDataContext);
        }

        @Override
        public ParameterSetWrapper createTypeMap(ParameterSet parameterSet) {
            return new ParameterSetWrapper(parameterSet);
        }

        /**
         * ResultSetV4 is returned through the ResultSetLegacy return type, so it must be a subtype
         * and callers see one type either way.
         */
        @Override
        public ResultSetLegacy createResultSet(
                BaseConnection conn,
                String sql,
                int resultSetType,
                int resultSetConcurrency,
                int resultSetHoldability,
                boolean returnGeneratedKeys,
                ResultSetConfig keyColumnIndexes,
                String[] keyColumnNames) throws SQLException {
            // Only an exact 0 picks the legacy class. Any other level, negative values included,
            // gets the V4 class.
            if (conn.implementationLevel == 0) {
                return new ResultSetLegacy(
                        conn,
                        sql,
                        resultSetType,
                        resultSetConcurrency,
                        resultSetHoldability,
                        returnGeneratedKeys,
                        keyColumnIndexes,
                        keyColumnNames);
            } else {
                return new ResultSetV4(
                        conn,
                        sql,
                        resultSetType,
                        resultSetConcurrency,
                        resultSetHoldability,
                        returnGeneratedKeys,
                        keyColumnIndexes,
                        keyColumnNames);
            }
        }

        @Override
        public ResultSetLegacyWrapper createResultSetWrapper(ResultSetLegacy resultSet, WrapperContext context) {
            return new ResultSetLegacyWrapper(resultSet, context);
        }

        /**
         * The level is read from the row source's own connection. A reader and a source built with
         * createRowSource on the same connection therefore come out as the same generation.
         */
        @Override
        public RowReader createRowReader(RowSource source, ResultSetConfig config, ResultColumnBase base) throws SQLException {
            if (source.connection.implementationLevel == 0) {
                return new RowReader(source, config, base);
            } else {
                return new RowReaderV4(source, config, base);
            }
        }

        @Override
        public ValueConverter createValueConverter(Object obj, ExceptionGenerator exceptions) {
            return new ValueConverter(obj,exceptions);
        }

        /**
         * Follows the same level rule as createResultSet, so with level 1 this returns a
         * RowSourceV4 typed as RowSource.
         */
        @Override
        public RowSource createRowSource(BaseConnection connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
            if (connection.implementationLevel == 0) {
                return new RowSource(connection, resultSetType, resultSetConcurrency, resultSetHoldability);
            } else {
                return new RowSourceV4(connection, resultSetType, resultSetConcurrency, resultSetHoldability);
            }
        }

        @Override
        public CallableStatementWrapper createCallableWrapper(PooledConnectionWrapper session, CallableStatement statement) {
            return new CallableStatementWrapper(session, statement);
        }

        /**
         * Fully qualified because the return type sits in the jdbcx package. It wraps the base
         * connection in a handle, which createParameterSet later takes to build a
         * PooledConnectionWrapper.
         */
        @Override
        public adobe.jdbcx.sqlserverbase.ConnectionHandle createConnectionWrapper(BaseConnection connection) {
            return new adobe.jdbcx.sqlserverbase.ConnectionHandle(connection);
        }

        @Override
        public MetaDataWrapper createMetaDataWrapper(DatabaseMetaData metaData, PooledConnectionWrapper session) {
            return new MetaDataWrapper(metaData, session);
        }

        /**
         * Returns a PooledConnectionWrapper built from the handle and error factory.
         */
        @Override
        public PooledConnectionWrapper createParameterSet(ConnectionHandle handle, ExceptionGenerator errorFactory) {
            return new PooledConnectionWrapper(handle, errorFactory);
        }

        @Override
        public JdbcWrapperBase createPreparedWrapper(PooledConnectionWrapper session, PreparedStatement statement) {
            return new JdbcWrapperBase(session, statement);
        }

        @Override
        public ResultSetWrapper createResultSetHandler(StatementWrapper wrapper, ResultSet resultSet, PooledConnectionWrapper session) throws SQLException {
            return new ResultSetWrapper(wrapper, resultSet, session);
        }
        @Override
        public ResultSetWrapper createResultSetReader(ResultSet source, PooledConnectionWrapper session) throws SQLException {
            return new ResultSetWrapper(source, session);
        }

        @Override
        public StatementWrapper createStatementReader(PooledConnectionWrapper session, Statement statement) {
            return new StatementWrapper(session, statement);
        }

        /**
         * The driver name here is the same kind of string that DriverUtils.getDriverName extracts
         * from a driver's toString.
         */
        @Override
        public ExceptionGenerator createErrorFactory(String driverName) throws SQLException {
            return new ExceptionGenerator(driverName);
        }

        /**
         * Builds from an existing message set, and returnVendorCode is passed straight through.
         */
        @Override
        public ExceptionGenerator createErrorFactoryFor(BaseMessages messages, boolean returnVendorCode) throws SQLException {
            return new ExceptionGenerator(messages,returnVendorCode);
        }
}
