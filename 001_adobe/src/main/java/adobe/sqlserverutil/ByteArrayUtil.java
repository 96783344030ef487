package adobe.sqlserverutil;

/**
 * Helpers on byte arrays.
 */
public final class ByteArrayUtil
{
  private static String footprint = "$Revision: #1 $";
  
  private ByteArrayUtil() {}
  
  /**
   * A new array holding the first length bytes of bytes (zero-padded if bytes is shorter).
   */
  public static byte[] resize(byte[] bytes, int length)
  {
    byte[] result = new byte[length];
    System.arraycopy(bytes, 0, result, 0, Math.min(bytes.length, length));
    return result;
  }
}
