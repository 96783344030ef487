package adobe.sqlserverutil;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/**
 * Converts between chars and the bytes of one character encoding. Subclasses share the scratch
 * arrays kept here: charBuffer, and byteOutput, which holds bytesPerChar() bytes for each char of
 * charBuffer. Arrays returned from these are shared and overwritten by the next call.
 */
public abstract class Codec
{
  private static String footprint = "$Revision: #1 $";
  public static final String EMPTY_STRING = "";
  /** Values decoded through a CodecState chunk by chunk; see getMode. */
  public static final int MODE_CHUNKED = 1;
  protected int bufferSize;
  protected char[] charBuffer;
  protected byte[] byteOutput;
  protected CodecState cachedState;
  
  /**
   * Sets up the scratch arrays; a subclass calls it from its constructor once bytesPerChar()
   * answers.
   */
  protected void initialize()
  {
    this.bufferSize = 4096;
    this.charBuffer = new char[this.bufferSize];
    this.byteOutput = new byte[this.bufferSize * bytesPerChar()];
  }
  
  /**
   * Makes charBuffer hold at least charCount chars and byteOutput the bytes they encode to.
   */
  public void ensureCapacity(int charCount)
  {
    if (this.charBuffer.length < charCount) {
      this.charBuffer = new char[charCount];
    }
    int byteCount = charCount * bytesPerChar();
    if (this.byteOutput.length < byteCount) {
      this.byteOutput = new byte[byteCount];
    }
  }
  
  /**
   * Returns the shared byte scratch array, grown to at least byteCount bytes.
   */
  public byte[] allocateBytes(int byteCount)
  {
    if (this.byteOutput.length < byteCount) {
      this.byteOutput = new byte[byteCount];
    }
    return this.byteOutput;
  }
  
  /**
   * True when every char takes bytesPerChar() bytes, so a byte count follows from a char count.
   */
  public abstract boolean isFixedWidth();
  
  /**
   * The most bytes one char can take.
   */
  public abstract int bytesPerChar();
  
  public abstract int minBytesPerChar();
  
  /**
   * True when a char may take several bytes that the caller cannot tell apart by count, so that
   * a value split into pieces must be decoded through a CodecState.
   */
  public boolean isStateful()
  {
    return false;
  }
  
  /**
   * How a long value is best decoded: MODE_CHUNKED, piece by piece through a CodecState, which
   * every codec here supports.
   */
  public int getMode()
  {
    return MODE_CHUNKED;
  }
  
  public abstract byte[] encode(String str)
    throws BufferException;
  
  /**
   * Encodes into a shared array; length[0] is set to the number of valid bytes.
   */
  public abstract byte[] encodeInto(String str, int[] length)
    throws BufferException;
  
  /**
   * Encodes length chars of text from start into buffer at offset, which must have room for
   * length * bytesPerChar() bytes; returns the bytes written.
   */
  public abstract int encodeChars(char[] text, int start, int length, byte[] buffer, int offset)
    throws BufferException;
  
  /**
   * Reads length bytes from stream, each one an 8-bit char, and writes them encoded to pipe.
   */
  public abstract void convertStream(InputStream stream, int length, OutputStream pipe)
    throws BufferException;
  
  /**
   * Reads length chars from reader and writes them encoded to pipe.
   */
  public abstract void convertReader(Reader reader, int length, OutputStream pipe)
    throws BufferException;
  
  public abstract String decode(byte[] bytes, int offset, int length)
    throws BufferException;
  
  /**
   * Decodes into result from resultIndex and returns the number of chars written.
   */
  public abstract int decodeToChars(byte[] bytes, int offset, int length, char[] result, int resultIndex)
    throws BufferException;
  
  /**
   * A Reader of the chars that the encoded bytes of stream stand for.
   */
  public abstract Reader openReader(InputStream stream)
    throws BufferException;
  
  /**
   * A stream of the encoded value read from stream (length bytes), given back as UTF-16
   * big-endian bytes.
   */
  public abstract InputStream openInputStream(InputStream stream, int length)
    throws BufferException;
  
  /**
   * The decoding state of this codec, made once and kept; a decode with end set leaves it ready
   * for the next value.
   */
  public CodecState getCachedState()
    throws BufferException
  {
    synchronized (this)
    {
      if (this.cachedState == null) {
        this.cachedState = createState();
      }
      return this.cachedState;
    }
  }
  
  protected abstract CodecState createState()
    throws BufferException;
}
