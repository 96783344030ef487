package adobe.sqlserverutil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the bytes of a long value read from the server, in memory up to a limit and in a
 * temporary file beyond it (UtilDefaultTempBuffer), and hands them out as a stream.
 * empty tells whether anything was written since it was made or reset; reusable turns false once
 * a stream over the bytes has been handed out, so that its holder makes a new buffer for the next
 * value instead of overwriting these bytes.
 */
public class DataBuffer
{
  private static String footprint = "$Revision: #1 $";
  /** reset mode that keeps the memory already taken, for a buffer reused row after row. */
  public static final int KEEP_STORAGE = 2;
  public boolean reusable = true;
  public boolean empty = true;
  private final UtilDefaultTempBuffer store;
  private byte[] scratch;
  
  public DataBuffer(int size)
  {
    this.store = new UtilDefaultTempBuffer(size, Math.max(UtilDefaultTempBuffer.DEFAULT_MEMORY_LIMIT, (size + 1023) >> 10));
  }
  
  /**
   * Empties the buffer; KEEP_STORAGE keeps its memory, any other mode gives it back.
   */
  public void reset(int mode)
    throws BufferException
  {
    if (mode == KEEP_STORAGE) {
      this.store.seek(0L);
    } else {
      this.store.close();
    }
    this.empty = true;
  }
  
  /**
   * Reads length bytes from reader into the buffer at offset; returns the number read.
   */
  public int readFrom(long offset, UtilDataProvider reader, int length)
    throws BufferException
  {
    if (this.scratch == null) {
      this.scratch = new byte[16384];
    }
    int total = 0;
    while (total < length)
    {
      int n = reader.read2(this.scratch, 0, Math.min(length - total, this.scratch.length));
      if (n <= 0) {
        throw new BufferException(1001, true);
      }
      write(offset + total, this.scratch, 0, n);
      total += n;
    }
    return total;
  }
  
  public int write(long offset, byte[] bytes, int start, int count)
    throws BufferException
  {
    this.empty = false;
    return this.store.writeAt(offset, bytes, start, count);
  }
  
  public int write(long offset, byte b)
    throws BufferException
  {
    this.empty = false;
    return this.store.putByte(offset, b);
  }
  
  /**
   * A stream of the bytes written, from the first; the buffer is no longer reusable.
   */
  public InputStream getStream()
  {
    this.reusable = false;
    return this.store.getInputStream();
  }
}
