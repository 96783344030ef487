package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsChannel;
import adobe.sqlserverutil.BufferException;
import adobe.sqlserverutil.ByteQueue;
import adobe.sqlserverutil.Codec;
import adobe.sqlserverutil.UtilDataProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.net.Socket;

import adobe.jdbc.sqlserver.tds.SqlBatchRequest;
/**
 * Reads TDS packets from a socket, strips their headers and decodes the payload into values, strings and streams.
 */
public final class TdsPacketReader implements UtilDataProvider {

    // revision keyword
    static private String footprint = "$Revision: #3 $";

    private final int maxPacketSize = 65544;                          // 64K packet plus an 8-byte header

    TdsChannel channel;

    public Codec codec;                 // character set or binary-with-string-accessors codec for this reader

    private Socket socket;                      // low level input source
    private InputStream inputStream;            // used to read data directly from the socket
    private int packetSize;                     // maximum size of a TDS packet

    private int status;                         // status byte from packet header [current packet]
    private int packetLength = 0;               // total length of packet from packet header [current packet]
    private int state = 1;                      // initial state to get the header information
    private int packetOffset = 0;               // offset of current packet (useful for jumbo packets)
    private boolean atEnd = true;               // no more data in the inputs
    private boolean lastPacket = false;         // current packet is last packet
    private int bytesNeeded = 0;                // how many more bytes we need
    private byte[] scratch = new byte[256];     // used for reading and writing values

    private ByteQueue secondaryBuffer = null;   // buffer that flushPendingWrite() moves the remaining data into
    private byte[] pushBackBuffer = null;       // Buffer from which to return pushed-back bytes
    private int pushBackCount = 0;              // Count of how many of the buffer's bytes are currently pushed back
    private byte[] buffer = null;               // input buffer which holds data until decoded
    /**
     * Bytes from position to limit are decoded payload; bytes from limit to bufferEnd were read
     * from the socket but still carry headers.
     */
    private int position = 0;                   // position in buffer of next byte to return
    private int bufferEnd = 0;                  // end of input buffer
    int limit = 0;                              // end of decoded data buffer

    private byte [] stashedBuffer = null;       // alernate buffer which can be stashed when not immediately needed
    private int stashedPosition = 0;
    private int stashedEnd = 0;
    int stashedLimit = 0;

    private int markEnd;                        // mark, position, and limit for bookmarking input buffer state
    private int markPosition;
    int markLimit;

    /**
     * Must stay above every state value (the highest is 17), so a marked state matches no plain
     * state branch.
     */
    public int interruptFlag = 0x1000;          // state bit marking a read interrupted by a socket timeout
    public boolean timedOut;                    // set when a read timed out and has to be resumed

    private int streamLength;                   // length passed to the last openInputStream()
    private boolean chunked;                    // chunked flag passed to the last openInputStream()

    /** Creates a new reader for the given channel and socket.
     *
     * @param channel
     * @param socket
     * @param packetSize
     * @param codec
     */
    public TdsPacketReader(TdsChannel channel, Socket socket, int packetSize, Codec codec) {
        this.channel = channel;
        this.socket = socket;
        this.packetSize = packetSize;
        this.codec = codec;
        try {
            inputStream = socket.getInputStream();
        } catch (Exception ex) {
        }
    }

    public void closeReadBuffer() {
        if (null != secondaryBuffer) {
            secondaryBuffer.close();
        }
    }

    /**
     * Reads a single byte from the input, returns 0 if unable to read more
     *
     * @return single byte as an int
     * @throws BufferException for timeouts and I/O errors
     */

    public final byte readByteOrZero() throws BufferException {
        // first the decoded buffer...
        if (position < limit) {
            return buffer[position++];
        }

        // next any drained, unread data in the push-back buffer...
        if (pushBackCount > 0) {
            // Restoring on the last pushed byte makes the read after it resume from the saved
            // buffer; the byte itself still comes off the stack, last in first out.
            if (pushBackCount == 1) restoreMark();
            return pushBackBuffer[--pushBackCount];
        }

        // next any pending input data in the secondary buffer...
        if (null != secondaryBuffer && secondaryBuffer.available() > 0) {
            secondaryBuffer.read(scratch, 0, 1);
            // the secondary buffer is empty, so go back to the stashed packet buffer...
            if ((0 == secondaryBuffer.available()) && (0 < stashedEnd)) {
                unstashBuffer();
            }
            return scratch[0];
        }

        // next read a new packet of input data...
        if (!lastPacket && !atEnd) {                // if there are no more packets left, then hope for the best
            fillBuffer();
            return buffer[position++];
        }

        // finally read any remaining data in current packet
        if (bufferEnd > position) {
            status = 1;                             // treat the current packet as the last one
            // Undecoded bytes are still held past position, so they are run through fillBuffer
            // instead of returning 0.
            fillBuffer();
            return buffer[position++];
        }
        // A real zero byte and the end of input look the same to the caller.
        return 0;
    }

    /**
     * Low level reader function that references the internal buffer directly, filling and/or redrawing it as necessary
     *
     * @return single byte as an int
     * @throws BufferException for timeouts and I/O errors
     */

    public final byte readByteFast() throws BufferException {
        return (position < limit)? buffer[position++] : readByte();
    }

    /**
     * Low level reader function that references the internal buffer directly, filling and/or redrawing it as necessary
     *
     * @return a single byte as a short (non-negative)
     * @throws BufferException for timeouts and I/O errors
     */
    public final short readUnsignedByte() throws BufferException {
        return (position < limit)? ((short) (buffer[position++] & 0xFF)) : ((short) (readByte() & 0xFF));
    }

