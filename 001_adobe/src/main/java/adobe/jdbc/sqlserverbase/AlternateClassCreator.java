/*
 * Subclass of DefaultClassCreator that overrides four factory methods so that the metadata, result
 * set and statement wrappers it returns are the Alternate variants. Every other object still comes
 * from the parent's implementations. DriverUtils installs this creator unless the
 * DDTEK.includeFinalizers system property equals "FALSE", ignoring case.
 */
package adobe.jdbc.sqlserverbase;

import adobe.jdbcx.sqlserverbase.AlternateMetaDataWrapper;
import adobe.jdbcx.sqlserverbase.AlternateResultSetWrapper;
import adobe.jdbcx.sqlserverbase.AlternateStatementWrapper;
import adobe.jdbcx.sqlserverbase.MetaDataWrapper;
import adobe.jdbcx.sqlserverbase.ResultSetWrapper;
import adobe.jdbcx.sqlserverbase.PooledConnectionWrapper;
import adobe.jdbcx.sqlserverbase.StatementWrapper;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class AlternateClassCreator extends adobe.jdbc.sqlserverbase.DefaultClassCreator {

    private static String footprint = "$Revision: #1 $";

    @Override
    public MetaDataWrapper createMetaDataWrapper(DatabaseMetaData metaData, PooledConnectionWrapper session) {
        return new AlternateMetaDataWrapper(metaData, session);
    }

    @Override
    public ResultSetWrapper createResultSetHandler(StatementWrapper wrapper, ResultSet resultSet, PooledConnectionWrapper session) throws SQLException {
        return new AlternateResultSetWrapper(wrapper, resultSet, session);
    }
    /**
     * Used when a result set is wrapped with no owning statement wrapper; the overload above also
     * passes the statement wrapper.
     */
    @Override
    public ResultSetWrapper createResultSetReader(ResultSet source, PooledConnectionWrapper session) throws SQLException {
        return new AlternateResultSetWrapper(source, session);
    }

    @Override
    public StatementWrapper createStatementReader(PooledConnectionWrapper session, Statement statement) {
        return new AlternateStatementWrapper(session, statement);
    }
}
