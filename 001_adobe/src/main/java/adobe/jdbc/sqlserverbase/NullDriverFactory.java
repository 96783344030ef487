/*
 * A DriverFactory that reports zero precision, scale and display width and returns null instead of
 * a codec. DateData and StringData pass its shared INSTANCE to createValue.
 */
package adobe.jdbc.sqlserverbase;

import java.util.Properties;

public class NullDriverFactory
    implements DriverFactory
{
    private static String footprint = "$Revision: #1 $";
    public static final NullDriverFactory INSTANCE = new NullDriverFactory();

    @Override
    public int getPrecision()
    {
        return 0;
    }

    @Override
    public int getScale()
    {
        return 0;
    }

    @Override
    public int getDisplayWidth()
    {
        return 0;
    }

    @Override
    public adobe.sqlserverutil.Codec createCodec(Properties properties)
    {
        return null;
    }
}
