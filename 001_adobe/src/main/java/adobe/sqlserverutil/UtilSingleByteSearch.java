package adobe.sqlserverutil;

/**
 * UtilSearchStrategy for a pattern of one byte or one char: a plain scan for it.
 */
public class UtilSingleByteSearch
  implements UtilSearchStrategy
{
  private static String footprint = "$Revision: #1 $";
  
  @Override
  public int findBytes(byte[] data, byte[] pattern, int position)
    throws BufferException
  {
    byte b = pattern[0];
    for (int i = position - 1; i < data.length; i++) {
      if (data[i] == b) {
        return i + 1;
      }
    }
    return -1;
  }
  
  @Override
  public int findChars(char[] data, char[] pattern, int position)
    throws BufferException
  {
    char c = pattern[0];
    for (int i = position - 1; i < data.length; i++) {
      if (data[i] == c) {
        return i + 1;
      }
    }
    return -1;
  }
}
