package adobe.jdbcx.sqlserverbase;

import adobe.jdbc.sqlserverbase.BaseConnection;

/**
 * Holds the physical connection under a pooled connection; the logical connections handed to
 * the application (PooledConnectionWrapper) reach the physical one through it.
 */
public class ConnectionHandle
{
    private static String footprint = "$Revision: #1 $";

    /** the physical connection */
    protected BaseConnection connection;

    public ConnectionHandle(BaseConnection connection)
    {
        this.connection = connection;
    }

    public BaseConnection getConnection()
    {
        return connection;
    }
}
