package adobe.sqlserverutil;

/**
 * A byte array that grows as bytes are written into it at any offset.
 */
public class ByteArrayBuffer
{
  private static String footprint = "$Revision: #1 $";
  private byte[] data;
  private int length;
  
  public ByteArrayBuffer(int initialSize)
  {
    this.data = new byte[Math.max(initialSize, 1)];
  }
  
  /**
   * Writes count bytes at offset, zeros filling any gap after the end; returns count.
   */
  public int write(long offset, byte[] bytes, int start, int count)
    throws BufferException
  {
    long end = offset + count;
    if (end > Integer.MAX_VALUE - 8) {
      throw new BufferException(1050, String.valueOf(end));
    }
    if (end > this.data.length)
    {
      byte[] larger = new byte[(int)Math.max(end, Math.min((long)this.data.length << 1, Integer.MAX_VALUE - 8))];
      System.arraycopy(this.data, 0, larger, 0, this.length);
      this.data = larger;
    }
    if (offset > this.length) {
      java.util.Arrays.fill(this.data, this.length, (int)offset, (byte)0);
    }
    System.arraycopy(bytes, start, this.data, (int)offset, count);
    if (end > this.length) {
      this.length = ((int)end);
    }
    return count;
  }
  
  /**
   * Empties the buffer; with release set its memory is given back as well.
   */
  public void close(boolean release)
    throws BufferException
  {
    this.length = 0;
    if (release) {
      this.data = new byte[1];
    }
  }
  
  public byte[] toByteArray()
  {
    byte[] result = new byte[this.length];
    System.arraycopy(this.data, 0, result, 0, this.length);
    return result;
  }
}
