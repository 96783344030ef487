/*
 * Creates a BaseIntegerData for the given connection with the fixed code 4.
 */
package adobe.jdbc.sqlserverbase;

public class IntegerData extends BaseIntegerData
{
    private static String footprint = "$Revision: #1 $";

    public IntegerData(BaseConnection connection)
    {
        super(connection, 4);
    }
}