    /**
     * Low level reader function that reads two bytes and converts them into a Little-Endian encoded short value
     *
     * @return the next two bytes as a Little-Endian encoded short value
     * @throws BufferException for timeouts and I/O errors
     */
    public final short readShortLittleEndian() throws BufferException {
        // Fast path only when both bytes are already decoded. Otherwise each byte goes through
        // readByte, and Java's left-to-right evaluation reads the low byte first.
        return ((position + 1 < limit)?
                 ((short) (((buffer[position++] & 0xFF) | (buffer[position++] << 8)) & 0xFFFF))
               : ((short) (((readByte() & 0xFF) | (readByte() << 8)) & 0xFFFF)));
    }

    /**
     * Low level reader function that reads two bytes and converts them into a Big-Endian encoded short value
     *
     * @return the next two bytes as a Big-Endian encoded short value
     * @throws BufferException for timeouts and I/O errors
     */
    public final short readShortBigEndian() throws BufferException {
        return ((position + 1 < limit)?
                 ((short) (((buffer[position++] << 8) | (buffer[position++] & 0xFF)) & 0xFFFF))
               : ((short) (((readByte() << 8) | (readByte() & 0xFF)) & 0xFFFF)));
    }

    /**
     * Low level reader function that reads two bytes and converts them into a Little-Endian encoded non-negative short value
     *
     * @return the next two bytes as a Little-Endian encoded non-negative short value
     * @throws BufferException for timeouts and I/O errors
     */
    public final int readUnsignedShortLittleEndian() throws BufferException {
        return ((position + 1 < limit)?
                 (((buffer[position++] & 0xFF) | ((buffer[position++] & 0xFF) << 8)) & 0xFFFF)
               : (((readByte() & 0xFF) | ((readByte() & 0xFF) << 8)) & 0xFFFF));
    }

    /**
     * Low level reader function that references the internal buffer directly, filling and/or redrawing it as necessary
     *
     * @return the next four bytes as a Little-Endian encoded int value
     * @throws BufferException for timeouts and I/O errors
     */
    public final int readIntLittleEndian() throws BufferException {
        // The top byte needs no mask, because shifting it by 24 drops the sign-extension bits.
        // Bytes 01 02 03 04 give 0x04030201.
        return ((position + 3 < limit)?
                 (((buffer[position++] & 0xFF) | ((buffer[position++] & 0xFF) << 8)
                | ((buffer[position++] & 0xFF) << 16) | (buffer[position++] << 24)))
               : (((readByte() & 0xFF) | ((readByte() & 0xFF) << 8)
                | ((readByte() & 0xFF) << 16) | (readByte() << 24))));
    }

    /**
     * Low level reader function that references the internal buffer directly, filling and/or redrawing it as necessary
     *
     * @return the next four bytes as a Big-Endian encoded int value
     * @throws BufferException for timeouts and I/O errors
     */
    public final int readIntBigEndian() throws BufferException {
        return ((position + 3 < limit)?
                 (((buffer[position++] << 24) | ((buffer[position++] & 0xFF) << 16)
                | ((buffer[position++] & 0xFF) << 8) | (buffer[position++] & 0xFF)))
               : (((readByte() << 24) | ((readByte() & 0xFF) << 16)
                | ((readByte() & 0xFF) << 8) | (readByte() & 0xFF))));
    }

    /**
     * Low level reader function that reads four bytes and converts them into a Little-Endian encoded non-negative int value
     *
     * @return the next four bytes as a Little-Endian encoded non-negative int value
     * @throws BufferException for timeouts and I/O errors
     */
    public final long readUnsignedIntLittleEndian() throws BufferException {
        // Masking with 0xFFL keeps the result non-negative: bytes FF FF FF FF give 4294967295, not
        // -1.
        return ((position + 3 < limit)?
                 (((buffer[position++] & 0xFFL)) | ((buffer[position++] & 0xFFL) << 8)
                | ((buffer[position++] & 0xFFL) << 16) | ((buffer[position++] & 0xFFL) << 24))
               : (((readByte() & 0xFFL)) | ((readByte() & 0xFFL) << 8)
                | ((readByte() & 0xFFL) << 16) | ((readByte() & 0xFFL) << 24)));
    }

    /**
     * Low level reader function that reads four bytes and converts them into a Little-Endian encoded FLOAT value
     *
     * @return the next four bytes as a Little-Endian encoded FLOAT value
     * @throws BufferException for timeouts and I/O errors
     */
    public final float readFloat() throws BufferException {
        return Float.intBitsToFloat(readIntLittleEndian());
    }

    /**
     * Low level reader function that reads eight bytes and converts them into a Little-Endian encoded long value
     *
     * @return the next eight bytes as a Little-Endian encoded long value
     * @throws BufferException for timeouts and I/O errors
     */
    public final long readLong() throws BufferException {
        // read2 fills all 8 bytes or throws, so scratch never holds a partial value.
        read2(scratch, 0, 8);
        // The low half is masked to 32 bits, so a negative scratch[3] cannot subtract from the
        // high half. The halves do not overlap, so + acts as |.
        return ((((scratch[0] & 0xFF) + ((scratch[1] & 0xFF) << 8) + ((scratch[2] & 0xFF) << 16)
                    + (scratch[3] << 24)) & 0xFFFFFFFFL) + (((long) ((scratch[4] & 0xFF) + ((scratch[5] & 0xFF) << 8)
                    + ((scratch[6] & 0xFF) << 16) + (scratch[7] << 24))) << 32));
    }

    /**
     * Low level reader function that reads eight bytes and converts them into a Little-Endian encoded DOUBLE value
     *
     * @return the next eight bytes as a Little-Endian encoded DOUBLE value
     * @throws BufferException for timeouts and I/O errors
     */
    public final double readDouble() throws BufferException {
        return Double.longBitsToDouble(readLong());
    }

