/*
 * Converts between Java strings and two-byte UTF-16 code units in a chosen byte order, big-endian
 * by default and little-endian after setLittleEndian. encodeInto, decode and the convert methods
 * work through the buffers inherited from Codec (charBuffer, byteOutput). A result returned in
 * those buffers holds only until the next call on the same instance. openReader and
 * openInputStream wrap a source stream and check bigEndian on every read. getCachedState and
 * createState match the Codec state object to that flag.
 */
package adobe.sqlserverutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

public class ByteOrderStringCodec
  extends Codec
{
  private static String footprint = "$Revision: #1 $";
  /**
   * When true, the high byte of each unit is written first. Only setLittleEndian changes it here,
   * and nothing sets it back.
   */
  private boolean bigEndian;
  /**
   * One-slot holder that encode hands to encodeInto, created on first use. encode sizes its result
   * from str.length() rather than reading this value.
   */
  private int[] lengthHolder;
  /**
   * Scratch space for raw bytes in convertStream, allocated once at bufferSize and reused on later
   * calls.
   */
  private byte[] byteBuffer;
  /**
   * Hands the source stream from openReader or openInputStream to the anonymous wrapper. Both
   * methods are synchronized, so the wrapper copies the field before another open call can replace
   * it.
   */
  private InputStream inputStream;
  
  public ByteOrderStringCodec()
  {
    initialize();
    this.bigEndian = true;
  }
  
  @Override
  public boolean isFixedWidth()
  {
    return true;
  }
  
  @Override
  public int bytesPerChar()
  {
    return 2;
  }
  
  @Override
  public int minBytesPerChar()
  {
    return 1;
  }
  
  /**
   * Every later encode and decode is affected, and so are readers and streams already opened,
   * because each of them tests bigEndian at call time.
   */
  public void setLittleEndian()
  {
    this.bigEndian = false;
  }
  
  @Override
  public byte[] encode(String str)
    throws BufferException
  {
    if (this.lengthHolder == null) {
      this.lengthHolder = new int[1];
    }
    // encodeInto returns the shared byteOutput, which can be longer than the data, so resize is
    // asked for exactly two bytes per char. For "AB" that is 4 bytes.
    return ByteArrayUtil.resize(encodeInto(str, this.lengthHolder), str.length() * 2);
  }
  
  /**
   * Returns the shared byteOutput itself, not a copy, and puts the byte count in length[0]. Bytes
   * past that count mean nothing for this call.
   */
  @Override
  public byte[] encodeInto(String str, int[] length)
    throws BufferException
  {
    int charLength = str.length();
    // Called with the character count before charBuffer and byteOutput are written below.
    ensureCapacity(charLength);
    str.getChars(0, charLength, this.charBuffer, 0);
    int high;
    int i;
    char c;
    if (this.bigEndian)
    {
      for (i = 0; i < charLength; i++)
      {
        c = this.charBuffer[i];
        // The high byte first; 'A' (0x0041) gives 00 41 big-endian, 41 00 little-endian.
        high = c >>> 8;
        this.byteOutput[(i << 1)] = ((byte)high);
        this.byteOutput[((i << 1) + 1)] = ((byte)c);
      }
    }
    else {
      for (i = 0; i < charLength; i++)
      {
        c = this.charBuffer[i];
        high = c >>> 8;
        this.byteOutput[(i << 1)] = ((byte)c);
        this.byteOutput[((i << 1) + 1)] = ((byte)high);
      }
    }
    // The byte count is twice the char count, so three chars give 6.
    length[0] = (charLength << 1);
    return this.byteOutput;
  }
  
  /**
   * Writes into the caller's buffer, which needs 2 × length bytes from offset, and leaves the
   * shared buffers alone. Returns the number of bytes written.
   */
  @Override
  public int encodeChars(char[] text, int start, int length, byte[] buffer, int offset)
    throws BufferException
  {
    if (this.bigEndian) {
      for (int i = 0; i < length; i++)
      {
        int ch = text[(start++)];
        buffer[(offset + (i << 1))] = ((byte)(ch >>> 8));
        buffer[(offset + (i << 1) + 1)] = ((byte)ch);
      }
    } else {
      for (int i = 0; i < length; i++)
      {
        int ch = text[(start++)];
        buffer[(offset + (i << 1))] = ((byte)ch);
        buffer[(offset + (i << 1) + 1)] = ((byte)(ch >>> 8));
      }
    }
    return length << 1;
  }
  
  /**
   * Treats each input byte as a char with a zero high byte, so byte 0x41 becomes 00 41, or 41 00
   * when little-endian. Each byte read produces two bytes of output. length counts input bytes,
   * and a source that ends before length bytes raises BufferException 1002.
   */
  @Override
  public void convertStream(InputStream stream, int length, OutputStream pipe)
    throws BufferException
  {
    int i = 0;
    int len = 0;
    try
    {
      ensureCapacity(this.bufferSize);
      if (this.byteBuffer == null) {
        this.byteBuffer = new byte[this.bufferSize];
      }
      while (length > 0)
      {
        len = Math.min(length, this.bufferSize);
        // Short reads are accepted; the loop keeps going until length bytes have been consumed.
        i = stream.read(this.byteBuffer, 0, len);
        if (i == -1) {
          throw new BufferException(1002);
        }
        if (this.bigEndian) {
          for (int j = 0; j < i; j++)
          {
            this.byteOutput[(j << 1)] = 0;
            this.byteOutput[((j << 1) + 1)] = this.byteBuffer[j];
          }
        } else {
          for (int j = 0; j < i; j++)
          {
            this.byteOutput[(j << 1)] = this.byteBuffer[j];
            this.byteOutput[((j << 1) + 1)] = 0;
          }
        }
        pipe.write(this.byteOutput, 0, i << 1);
        length -= i;
      }
    }
    catch (IOException ioe)
    {
      // An IOException from either stream is rethrown as a BufferException that carries only its
      // message.
      throw BufferException.fromMessage(ioe.getMessage());
    }
  }
  
  /**
   * Runs the same loop over characters. Here length counts chars, each char is written as two
   * bytes in the current order, and an early end also raises 1002.
   */
  @Override
  public void convertReader(Reader reader, int length, OutputStream pipe)
    throws BufferException
  {
    int i = 0;
    int len = 0;
    try
    {
      ensureCapacity(this.bufferSize);
      while (length > 0)
      {
        len = Math.min(length, this.bufferSize);
        i = reader.read(this.charBuffer, 0, len);
        if (i == -1) {
          throw new BufferException(1002);
        }
        int high;
        int ch;
        if (this.bigEndian) {
          for (int j = 0; j < i; j++) {
            ch = this.charBuffer[j];
            high = ch >>> 8;
            this.byteOutput[(j << 1)] = ((byte)high);
            this.byteOutput[((j << 1) + 1)] = ((byte)ch);
          }
        } else {
          for (int j = 0; j < i; j++) {
            ch = this.charBuffer[j];
            high = ch >>> 8;
            this.byteOutput[(j << 1)] = ((byte)ch);
            this.byteOutput[((j << 1) + 1)] = ((byte)high);
          }
        }
        pipe.write(this.byteOutput, 0, i << 1);
        length -= i;
      }
    }
    catch (IOException ioe)
    {
      throw BufferException.fromMessage(ioe.getMessage());
    }
  }
  
  /**
   * Builds length chars from 2 × length bytes starting at offset. Bytes 00 41 give 'A' when
   * big-endian, while little-endian expects 41 00. The 0xFF masks stop sign extension, so byte
   * 0x80 adds 128 rather than -128.
   */
  private final void decodeBytes(byte[] bytes, int offset, char[] result, int resultIndex, int length)
  {
    int i = 0;
    int srcIndex = 0;
    if (this.bigEndian) {
      for (; i < length; i++)
      {
        result[(i + resultIndex)] = ((char)((bytes[(srcIndex + offset)] & 0xFF) << 8 | bytes[(srcIndex + 1 + offset)] & 0xFF));
        
        srcIndex += 2;
      }
    } else {
      for (; i < length; i++)
      {
        result[(i + resultIndex)] = ((char)((bytes[(srcIndex + 1 + offset)] & 0xFF) << 8 | bytes[(srcIndex + offset)] & 0xFF));
        
        srcIndex += 2;
      }
    }
  }
  
  @Override
  public String decode(byte[] bytes, int offset, int length)
    throws BufferException
  {
    if (length == 0) {
      return Codec.EMPTY_STRING;
    }
    // An odd byte count drops the last byte: length 5 gives 2 chars.
    int charCount = length / 2;
    ensureCapacity(charCount);
    decodeBytes(bytes, offset, this.charBuffer, 0, charCount);
    // The String is copied out of charBuffer, so that shared buffer is free to be reused once this
    // returns.
    return new String(this.charBuffer, 0, charCount);
  }
  
  @Override
  public int decodeToChars(byte[] bytes, int offset, int length, char[] result, int resultIndex)
    throws BufferException
  {
    if (length == 0) {
      return 0;
    }
    int charCount = length / 2;
    // Caps the count at result.length, so the caller must leave enough room after resultIndex.
    if (charCount > result.length) {
      charCount = result.length;
    }
    decodeBytes(bytes, offset, result, resultIndex, charCount);
    return charCount;
  }
  
  /**
   * Returns a Reader that decodes two bytes from the stream into each char, in the byte order in
   * force at the time of each read.
   */
  @Override
  public synchronized Reader openReader(InputStream stream)
    throws BufferException
  {
    this.inputStream = stream;
    return new Reader()
    {
      // Copied when the reader is built, so a later openReader call cannot redirect this reader.
      private InputStream inputStream = ByteOrderStringCodec.this.inputStream;
      private byte[] byteBuffer;
      
      @Override
      public int read()
        throws IOException
      {
        int b1 = this.inputStream.read();
        int b2 = this.inputStream.read();
        // A single byte left at the end of the stream is dropped and reported as end of input.
        if ((b1 == -1) || (b2 == -1)) {
          return -1;
        }
        if (ByteOrderStringCodec.this.bigEndian) {
          return (char)((b1 & 0xFF) << 8 | b2 & 0xFF);
        }
        return (char)((b2 & 0xFF) << 8 | b1 & 0xFF);
      }
      
      @Override
      public int read(char[] c, int offset, int length)
        throws IOException
      {
        int byteCount = length << 1;
        if ((this.byteBuffer == null) || (this.byteBuffer.length < byteCount)) {
          this.byteBuffer = new byte[byteCount];
        }
        // A request for length chars reads up to twice as many bytes.
        int rc = this.inputStream.read(this.byteBuffer, 0, byteCount);
        // Passes 0 or -1 through as the stream returned it, so end of input reaches the caller as
        // -1.
        if (rc <= 0) {
          return rc;
        }
        // An odd count would split a char, so one more byte is read to complete the pair. It fits,
        // because an odd rc is below the even byteCount. If the stream has ended, rc / 2 drops the
        // odd byte.
        if ((rc & 1) != 0) {
          int extra = this.inputStream.read();
          if (extra != -1) {
            this.byteBuffer[(rc++)] = ((byte)extra);
          }
        }
        int numChars = rc / 2;
        ByteOrderStringCodec.this.decodeBytes(this.byteBuffer, 0, c, offset, numChars);
        return numChars;
      }
      
      @Override
      public void close()
        throws IOException
      {
        this.inputStream.close();
      }
    };
  }
  
  /**
   * Returns a byte stream over at most length source bytes that hands back whole byte pairs only.
   */
  @Override
  public synchronized InputStream openInputStream(InputStream stream, int length)
    throws BufferException
  {
    this.inputStream = CharsetCodec.limit(stream, length);
    return new InputStream()
    {
      private InputStream inputStream = ByteOrderStringCodec.this.inputStream;
      
      @Override
      public int read()
        throws IOException
      {
        throw new IOException("Single byte reads are not supported by this InputStream derivative");
      }
      
      @Override
      public int read(byte[] b, int offset, int length)
        throws IOException
      {
        // Rounds the request down to an even number, so 7 becomes 6 and a request for 1 returns 0
        // without reading.
        length &= 0xFFFFFFFE;
        if (length == 0) {
          return 0;
        }
        int rc = this.inputStream.read(b, offset, length);
        // Completes a split pair with one more byte, as the reader above does. The even request
        // leaves room for that byte.
        if ((rc > 0) && ((rc & 1) != 0)) {
          int extra = this.inputStream.read();
          if (extra != -1) {
            b[(offset + rc++)] = ((byte)extra);
          }
        }
        // swap each byte pair when little-endian output is wanted
        if (!ByteOrderStringCodec.this.bigEndian) {
          // The source bytes are taken as big-endian, so 00 41 becomes 41 00. A trailing odd byte
          // left when the source ends is not swapped.
          for (int i = 0; i + 1 < rc; i += 2)
          {
            byte tmp = b[offset];
            b[offset] = b[(offset + 1)];
            b[(offset + 1)] = tmp;
            offset += 2;
          }
        }
        return rc;
      }
      
      @Override
      public void close()
        throws IOException
      {
        this.inputStream.close();
      }
    };
  }
  
  @Override
  public CodecState getCachedState()
    throws BufferException
  {
    synchronized (this)
    {
      // Holding the codec lock, clears cachedState if it is a LittleEndianState in big-endian
      // mode, or a BigEndianState in either mode. A LittleEndianState is kept only in
      // little-endian mode. The superclass call runs after this check.
      if ((this.bigEndian) && ((this.cachedState instanceof LittleEndianState))) {
        this.cachedState = null;
      }
      else if ((this.cachedState instanceof BigEndianState)) {
        this.cachedState = null;
      }
      return super.getCachedState();
    }
  }
  
  @Override
  protected CodecState createState()
    throws BufferException
  {
    // Chooses the state class from the current byte order.
    if (this.bigEndian) {
      return new BigEndianState();
    }
    return new LittleEndianState();
  }
}
