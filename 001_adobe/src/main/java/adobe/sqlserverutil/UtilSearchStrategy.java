/*
 * Declares a search for a byte or char pattern inside data from a start position, returning an int
 * and possibly throwing BufferException.
 */
package adobe.sqlserverutil;

public abstract interface UtilSearchStrategy
{
  public static final String footprint = "$Revision: #1 $";
  
  public abstract int findBytes(byte[] data, byte[] pattern, int position)
    throws BufferException;
  
  public abstract int findChars(char[] data, char[] pattern, int position)
    throws BufferException;
}