    /** Intended to read a string out of the decoded buffer, NOT INCLUDING the small NVARCHAR length sub-field
     *
     * If the next count units are all in he in internal buffer, then this is a fast way to read a string, and we use
     * the codec to convert to a string.  Otherwise we read the bytes into the codec's byte buffer and convert them
     * from there.
     *
     * @param count number text units (not characters or bytes) to read
     * @return the charcter sequence results from the read and convertion to a string
     * @throws BufferException for timeouts and I/O errors
     */

    public final String readUnicodeString(int count) throws BufferException {
        // count is used as a byte count within the buffer. The fast path needs all of those bytes
        // already decoded; otherwise they are first copied into the codec's buffer.
        if (position + count < limit) {
            String result = codec.decode(buffer, position, count);
            position += count;
            return result;
        } else {
            codec.ensureCapacity(count << 1);
            byte [] rgb = codec.allocateBytes(count);
            count = read2(rgb, 0, count);
            return codec.decode(rgb, 0, count);
        }
    }

    /**
     * Reads the specified number of text units, converting them to native characters and stores them in the
     * specified character buffer.
     *
     * If the next count units are all in he in internal buffer, we can simply call the codec to fill the given array.
     * Otherwise we read the bytes into a byte[] from the codec and then call the codec to convert
     * these raw bytes into the given array.
     *
     * @param count number of text units to read
     * @param rgchOut the character array to put the converted chaeters into
     * @return the count of the number of characters written to the array (the length of the string)
     * @throws BufferException for timeouts and I/O errors
     */

     final int readUnicodeChars(int count, char[] rgchOut) throws BufferException {
        if (position + count < limit) {
            int converted = codec.decodeToChars(buffer, position, count, rgchOut, 0);
            position += count;
            count = converted;
        } else {
            byte [] rgb = codec.allocateBytes(count);
            count = read2(rgb, 0, count);
            count = codec.decodeToChars(rgb, 0, count, rgchOut, 0);
        }
        return count;
    }

    /**
     * Returns a Reader over the stream returned by openInputStream() for the same arguments.
     *
     * @param streamLength number of bytes in the stream if it is not chunked
     * @param chunked the data is sent in length-prefixed chunks with a zero length trailer
     * @return the Reader created by the codec
     * @throws BufferException thrown if trouble constructing streams
     */
    public Reader openReader(int streamLength, boolean chunked) throws BufferException {
        return codec.openReader(openInputStream(streamLength, chunked));
    }

    /**
     * Returns an input stream to read bytes from the input.
     *
     * @param streamLength length of the stream if it is not chunked
     * @param chunked true if the stream is chunked into length-prefixed chunks with a length-zero terminator
     * @return an InputStream object from the underlying stream
     * @throws BufferException thrown if trouble constructing streams
     */
    public InputStream openInputStream(int streamLength, final boolean chunked) throws BufferException {

        this.streamLength = streamLength;
        this.chunked = chunked;

        // Return an InputStream class that simply wraps the top level TDSReader's functionality
        return new InputStream() {
            // All reads go through the reader's shared position, so any other read from the reader
            // between calls takes bytes out of this stream.
            private int consumed;                  // bytes this stream has returned or skipped
            private int length = streamLength;     // length of a non-chunked stream
            private boolean streamDone;            // all done with the stream
            private boolean chunkedMode = chunked; // the stream is sent in length-prefixed chunks
            private int chunkRemaining;            // length of the current chunk
            private int chunkStart;                // offset in the stream where the current chunk started

            // Reads and returns the next byte in the stream
            @Override
            public int read() throws IOException {

                if (!chunkedMode) {
                    if (consumed < length) {
                        try {
                            int value = readByte() & 0xFF;
                            consumed++;
                            return value;
                        } catch (BufferException be) {
                            throw be.toIOException();
                        }
                    }

                    else if (streamDone) {
                        return -1;
                    } else {
                        // no more bytes in this stream
                        streamDone = true;
                        return -1;
                    }
                }

                if (streamDone) {
                    return -1;
                } else {
                    // Also true on the first call (0 == 0), so the first chunk length is read
                    // before any data. Each chunk is prefixed by a 4-byte little-endian length,
                    // and a zero length ends the stream.
                    if (consumed - chunkStart == chunkRemaining) {
                        try {
                            chunkRemaining = readIntLittleEndian();
                            chunkStart = consumed;
                            if (chunkRemaining == 0) {
                                streamDone = true;
                                return -1;
                            }
                        } catch (BufferException be) {
                            throw be.toIOException();
                        }
                    }

                    try {
                        int value = (chunkedMode)? readByte() & 0xFF : -1;
                        if (chunkedMode) consumed++;
                        return value;
                    } catch (BufferException be) {
                        throw be.toIOException();
                    }
                }
            }

            // Fills the buffer with bytes from the stream
            @Override
            public int read(byte[] bytes, int offset, int length) throws IOException {
                if (!chunkedMode) {
                    // this.length is the stream length; the parameter length is the request size.
                    int remaining = this.length - consumed;
                    if (remaining >= length) {
                        try {
                            read2(bytes, offset, length);
                            consumed += length;
                            return length;
                        } catch (BufferException be) {
                            throw be.toIOException();
                        }
                    }
                    else if (remaining > 0) {
                        try {
                            read2(bytes, offset, remaining);
                            consumed = this.length; // We read as many as we could
                            streamDone = true;
                            return remaining;
                        } catch (BufferException be) {
                            throw be.toIOException();
                        }
                    } else {
                        streamDone = true;
                        return -1;
                    }
                }

                int bytesRead = 0;

                if (streamDone) {
                    return -1;
                }

                while (true) {

                    // At the end of a chunk read the length of the next one
                    if (consumed - chunkStart == chunkRemaining) {
                        try {
                            chunkRemaining = readIntLittleEndian();
                            chunkStart = consumed;
                            if (chunkRemaining == 0) {
                                streamDone = true;
                                // Bytes already copied are returned; -1 is returned only when the
                                // terminator came first.
                                return (bytesRead != 0)? bytesRead : -1;
                            }
                        } catch (BufferException be) {
                            throw be.toIOException();
                        }
                    }

                    // The request runs past the current chunk, so copy what the chunk still holds
                    // and loop to read the next chunk length.
                    if (chunkRemaining < consumed - chunkStart + length) {
                        int remaining = chunkRemaining - (consumed - chunkStart);
                        try {
                            read2(bytes, offset, remaining);
                            consumed += remaining;
                            bytesRead += remaining;
                            length -= remaining;
                            offset += remaining;
                        } catch (BufferException be) {
                            throw be.toIOException();
                        }
                    } else {
                        try {
                            read2(bytes, offset, length);
                            consumed += length;
                        } catch (BufferException be) {
                            throw be.toIOException();
                        }
                        return length + bytesRead;
                    }
                }
            }

            // Skips the rest of the stream
            @Override
            public void close() throws IOException {
                // Closing skips whatever the caller left unread, so the reader ends up positioned
                // after the value.
                if (!chunkedMode) {
                    int remaining = length - consumed;
                    if (remaining > 0) {
                        try {
                            skipBytes(remaining);
                        } catch (BufferException be) {
                            throw be.toIOException();
                        }
                    }
                    consumed = length;
                    streamDone = true;
                    return;
                }

                if (streamDone) {
                    return;
                }

                // Finish out the current chunk we are processing (if any left)
                int remaining = chunkRemaining - (consumed - chunkStart);
                if (remaining > 0) {
                    try {
                        skipBytes(remaining);
                        consumed += remaining;
                    } catch (BufferException be) {
                        throw be.toIOException();
                    }
                }

                // Skip the remaining chunks up to the zero-length terminator
                try {
                    // Each later chunk is skipped by its length until the zero terminator.
                    while ((chunkRemaining = readIntLittleEndian()) != 0) {
                        skipBytes(chunkRemaining);
                        consumed += chunkRemaining;
                    }
                    streamDone = true;
                } catch (BufferException be) {
                    throw be.toIOException();
                }
            }
        };
    }



