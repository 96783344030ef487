/*
 * Passes writes straight through until transmitting is set. From then on, writes are grouped
 * behind one shared 8-byte header whose bytes 2 and 3 hold the running big-endian size. The first
 * byte of each buffer decides whether it is queued or whether the queue is flushed, followed by
 * this buffer and a flush. flushBuffered writes the queue in order and empties it.
 */
package adobe.jdbc.sqlserver.tds;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class TdsPacketOutputStream extends FilterOutputStream {
  /** version information */
  public static String footprint = "$Revision: #4 $";

  boolean transmitting = false;

  boolean eomSeen = false;

  /**
   * This single array is queued by reference and patched as the size grows, so its length bytes
   * take their final value only when the queue is flushed.
   */
  byte packetHeader[] = { 0x12, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

  ArrayList buffered = null;

  int packetSize = 0;

  public TdsPacketOutputStream(OutputStream out) {
    super(out);
    this.buffered = new ArrayList();
  }

  public void flushBuffered() throws IOException {
    if (this.buffered.size() > 0) {
      byte b[] = null;
      for (int i = 0; i < this.buffered.size(); i++) {
        b = (byte[]) this.buffered.get(i);
        this.buffered.set(i, null);
        this.out.write(b, 0, b.length);
      }
      this.buffered.clear();
    }
  }

  @Override
  public void write(byte b[], int offset, int length) throws IOException {
    if (this.transmitting) {
      // if this is the first in a group of packets to send
      if (this.buffered.size() == 0) {
        // The size starts at 8 for the header itself; writes of 20 and 30 bytes in the same group
        // set the header length to 58.
        this.packetSize = 8;
        this.buffered.add(this.packetHeader);
      }
      this.packetSize += length;
      this.packetHeader[2] = (byte) ((this.packetSize & 0xff00) >> 8);
      this.packetHeader[3] = (byte) ((this.packetSize & 0xff));

      byte newbuf[] = null;
      // A leading 0x80, 0x17 or 0x15 flushes the queue and sends this buffer directly. 0x14 sets
      // eomSeen and falls through to queuing. 0x16 flushes only when byte 5 is 1 or eomSeen is
      // set. Any other leading byte is queued. Queued buffers are copies, so later changes to the
      // caller's array do not alter them.
      switch (b[offset]) {
      // cases where we flush to next level
      case (byte) 0x80:
      case (byte) 0x17:
      case (byte) 0x15:
        flushBuffered();

        this.out.write(b, offset, length);
        flush();
        break;

      case (byte) 0x14:
        this.eomSeen = true;
      default:
        newbuf = new byte[length];
        System.arraycopy(b, offset, newbuf, 0, length);
        this.buffered.add(newbuf);
        break;

      // flush if byte 5 is 1 or 0x14 was seen, otherwise buffer
      case (byte) 0x16:
        if (b[offset + 5] == 1 || this.eomSeen) {
          flushBuffered();

          this.out.write(b, offset, length);
          flush();
        } else {
          newbuf = new byte[length];
          System.arraycopy(b, offset, newbuf, 0, length);
          this.buffered.add(newbuf);
        }
        break;
      }
    } else {
      // With transmitting off, the queue is left untouched and writes bypass it.
      this.out.write(b, offset, length);
    }
  }

  public void setTransmitting(boolean x) {
    this.transmitting = x;
  }
}
