package adobe.sqlserverutil;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

/**
 * Conversions between values and their byte or text forms.
 */
public final class ValueConverter
{
  private static String footprint = "$Revision: #1 $";
  
  private ValueConverter() {}
  
  /**
   * The chars encoded in the named Java encoding, e.g. "UTF-16LE".
   */
  public static byte[] encode(String encoding, char[] chars)
    throws UnsupportedEncodingException
  {
    return new String(chars).getBytes(encoding);
  }
  
  /**
   * Two hex digits, e.g. 0xE3 gives "E3".
   */
  public static String toHex(byte b)
  {
    return String.format("%02X", b & 0xFF);
  }
  
  /**
   * The first length bytes as text (Base64), so binary data can be kept in a string.
   */
  public static String toEncodedString(byte[] bytes, int length)
  {
    return Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(bytes, length));
  }
  
  /**
   * The first length bytes as chars in the platform's default encoding.
   */
  public static String bytesToString(byte[] bytes, int length)
  {
    return new String(bytes, 0, length);
  }
}
