/*
 * Declares a source that fills part of a byte array through read2, which may throw
 * BufferException.
 */
package adobe.sqlserverutil;

public abstract interface UtilDataProvider
{
  public static final String footprint = "$Revision: #1 $";
  
  public abstract int read2(byte[] buffer, int offset, int length)
    throws BufferException;
}
