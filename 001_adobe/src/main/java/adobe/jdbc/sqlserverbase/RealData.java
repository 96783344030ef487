/*
 * Creates a BaseRealData for the given connection with the fixed code 7.
 */
package adobe.jdbc.sqlserverbase;

public class RealData extends BaseRealData
{

    public RealData(BaseConnection connection)
    {
        super(connection, 7);
    }

    private static String footprint = "$Revision: #1 $";
}
