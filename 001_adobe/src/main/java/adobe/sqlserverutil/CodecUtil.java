package adobe.sqlserverutil;

/**
 * Byte array helpers used when values are put into their wire form.
 */
public final class CodecUtil
{
  private static String footprint = "$Revision: #1 $";
  
  private CodecUtil() {}
  
  /**
   * Reverses the array in place, e.g. from big-endian to little-endian byte order.
   */
  public static void reverseInPlace(byte[] bytes)
  {
    for (int i = 0, j = bytes.length - 1; i < j; i++, j--)
    {
      byte b = bytes[i];
      bytes[i] = bytes[j];
      bytes[j] = b;
    }
  }
  
  /**
   * Sets every byte of the array to value.
   */
  public static void fillDefault(byte[] bytes, int value)
  {
    java.util.Arrays.fill(bytes, (byte)value);
  }
}
