/*
 * Adapts a java.nio Charset to the Codec contract. One shared encoder and one shared decoder, both
 * set to replace bad input, serve the synchronized block methods, while each Reader and each
 * CodecState gets a fresh decoder of its own. Width answers come from the encoder's maximum bytes
 * per char, rounded up, so a one-byte charset counts as fixed width and any wider one as stateful.
 * The two stream converters size the inherited charBuffer and byteOutput to bufferSize and push
 * encoded bytes to the pipe piece by piece, and openInputStream chains a length limit, a decoding
 * Reader and ReaderInputStream.
 */
package adobe.sqlserverutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Codec of a Java charset, for the code pages of the server's collations (e.g. Cp1252, MS932,
 * UTF-8). A char the charset cannot hold is encoded as its replacement byte ('?'), and bytes
 * that are not valid decode to U+FFFD.
 */
public class CharsetCodec
  extends Codec
{
  private static String footprint = "$Revision: #1 $";
  private final Charset charset;
  private final CharsetEncoder encoder;
  private final CharsetDecoder decoder;
  private final int maxBytesPerChar;
  private byte[] byteBuffer;
  
  public CharsetCodec(String encoding)
  {
    this(Charset.forName(encoding));
  }
  
  public CharsetCodec(Charset charset)
  {
    this.charset = charset;
    this.encoder = newEncoder();
    this.decoder = newDecoder();
    // The encoder reports a float such as 1.0, or 3.0 for UTF-8; ceil keeps a fractional value
    // from rounding down, and this must be set before initialize, which sizes byteOutput from
    // bytesPerChar().
    this.maxBytesPerChar = ((int)Math.ceil(this.encoder.maxBytesPerChar()));
    initialize();
  }
  
  public Charset getCharset()
  {
    return this.charset;
  }
  
  @Override
  public boolean isFixedWidth()
  {
    return this.maxBytesPerChar == 1;
  }
  
  @Override
  public int bytesPerChar()
  {
    return this.maxBytesPerChar;
  }
  
  @Override
  public int minBytesPerChar()
  {
    return 1;
  }
  
  /**
   * Multi-byte code pages: a char may be cut between two pieces of a value.
   */
  @Override
  public boolean isStateful()
  {
    return this.maxBytesPerChar > 1;
  }
  
  @Override
  public byte[] encode(String str)
    throws BufferException
  {
    return str.getBytes(this.charset);
  }
  
  @Override
  public synchronized byte[] encodeInto(String str, int[] length)
    throws BufferException
  {
    byte[] bytes = encode(str);
    // The returned shared array may be longer than the value, so length[0] is the only valid byte
    // count.
    System.arraycopy(bytes, 0, allocateBytes(bytes.length), 0, bytes.length);
    length[0] = bytes.length;
    return this.byteOutput;
  }
  
  @Override
  public synchronized int encodeChars(char[] text, int start, int length, byte[] buffer, int offset)
    throws BufferException
  {
    // The encoder is shared, so it is reset first; encoding with end set and then flushing lets a
    // stateful charset write its closing bytes, and position minus offset is the count written.
    ByteBuffer out = ByteBuffer.wrap(buffer, offset, buffer.length - offset);
    this.encoder.reset();
    this.encoder.encode(CharBuffer.wrap(text, start, length), out, true);
    this.encoder.flush(out);
    return out.position() - offset;
  }
  
  @Override
  public synchronized void convertStream(InputStream stream, int length, OutputStream pipe)
    throws BufferException
  {
    try
    {
      // Both inherited scratch arrays must hold bufferSize chars and their bytes before use;
      // byteBuffer belongs to this codec and is made once.
      ensureCapacity(this.bufferSize);
      if (this.byteBuffer == null) {
        this.byteBuffer = new byte[this.bufferSize];
      }
      while (length > 0)
      {
        int i = stream.read(this.byteBuffer, 0, Math.min(length, this.bufferSize));
        if (i == -1) {
          throw new BufferException(1002);
        }
        // each byte is one 8-bit char
        for (int j = 0; j < i; j++) {
          this.charBuffer[j] = ((char)(this.byteBuffer[j] & 0xFF));
        }
        // Each input char is one widened byte, so none is split between pieces and each piece can
        // be encoded on its own; byte 0xE9 becomes U+00E9 and is then encoded in this charset.
        pipe.write(this.byteOutput, 0, encodeChars(this.charBuffer, 0, i, this.byteOutput, 0));
        length -= i;
      }
    }
    catch (IOException ioe)
    {
      throw BufferException.fromMessage(ioe.getMessage());
    }
  }
  
  @Override
  public synchronized void convertReader(Reader reader, int length, OutputStream pipe)
    throws BufferException
  {
    try
    {
      ensureCapacity(this.bufferSize);
      // The limit stays at bufferSize; reads fill from the buffer's position, so chars kept by
      // compact stay in front of new ones.
      CharBuffer in = CharBuffer.wrap(this.charBuffer, 0, this.bufferSize);
      ByteBuffer out = ByteBuffer.wrap(this.byteOutput);
      this.encoder.reset();
      while (length > 0)
      {
        // Reads at most the room left and the chars still owed: with 300 owed and 4096 free, at
        // most 300.
        int i = reader.read(this.charBuffer, in.position(), Math.min(length, in.remaining()));
        if (i == -1) {
          throw new BufferException(1002);
        }
        in.position(in.position() + i);
        length -= i;
        // flip exposes the filled chars to the encoder; compact afterwards moves any chars left
        // over to the front.
        in.flip();
        // a surrogate cut at the end of the piece stays in "in" for the next one
        while (this.encoder.encode(in, out, false).isOverflow()) {
          // An overflow means byteOutput is full, so it is emptied to the pipe and encoding goes
          // on.
          drain(out, pipe);
        }
        drain(out, pipe);
        in.compact();
      }
      // With end set, a surrogate still held is encoded as malformed input and replaced, then
      // flush writes the charset's closing bytes before the last drain.
      in.flip();
      while (this.encoder.encode(in, out, true).isOverflow()) {
        drain(out, pipe);
      }
      while (this.encoder.flush(out).isOverflow()) {
        drain(out, pipe);
      }
      drain(out, pipe);
    }
    catch (IOException ioe)
    {
      throw BufferException.fromMessage(ioe.getMessage());
    }
  }
  
  private static void drain(ByteBuffer out, OutputStream pipe)
    throws IOException
  {
    // Writes the bytes encoded so far from the array's start, then clear makes the whole array
    // free again.
    pipe.write(out.array(), out.arrayOffset(), out.position());
    out.clear();
  }
  
  @Override
  public String decode(byte[] bytes, int offset, int length)
    throws BufferException
  {
    if (length == 0) {
      return Codec.EMPTY_STRING;
    }
    return new String(bytes, offset, length, this.charset);
  }
  
  @Override
  public synchronized int decodeToChars(byte[] bytes, int offset, int length, char[] result, int resultIndex)
    throws BufferException
  {
    // As in encodeChars, the shared decoder is reset first and the count is position minus
    // resultIndex.
    CharBuffer out = CharBuffer.wrap(result, resultIndex, result.length - resultIndex);
    this.decoder.reset();
    this.decoder.decode(ByteBuffer.wrap(bytes, offset, length), out, true);
    this.decoder.flush(out);
    return out.position() - resultIndex;
  }
  
  @Override
  public Reader openReader(InputStream stream)
    throws BufferException
  {
    // A fresh decoder, because the reader keeps its state across reads while the shared one is
    // reset by each decodeToChars call.
    return new InputStreamReader(stream, newDecoder());
  }
  
  @Override
  public InputStream openInputStream(InputStream stream, int length)
    throws BufferException
  {
    return new ReaderInputStream(openReader(limit(stream, length)));
  }
  
  static InputStream limit(final InputStream stream, final int length)
  {
    return new InputStream()
    {
      // Counts down the bytes owed; at zero both reads return -1 without touching the stream, so
      // bytes after the value stay unread.
      private int remaining = length;
      
      @Override
      public int read()
        throws IOException
      {
        if (this.remaining <= 0) {
          return -1;
        }
        int b = stream.read();
        if (b != -1) {
          this.remaining--;
        }
        return b;
      }
      
      @Override
      public int read(byte[] b, int off, int len)
        throws IOException
      {
        if (this.remaining <= 0) {
          return -1;
        }
        int n = stream.read(b, off, Math.min(len, this.remaining));
        if (n > 0) {
          this.remaining -= n;
        }
        return n;
      }
    };
  }
  
  @Override
  protected CodecState createState()
    throws BufferException
  {
    return new CodecState()
    {
      // Each state has its own decoder, so a char cut between pieces is kept per state and not
      // mixed with the shared decoder.
      private final CharsetDecoder stateDecoder = CharsetCodec.this.newDecoder();
      private byte[] pending;
      
      @Override
      public int decode(byte[] in, int inOffset, int inLength, char[] out, int outOffset, int outLength, boolean end)
        throws BufferException
      {
        ByteBuffer src;
        // Bytes held back from the last piece go in front of the new ones: 2 held plus 10 new make
        // a 12-byte source.
        if (this.pending != null)
        {
          byte[] joined = new byte[this.pending.length + inLength];
          System.arraycopy(this.pending, 0, joined, 0, this.pending.length);
          if (inLength > 0) {
            System.arraycopy(in, inOffset, joined, this.pending.length, inLength);
          }
          src = ByteBuffer.wrap(joined);
          this.pending = null;
        }
        else
        {
          // On the closing call in may be null with length 0, so an empty buffer stands in.
          src = inLength > 0 ? ByteBuffer.wrap(in, inOffset, inLength) : ByteBuffer.allocate(0);
        }
        CharBuffer dst = out != null ? CharBuffer.wrap(out, outOffset, outLength) : CharBuffer.allocate(0);
        CoderResult result = this.stateDecoder.decode(src, dst, end);
        if (end)
        {
          // Flush writes any last chars and reset readies the decoder for the next value.
          this.stateDecoder.flush(dst);
          this.stateDecoder.reset();
        }
        else if (result.isOverflow())
        {
          // An overflow means out had no room for all chars of this piece; it is raised instead of
          // losing them.
          throw new BufferException(1051);
        }
        else if (src.hasRemaining())
        {
          // the first bytes of a char whose rest comes in the next piece
          this.pending = new byte[src.remaining()];
          src.get(this.pending);
        }
        // When out is null, dst starts at 0, so its position alone is the count.
        return dst.position() - (out != null ? outOffset : 0);
      }
    };
  }
  
  private CharsetEncoder newEncoder()
  {
    // REPLACE gives the charset's replacement bytes instead of an exception for input it cannot
    // encode.
    return this.charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
  }
  
  private CharsetDecoder newDecoder()
  {
    return this.charset.newDecoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
  }
}
