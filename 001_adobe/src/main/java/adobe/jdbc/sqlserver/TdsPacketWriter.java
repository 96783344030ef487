package adobe.jdbc.sqlserver;

import adobe.sqlserverutil.BufferException;
import adobe.sqlserverutil.Codec;
import adobe.sqlserverutil.MemoryTempBuffer;
import adobe.sqlserverutil.PacketLogger;
import adobe.sqlserverutil.StringInternals;
import adobe.sqlserverutil.UtilTempBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Socket;

import adobe.sqlserverutil.Assertions;
/**
 * Writes TDS packets to a socket.
 */
public final class TdsPacketWriter {
    static private String footprint = "$Revision: #3 $";
    private java.net.Socket socket = null;
    private OutputStream outputStream = null;
    public int packetType;
    private int packetSize;
    private int alignMask;
    /**
     * Number of whole packets gathered in buffer before one socket write; 1 sends every full
     * packet at once.
     */
    private int maxChunks;
    /**
     * Slot of the packet being filled, from 0 to maxChunks - 1.
     */
    public int chunkIndex;
    // holds one packet, or up to 16K of packets when chunking is enabled
    private byte[] buffer;
    public int bufferPos;
    public int headerPos;
    /**
     * Counts the header too and covers only the current packet, from 0 to packetSize.
     */
    public int bytesInPacket;
    /**
     * The header ID byte is this plus one, cast to a byte, so it wraps after 256 packets.
     */
    public int packetNumber;
    public Codec converter;
    protected byte[] scratch;
    private int[] outLength;
    private UtilTempBuffer tempBuffer;

    private boolean logPackets = false;

    // char buffer for writing string data
    private char[] charBuffer;

    /**
     * The transaction descriptor is only inserted when this is above 2.
     */
    private int tdsVersion = 2;
    /**
     * Copied verbatim after the first header of some requests; setTransactionDescriptor overwrites
     * bytes 10 to 17.
     */
    byte[] transactionDescriptor = {22, 0, 0, 0, 18, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0};
    private int streamLimit;

    public TdsPacketWriter(Socket socket, Codec converter, boolean logPackets, boolean supportsChunks) {
        this.socket = socket;
        this.logPackets = logPackets;
        this.converter = converter;
        scratch = new byte[256]; // enough for 128 chars but also bigger char sets
        outLength = new int[1];
        // A failure here is dropped and outputStream stays null until setSocket assigns one.
        try {
            outputStream = this.socket.getOutputStream();
        } catch (Exception e) {
        } // catch
        setPacketSize(4096, supportsChunks);
    }

    public void releaseTempBuffer() {
        if (tempBuffer != null)
            try {
                tempBuffer.setReadOnly(true);
            } catch (BufferException e) {
            }
    }

    /**
     * Bytes buffered but not yet sent are discarded.
     */
    public void reset() {
        if (tempBuffer != null)
            try {
                tempBuffer.setReadOnly(true);
            } catch (BufferException e) {
            }

        // reset the buffer so that we can write a new TDS
        bufferPos = 0;
        packetNumber = 0;
        bytesInPacket = 0;
        chunkIndex = 0;
        headerPos = 0;
    }

    /**
     * Writes a byte to the output buffer.
     */
    public final void writeByte(int val) throws BufferException {
        // have we filled the buffer?
        if ((bytesInPacket & alignMask) == 0 && bytesInPacket % packetSize == 0)
            flushBuffer();

        // The check above either started a new packet or found room, so this index lies inside the
        // current packet.
        buffer[bufferPos++] = (byte) val;
        bytesInPacket++;
    }

    /**
     * Writes the low 16 bits, low byte first. A value that would straddle a packet boundary goes
     * through writeByte one byte at a time, so the split lands in two packets.
     */
    public final void writeShortLE(int val) throws BufferException {
        // Check to ensure that we have enough room to write the short
        if ((bytesInPacket & alignMask) == 0 && bytesInPacket % packetSize == 0) {
            flushBuffer();
        } // if

        // Can we write the short without having to flush the buffer?
        if (packetSize - bytesInPacket >= 2) {
            buffer[bufferPos++] = (byte) (val);
            buffer[bufferPos++] = (byte) (val >> 8);
            bytesInPacket += 2;
        } else {
            writeByte((byte) (val));
            writeByte((byte) (val >> 8));
        } // else
    }

