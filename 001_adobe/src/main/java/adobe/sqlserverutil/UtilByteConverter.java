package adobe.sqlserverutil;

/**
 * Chars to bytes in the two-bytes-per-char form the temp buffers keep: high byte first.
 */
public final class UtilByteConverter
{
  private static String footprint = "$Revision: #1 $";
  
  private UtilByteConverter() {}
  
  public static byte[] charsToBytes(char[] chars, int start, int count)
  {
    byte[] bytes = new byte[count << 1];
    for (int i = 0; i < count; i++)
    {
      char c = chars[(start + i)];
      bytes[(i << 1)] = ((byte)(c >>> 8));
      bytes[((i << 1) + 1)] = ((byte)c);
    }
    return bytes;
  }
}
