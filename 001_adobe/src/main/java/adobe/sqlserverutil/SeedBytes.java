/*
 * Holds a fixed public byte array shared as a constant.
 */
package adobe.sqlserverutil;

public class SeedBytes
{
  public static final byte[] seed = { 75, 71, 83, 33, 64, 35, 36, 37 };
}