    /**
     * Same as writeShortLE but high byte first.
     */
    public final void writeShortBE(int val) throws BufferException {
        // Check to ensure that we have enough room to write the short
        if ((bytesInPacket & alignMask) == 0 && bytesInPacket % packetSize == 0) {
            flushBuffer();
        } // if

        // Can we write the short without having to flush the buffer?
        if (packetSize - bytesInPacket >= 2) {
            buffer[bufferPos++] = (byte) (val >> 8);
            buffer[bufferPos++] = (byte) (val);
            bytesInPacket += 2;
        } else {
            writeByte((byte) (val >> 8));
            writeByte((byte) (val));
        } // else
    }

    /**
     * Low byte first, split byte by byte when fewer than 4 bytes remain in the packet.
     */
    public final void writeIntLE(int val) throws BufferException {
        // Check to ensure that we have enough room to write the int
        if ((bytesInPacket & alignMask) == 0 && bytesInPacket % packetSize == 0) {
            flushBuffer();
        } // if

        if (packetSize - bytesInPacket >= 4) {
            buffer[bufferPos++] = (byte) (val);
            buffer[bufferPos++] = (byte) (val >> 8);
            buffer[bufferPos++] = (byte) (val >> 16);
            buffer[bufferPos++] = (byte) (val >> 24);
            bytesInPacket += 4;
        } else {
            writeByte((byte) (val));
            writeByte((byte) (val >> 8));
            writeByte((byte) (val >> 16));
            writeByte((byte) (val >> 24));
        } // else
    }

    public final void writeIntBE(int val) throws BufferException {
        // Check to ensure that we have enough room to write the int
        if ((bytesInPacket & alignMask) == 0 && bytesInPacket % packetSize == 0) {
            flushBuffer();
        } // if

        if (packetSize - bytesInPacket >= 4) {
            buffer[bufferPos++] = (byte) (val >> 24);
            buffer[bufferPos++] = (byte) (val >> 16);
            buffer[bufferPos++] = (byte) (val >> 8);
            buffer[bufferPos++] = (byte) (val);
            bytesInPacket += 4;
        } else {
            writeByte((byte) (val >> 24));
            writeByte((byte) (val >> 16));
            writeByte((byte) (val >> 8));
            writeByte((byte) (val));
        } // else
    }

    public final void writeFloat(float val) throws BufferException {
        // Just like int so reuse that routine
        writeIntLE(Float.floatToIntBits(val));
    }

    /**
     * Low byte first. copyIntoPacket splits the eight bytes at a packet boundary if needed.
     * scratch[0..7] is overwritten.
     */
    public final void writeLong(long val) throws BufferException {
        scratch[0] = (byte) (val);
        scratch[1] = (byte) (val >> 8);
        scratch[2] = (byte) (val >> 16);
        scratch[3] = (byte) (val >> 24);
        scratch[4] = (byte) (val >> 32);
        scratch[5] = (byte) (val >> 40);
        scratch[6] = (byte) (val >> 48);
        scratch[7] = (byte) (val >> 56);

        copyIntoPacket(scratch, 0, 8);
    }

    public final void writeDouble(double val) throws BufferException {
        // Just like long so we can reuse that routine
        writeLong(Double.doubleToLongBits(val));
    }

    public final void writeRawString(String string) throws BufferException {
        if (string == null)
            return;
        byte[] bytes = converter.encodeInto(string, outLength);
        copyIntoPacket(bytes, 0, outLength[0]);
    }

    /**
     * Writes a short-prefixed character string to the output buffer.
     */
    public final void writeStringShortLen(String string) throws BufferException {
        if (string == null)
            return;
        byte[] bytes = converter.encodeInto(string, outLength);
        // The prefix is the encoded byte count, not the character count, and only its low 16 bits
        // are written.
        int length = outLength[0];

        writeShortLE(length);
        copyIntoPacket(bytes, 0, length);
    }


