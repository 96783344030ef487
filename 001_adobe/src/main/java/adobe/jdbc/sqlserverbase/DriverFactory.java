/*
 * Gives precision, scale and display width and builds a codec from properties; createValue calls
 * take one.
 */
package adobe.jdbc.sqlserverbase;

import java.util.Properties;

public interface DriverFactory
{

    public abstract int getPrecision();

    public abstract int getScale();

    public abstract int getDisplayWidth();

    public abstract adobe.sqlserverutil.Codec createCodec(Properties properties);
}
