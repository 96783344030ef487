package adobe.sqlserverutil;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

import adobe.jdbc.sqlserverbase.ExceptionGenerator;

/**
 * Collects the chars of a long text value as it is read: from a Reader, from chars decoded
 * elsewhere, or from the bytes of a packet reader decoded with the column's codec. The array
 * grows as needed and is kept across reset, so one sink serves row after row.
 */
public class CharSink
  implements CharSequence
{
  private static String footprint = "$Revision: #1 $";
  private final ExceptionGenerator exceptions;
  private char[] chars;
  private int count;
  
  public CharSink(int capacity, ExceptionGenerator exceptions)
  {
    this.chars = new char[Math.max(capacity, 16)];
    this.exceptions = exceptions;
  }
  
  public void reset()
  {
    this.count = 0;
  }
  
  public void appendChars(char[] source, int offset, int length)
  {
    ensureCapacity(this.count + length);
    System.arraycopy(source, offset, this.chars, this.count, length);
    this.count += length;
  }
  
  /**
   * Appends everything the reader gives, up to its end; the reader is not closed.
   */
  public void append(Reader reader)
    throws SQLException
  {
    try
    {
      int n;
      do
      {
        ensureCapacity(this.count + 1024);
        n = reader.read(this.chars, this.count, this.chars.length - this.count);
        if (n > 0) {
          this.count += n;
        }
      } while (n != -1);
    }
    catch (IOException ioe)
    {
      throw this.exceptions.translateException(ioe);
    }
  }
  
  /**
   * Reads length bytes from reader through the scratch array and appends them decoded with codec;
   * a char cut between two reads is put together through the codec's state.
   */
  public void appendFromPacket(UtilDataProvider reader, Codec codec, int length, byte[] scratch)
    throws BufferException
  {
    CodecState state = codec.getCachedState();
    while (length > 0)
    {
      int n = reader.read2(scratch, 0, Math.min(length, scratch.length));
      if (n <= 0) {
        throw new BufferException(1001, true);
      }
      // no codec here gives more chars than bytes, and one more for a char completed from before
      ensureCapacity(this.count + n + 1);
      this.count += state.decode(scratch, 0, n, this.chars, this.count, this.chars.length - this.count, false);
      length -= n;
    }
    state.decode(null, 0, 0, null, 0, 0, true);
  }
  
  /**
   * A Reader over the chars held now. It reads this sink's own array, so it is good until the
   * sink is reset for the next value.
   */
  public Reader getReader()
  {
    return new CharArrayReader(this.chars, 0, this.count);
  }
  
  @Override
  public int length()
  {
    return this.count;
  }
  
  @Override
  public char charAt(int index)
  {
    if (index >= this.count) {
      throw new IndexOutOfBoundsException(String.valueOf(index));
    }
    return this.chars[index];
  }
  
  @Override
  public CharSequence subSequence(int start, int end)
  {
    return toString().substring(start, end);
  }
  
  @Override
  public String toString()
  {
    return new String(this.chars, 0, this.count);
  }
  
  private void ensureCapacity(int size)
  {
    if (size > this.chars.length)
    {
      char[] larger = new char[Math.max(size, this.chars.length << 1)];
      System.arraycopy(this.chars, 0, larger, 0, this.count);
      this.chars = larger;
    }
  }
}