    /**
     * Writes an int-prefixed character string to the output buffer.
     */
    public final void writeStringIntLen(String string) throws BufferException {
        if (string == null)
            return;

        // convert the string directly to the output bufffer
        int len = string.length();
        // Sized for the worst case, so one encodeChars call covers the whole string.
        byte[] outBuf = converter.allocateBytes(len * converter.bytesPerChar());
        char[] charBuf = StringInternals.getValue(string);
        int offset = StringInternals.getOffset(string);

        int written = converter.encodeChars(charBuf, offset, len, outBuf, 0);
        // The prefix is the byte count actually produced, which can be less than the buffer size.
        writeIntLE(written);
        copyIntoPacket(outBuf, 0, written);
    }

    /**
     * Writes a long character string to the output buffer. The string is written in chunks of 128K characters with an int-prefixed byte length for each
     * chunk.
     */
    public final void writeLongString(String string) throws BufferException {
        if (string == null)
            return;

        // mask clears the low 17 bits, so len & mask is the largest multiple of 128K not above
        // len. It must be taken before chunkSize shrinks below.
        int chunkSize = 131072; // 128K
        int mask = ~(chunkSize - 1);

        // if the string length is itself less than 128K then use that as the size
        int len = string.length();
        // This only shrinks outBuf. For strings under 128K start stays 0, so the whole string goes
        // through the remainder branch, and an empty string writes no chunk at all.
        if (chunkSize >= len)
            chunkSize = len;

        // convert the string directly to outBuf using chunks of chunkSize characters
        byte[] outBuf = converter.allocateBytes(chunkSize * converter.bytesPerChar());
        char[] charBuf = StringInternals.getValue(string);
        int offset = StringInternals.getOffset(string);
        // Example: len 300000 gives start 262144, two full chunks, then a last chunk of 37856
        // characters.
        int start = len & mask;
        for (int i = 0; i < start; i += chunkSize) {
            int written = converter.encodeChars(charBuf, offset + i, chunkSize, outBuf, 0);
            writeIntLE(written);
            copyIntoPacket(outBuf, 0, written);
        } // for

        // convert any remaining characters
        if (len != start) {
            int written = converter.encodeChars(charBuf, offset + start, len - start, outBuf, 0);
            writeIntLE(written);
            copyIntoPacket(outBuf, 0, written);
        } // if (len != start)
    }

    /**
     * Writes the characters in a string to the output buffer without any length prefix.
     */
    public final void writeCharsNoLen(String string) throws BufferException {
        if (string == null)
            return;

        writeUnicodeChars(string);
    }

    /**
     * Writes a string prefixed by a short holding its length in bytes (two per character).
     */
    public final void writeStringShortCharLen(String string) throws BufferException {
        if (string == null)
            return;
        // Two bytes per UTF-16 char. Only the low 16 bits of the byte count are written, so above
        // 32767 characters the prefix wraps.
        writeShortLE(string.length() << 1);
        writeUnicodeChars(string);
    }

    /**
     * Writes a string prefixed by an int holding its length in bytes (two per character).
     */
    public final void writeStringIntCharLen(String string) throws BufferException {
        if (string == null)
            return;
        writeIntLE(string.length() << 1);
        writeUnicodeChars(string);
    }

    /**
     * Writes a sequence of bytes to the output buffer.
     */
    public final void writeBytes(byte[] buffer) throws BufferException {
        if (buffer == null)
            return;
        copyIntoPacket(buffer, 0, buffer.length);
    }

    /**
     * Writes a range of bytes to the output buffer.
     */
    public final void writeBytes(byte[] buffer, int pos, int count) throws BufferException {
        if (buffer == null || count <= 0)
            return;
        copyIntoPacket(buffer, pos, count);
    }