    // since the TdsPacketReader has a bufferset of next raw packet, the current packet, and the data that has been decoded,
    // this routine has to advance all three pointers to do a skip

    /**
     * Supports InputStream/Reader skip.
     *
     * @param n number of bytes to skip
     * @throws BufferException for timeouts and I/O errors
     */
    public final void skipBytes(int n) throws BufferException {
        int left;
        do {
            // first skip from the decoded buffer
            left = limit - position;
            if (left > 0) {
                if (n <= left) {
                    position += n;
                    return;
                } else {
                    position += left;
                    n -= left;
                }
            }

            // next if there is follow-on data in a pushback, use that
            if (pushBackCount > 0) {
                while ((n > 0) && (pushBackCount > 0)) {
                    pushBackCount--;
                    n--;
                }
                // Once the stack is empty the saved buffer comes back, and the skip continues from
                // it before the secondary buffer.
                if (pushBackCount == 0) {
                    restoreMark();
                    if (n > 0) {
                        continue;
                    }
                }
            }

            // next if there is follow-on data in the secondary buffer, use that
            if (n > 0 && null != secondaryBuffer && secondaryBuffer.available() > 0) {
                if (n <= (left = secondaryBuffer.available())) {
                    secondaryBuffer.skip(n);
                    left -= n;
                    n = 0;
                } else {
                    secondaryBuffer.skip(left);
                    n -= left;
                    left = 0;
                }

                // the secondary buffer is empty, so go back to the stashed packet buffer...
                if ( (0 == left) && (0 < stashedEnd)) {
                    unstashBuffer();
                    if (n > 0) {
                        continue;
                    }
                }
            }

            // Okay, we are not very close, so read more and keep tyring the cases until n==0 or exception
            if (n > 0) {
                if (lastPacket || atEnd) {
                    throw new BufferException(1001, true);
                } else {
                    fillBuffer();
                }
            }

        } while (n > 0);
    }

    // Restores the input source to the marked offset (only for single-level, single-byte push backs)

    private final void restoreMark() {
        bufferEnd = markEnd;
        position = markPosition;
        limit = markLimit;
    }

    // Saves the current input source offset, and resets pointers to new start point

    private final void saveMark() {
        markEnd = bufferEnd;
        markPosition = position;
        markLimit = limit;
        bufferEnd = 0;
        position = 0;
        limit = 0;
    }

    /**
     * Reads a byte of plain-text from the input
     *
     * @return the next byte as an int
     * @throws BufferException for timeouts and I/O errors
     */
    public final byte readByte() throws BufferException {
        // first the decoded buffer...
        if (position < limit) {
            return buffer[position++];
        }

        // next any drained, unread data in the push-back buffer...
        if (pushBackCount > 0) {
            // Restoring on the last pushed byte makes the read after it resume from the saved
            // buffer; the byte itself still comes off the stack, last in first out.
            if (pushBackCount == 1) restoreMark();
            return pushBackBuffer[--pushBackCount];
        }

        // next any pending input data in the secondary buffer...
        if (null != secondaryBuffer && secondaryBuffer.available() > 0) {
            secondaryBuffer.read(scratch, 0, 1);
            // the secondary buffer is empty, so go back to the stashed packet buffer...
            if ( (0 == secondaryBuffer.available()) && (0 < stashedEnd)) {
                unstashBuffer();
            }
            return scratch[0];
        }

        // next read a new packet of input data...
        if (lastPacket || atEnd) {
            // Past the last packet, or before any fill, reads fail with 1001 instead of waiting on
            // the socket.
            throw new BufferException(1001, true);
        } else {
            fillBuffer();
        }

        return buffer[position++];
    }

