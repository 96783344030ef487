package adobe.sqlserverutil;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Random-access byte store addressed by long positions, with stream views; setSize takes an int,
 * so resizing stays within int range.
 */
public abstract interface UtilTempBuffer
{
  public static final String footprint = "$Revision: #1 $";
  
  public abstract int putByte(long paramLong, byte paramByte)
    throws BufferException;
  
  public abstract int readAt(long paramLong, byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws BufferException;
  
  public abstract byte getByte(long paramLong)
    throws BufferException;
  
  public abstract int writeAt(long paramLong, byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws BufferException;
  
  public abstract InputStream getInputStream();
  
  public abstract OutputStream getOutputStream();
  
  public abstract void setSize(int paramInt)
    throws BufferException;
  
  public abstract void close()
    throws BufferException;
  
  public abstract void seek(long paramLong)
    throws BufferException;
  
  public abstract void setReadOnly(boolean paramBoolean)
    throws BufferException;
  
  public abstract long length();
}
