package adobe.sqlserverutil;

/**
 * Finds a pattern in an array, starting at a 1-based position; returns the 1-based position of
 * the first match, or -1. An empty pattern matches at the start position.
 */
public class UtilStringSearch
  implements UtilSearchStrategy
{
  private static String footprint = "$Revision: #1 $";
  
  @Override
  public int findBytes(byte[] data, byte[] pattern, int position)
    throws BufferException
  {
    int last = data.length - pattern.length;
    for (int i = position - 1; i <= last; i++)
    {
      int j = 0;
      while ((j < pattern.length) && (data[(i + j)] == pattern[j])) {
        j++;
      }
      if (j == pattern.length) {
        return i + 1;
      }
    }
    return -1;
  }
  
  @Override
  public int findChars(char[] data, char[] pattern, int position)
    throws BufferException
  {
    int last = data.length - pattern.length;
    for (int i = position - 1; i <= last; i++)
    {
      int j = 0;
      while ((j < pattern.length) && (data[(i + j)] == pattern[j])) {
        j++;
      }
      if (j == pattern.length) {
        return i + 1;
      }
    }
    return -1;
  }
}
