/*
 * Defines integer type-code constants for the driver's extensions as fixed literals, from negative
 * codes to 998, 999 and a cursor code.
 */
package adobe.jdbc.extensions;

//Class to store constant values

public class ExtTypes {
	
    final static String footprint = "$Revision: #3 $";

    public static final int NCHAR = -8;
    public static final int NVARCHAR = -9;
    public static final int NCLOB = -10;
    public static final int BYTESFORCHAR = 998;
    public static final int BYTESFORNCHAR = 999;
    public static final int CURSOR = -100008;

}
