/*
 * Subclasses BaseLocalMessages, adding only a revision footprint string.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserverbase.BaseLocalMessages;

public final class SQLServerLocalMessages extends BaseLocalMessages {


    private static String footprint="$Revision: #8 $";

}
