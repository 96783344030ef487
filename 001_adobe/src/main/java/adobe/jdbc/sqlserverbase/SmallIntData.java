/*
 * Creates a BaseIntegerData for the given connection with the fixed code 5.
 */
package adobe.jdbc.sqlserverbase;

public class SmallIntData extends BaseIntegerData
{
    private static String footprint = "$Revision: #1 $";

    public SmallIntData(BaseConnection connection)
    {
        super(connection, 5);
    }
}
