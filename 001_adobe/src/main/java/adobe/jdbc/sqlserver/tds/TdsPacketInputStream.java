/*
 * Wraps an input stream and, when chunked is on, strips the 8-byte packet headers so that callers
 * read only payload bytes. Bytes 2 and 3 of each header give the big-endian packet length, header
 * included. remainingInChunk counts the payload bytes left in the current packet and carries over
 * between calls. With chunked off, reads pass straight through.
 */
package adobe.jdbc.sqlserver.tds;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TdsPacketInputStream extends FilterInputStream {
  /** version information */
  public static String footprint = "$Revision: #3 $";

  boolean chunked = false;

  int remainingInChunk = 0;

  public TdsPacketInputStream(InputStream in) {
    super(in);
  }

  @Override
  public int read(byte b[], int offset, int length) throws IOException {
    if (!chunked) {
      return in.read(b, offset, length);
    } else {
      int remaining = length;
      int done = 0, result = 0;

      for (;;) {
        if (remainingInChunk == 0) {
          // packet type
          done = in.read();
          // status
          done = in.read();

          // A length of 0x0010 gives 16 - 8 = 8 payload bytes. A length under 8, or end of stream
          // (each read returns -1, so the sum is negative), ends the call with the bytes gathered
          // so far or -1.
          remainingInChunk = in.read() << 8;
          remainingInChunk += in.read();
          remainingInChunk -= 8; // omit header
          if (remainingInChunk < 0) {
            remainingInChunk = 0;
            return result > 0 ? result : -1;
          }

          // skip the remaining four header bytes
          done = in.read();
          done = in.read();
          done = in.read();
          done = in.read();
        }

        // When the packet holds at least what is still requested, one read finishes the call.
        // Otherwise the rest of the packet is copied, the offset advances and the loop reads the
        // next header.
        if (remainingInChunk >= remaining) {
          done = in.read(b, offset, remaining);
          if (done < 0) {
            return result > 0 ? result : -1;
          }
          remainingInChunk -= done;
          return done + result;
        } else {
          done = in.read(b, offset, remainingInChunk);
          if (done < 0) {
            return result > 0 ? result : -1;
          }
          remainingInChunk -= done;
          result += done;
          remaining -= done;
          offset += done;
        }
      }
    }
  }

  public void setChunked(boolean c) {
    chunked = c;
  }
}
