/*
 * BaseDriver calls parseUrl with null properties to test only whether it accepts a URL, and with
 * LoginProperties to have them filled in.
 */
package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;

public interface BaseURLParser {
    public static final String footprint = "$Revision: #1 $";
    public boolean parseUrl(String driverName,
                            String url,
                            LoginProperties loginProperties) throws SQLException;

}
