package adobe.sqlserverutil;

public abstract interface UtilDataProvider
{
  public static final String footprint = "$Revision: #1 $";
  
  /**
   * Fills part of the given byte array and returns an int; errors surface as BufferException.
   */
  public abstract int read2(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws BufferException;
}
