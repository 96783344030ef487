/*
 * Holds one row's four public column values, read by RowColumnAccessor.
 */
package adobe.jdbc.sqlserverbase;

public class RowData {

private static String footprint = "$Revision: #1 $";

public String name;
public Integer number;
public String label;
public String remarks;
    
}
