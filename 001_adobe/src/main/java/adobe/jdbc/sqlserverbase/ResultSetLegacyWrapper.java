package adobe.jdbc.sqlserverbase;

/**
 * Wraps a prepared statement for a statement pool (the class creator's createResultSetWrapper).
 */
public class ResultSetLegacyWrapper
{
    private static String footprint = "$Revision: #1 $";

    protected ResultSetLegacy statement;

    protected WrapperContext context;

    public ResultSetLegacyWrapper(ResultSetLegacy statement, WrapperContext context)
    {
        this.statement = statement;
        this.context = context;
    }
}
