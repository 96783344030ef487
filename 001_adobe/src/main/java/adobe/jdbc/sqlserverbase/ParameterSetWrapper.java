package adobe.jdbc.sqlserverbase;

/**
 * The ParameterMetaData of a prepared statement, read from its ParameterSet.
 */
public class ParameterSetWrapper
{
    private static String footprint = "$Revision: #1 $";

    protected ParameterSet parameters;

    public ParameterSetWrapper(ParameterSet parameters)
    {
        this.parameters = parameters;
    }
}
