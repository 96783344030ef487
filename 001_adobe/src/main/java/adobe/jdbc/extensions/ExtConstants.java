package adobe.jdbc.extensions;

//
// Definitions of constants for extensions
//
public class ExtConstants {

  final static String footprint = "$Revision: #1 $";
	
/**
 * Isolation level added to the java.sql.Connection TRANSACTION_* values (1, 2, 4, 8). 16 does not
 * collide with any of them.
 */
public static final int TRANSACTION_SNAPSHOT = 16;
}