    /**
     * Returns a stream that takes at most inCount bytes into the current request. Writing past the
     * limit throws IOException, and a bulk write that overflows first copies the bytes that still
     * fit.
     */
    public final OutputStream openOutputStream(int inCount) throws BufferException {
        streamLimit = inCount;

        OutputStream outputStream = new OutputStream() {
            // Copied when the stream is made, so a later openOutputStream call does not change
            // this stream's limit.
            private int limit = streamLimit;
            private int count;

            /**
             * Writes a single byte to the output stream buffer.
             */
            public void write(int val) throws IOException {
                if (count >= limit)
                    throw new IOException();
                try {
                    writeByte(val);
                    ++count;
                } catch (BufferException e) {
                    throw e.toIOException();
                }
            }

            /**
             * Write the contents of a byte array to the output stream.
             */
            public void write(byte[] buffer, int offset, int len) throws IOException {
                int diff = limit - count;
                try {
                    if (len > diff) {
                        writeBytes(buffer, offset, diff);
                        count = limit;
                        throw new IOException();
                    } else {
                        writeBytes(buffer, offset, len);
                        count += len;
                    } // else
                } catch (BufferException e) {
                    throw e.toIOException();
                }
            }
        }; // new OutputStream

        return outputStream;
    }

    /**
     * Reads in pieces of up to scratch.length bytes. A stream ending before len bytes raises 1002,
     * which the catch below turns into 1030, like every other buffer failure here, including a
     * failed socket send.
     */
    public final void writeStreamShortLen(InputStream in, int len) throws BufferException {
        // Write the length of the stream
        writeShortLE(len);

        int left = len;
        try {
            while (left > 0) {
                int toRead = Math.min(left, scratch.length);
                int read = in.read(scratch, 0, toRead);
                if (read == -1)
                    throw new BufferException(1002);
                copyIntoPacket(scratch, 0, read);
                left -= read;
            } // while
        } catch (BufferException e) {
            throw new BufferException(1030);
        } catch (IOException e) {
            if (e.getMessage() != null && e.getMessage().indexOf("Object has been closed") != -1)
                throw new BufferException(1017);
            throw new BufferException(1030);
        }
    }

    public final void writeStreamIntLen(InputStream in, int len) throws BufferException {
        // Write the length of the stream
        writeIntLE(len);

        int left = len;
        try {
            while (left > 0) {
                int toRead = Math.min(left, scratch.length);
                int read = in.read(scratch, 0, toRead);
                if (read == -1)
                    throw new BufferException(1002);
                copyIntoPacket(scratch, 0, read);
                left -= read;
            } // while
        } catch (BufferException e) {
            throw new BufferException(1030);
        } catch (IOException e) {
            if (e.getMessage() != null && e.getMessage().indexOf("Object has been closed") != -1)
                throw new BufferException(1017);
            throw new BufferException(1030);
        }
    }

    /**
     * A variable-width encoding cannot know its byte count in advance, so the data is encoded into
     * the temp buffer first and then copied behind a short prefix holding that count. A
     * fixed-width encoding declares inCount * maxBytesPerChar up front and streams straight in,
     * and the capped stream rejects any output beyond that.
     */
    public final void writeStreamPlp(InputStream in, int inCount) throws BufferException {
        try {
            if (!converter.isFixedWidth()) {
                if (tempBuffer == null)
                    tempBuffer = new MemoryTempBuffer();
                converter.convertStream(in, inCount, tempBuffer.getOutputStream());

                // Write the temporary buffer to our own
                writeStreamShortLen(tempBuffer.getInputStream(), (int) tempBuffer.length());
                tempBuffer.close();
            } else {
                // Example: 100 characters at 2 bytes each declare 200 bytes.
                int numBytes = inCount * converter.bytesPerChar();
                writeShortLE(numBytes);
                converter.convertStream(in, inCount, openOutputStream(numBytes));
            }
        } catch (BufferException e) {
            throw new BufferException(1030);
        }
    }

    public final void writeLargeStreamPlp(InputStream in, int inCount) throws BufferException {
        try {
            if (!converter.isFixedWidth()) {
                if (tempBuffer == null)
                    tempBuffer = new MemoryTempBuffer();
                converter.convertStream(in, inCount, tempBuffer.getOutputStream());

                // Write the temporary buffer to our own
                writeStreamIntLen(tempBuffer.getInputStream(), (int) tempBuffer.length());
                tempBuffer.close();
            } // if (!converter.isFixedWidth())
            else {
                int numBytes = inCount * converter.bytesPerChar();
                writeIntLE(numBytes);
                converter.convertStream(in, inCount, openOutputStream(numBytes));
            } // else
        } catch (BufferException e) {
            throw new BufferException(1030);
        }
    }

