/*
 * Declares a temporary byte buffer addressed by long positions. Single bytes and byte ranges are
 * read or written at a position, and seek takes a position. The buffer can also be resized, made
 * read-only, measured with length, exposed as input and output streams, and closed. Most
 * operations may throw BufferException.
 */
package adobe.sqlserverutil;

import java.io.InputStream;
import java.io.OutputStream;

public abstract interface UtilTempBuffer
{
  public static final String footprint = "$Revision: #1 $";
  
  public abstract int putByte(long position, byte b)
    throws BufferException;
  
  public abstract int readAt(long position, byte[] bytes, int offset, int count)
    throws BufferException;
  
  public abstract byte getByte(long position)
    throws BufferException;
  
  public abstract int writeAt(long position, byte[] bytes, int offset, int count)
    throws BufferException;
  
  public abstract InputStream getInputStream();
  
  public abstract OutputStream getOutputStream();
  
  public abstract void setSize(int size)
    throws BufferException;
  
  public abstract void close()
    throws BufferException;
  
  public abstract void seek(long position)
    throws BufferException;
  
  public abstract void setReadOnly(boolean readOnly)
    throws BufferException;
  
  public abstract long length();
}
