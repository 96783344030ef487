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

/**
 * Factory for the driver's concrete objects. DriverUtils installs either this class or
 * AlternateClassCreator as the shared creator.
 */
public class DefaultClassCreator implements BaseClassCreator {

    private static String footprint = "$Revision: #1 $";

        @Override
        public BaseConnection getConnection() {
            return new BaseConnection();
        }
        @Override
        public DataSourceConnection createSession(DataSourceContext dsc, BaseConnection conn) throws SQLException {
            return new DataSourceConnection(dsc, conn);
        }

        @Override
        public CallableStatementLegacy createStatement(BaseConnection conn, String sql, int a1, int a2, int a3) throws SQLException {
            return new CallableStatementLegacy(conn,sql,a1,a2,a3);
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

        @Override
        public ResultSetLegacy createResultSet(
                BaseConnection conn,
                String string,
                int eventType,
                int openType,
                int currencyOption,
                boolean autoClose,
                ResultSetConfig isolationLevel,
                String[] base64data) throws SQLException {
            // implementationLevel 0 selects the legacy class. Any other value selects ResultSetV4,
            // which is returned as a ResultSetLegacy.
            if (conn.implementationLevel == 0) {
                return new ResultSetLegacy(
                        conn,
                        string,
                        eventType,
                        openType,
                        currencyOption,
                        autoClose,
                        isolationLevel,
                        base64data);
            } else {
                return new ResultSetV4(
                        conn,
                        string,
                        eventType,
                        openType,
                        currencyOption,
                        autoClose,
                        isolationLevel,
                        base64data);
            }
        }

        @Override
        public ResultSetLegacyWrapper createResultSetWrapper(ResultSetLegacy resultSet, WrapperContext context) {
            return new ResultSetLegacyWrapper(resultSet, context);
        }

        @Override
        public RowReader createRowReader(RowSource source, ResultSetConfig config, ResultColumnBase base) throws SQLException {
            // The choice follows the source's connection: level 0 gives RowReader, and any other
            // level gives RowReaderV4.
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

        @Override
        public RowSource createRowSource(BaseConnection connection, int param1, int param2, int param3) throws SQLException {
            // Same level rule as createResultSet: level 0 gives RowSource, and any other level
            // gives RowSourceV4.
            if (connection.implementationLevel == 0) {
                return new RowSource(connection, param1, param2, param3);
            } else {
                return new RowSourceV4(connection, param1, param2, param3);
            }
        }

        @Override
        public CallableStatementWrapper createCallableWrapper(PooledConnectionWrapper session, CallableStatement statement) {
            return new CallableStatementWrapper(session, statement);
        }

        @Override
        public adobe.jdbcx.sqlserverbase.ConnectionHandle createConnectionWrapper(BaseConnection connection) {
            return new adobe.jdbcx.sqlserverbase.ConnectionHandle(connection);
        }

        @Override
        public MetaDataWrapper createMetaDataWrapper(DatabaseMetaData connection, PooledConnectionWrapper session) {
            return new MetaDataWrapper(connection, session);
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

        /**
         * Same wrapper type as createResultSetReader, but this one also receives the statement
         * wrapper.
         */
        @Override
        public ResultSetWrapper createResultSetHandler(StatementWrapper wrapper, ResultSet statement, PooledConnectionWrapper session) throws SQLException {
            return new ResultSetWrapper(wrapper, statement, session);
        }
        @Override
        public ResultSetWrapper createResultSetReader(ResultSet source, PooledConnectionWrapper session) throws SQLException {
            return new ResultSetWrapper(source, session);
        }

        @Override
        public StatementWrapper createStatementReader(PooledConnectionWrapper session, Statement statement) {
            return new StatementWrapper(session, statement);
        }

        @Override
        public ExceptionGenerator createErrorFactory(String vendor) throws SQLException {
            return new ExceptionGenerator(vendor);
        }

        /**
         * Builds from an existing message set, and loadMessages is passed straight through.
         */
        @Override
        public ExceptionGenerator createErrorFactoryFor(BaseMessages messages, boolean loadMessages) throws SQLException {
            return new ExceptionGenerator(messages,loadMessages);
        }
}