    public final void writeReaderPlp(Reader in, int inCount) throws BufferException {
        try {
            if (!converter.isFixedWidth()) {
                if (tempBuffer == null)
                    tempBuffer = new MemoryTempBuffer();
                converter.convertReader(in, inCount, tempBuffer.getOutputStream());

                // Write the temporary buffer to our own
                writeStreamShortLen(tempBuffer.getInputStream(), (int) tempBuffer.length());
                tempBuffer.close();
            } // if (!converter.isFixedWidth())
            else {
                int numBytes = inCount * converter.bytesPerChar();
                writeShortLE(numBytes);
                converter.convertReader(in, inCount, openOutputStream(numBytes));
            } // else
        } catch (BufferException e) {
            throw new BufferException(1030);
        }
    }

    public final void writeLargeReaderPlp(Reader in, int inCount) throws BufferException {
        try {
            if (!converter.isFixedWidth()) {
                if (tempBuffer == null)
                    tempBuffer = new MemoryTempBuffer();
                converter.convertReader(in, inCount, tempBuffer.getOutputStream());

                // Write the temporary buffer to our own
                writeStreamIntLen(tempBuffer.getInputStream(), (int) tempBuffer.length());
                tempBuffer.close();
            } else {
                int numBytes = inCount * converter.bytesPerChar();
                writeIntLE(numBytes);
                converter.convertReader(in, inCount, openOutputStream(numBytes));
            } // else
        } catch (BufferException e) {
            throw new BufferException(1030);
        }
    }

    /**
     * Writes a PLP column body: an unknown-length marker (-2), the data as length-prefixed chunks, and a zero-length chunk as terminator.
     */
    public final void writePlpBody(Object obj, int length, boolean isChar) throws BufferException {
        // A null value writes nothing, not even the marker or the terminator.
        if (obj == null)
            return;

        // Write the length marker
        if (!isChar) {
            if (obj instanceof byte[]) {
                // As an 8-byte little-endian long, -2 is FE followed by seven FF bytes.
                writeLong(-2);
                // Only the first length bytes go out, as one int-prefixed chunk. With length 0
                // only the marker and the terminator are written.
                if (length != 0) {
                    writeIntLE(length);
                    writeBytes((byte[]) obj, 0, length);
                }

            } // if (obj instanceof byte[])
            else if (obj instanceof InputStream) {
                writeLong(-2);
                if (length != 0)
                    writeStreamIntLen((InputStream) obj, length);
            } // else if (obj instanceof InputStream)
            else {
                Assertions.check("unexpected object in WritePlpBody", false);
            } // else
        } // if (!isChar)
        else {
            if (obj instanceof String) {
                writeLong(-2);
                // length is not used for strings; writeLongString writes its own 128K-character
                // chunks.
                if (((String) obj).length() != 0)
                    writeLongString((String) obj);
            } // if (obj instanceof String)
            else if (obj instanceof Reader) {
                writeLong(-2);
                if (length != 0)
                    writeLargeReaderPlp((Reader) obj, length);
            } // else if (obj instanceof Reader)
            else if (obj instanceof InputStream) {
                writeLong(-2);
                if (length != 0)
                    writeLargeStreamPlp((InputStream) obj, length);
            } // else if (obj instanceof InputStream)
            else {
                Assertions.check("unexpected object in WritePlpBody", false);
            } // if
        } // else (!isChar)

        // Terminate the plp stream
        writeIntLE(0);
    }

    /**
     * Does nothing unless the current packet is empty or exactly full. An empty packet gets its
     * header. A full one either moves on to the next packet slot in buffer or, once all maxChunks
     * slots are used, sends the whole buffer and rewinds it; in both cases a new header follows.
     */
    private final void flushBuffer() throws BufferException {
        if (bytesInPacket == 0) {
            // beginning of new packet
            writePacketHeader();
        } else if (bytesInPacket == packetSize) {
            // send the packet out
            if (chunkIndex < maxChunks - 1) {
                // Packets are filled back to back, so bufferPos already points at the start of the
                // next slot.
                ++chunkIndex;
            } else {
                try {
                    // send the buffer out
                    outputStream.write(buffer, 0, bufferPos);
                } catch (InterruptedIOException e) {
                    String reason = BufferException.formatMessage(1033, (String) null);
                    throw new BufferException(1018, reason);
                } catch (IOException e) {
                    throw new BufferException(1018, e.getMessage());
                } // catch
                chunkIndex = 0;
                bufferPos = 0;
            } // else

            // start a new packet
            ++packetNumber;
            bytesInPacket = 0;
            writePacketHeader();
        } // else if
    }

