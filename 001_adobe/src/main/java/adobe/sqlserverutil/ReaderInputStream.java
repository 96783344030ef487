/*
 * Turns a Reader's chars into a byte stream, two bytes per char. A 2048-byte buffer is refilled
 * from up to 1024 chars at a time. Both read methods and available consume or report only what the
 * current buffer holds. Any read on a drained buffer first calls fill.
 */
package adobe.sqlserverutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * The chars of a Reader as bytes, two per char, high byte first (UTF-16 big-endian); the form
 * ByteArrayCharReader and the temp buffers read back.
 */
public class ReaderInputStream
  extends InputStream
{
  private static String footprint = "$Revision: #1 $";
  private final Reader reader;
  private final char[] chars = new char[1024];
  private final byte[] bytes = new byte[2048];
  private int position;
  private int limit;
  
  public ReaderInputStream(Reader reader)
  {
    this.reader = reader;
  }
  
  @Override
  public int read()
    throws IOException
  {
    if (!fill()) {
      return -1;
    }
    return this.bytes[(this.position++)] & 0xFF;
  }
  
  @Override
  public int read(byte[] b, int off, int len)
    throws IOException
  {
    if (len == 0) {
      return 0;
    }
    if (!fill()) {
      return -1;
    }
    // Returns only what is already buffered, so it may return fewer than len bytes even when the
    // reader has more.
    int n = Math.min(len, this.limit - this.position);
    System.arraycopy(this.bytes, this.position, b, off, n);
    this.position += n;
    return n;
  }
  
  @Override
  public int available()
  {
    return this.limit - this.position;
  }
  
  @Override
  public void close()
    throws IOException
  {
    this.reader.close();
  }
  
  private boolean fill()
    throws IOException
  {
    if (this.position < this.limit) {
      return true;
    }
    int n;
    // Repeats while the reader returns 0, so a refill never reports end of stream early; only -1
    // ends the stream.
    do
    {
      n = this.reader.read(this.chars, 0, this.chars.length);
    } while (n == 0);
    if (n == -1) {
      return false;
    }
    // Each char gives its high byte, then its low byte: 'A' (0x0041) gives 0x00 then 0x41. So
    // limit is twice the char count.
    for (int i = 0; i < n; i++)
    {
      this.bytes[(i << 1)] = ((byte)(this.chars[i] >>> 8));
      this.bytes[((i << 1) + 1)] = ((byte)this.chars[i]);
    }
    this.position = 0;
    this.limit = (n << 1);
    return true;
  }
}
