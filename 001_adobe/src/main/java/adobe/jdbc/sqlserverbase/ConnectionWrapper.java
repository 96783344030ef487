package adobe.jdbc.sqlserverbase;

import java.sql.Connection;

/**
 * Holds a connection handed to the class creator's wrapConnection.
 */
public class ConnectionWrapper
{
    private static String footprint = "$Revision: #1 $";

    protected Connection connection;

    public ConnectionWrapper(Connection connection)
    {
        this.connection = connection;
    }
}
