/*
 * Adds nothing to UtilLocalMessages. BaseMessages loads its shared resource bundle into an
 * instance of this class.
 */
package adobe.jdbc.sqlserverbase;

import adobe.sqlserverutil.UtilLocalMessages;

public class BaseLocalMessages extends UtilLocalMessages {
    private static String footprint = "$Revision: #3 $";

}
