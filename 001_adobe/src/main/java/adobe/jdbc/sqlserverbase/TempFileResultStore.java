package adobe.jdbc.sqlserverbase;

import adobe.sqlserverutil.BufferException;
import adobe.sqlserverutil.ChunkBuffer;
import adobe.sqlserverutil.Codec;
import adobe.sqlserverutil.TempFiles;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Keeps every fetched row in two in-memory chunk buffers: offsetBuffer holds one 8-byte big-endian
 * start offset per row, and dataBuffer holds, for each column, a 2-byte type code followed by the
 * value's bytes. Stream and LOB contents go to a temporary file, and dataBuffer keeps only their
 * file offset (and for streams, also their byte length).
 */
public final class TempFileResultStore extends ResultStoreBase
    implements DataWriter, DataReader {

    private static String footprint = "$Revision: #1 $";

    // Buffer size used for all operations with the temporary file (both read and write)
    private int bufferSize;
    // Default temporary file buffer size is 1kB
    static int defaultBufferSize = 1024;

    /**
     * Only appended to while rows are fetched; reads use readAt with an explicit offset, so
     * fetching more rows does not disturb the current row.
     */
    private final ChunkBuffer dataBuffer; // The data contains all the values for a query
    private final ChunkBuffer offsetBuffer; // The index of all the rows of the query - uses 8 bytes for each offset
    private int rowCount = 0; // number of rows returned by the query
    private BaseData[] rows; // Data for the row currently returned by this store

    private boolean endReached = false; // Is true when there are no more row in the source result store
    private boolean fileOpened = false; // true if the tempFile as been created and opened. Reset in reset and fetch.

    /**
     * Shared 8-byte work area for every encode and decode in this class, so calls on one store
     * must not interleave. Each write copies it into a buffer before the next call reuses it.
     */
    private final byte[] scratch;
    
    /**
     * Byte offset into dataBuffer; loadRows sets it to a row's start, and every read method
     * advances it by the bytes it consumed.
     */
    private long position; // offset of the next location to read in the store

    private final int blockSize; // Chunk buffer block size
    private File tempFile;
    private RandomAccessFile raf;
    private final BaseConnection connection;

    public TempFileResultStore(int blocksize, BaseConnection connection) {
        super();
        // A zero size falls back to 2048 * 1024 = 2,097,152 bytes. The one-argument constructor
        // passes 2048, so it never takes this path.
        if (blocksize == 0)
            blocksize = 2048 * 1024;
        this.blockSize = blocksize;
        this.connection = connection;
        valueFactory = connection.implConnection; // values created by this store use the connection's value factory
        dataBuffer = new ChunkBuffer(blocksize);
        // A block size of 16 holds two of the 8-byte row offsets.
        offsetBuffer = new ChunkBuffer(16);
        scratch = new byte[8];
    }

    public TempFileResultStore(BaseConnection connection) {
        this(2048, connection);
    }

    @Override
    public void resetCursor() throws SQLException {
        // Cleared before super.reset() and positionAt(1), so the next stream or LOB write opens a
        // new temporary file instead of appending to the previous one.
        fileOpened = false;
        super.resetCursor();
        positionAt(1);
    }

    //
    // After calling this method any subsequent fetched rows will be written to file in buffered mode where the specified size is used
    // as the maximum size for a read or write operation.
    // If the method is not called or the size gets resets to 0 then all the data will be transfered without any breakup.
    // When lengths (bytes or characters count) are written for large data objects, the real number is always stored.
    //
    @Override
    final void setBufferSize(int size) {
        bufferSize = size;
    }

    /**
     * Idempotent: once fileOpened is set, later calls reuse the same file and raf. Every stream
     * and LOB write calls this first.
     */
    private final void createTempFile() throws SQLException {
        if (fileOpened)
            return;

        try {
            if (raf != null) {
                // release the file of an earlier pass before a new one replaces it
                raf.close();
                AccessController.doPrivileged(new PrivilegedAction() {
                    @Override
                    public Object run() {
                        tempFile.delete();
                        return null;
                    }
                });
            }
            tempFile = TempFiles.createTempFile("scb_");
            try {
                // Opened inside a privileged block, so under a security manager the file access is
                // checked against this code's permissions rather than the caller's.
                raf = (RandomAccessFile) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    @Override
                    public Object run() throws IOException {
                        return new RandomAccessFile(tempFile, "rw");
                    }
                });
            } catch (PrivilegedActionException e) {
                // run() throws only IOException, so the wrapped exception is always an IOException
                // and the cast holds.
                throw (IOException) e.getException();
            }
            fileOpened = true;
        } catch (IOException e) {
            SQLException ec = connection.getExceptions().translateException(e);
            throw connection.getExceptions().createException(ec, 6038, "TMPDIR");
        }
    }

    /**
     * Cleanup failures are swallowed, so closing never throws from the buffer, file or delete
     * steps; only super.close() can throw.
     */
    @Override
    public void close() throws SQLException {
        super.close();

        try {
            dataBuffer.clear();
            offsetBuffer.clear();

            // The file is closed before the delete, since some platforms refuse to delete a file
            // that is still open.
            if (raf != null)
                raf.close();

            AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public Object run() {
                    if (tempFile != null) {
                        tempFile.delete();
                    }
                    return null;
                }
            });

        } catch (Exception ignored) {
        }
    }

    @Override
    public void dispose() throws SQLException {
        source.release();

        try {
            dataBuffer.clear();
            offsetBuffer.clear();
            raf.close();

            AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public Object run() {
                    tempFile.delete();
                    return null;
                }
            });

        } catch (Exception ignored) {
        }
    }

    @Override
    public int getCursorType() {
        return ResultSet.TYPE_SCROLL_INSENSITIVE;
    }
    
    @Override
    public int getAccessMode() {
        return 2;
    }
    
    /**
     * Positions on a 1-based row and loads its values. Returns false when the source has fewer
     * than row rows.
     */
    @Override
    public boolean positionAt(int row) throws SQLException {
        // make sure enough rows are fetched
        boolean positioned = ensureRows(row);

        // also fetch the following row when available
        if (positioned) {
            // Look-ahead: if row is the last one, this fetch fails and records totalRows, so the
            // end is known while the last row is current.
            ensureRows(row + 1);
        }

        // if the requested position is valid
        if (positioned) {
            if (row > rowCount) {
                positioned = false;
            } else {
                // loadRows takes a 0-based index, e.g. row 3 reads the offset of index 2.
                positioned = loadRows(row - 1);
            }
        }

        return positioned;
    }


    private final boolean ensureRows(int row) throws SQLException {
        boolean ensured = true;
        if (row > rowCount) {
            ensured = fetchRows(row - rowCount, false, 0);
        }
        return ensured;
    }


    /**
     * isStartRow means the source is already on a row that has not been stored, so that row is
     * written without calling source.next(). startColumn applies only to that first row; later
     * rows start at column 0. Once endReached is set, it stays set, and further calls fail without
     * touching the source.
     */
    private final boolean fetchRows(int rows, boolean isStartRow, int startColumn) throws SQLException {
        boolean fetched = true;

        // With a row limit of zero, even the row the source is already on is not stored.
        if (isStartRow && source.rowLimit == 0) {
            // if rowLimit is set to zero, skip fetching
            endReached = true;
        }

        int i = 0;
        while (fetched && i < rows) {
            if (endReached) {
                fetched = false;
            } else {
                if (!isStartRow) {
                    fetched = source.next();
                }
            }

            if (fetched) {
                rowCount++;
                writeRowHeaders(startColumn);
                startColumn = 0;
                isStartRow = false;
            } else {
                endReached = true;
                totalRows = rowCount;
            }
            i++;
        }
        return fetched;
    }


    private final void writeRowHeaders(int startColumn) throws SQLException {
        // record where this row starts, then write each column's type followed by its value
        try {
            // The offset is taken before any column bytes are written, so it points at the row's
            // first type code.
            encodeLong(dataBuffer.size()); // big endian format
            offsetBuffer.append(scratch, 0, 8);
        } catch (BufferException ddu) {
            throw toSQLException(ddu);
        }

        int colCount = metadata.getColumnCount(0);
        for (int i = startColumn; i < colCount; i++) {
            ColumnDescriptor column = metadata.getColumn(i + 1);
            BaseData value = source.getColumnValue(i + 1, column.dataType);
            // The type code comes from the value, not the column, because loadRows must rebuild a
            // value of the exact stored type.
            writeShort((short) value.getTypeCode());
            value.writeValue(this);
        }
    }

    /**
     * Reuses one BaseData per column across rows and replaces it only when the stored type code
     * differs. The rows array is sized from metadata once and kept.
     */
    private final boolean loadRows(int row) throws SQLException {
        // 8 bytes per row offset, e.g. index 2 reads offsetBuffer bytes 16 to 23.
        long offset = row << 3;
        try {
            offsetBuffer.readAt(offset, scratch, 0, 8);
            position = decodeLong();
        } catch (BufferException ddu) {
            throw toSQLException(ddu);
        }

        if (rows == null){
            rows = new BaseData[metadata.getColumnCount(0)];
        }
        int colCount = metadata.getColumnCount(0);
        for (int i = 0; i < colCount; i++) {
            short type = readShort();
            BaseData value = rows[i];
            if (value == null) {
                ColumnDescriptor column = metadata.getColumn(i + 1);
                value = rows[i] = connection.implConnection.createTypeHandler(type, column);

                // character and binary long values get a codec from their column
                if (type == 116) {
                    Codec codec = column.createCodec(connection.getCodecContext());
                    ((BaseCharData) value).setCodec(codec);
                } else if (type == 117) {
                    Codec codec = column.createCodec(connection.getCodecContext());
                    ((BinaryData2) value).setCodec(codec);
                }
                
            } else {
                if (!value.matchesType(type)) {
                    // the stored type differs, so a new value is created for it
                    ColumnDescriptor column = metadata.getColumn(i + 1);
                    BaseData replacement = connection.implConnection.createTypeHandler(type, column);
                    if (type == 116) {
                        ((BaseCharData) replacement).setCodec(column.createCodec(connection.getCodecContext()));
                    } else if (type == 117) {
                        ((BinaryData2) replacement).setCodec(column.createCodec(connection.getCodecContext()));
                    }
                    value = rows[i] = replacement;
                }
            }
            // invoke the readValue method to read the next column value for this row
            value.readValue(this);
        }

        return true;
    }

    @Override
    public BaseData getColumnValue(int column, int type) throws SQLException {
        BaseData value = rows[column - 1];

        // streamed values get a fresh reader over the same region of the file
        if (value.isStreaming()) {
            // The copy is built from the file, offset and length of the held stream.
            Object data = value.getObject();
            if (data instanceof BlobFileStream) {
                BlobFileStream s = (BlobFileStream) data;
                BlobFileStream bis=new BlobFileStream(s.file, s.offset, s.length);
                value.setObject(value.getTypeCode(),bis);
            } else if (data instanceof ClobReader) {
                ClobReader c = (ClobReader) data;
                ClobReader cr=new ClobReader(c.file, c.offset, c.length);
                value.setObject(value.getTypeCode(),cr);
            }
        }
        return value;
    }

    /**
     * A startColumn of -1 means fetch every remaining row without changing the current row.
     * Otherwise, when the store is empty, the source's current row is stored from startColumn and
     * becomes row 1. Always returns true.
     */
    @Override
    public boolean fetch(int startColumn) throws SQLException {

        // register the initial state of the store
        boolean initialEmpty = dataBuffer.size()==0;
        boolean fetchAll = (startColumn == -1);
        boolean isStartRow = false;

        if (startColumn == -1)
            startColumn = 0;

        // prepare to write the data into the new file
        if (initialEmpty) {
            // An empty store starts a new temporary file on its first stream or LOB write.
            fileOpened = false;
            if (!fetchAll)  // if the total result size is sought for then no change to currentRow
                isStartRow = true;
        }

        fetchRows(Integer.MAX_VALUE, isStartRow, startColumn);

        // load the first row if there is nothing else in this store
        if (initialEmpty && !fetchAll && rowCount > 0) {
            loadRows(0);
            currentRow = 1;
        }

        return true;
    }

    /**
     * Big-endian, e.g. 0x1234 is written as 12 34. All write methods use this byte order, and the
     * matching read methods depend on it.
     */
    @Override
    public void writeShort(short value) throws SQLException {
        try {
            scratch[0] = (byte) ((value >>> 8) & 0xFF);
            scratch[1] = (byte) (value & 0xFF);
            dataBuffer.append(scratch, 0, 2);
        } catch (BufferException ddu) {
            throw toSQLException(ddu);
        }
    }
    
    @Override
    public void writeInt(int value) throws SQLException {
        try {
            scratch[0] = (byte) ((value >>> 24) & 0xFF);
            scratch[1] = (byte) ((value >>> 16) & 0xFF);
            scratch[2] = (byte) ((value >>> 8) & 0xFF);
            scratch[3] = (byte) (value & 0xFF);
            dataBuffer.append(scratch, 0, 4);
        } catch (BufferException ddu) {
            throw toSQLException(ddu);
        }
    }

    @Override
    public void writeLong(long value) throws SQLException {
        try {
            encodeLong(value);
            dataBuffer.append(scratch, 0, 8);
        } catch (BufferException ddu) {
            throw toSQLException(ddu);
        }
    }

    @Override
    public void writeByte(byte value) throws SQLException {
        try {
            scratch[0] = value;
            dataBuffer.append(scratch, 0, 1);
        } catch (BufferException ddu) {
            throw toSQLException(ddu);
        }
    }

    @Override
    public void writeBytes(byte[] buffer, int start, int length) throws SQLException {
        try {
            dataBuffer.append(buffer, start, length);
        } catch (BufferException ddu) {
            throw toSQLException(ddu);
        }
    }

    @Override
    public void writeBoolean(boolean value) throws SQLException {
        try {
            scratch[0] = (byte) (value ?  0x01 : 0x00);
            dataBuffer.append(scratch, 0, 1);

        } catch (BufferException ddu) {
            throw toSQLException(ddu);
        }
    }

    /**
     * Length is a 4-byte char count, followed by 2 bytes per char, e.g. "abc" takes 4 + 6 = 10
     * bytes. A null takes only the 4-byte -1.
     */
    @Override
    public void writeString(String value) throws SQLException {
        try {
            int length;
            if (value == null) {
                // a null string is stored as length -1
                length = -1;
            } else {
                length = value.length();
            }
            scratch[0] = (byte) ((length >>> 24) & 0xFF);
            scratch[1] = (byte) ((length >>> 16) & 0xFF);
            scratch[2] = (byte) ((length >>> 8) & 0xFF);
            scratch[3] = (byte) (length & 0xFF);
            dataBuffer.append(scratch, 0, 4);

            // each char is written as 2 bytes, high byte first
            for (int i = 0; i < length; i++) {
                char c = value.charAt(i);
                scratch[0] = (byte) ((c >>> 8) & 0xff);
                scratch[1] = (byte) (c & 0xff);
                dataBuffer.append(scratch, 0, 2);
            } // for each string character
        } catch (BufferException ddu) {
            throw toSQLException(ddu);
        }
    }


    @Override
    public void writeDouble(double value) throws SQLException {
        writeLong(Double.doubleToLongBits(value));
    }

    @Override
    public void writeFloat(float value) throws SQLException {
        writeInt(Float.floatToIntBits(value));
    }


    @Override
    public void writeChars(char[] buffer, int offset, int count) throws SQLException {
        try {
            for (int i = 0; i < count; i++) {
                char c = buffer[offset + i];
                scratch[0] = (byte) ((c >>> 8) & 0xff);
                scratch[1] = (byte) (c & 0xff);
                dataBuffer.append(scratch, 0, 2);
            }
        } catch (BufferException ddu) {
            throw toSQLException(ddu);
        }
    }


    // stores the file offset and the byte count; the data itself goes to the temporary file
    @Override
    public void writeStream(InputStream is, boolean optimizeForGetData) throws SQLException {
        createTempFile();
        try {
            // The file length before writing is where this value's bytes begin, because the write
            // point is moved to the end below.
            writeLong(raf.length());

            long bytesWritten = 0;
            // move to the end of the file
            raf.seek(raf.length());
            int bufferLength;
            if (optimizeForGetData) {
                bufferLength = (bufferSize != 0 ? bufferSize << 1 : 2048);
            } else {
                bufferLength = (bufferSize != 0 ? bufferSize : defaultBufferSize);
            }
            final int targetLength = bufferLength;
            byte[] b = new byte[bufferLength];
            int n = is.read(b, 0, bufferLength);
            while (n != -1) {
                raf.write(b, 0, n);
                bytesWritten += n;
                // if buffering requested then stop once a read fills the request
                if (bufferSize != 0) {
                    if (n >= bufferLength)
                        break;
                    // adjust bufferLength for the next call so the total will add up
                    bufferLength = targetLength - (int) bytesWritten;
                }
                n = is.read(b, 0, bufferLength);
            }
            writeLong(bytesWritten);
        } catch (IOException e) {
            throw toSQLException(e);
        }
    }

    /**
     * Only the file offset goes into dataBuffer; source.writeBlob writes the contents and any
     * length it needs, and readBlobValue reads back just this offset.
     */
    @Override
    public void writeBlobValue(LobStream ls) throws SQLException {
        createTempFile();
        try {
            writeLong(raf.length());
            // position the write point at the end of the file
            raf.seek(raf.length());
            source.writeBlob(raf, ls);
        } catch (IOException e) {
            throw toSQLException(e);
        }
    }

    /**
     * Same layout as writeStream, but each char is written to the file as 2 bytes.
     */
    @Override
    public void writeReader(Reader reader) throws SQLException {
        createTempFile();
        try {
            writeLong(raf.length());

            long bytesWritten = 0;

            // Move to the end of the file
            raf.seek(raf.length());
            int bufferLength = (bufferSize != 0 ? bufferSize : defaultBufferSize);
            char[] c = new char[bufferLength];

            int n = reader.read(c, 0, bufferLength);
            while (n != -1) {
                for (int i = 0; i < n; i++) {
                    raf.writeChar(c[i]);
                }
                // The count is in bytes, e.g. 10 chars add 20, while the buffered-mode cap below
                // counts chars.
                bytesWritten += n << 1;
                if (bufferSize != 0) {
                    if (n >= bufferLength)
                        break;
                    // adjust the work buffer size to the next length
                    bufferLength = bufferSize - (int) (bytesWritten / 2);
                }
                n = reader.read(c, 0, bufferLength);
            }

            writeLong(bytesWritten);
        } catch (IOException e) {
            throw toSQLException(e);
        }
    }

    @Override
    public void writeClobValue(ClobStore clob) throws SQLException {
        createTempFile();
        try {
            writeLong(raf.length());
            // position the write point at the end of the file
            raf.seek(raf.length());
            source.writeClob(raf, clob);
        } catch (IOException e) {
            throw toSQLException(e);
        }
    }


    @Override
    public boolean readBoolean() throws SQLException {
        try {
            dataBuffer.readAt(position++, scratch, 0, 1);
            // Any byte other than exactly 0x01 reads as false.
            return scratch[0] == 0x01;
        } catch (BufferException ddu) {
            throw toSQLException(ddu);
        }
    }

    @Override
    public byte readByte() throws SQLException {
        try {
            dataBuffer.readAt(position++, scratch, 0, 1);
            return scratch[0];
        } catch (BufferException ddu) {
            throw toSQLException(ddu);
        }
    }

    @Override
    public void readBytes(byte[] buffer, int start, int length) throws SQLException {
        try {
            dataBuffer.readAt(position, buffer, start, length);
            position += length;
        } catch (BufferException ddu) {
            throw toSQLException(ddu);
        }
    }

    @Override
    public int readInt() throws SQLException {
        int value;
        try {
            dataBuffer.readAt(position, scratch, 0, 4);
            position += 4;
            value = ((scratch[0] & 0xff) << 24) + ((scratch[1] & 0xff) << 16) + ((scratch[2] & 0xff) << 8)
                    + (scratch[3] & 0xff);
        } catch (BufferException ddu) {
            throw toSQLException(ddu);
        }
        return value;
    }

    @Override
    public long readLong() throws SQLException {
        try {
            dataBuffer.readAt(position, scratch, 0, 8);
            position += 8;
            return decodeLong();
        } catch (BufferException ddu) {
            throw toSQLException(ddu);
        }
    }

    @Override
    public short readShort() throws SQLException {
        try {
            dataBuffer.readAt(position, scratch, 0, 2);
            position += 2;
            // The cast keeps the sign, e.g. bytes FF FF read as -1.
            return (short) (((scratch[0] & 0xff) << 8) + (scratch[1] & 0xff));
        } catch (BufferException ddu) {
            throw toSQLException(ddu);
        }
    }

    // charBuffer keeps the state of a rentrant buffer used only in readString
    private final StringBuilder charBuffer=new StringBuilder(64);

    @Override
    public String readString() throws SQLException {
        try {
            // read the string length first
            dataBuffer.readAt(position, scratch, 0, 4); // size of int
            position += 4;
            int length = ((scratch[0] & 0xff) << 24) + ((scratch[1] & 0xff) << 16) + ((scratch[2] & 0xff) << 8) + (scratch[3] & 0xff);
            // -1 is the null marker written by writeString.
            if (length == -1)
                return null;
            charBuffer.setLength(0);
            for (int i = 0; i < length; i++) {
                dataBuffer.readAt(position, scratch, 0, 2); // size of char
                position += 2;
                char c = (char) (((scratch[0] & 0xff) << 8) + (scratch[1] & 0xff));
                charBuffer.append(c);
            }
            return charBuffer.toString();
        } catch (BufferException ddu) {
            throw toSQLException(ddu);
        }
    }

    @Override
    public void readChars(char[] target, int offset, int length) throws SQLException {
        try {
            // charBuffer is cleared at the method entry but not at the exit
            charBuffer.setLength(0);
            for (int i=0; i<length;i++){
                dataBuffer.readAt(position, scratch, 0, 2);  // size of char
                position +=2;
                target[offset + i]= (char) (((scratch[0] & 0xff) << 8 )+ (scratch[1] & 0xff));
            }
        } catch (BufferException ddu) {
            throw toSQLException(ddu);
        }
    }


    @Override
    public InputStream readStream() throws SQLException {
        try {
            long fileIndex = dataBuffer.readLongAt(position);
            position += 8;
            long fileLength = dataBuffer.readLongAt(position);
            position +=8;
            // The returned stream reads through the store's own raf, from fileIndex for fileLength
            // bytes.
            return new BlobFileStream(raf, fileIndex, fileLength);
        } catch (BufferException ddu) {
            throw toSQLException(ddu);
        } 
    }

    @Override
    public Reader readReader() throws SQLException {
        try {
            long fileIndex = dataBuffer.readLongAt(position);
            position += 8;
            long fileLength = dataBuffer.readLongAt(position);
            position += 8;
            return new ClobReader(raf, fileIndex, fileLength);
        } catch (BufferException ddu) {
            throw toSQLException(ddu);
        }
    }

    @Override
    public ClobStore readClobValue() throws SQLException {
        try {
            long fileIndex = dataBuffer.readLongAt(position);
            position += 8;

            // read the clob at the required position
            raf.seek(fileIndex);
            return source.readClob(raf);

        } catch (IOException e) {
            throw toSQLException(e);
        } catch (BufferException ddu) {
            throw toSQLException(ddu);
        }
    }


    @Override
    public LobStream readBlobValue() throws SQLException {
        try {
            long fileIndex = dataBuffer.readLongAt(position);
            position += 8;
            // read the blob at the required position
            raf.seek(fileIndex);

            return source.readBlob(raf);
        } catch (IOException e) {
            throw toSQLException(e);
        } catch (BufferException ddu) {
            throw toSQLException(ddu);
        }
    }


    @Override
    public double readDouble() throws SQLException {
        return Double.longBitsToDouble(readLong());
    }

    @Override
    public float readFloat() throws SQLException {
        return Float.intBitsToFloat(readInt());
    }

    /**
     * Converts buffer and I/O failures into SQLExceptions tagged with the store's error code.
     */
    private final SQLException toSQLException(Exception e) {
        SQLException ec = connection.getExceptions().translateException(e);
        return connection.getExceptions().createException(ec, 0, 6039, "TMPDIR");
    }


    /**
     * Reverses encodeLong on scratch[0..7], most significant byte first, e.g. 00 00 00 00 00 00 01
     * 02 decodes to 258.
     */
    private final long decodeLong() {
        return (((long) scratch[0] & 0xffL) << 56) + (((long) scratch[1] & 0xffL) << 48) + (((long) scratch[2] & 0xffL) << 40)
                + (((long) scratch[3] & 0xffL) << 32) + (((long) scratch[4] & 0xffL) << 24) + (((long) scratch[5] & 0xffL) << 16)
                + (((long) scratch[6] & 0xffL) << 8) + ((long) scratch[7] & 0xffL);
    }

    private final void encodeLong(long value) {
        scratch[0] = (byte)((value >>> 56) & 0xff);
        scratch[1] = (byte)((value >>> 48) & 0xff);
        scratch[2] = (byte)((value >>> 40) & 0xff);
        scratch[3] = (byte)((value >>> 32) & 0xff);
        scratch[4] = (byte)((value >>> 24) & 0xff);
        scratch[5] = (byte)((value >>> 16) & 0xff);
        scratch[6] = (byte)((value >>> 8) & 0xff);
        scratch[7] = (byte)(value & 0xff);
    }
}
