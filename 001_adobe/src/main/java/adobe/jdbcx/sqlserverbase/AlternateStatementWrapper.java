package adobe.jdbcx.sqlserverbase;

import java.sql.Statement;

/**
 * The StatementWrapper that AlternateClassCreator makes.
 */
public class AlternateStatementWrapper extends StatementWrapper
{
    private static String footprint = "$Revision: #1 $";

    public AlternateStatementWrapper(PooledConnectionWrapper pooledConnection, Statement statement)
    {
        super(pooledConnection, statement);
    }
}
