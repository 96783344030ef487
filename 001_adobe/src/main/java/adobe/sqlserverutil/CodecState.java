package adobe.sqlserverutil;

/**
 * Decodes a value that arrives in pieces: bytes that end in the middle of a char are kept until
 * the next piece.
 */
public abstract interface CodecState
{
  public static final String footprint = "$Revision: #1 $";
  
  /**
   * Decodes inLength bytes of in from inOffset into out from outOffset, at most outLength chars,
   * and returns the number of chars written. end marks the last piece (in may then be null); the
   * state is then cleared for the next value.
   */
  public abstract int decode(byte[] in, int inOffset, int inLength, char[] out, int outOffset, int outLength, boolean end)
    throws BufferException;
}