    public final void setPacketSize(int packetSize, boolean supportsChunks) {
        this.packetSize = packetSize;
        int aSize = this.packetSize - 1;
        // alignMask is one less than the largest power of two dividing packetSize, so 4096 gives
        // 4095 and 4000 gives 31. A multiple of packetSize is always a multiple of that power, so
        // (n & alignMask) == 0 is a cheap test that must pass before the % test in the writers is
        // reached.
        alignMask = aSize - (aSize & this.packetSize);

        // Example: 4096-byte packets with chunking gather 4 packets, 16384 bytes, per socket
        // write.
        if (this.packetSize > 16384 || !supportsChunks)
            maxChunks = 1;
        else
            maxChunks = 16384 / this.packetSize;
        // The array is replaced only when too small and its contents are not copied, so bytes of
        // an unsent request are lost if it grows.
        if (buffer == null || buffer.length < packetSize * maxChunks)
            buffer = new byte[packetSize * maxChunks];
    }

    /**
     * Status 4 and length packetSize are what every full packet keeps; fillPacketLength rewrites
     * both only for the packet sent last.
     */
    private final void writePacketHeader() throws BufferException {
        if (logPackets)
            PacketLogger.log(socket, bufferPos, "Start of Packet", true);

        // packet type
        buffer[bufferPos++] = (byte) packetType;
        // headerPos marks the status byte, not the type byte at the start of the header.
        headerPos = bufferPos;
        // packet status (we'll update this byte when we know this is the last packet)
        buffer[bufferPos++] = 4;
        // packet length (filled in once it is known)
        buffer[bufferPos++] = (byte) (packetSize >> 8);
        buffer[bufferPos++] = (byte) (packetSize);
        // SPID
        buffer[bufferPos++] = 0;
        buffer[bufferPos++] = 0;
        // packet ID
        buffer[bufferPos++] = (byte) (packetNumber + 1);
        // window
        buffer[bufferPos++] = 0;

        bytesInPacket += 8;

        // the first packet of these request types carries the transaction descriptor header
        if (((tdsVersion > 2) && (packetNumber == 0)) && ((packetType == 1) || (packetType == 3) || (packetType == 14))) {
            System.arraycopy(transactionDescriptor, 0, buffer, bufferPos, transactionDescriptor.length);
            bufferPos += transactionDescriptor.length;
            // Set, not added: packet 0 starts at buffer offset 0, so this comes to 8 + 22 = 30.
            bytesInPacket = bufferPos;
        }
    }

    /**
     * The length is big-endian and includes the 8-byte header, so 100 bytes of data give 108.
     */
    private final void fillPacketLength() throws BufferException {
        // set the last packet flag
        buffer[headerPos] = (byte) (1);

        // Set the packet length correctly
        buffer[headerPos + 1] = (byte) (bytesInPacket >> 8);
        buffer[headerPos + 2] = (byte) (bytesInPacket);
    }

    /**
     * Writes a byte to the output buffer.
     */
    public final void writeByte(byte val) throws BufferException {
        // have we filled the packet yet?
        if ((bytesInPacket & alignMask) == 0 && bytesInPacket % packetSize == 0)
            flushBuffer();

        buffer[bufferPos++] = val;
        bytesInPacket++;
    }

