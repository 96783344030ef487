package adobe.jdbc.sqlserverbase;

/**
 * The context that the class creator hands to the wrappers of prepared and callable statements
 * (createStatementWrapper, createResultSetWrapper).
 */
public class WrapperContext
{
    private static String footprint = "$Revision: #1 $";
}
