/*
 * Creates a BaseFloatingData for the given connection with the fixed code 6.
 */
package adobe.jdbc.sqlserverbase;

public class FloatData extends BaseFloatingData
{
    private static String footprint = "$Revision: #1 $";

    public FloatData(BaseConnection connection)
    {
        super(connection, 6);
    }
}
