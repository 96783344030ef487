package adobe.jdbc.sqlserverbase;

/**
 * Wraps a callable statement for a statement pool (the class creator's createStatementWrapper).
 */
public class CallableStatementV4
{
    private static String footprint = "$Revision: #1 $";

    protected CallableStatementLegacy statement;

    protected WrapperContext context;

    public CallableStatementV4(CallableStatementLegacy statement, WrapperContext context)
    {
        this.statement = statement;
        this.context = context;
    }
}
