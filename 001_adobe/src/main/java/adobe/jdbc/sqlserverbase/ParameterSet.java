package adobe.jdbc.sqlserverbase;

/**
 * The parameters of one execution of a prepared or callable statement. The class creator's
 * createTypeMap describes them (ParameterSetWrapper).
 */
public class ParameterSet
{
    private static String footprint = "$Revision: #1 $";
}
