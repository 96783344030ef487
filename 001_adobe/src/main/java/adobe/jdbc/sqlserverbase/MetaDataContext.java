package adobe.jdbc.sqlserverbase;

/**
 * What a BaseDatabaseMetaData reads the database's answers from. BaseConnection.getMetaData
 * passes the connection's ImplDatabaseMetaData; BaseDriver.printVersion passes none, since the
 * driver version needs no connection.
 */
public abstract class MetaDataContext
{
    private static String footprint = "$Revision: #1 $";
}