    /**
     * Writes the Unicode characters in a string to the buffer.
     */
    public final void writeUnicodeChars(String string) throws BufferException {
        int len = string.length();
        int offset = 0;

        // if we have filled the packet, flush it out
        if ((bytesInPacket & alignMask) == 0 && bytesInPacket % packetSize == 0)
            flushBuffer();

        // No pass copies more than packetSize / 2 characters, so packetSize chars is ample.
        if (charBuffer == null || charBuffer.length < packetSize)
            charBuffer = new char[packetSize];

        while (true) {
            // Example: packetSize 4096 with 4093 bytes used fits one character; the next is split,
            // its second byte opening the following packet.
            int charsToWrite = Math.min(len - offset, (packetSize - bytesInPacket) / 2);

            string.getChars(offset, offset + charsToWrite, charBuffer, 0);
            for (int i = 0; i < charsToWrite; i++) {
                buffer[bufferPos++] = (byte) charBuffer[i];
                buffer[bufferPos++] = (byte) (charBuffer[i] >>> 8);
            }
            offset += charsToWrite;
            bytesInPacket += (charsToWrite << 1);

            if (offset == len)
                break;

            // write any remaining characters split across packet boundaries
            char c = string.charAt(offset);
            writeByte((byte) c);
            writeByte((byte) (c >>> 8));
            ++offset;
        }
    }

    /**
     * Copies a sequence of bytes into the output buffer.
     */
    public final void copyIntoPacket(byte[] buffer, int pos, int count) throws BufferException {
        // Each pass fills at most what is left of the current packet. flushBuffer acts only when
        // that packet is empty or full, so calling it every pass is harmless.
        if (count <= 0)
            return;

        for (int remaining = count; remaining != 0;) {
            // make sure there is room in the buffer to write more bytes
            flushBuffer();

            int avail = packetSize - bytesInPacket;
            int thisCount = (remaining <= avail ? remaining : avail);

            // Offset of the first source byte not yet copied.
            int sourceIndex = pos + (count - remaining);
            if (thisCount < 15) {
                for (int x = thisCount - 1; x >= 0; --x)
                    this.buffer[bufferPos + x] = buffer[sourceIndex + x];
            } else {
                System.arraycopy(buffer, sourceIndex, this.buffer, bufferPos, thisCount);
            }
            remaining -= thisCount;
            bytesInPacket += thisCount;
            bufferPos += thisCount;
        }
    }

    /**
     * Writes any buffered bytes to the socket, creating partially-filled final packet if needed, and marks the final packet as the last one.
     */
    public final void flush() throws BufferException {
        // packet types 13 and 6 always get a fresh header here
        if ((packetType == 13) || (packetType == 6)) {
            // When nothing was written, this yields an 8-byte packet holding only a header.
            writePacketHeader();
        } // if
        // check to see that there are some data to be written
        if (bytesInPacket > 0)
            fillPacketLength();

        // bytesInPacket is 0 only when nothing was written since the last reset, so bufferPos is 0
        // too and nothing is sent.
        try {
            // flush it all out
            outputStream.write(buffer, 0, bufferPos);
            outputStream.flush();
        } catch (InterruptedIOException e) {
            String reason = BufferException.formatMessage(1033, (String) null);
            throw new BufferException(1018, reason);
        } catch (IOException e) {
            throw new BufferException(1018, e.getMessage());
        }

        // the writer buffer is re-usable at this point
        bufferPos = 0;
        packetNumber = 0;
        bytesInPacket = 0;
        chunkIndex = 0;
    }

    /**
     * Sets the socket.
     */
    public void setSocket(Socket socket) throws BufferException {
        try {
            this.socket = socket;
            this.outputStream = this.socket.getOutputStream();
        } catch (Exception e) {
            // Errors from getOutputStream are reported as 1018, the same code as a failed send.
            throw new BufferException(1018, e.toString());
        } // catch
    }

    /**
     * Closes the socket this writer writes to; errors are ignored.
     */
    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    public void setTdsVersion(int version) {
        tdsVersion = version;
    }

    /**
     * Stored low byte first and used by the next first packet that carries the descriptor.
     */
    public void setTransactionDescriptor(long transD) {
        transactionDescriptor[10] = (byte) transD;
        transactionDescriptor[11] = (byte) (transD >> 8);
        transactionDescriptor[12] = (byte) (transD >> 16);
        transactionDescriptor[13] = (byte) (transD >> 24);
        transactionDescriptor[14] = (byte) (transD >> 32);
        transactionDescriptor[15] = (byte) (transD >> 40);
        transactionDescriptor[16] = (byte) (transD >> 48);
        transactionDescriptor[17] = (byte) (transD >> 56);
    }
}
