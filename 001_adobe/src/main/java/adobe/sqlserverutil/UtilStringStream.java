/*
 * Declares a sink that writes a string value encoded with a supplied Codec.
 */
package adobe.sqlserverutil;

public abstract interface UtilStringStream
{
  public static final String footprint = "$Revision: #1 $";
  
  public abstract void writeEncoded(String value, Codec codec)
    throws Exception;
}
