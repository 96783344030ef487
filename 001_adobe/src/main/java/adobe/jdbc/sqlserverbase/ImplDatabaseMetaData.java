package adobe.jdbc.sqlserverbase;

/**
 * The database-specific half of DatabaseMetaData, made by
 * ConnectionContext.createDatabaseMetaData. A driver extends it.
 */
public abstract class ImplDatabaseMetaData extends MetaDataContext
{
    private static String footprint = "$Revision: #1 $";
}