    /**
    * Attempts to read all the requested bytes, blocking until all of them are received.
    *
    * @param store array into which to write bytes allocated by the caller.  Its size should be at least dstOffset+size.
    * @param storeOffset the start offset of the data in store.
    * @param length the number of bytes to read.
     * @return the true byte count of the read operaation
    * @throws BufferException for timeouts and I/O errors
    */

    @Override
    public final int read2(byte[] store, int storeOffset, int length) throws BufferException {
        int copied = 0;
        int left;
        do {
            // first try to fill read request from decoded buffer...
            left = limit - position;
            if (length > 0 && left > 0) {
                if (length <= left) {
                    // Short copies are done by hand; the result is the same as with arraycopy.
                    if (length < 15) {
                        for (int n = length-1; n >= 0; n--) {
                            store[storeOffset + n] = buffer[position + n];
                        }
                    } else {
                        System.arraycopy(buffer, position, store, storeOffset, length);
                    }
                    position += length;
                    return copied + length;
                } else {
                    if (left < 15) {
                        for (int n = left-1; n >= 0; n--) {
                            store[storeOffset + n] = buffer[position + n];
                        }
                    } else {
                        System.arraycopy(buffer, position, store, storeOffset, left);
                    }
                    position += left;
                    copied += left;
                    storeOffset += left;
                    length -= left;
                }
            }

            // next if there is follow-on data in a pushback, use that
            if (pushBackCount > 0) {
                while (length > 0 && pushBackCount > 0) {
                    store[storeOffset] = pushBackBuffer[--pushBackCount];
                    copied++;
                    storeOffset++;
                    length--;
                }

                // Once the stack is empty the saved buffer comes back. continue serves the rest
                // from it before the secondary buffer, so byte order is kept.
                if (0 == pushBackCount) {
                    restoreMark();
                    if (length > 0) {
                        continue;
                    }
                }
            }

            // next if there is follow-on data in the secondary buffer, use that
            if (0 < length && null != secondaryBuffer && 0 < secondaryBuffer.available()) {
                left = secondaryBuffer.read(store, storeOffset, length);
                length -= left;
                storeOffset += left;
                copied += left;

                // the secondary buffer is empty, so go back to the stashed packet buffer...
                if ( (0 == secondaryBuffer.available()) && (0 < stashedEnd)) {
                    // continue serves the rest of the request from the restored packet buffer
                    // before any new packet is read.
                    unstashBuffer();
                    if (length > 0) {
                        continue;
                    }
                }
            }

            // Okay, we are not very close, so read more and keep tyring the caes until n==0 or exception
            if (length > 0) {
                // No further packet can be read, so a short read fails with 1001 rather than
                // returning fewer bytes.
                if (lastPacket || atEnd) {
                    throw new BufferException(1001, true);
                } else {
                    fillBuffer();
                }
            }

        } while (length > 0);

        // Always the requested length: the loop only exits when length reaches 0, and a short read
        // throws.
        return copied;
    }

    /**
     * Gets a packet buffer from the channel and reads the first packet into it.
     */

    public final void allocateBuffer() throws BufferException {
        // Room for two packets' payloads plus one header. States 13 and 14 check against this
        // length before appending a following packet into the same buffer, and checkPacketLength
        // rejects anything longer. Example: packetSize 4096 gives 8200 bytes.
        buffer = channel.getBuffer((channel.packetSize << 1) + 8);
        fillBuffer();
    }

    /**
     * Assures the next read operation will not hit stale buffer data
     *
     * @throws BufferException for timeouts and I/O errors
     */

    public final void ensureReadable() throws BufferException {
        if (timedOut) {
            fillBuffer();                       // Read leftovers from previous timed out read
            // Cleared only after fillBuffer returns, so a second timeout leaves it set for the
            // next call.
            timedOut = false;
        } else if (null == buffer) {
            allocateBuffer();                   // First read
        }
    }

    // Skips the rest of the current response and releases the buffers, returning the reader to its initial state.

    public final void reset() throws BufferException {
        // drop any pushed back data
        if (pushBackCount > 0) {
            // The real pointers are restored before the stack is dropped, so the drain below sees
            // the actual buffer.
            restoreMark();
            pushBackCount = 0;
        }

        // first drain all data from this buffer to the end
        if (0 != bufferEnd) {
            // drain to end of this packet
            do {
                // Decoded data is discarded while filling continues until the last packet of the
                // response has been reached.
                position = limit;
                if ( !lastPacket && !atEnd ) {
                    fillBuffer();
                } else break;
            } while (true);

            // Cleared so fillBuffer may decode bytes that were already read past the last packet.
            lastPacket = false;

            // and then find the end of the entire batch, stopping if we hit end of stream
            if (0 < (bufferEnd - position)) {
                // Bytes left after the last packet are decoded and discarded until the buffer is
                // empty; only then is finishRequest called.
                do {
                    fillBuffer();
                    position = limit;
                } while (0 < (bufferEnd - position));
                channel.finishRequest((SqlBatchRequest) null);
            }
        } else if (0 != stashedEnd) {
            // go back to the stashed buffer
            unstashBuffer();

            // drain to end of this packet
            do {
                position = limit;
                if ( !lastPacket && !atEnd ) {
                    fillBuffer();
                } else break;
            } while (true);

            lastPacket = false;

            // and then find the end of the entire batch, stopping if we hit end of stream
            if (0 < (bufferEnd - position)) {
                do {
                    fillBuffer();
                    position = limit;
                } while (0 < (bufferEnd - position));
                channel.finishRequest((SqlBatchRequest) null);
            }
        }

        if (null != secondaryBuffer) {
            secondaryBuffer.clear();
        }

        if (null != buffer) {
            channel.releaseBuffer(buffer);
            buffer = null;
        }

        if (null != stashedBuffer) {
            channel.releaseBuffer(stashedBuffer);
            stashedBuffer = null;
        }

        // reset the packet state
        packetLength = 0;
        // With buffer null and state 1, the next ensureReadable allocates a fresh buffer and
        // starts over at a header.
        state = 1;
        packetOffset = 0;
        atEnd = true;
        lastPacket = false;
        bytesNeeded = 0;

        position = 0;
        bufferEnd = 0;
        limit = 0;

        stashedPosition = 0;
        stashedEnd = 0;
        stashedLimit = 0;
    }

