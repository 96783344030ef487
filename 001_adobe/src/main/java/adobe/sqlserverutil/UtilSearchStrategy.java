package adobe.sqlserverutil;

public abstract interface UtilSearchStrategy
{
  public static final String footprint = "$Revision: #1 $";
  
  /**
   * The byte and char forms share one search contract; errors come as BufferException.
   */
  public abstract int findBytes(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, int paramInt)
    throws BufferException;
  
  public abstract int findChars(char[] paramArrayOfChar1, char[] paramArrayOfChar2, int paramInt)
    throws BufferException;
}
