package adobe.jdbcx.sqlserverbase;

import java.sql.DatabaseMetaData;

/**
 * The MetaDataWrapper that AlternateClassCreator makes.
 */
public class AlternateMetaDataWrapper extends MetaDataWrapper
{
    private static String footprint = "$Revision: #1 $";

    public AlternateMetaDataWrapper(DatabaseMetaData metaData,
            PooledConnectionWrapper pooledConnection)
    {
        super(metaData, pooledConnection);
    }
}
