/*
 * Builds a description of a data source from the "DataSource" segment that extractSegment takes
 * from its string form, and creates a BaseConnection from that description.
 */
package adobe.jdbcx.sqlserverbase;

import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.DriverUtils;

class DataSourceUtil extends DriverUtils {
   private static String footprint = "$Revision: #1 $";

   protected static String describeSource(BaseDataSource source) {
      return extractSegment(source.toString(), "DataSource");
   }

   protected static BaseConnection connectionFor(BaseDataSource source) {
      return createConnection(describeSource(source));
   }
}
