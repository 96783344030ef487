/*
 * Serves a byte array as a Reader, building each char from a pair of bytes; position moves two
 * bytes per char, mark saves it for reset, and after close every call except markSupported and
 * close throws IOException.
 */
package adobe.sqlserverutil;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads chars from bytes kept two per char, high byte first (what ReaderInputStream gives); a
 * lone last byte is dropped.
 */
public class ByteArrayCharReader
  extends Reader
{
  private static String footprint = "$Revision: #1 $";
  private byte[] bytes;
  private int position;
  private int mark;
  
  public ByteArrayCharReader(byte[] bytes)
  {
    this.bytes = bytes;
  }
  
  @Override
  public int read(char[] cbuf, int off, int len)
    throws IOException
  {
    ensureOpen();
    // Halves the bytes left, rounding down: with 5 bytes at position 0, available is 2 and the
    // fifth byte is never read.
    int available = (this.bytes.length - this.position) >> 1;
    if (len == 0) {
      return 0;
    }
    if (available == 0) {
      return -1;
    }
    int n = Math.min(len, available);
    for (int i = 0; i < n; i++)
    {
      cbuf[(off + i)] = ((char)((this.bytes[this.position] & 0xFF) << 8 | this.bytes[(this.position + 1)] & 0xFF));
      this.position += 2;
    }
    return n;
  }
  
  @Override
  public long skip(long n)
    throws IOException
  {
    ensureOpen();
    // Clamped to 0 up to the chars left, so a negative n skips nothing; the char count is doubled
    // back to bytes before the int cast.
    long skipped = Math.max(0L, Math.min(n, (this.bytes.length - this.position) >> 1));
    this.position += (int)(skipped << 1);
    return skipped;
  }
  
  @Override
  public boolean ready()
    throws IOException
  {
    ensureOpen();
    return true;
  }
  
  @Override
  public boolean markSupported()
  {
    return true;
  }
  
  @Override
  public void mark(int readAheadLimit)
    throws IOException
  {
    ensureOpen();
    this.mark = this.position;
  }
  
  @Override
  public void reset()
    throws IOException
  {
    ensureOpen();
    this.position = this.mark;
  }
  
  @Override
  public void close()
  {
    this.bytes = null;
  }
  
  private void ensureOpen()
    throws IOException
  {
    if (this.bytes == null) {
      throw new IOException("Reader closed");
    }
  }
}