     /**
     * Moves the pushed-back bytes and the rest of the current response into the secondary buffer.
     *
     * @throws BufferException for timeouts and I/O errors
     * @return true if all data was moved, false if the secondary buffer was full and the packet buffer was stashed
     */

    public final boolean flushPendingWrite() throws BufferException {
        // Returns true without moving anything when no further packet is expected.
        if (lastPacket || atEnd) {
            return true;
        } else {
            if (null == secondaryBuffer) {
                secondaryBuffer = new ByteQueue(packetSize, true);
            }

            // first copy any pushback data
            if (pushBackCount > 0) {
                while (pushBackCount > 0) {
                    // Popping the stack writes the pushed bytes in the order they would have been
                    // read.
                    secondaryBuffer.write(pushBackBuffer, --pushBackCount, 1);
                }
                restoreMark();
            }

            // Then move the available data; if it does not all fit, stash the packet buffer
            do
            {
                int size = limit - position;
                // write returns how many bytes the queue accepted; the rest stays at position in
                // the buffer that gets stashed.
                int space = secondaryBuffer.write(buffer, position, size);
                position += space;
                if (space == size) {
                    if (lastPacket || atEnd) {
                        break;
                    } else {
                        fillBuffer();
                    }
                } else {
                    // The queue is full. The packet buffer and its pointers are saved, and reads
                    // drain the queue before unstashBuffer brings them back.
                    stashBuffer();
                    return false;
                }
            } while (true);

            // finally give the packet buffer back to the channel
            channel.releaseBuffer(buffer);
            // Everything was moved and position equals limit, so the fast paths never touch the
            // released buffer; reads now come from the queue.
            buffer = null;
        }
        return true;
    }

    /**
     * Pushes back a given byte of data
     *
     * @param b single binary byte
     * @throws BufferException for timeouts and I/O errors
     */

    public final void unreadByte(byte b) throws BufferException {
        // While decoded bytes remain after position, the byte is written back in place instead of
        // going on the stack.
        if (position < limit && position > 0) {
            buffer[--position] = b;
            return;
        }

        // Lazy alloc the unread buffer with a generous size
        if (pushBackBuffer == null) {
            pushBackBuffer = new byte[128];
        }

        // Grow the buffer when it is full
        if (pushBackCount == pushBackBuffer.length) {
            // Doubles the capacity and keeps the pushed bytes in their order.
            byte tmp[] = new byte[pushBackBuffer.length << 1];
            System.arraycopy(pushBackBuffer, 0, tmp, 0, pushBackCount);
            pushBackBuffer = tmp;
        }

        // Backup up the original read buffer settings
        if (pushBackCount == 0) {
            // The first pushed byte saves the buffer pointers and zeroes them. Every position <
            // limit fast path then fails, and reads fall through to the push-back stack until it
            // empties. The mark is single-level, so later pushes reuse it.
            saveMark();
        }

        // Finally, push the current data
        pushBackBuffer[pushBackCount++] = b;
    }

    /**
     * Pushes back a two-byte value, high byte first.
     *
     * @param s the data value
     * @throws BufferException for timeouts and I/O errors
     */

    public final void unreadShort(int s) throws BufferException {
        // The high byte is pushed first, so it is read last. unreadShort(0x1234) reads back as
        // 0x34 then 0x12, which readShortLittleEndian rebuilds as 0x1234.
        unreadByte((byte) (s >> 8));
        unreadByte((byte) s);
    }

    public final void stashBuffer() {
        // Only one buffer can be stashed, so an earlier one is released first.
        if (null != stashedBuffer) {
            channel.releaseBuffer(stashedBuffer);
            stashedBuffer = null;
        }

        stashedBuffer = buffer;
        stashedEnd = bufferEnd;
        stashedPosition = position;
        stashedLimit = limit;

        buffer = null;
        bufferEnd = 0;
        position = 0;
        limit = 0;
    }

    public final void unstashBuffer() {
        if (null != buffer) {
            channel.releaseBuffer(buffer);
            buffer = null;
        }

        buffer = stashedBuffer;
        bufferEnd = stashedEnd;
        position = stashedPosition;
        limit = stashedLimit;

        stashedBuffer = null;
        // A stashedEnd of 0 is what marks that no buffer is stashed, for the read, skip and reset
        // paths.
        stashedEnd = 0;
        stashedPosition = 0;
        stashedLimit = 0;
    }

    /**
     * This is where the I/O work is actually done.  Reads from the socket until the buffer holds packet data that can
     * be decoded, removing the packet headers from the buffer.
     *
     * @throws BufferException for timeouts and I/O errors
     */

