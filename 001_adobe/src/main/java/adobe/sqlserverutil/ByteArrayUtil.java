package adobe.sqlserverutil;

/**
 * Helpers on byte arrays.
 */
public final class ByteArrayUtil
{
  private static String footprint = "$Revision: #1 $";
  
  private ByteArrayUtil() {}
  
  /**
   * A copy of the first length bytes of bytes (zero-padded if bytes is shorter); the same array
   * when it already has that length.
   */
  public static byte[] resize(byte[] bytes, int length)
  {
    if (bytes.length == length) {
      return bytes;
    }
    byte[] result = new byte[length];
    System.arraycopy(bytes, 0, result, 0, Math.min(bytes.length, length));
    return result;
  }
}
