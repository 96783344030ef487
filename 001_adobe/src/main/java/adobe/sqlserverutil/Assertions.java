package adobe.sqlserverutil;

/**
 * Internal consistency checks; a failed check is a driver bug and raises an Error.
 */
public final class Assertions
{
  private static String footprint = "$Revision: #1 $";
  
  private Assertions() {}
  
  public static void check(String message, boolean condition)
  {
    if (!condition) {
      throw new AssertionError(message);
    }
  }
}