    private final void fillBuffer() throws BufferException {

        // Cleared on every fill; only reset() sets it again. Together with lastPacket it stops
        // readers from asking for another packet.
        atEnd = false;

        while (true) {
            // interruptFlag lies above every state number, so an interrupted state matches no
            // branch below except the last, which clears the bit. bytesNeeded is kept here, so the
            // timed-out read is retried first and the plain state then runs again.
            if ( (state & interruptFlag) == 0) {
                bytesNeeded = 0;                                            // Figure out how many bytes we need
            }

            if (state == 1) {

                // Move the bytes after the decoded data to the front of the buffer

                if (limit != bufferEnd) {
                    // Bytes past limit were read but not yet stripped of headers. They move to the
                    // front so the next header starts at 0.
                    bufferEnd -= limit;
                    System.arraycopy(buffer, limit, buffer, 0, bufferEnd);
                } else bufferEnd = 0;
                state = 8;

            } else if (state == 8) {
                // Headers are parsed only once more than 8 bytes are present; until then, read up
                // to one full packet. Example: packetSize 4096 with 3 bytes held asks for 4101, so
                // bufferEnd reaches at most 4104.
                if (bufferEnd < 9) {
                    bytesNeeded = channel.packetSize - bufferEnd + 8;       // Bytes we need to read a packet
                    state = 8;
                } else {
                    status = buffer[1];                                     // 1 is EOM
                    // The length field is big-endian, unlike the payload values, and it counts the
                    // 8-byte header. Bytes 0x10 0x00 give 4096, so the payload is 4088 bytes.
                    packetLength = ( ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF) ) - 8;
                    checkPacketLength();
                    packetOffset = 8;
                    position = 8;
                    state = 4;
                }

            } else if (state == 2) {
                // Entering here the caller has consumed up to limit, so position minus
                // packetOffset is how much of the current payload is gone. Storing it negated lets
                // state 4 keep measuring against packetLength after the buffer restarts at 0.
                // Example: packetLength 4088 with 1000 bytes consumed gives packetOffset -1000 and
                // bytesNeeded 3096, which is the rest of the payload plus the next header. After
                // the read, that header sits at -1000 + 4088 = 3088.
                packetOffset = -(position-packetOffset);
                bytesNeeded = packetLength + packetOffset + 8;
                bufferEnd = 0;
                position = 0;
                state = 4;

            } else if (state == 3) {
                // Same as state 2 but for a last packet, so no following header is requested. With
                // 1000 of 4088 bytes consumed, bytesNeeded is 3088.
                packetOffset = -(position-packetOffset);
                bytesNeeded = packetLength + packetOffset;
                bufferEnd = 0;
                position = 0;
                state = 4;

            } else if (state == 4) {
                // packetOffset is where the current payload starts, and is negative after a
                // restart in state 2 or 3. So this counts the payload bytes of this packet read so
                // far, whether consumed or not.
                int bytesAvailable = bufferEnd - packetOffset;

                // What we do depends on if this is the last packet or not
                if ((status & 1) == 1) {
                    // We have a last packet coming
                    if (bytesAvailable > packetLength) {
                        // Bytes past the end of the last packet are kept; state 17 moves them to
                        // the front on the next call.
                        packetOffset += packetLength;
                        limit = packetOffset;
                        lastPacket = true;
                        state = 17;
                        break;

                    } else if (bytesAvailable < packetLength) {
                        // Only part of the last packet has arrived; decode what is here and fetch
                        // the rest through state 3.
                        limit = bufferEnd;
                        state = 3; // Resyncronize before continuing
                        break;

                    } else {
                        limit = bufferEnd;
                        lastPacket = true; // Have the entire packet
                        state = 1;
                        break;
                    }

                } else {
                    // The next header is not complete in the buffer. If this payload is whole,
                    // stop at its end and let state 1 move the partial header to the front on the
                    // next call. Otherwise hand out the partial payload and resume through state
                    // 2.
                    if (bytesAvailable < packetLength + 8) {
                        if (bytesAvailable >= packetLength) {
                            packetOffset += packetLength;
                            limit = packetOffset;
                            state = 1;
                            break;

                        } else {
                            limit = bufferEnd;
                            state = 2;
                            break;
                        }

                    } else {
                        // The next header is complete, and packetOffset now points at it for state
                        // 12.
                        packetOffset += packetLength;
                        state = 12;
                    }
                }

            } else if (state == 12) {
                // Now we are the beginning of a packet, determine if another is needed
                status = buffer[packetOffset + 1];                             // 1 is EOM
                packetLength = ( ((buffer[packetOffset + 2] & 0xFF) << 8) | (buffer[packetOffset + 3] & 0xFF) ) - 8;
                checkPacketLength();

                // Don't bother to shift unless there is more data there
                if (bufferEnd > packetOffset + 8) {
                    // Sliding the next payload over its 8-byte header keeps the payloads of
                    // consecutive packets contiguous, so one limit can span several packets.
                    // Example: payload A at 8..4095 and header B at 4096..4103; after the copy,
                    // B's payload starts at 4096.
                    System.arraycopy(buffer, packetOffset + 8, buffer, packetOffset, bufferEnd - (packetOffset + 8));
                    state = 4;
                } else {
                    if ((status & 1) == 1) {
                        state = 14;
                    } else {
                        state = 13;
                    }
                }

                // The header is dropped in both branches: either shifted over, or simply cut off
                // when nothing follows it yet.
                bufferEnd -= 8;
            } else if (state == 13) {
                // This packet's header is consumed but none of its payload is here. Ask for the
                // payload plus the next header if that fits after bufferEnd; otherwise hand out
                // what is decoded and resume through state 2.
                bytesNeeded = packetLength + 8;
                if (bytesNeeded > buffer.length - bufferEnd) {
                    limit = bufferEnd;
                    state = 2;
                    break;

                } else {
                    state = 4;
                }

            } else if (state == 14) {
                // As state 13, but a last packet has no following header to wait for.
                bytesNeeded = packetLength;
                if (bytesNeeded > buffer.length - bufferEnd) {
                    limit = bufferEnd;
                    state = 3;
                    break;
                } else {
                    state = 4;
                }

            } else if (state == 17) {

                // The bytes after the last packet start at packetOffset; moving them to the front
                // lets state 8 parse them as a new header.
                System.arraycopy(buffer, packetOffset, buffer, 0, bufferEnd - packetOffset);
                bufferEnd -= packetOffset;
                state = 8;

            } else if ( (state & interruptFlag) != 0) {

                // Turn off the interrupted bit;
                state &= ~interruptFlag;

            }

            if (bytesNeeded > 0) {
                try {
                    // A read may return fewer bytes than asked for; the loop re-runs the current
                    // state on whatever arrived.
                    int n = inputStream.read(buffer, bufferEnd, bytesNeeded);
                    if (n == -1) {
                        throw new BufferException(1001, true);
                    }

                    bufferEnd += n;

                } catch (InterruptedIOException iioe) {
                    int tmout = -1;

                    try {
                        tmout = socket.getSoTimeout();
                    }
                    catch (Exception e) { }

                    // A socket timeout equal to the query timeout is reported as 1069 and is not
                    // marked resumable.
                    if (tmout == channel.queryTimeout) {
                        // This is a query timeout
                        throw new BufferException(1069);
                    }
                    else {
                        // Any other timeout leaves the state marked with interruptFlag and
                        // timedOut set, so ensureReadable can resume the same read.
                        timedOut = true;
                        state = state | interruptFlag;                          // Mark this as a retry of the current state
                        throw new BufferException(1029);
                    }

                } catch (IOException ioe) {

                    // Report resets of the connection separately
                    if (ioe.getMessage() != null && ((ioe.getMessage().indexOf("recv failed") != -1) ||
                            (ioe.getMessage().indexOf("Connection reset") != -1)))
                        throw new BufferException(1032, ioe.getMessage(), true);
                    else {
                        throw new BufferException(1001, true);
                    }
                }
            }
        }
    }
    // Rejects a packet whose header length is shorter than the header or does not fit in the packet buffer

    private void checkPacketLength() throws BufferException {
        // A declared length under 8, or a packet larger than the buffer, cannot be placed and
        // fails with 1001.
        if (packetLength < 0 || packetLength + 8 > buffer.length) {
            throw new BufferException(1001, true);
        }
    }

    //
    // The following array is declared to avoid repeated array allocation.
    // It's used by the lastByteMatches() function below.
    //

    private byte tempBuffer[] = new byte[8];

   /**
    * Reads the given number of bytes, checks whether the last of them equals any of the given bytes, and pushes
    * all bytes read back into the input.
    *
    * @param lengthOfByteRead the number of bytes to read
    * @param bytesToCheck the bytes to compare the last byte read with
    * @return the whether the last byte read was matched
    * @throws BufferException for timeouts and I/O errors
    */

    public final boolean lastByteMatches(int lengthOfByteRead, byte[] bytesToCheck)
            throws BufferException  {

        boolean currentByteMatch = false;
        int readLength = 0;

        if(tempBuffer.length < lengthOfByteRead) {

            // Grown once and kept for later calls.
            tempBuffer = new byte[lengthOfByteRead];

        }


        try {
            // Read the bytes as we only check the last one.

            while (readLength < lengthOfByteRead) {
                tempBuffer[readLength] = readByte();
                readLength++;
            }

            if (readLength == lengthOfByteRead) {

                for (int i = 0; i < bytesToCheck.length; i++) {

                    if (tempBuffer[lengthOfByteRead - 1 ] == bytesToCheck[i]) {

                        currentByteMatch = true;

                    }
                }
            }
        }
        catch (BufferException e)   {

            currentByteMatch = false;

        }
        finally {

            // Push back bytes here
            for(int i = readLength - 1; i >= 0; i--) {
                // Pushed back in reverse, so the next reads return the bytes in their original
                // order.
                this.unreadByte(tempBuffer[i]);
            }
        }

        return currentByteMatch;

    }
    /**
     * Verify if the next byte on the buffer matches the argument
     *
     * @param nextByte the byte to be matched
     * @return whether the next byte equals nextByte
     * @throws BufferException for timeouts and I/O errors
     */

    public final boolean isNextByte(byte nextByte) throws BufferException {

        if (this.position < this.limit) {
            // Peeks without consuming when the byte is already decoded.
            return this.buffer[this.position] == nextByte;
        }

        boolean currentByteMatch = false;
        byte b = 0;
        boolean gotByte = false;

        try {
            b = readByte();
            gotByte = true;

            if (b == nextByte) {
                currentByteMatch = true;
            }
        }
        catch (BufferException e)   {
            currentByteMatch = false;
        }
        finally {
            // Push back bytes here
            if (gotByte) {
                unreadByte(b);
            }
        }

        return currentByteMatch;
    }

    /**
     * Tells whether bytes of the current response are still to be read.
     */
    public final boolean hasPendingData() {
        return position < limit || pushBackCount > 0
                || (null != secondaryBuffer && secondaryBuffer.available() > 0)
                || (!lastPacket && !atEnd);
    }

    /**
     * Closes the socket this reader reads from; errors are ignored.
     */
    public void close() {
        closeReadBuffer();
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    public void setSocket(Socket socket) throws BufferException {
        try {
             this.socket = socket;
             this.inputStream = this.socket.getInputStream();
        }
        catch (Exception e) {
            throw new BufferException(1018, e.toString());
        }
    }
}
