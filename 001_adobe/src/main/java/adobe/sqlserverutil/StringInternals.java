package adobe.sqlserverutil;

/**
 * The chars of a String as an array with an offset. Strings no longer share their char array, so
 * this is a copy and the offset is always 0.
 */
public final class StringInternals
{
  private static String footprint = "$Revision: #1 $";
  
  private StringInternals() {}
  
  public static char[] getValue(String str)
  {
    return str.toCharArray();
  }
  
  public static int getOffset(String str)
  {
    return 0;
  }
}
