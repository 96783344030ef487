package adobe.sqlserverutil;

/**
 * Decoding state of UTF-16 big-endian: high byte first. A lone last byte of a piece is kept for
 * the next one; at the end of the value it is dropped.
 */
public class BigEndianState
  implements CodecState
{
  private static String footprint = "$Revision: #1 $";
  private int pending = -1;
  
  @Override
  public int decode(byte[] in, int inOffset, int inLength, char[] out, int outOffset, int outLength, boolean end)
    throws BufferException
  {
    int written = 0;
    int pos = inOffset;
    int limit = inOffset + inLength;
    if ((this.pending != -1) && (pos < limit) && (written < outLength))
    {
      out[(outOffset + written++)] = ((char)(this.pending << 8 | in[pos++] & 0xFF));
      this.pending = -1;
    }
    while ((limit - pos >= 2) && (written < outLength))
    {
      out[(outOffset + written++)] = ((char)((in[pos] & 0xFF) << 8 | in[(pos + 1)] & 0xFF));
      pos += 2;
    }
    if ((limit - pos == 1) && (this.pending == -1)) {
      this.pending = (in[pos++] & 0xFF);
    }
    if (end) {
      this.pending = -1;
    } else if (pos < limit) {
      // out is full: the rest of the piece has no room
      throw new BufferException(1051);
    }
    return written;
  }
}
