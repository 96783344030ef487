package adobe.jdbc.sqlserverbase;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The rows behind a result set. A subclass reads them (from the server's token stream, a
 * server cursor, a fixed list, or a client-side store) and hands out column values; this base
 * keeps the position. Rows are 1-based: currentRow 0 is before the first row, and a row past
 * the last one is after the end. Movement is built on fetchRow(row), which makes the given row
 * current in the source; forward-only sources are only ever asked for the next row.
 */
public abstract class ResultColumnBase
{
    private static String footprint = "$Revision: #1 $";

    /** the statement that made these rows */
    protected EscapeNodeRef owner;
    public EscapeNodeRef statement;
    /** the statement's connection */
    protected ConnectionContext connection;
    /** the statement's warnings; INFO messages met while reading rows go here */
    protected WarningCollector context;
    protected ExceptionGenerator exceptions;
    /** makes the value holders of rows the driver builds itself */
    protected ConnectionContext valueFactory;
    /** which kind of rows createResultCursor made: 0 tokens, 1 catalog, 2 server cursor, 3 sequential */
    protected int accessorType;
    /** the number of rows read from the source so far */
    protected int cursorPosition;
    /** the rows a forward-only server cursor has delivered */
    protected int fetchCount;
    /** the last row of a server cursor, once known */
    protected int lastRow;
    /** the current row, 1-based; 0 before the first row */
    protected int currentRow;
    /** the number of rows, or -1 while not known */
    protected int totalRows = -1;
    /** no rows past this one are returned; 0 for no limit */
    public int rowLimit;

    protected ResultColumnBase()
    {
    }

    /**
     * Joins the rows to their statement: its connection, warnings and row limit.
     */
    public void setStatement(EscapeNodeRef stmt)
    {
        this.owner = stmt;
        this.statement = stmt;
        if (stmt != null)
        {
            this.context = stmt.warnings;
            this.rowLimit = stmt.maxRows;
            if (stmt.connection != null)
            {
                this.valueFactory = stmt.connection;
                this.connection = stmt.connection;
                this.exceptions = stmt.connection.exceptionFactory;
            }
        }
    }

    /**
     * Forgets the position and the row count.
     */
    public void reset()
    {
        currentRow = 0;
        cursorPosition = 0;
        fetchCount = 0;
        lastRow = 0;
        totalRows = -1;
    }

    /**
     * Re-reads the rows from their source and moves before the first one. Rows built by the
     * driver are constant, so by default only the position changes.
     */
    public void resetCursor() throws SQLException
    {
        currentRow = 0;
    }

    public void close() throws SQLException
    {
        reset();
    }

    /**
     * Drops the rows without reading what the server still has to send.
     */
    public void dispose() throws SQLException
    {
        close();
    }

    /**
     * Releases the resources of the current row's values.
     */
    public void release() throws SQLException
    {
    }

    public int getPosition()
    {
        return cursorPosition;
    }

    /**
     * Makes the given 1-based row current in the source.
     *
     * @return false when there is no such row
     */
    public boolean fetchRow(int row) throws SQLException
    {
        return totalRows >= 0 && row >= 1 && row <= totalRows;
    }

    /**
     * The value of a column of the current row.
     *
     * @param column The 1-based column.
     * @param type The java.sql.Types type the caller wants, or -1.
     */
    public abstract BaseData getColumnValue(int column, int type) throws SQLException;

    /**
     * The result set type these rows can serve (a ResultSet.TYPE_* value).
     */
    public int getCursorType()
    {
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    public int getCursorConcurrency()
    {
        return ResultSet.CONCUR_READ_ONLY;
    }

    /**
     * 1 when the columns of a row must be read in order, each once; 0 when in any order.
     */
    public int getAccessMode()
    {
        return 0;
    }

    /**
     * The number of columns, for rows the driver builds; -1 when the result's metadata says.
     */
    public int getColumnCount()
    {
        return -1;
    }

    public void setFetchSize(int rows)
    {
    }

    /**
     * The number of rows; reads to the end when the source can. -1 when not known.
     */
    protected int getRowCount() throws SQLException
    {
        return totalRows;
    }

    protected boolean hasCurrentRow() throws SQLException
    {
        return currentRow > 0 && (totalRows < 0 || currentRow <= totalRows);
    }

    /*
     * Movement. A forward-only result set calls only next.
     */

    protected boolean next() throws SQLException
    {
        if (totalRows >= 0 && currentRow > totalRows)
            return false;
        int row = currentRow + 1;
        if (rowLimit > 0 && row > rowLimit)
        {
            totalRows = rowLimit;
            currentRow = row;
            return false;
        }
        if (fetchRow(row))
        {
            currentRow = row;
            if (row > cursorPosition)
                cursorPosition = row;
            return true;
        }
        totalRows = row - 1;
        currentRow = row;
        return false;
    }

    protected boolean previous() throws SQLException
    {
        if (currentRow <= 1)
        {
            currentRow = 0;
            return false;
        }
        return absolute(currentRow - 1);
    }

    protected boolean first() throws SQLException
    {
        return absolute(1);
    }

    protected boolean last() throws SQLException
    {
        return absolute(-1);
    }

    protected void beforeFirst() throws SQLException
    {
        currentRow = 0;
    }

    protected void afterLast() throws SQLException
    {
        int count = getRowCount();
        currentRow = (count < 0 ? cursorPosition : count) + 1;
    }

    /**
     * Moves to a row counted from the start (row &gt; 0) or from the end (row &lt; 0, -1 is the
     * last row). Row 0 is before the first row.
     */
    protected boolean absolute(int row) throws SQLException
    {
        if (row < 0)
        {
            int count = getRowCount();
            if (rowLimit > 0 && count > rowLimit)
                count = rowLimit;
            row = count + row + 1;
            if (row <= 0)
            {
                currentRow = 0;
                return false;
            }
        }
        if (row == 0)
        {
            currentRow = 0;
            return false;
        }
        if (rowLimit > 0 && row > rowLimit)
        {
            afterLast();
            return false;
        }
        if (fetchRow(row))
        {
            currentRow = row;
            if (row > cursorPosition)
                cursorPosition = row;
            return true;
        }
        afterLast();
        return false;
    }

    protected boolean relative(int rows) throws SQLException
    {
        if (!hasCurrentRow())
            throw exceptions.createException(6042, "HY109");
        int row = currentRow + rows;
        if (row <= 0)
        {
            currentRow = 0;
            return false;
        }
        return absolute(row);
    }

    protected int getRow() throws SQLException
    {
        return hasCurrentRow() ? currentRow : 0;
    }

    protected int getRowNumber() throws SQLException
    {
        return getRow();
    }

    protected boolean isBeforeFirst() throws SQLException
    {
        if (currentRow != 0)
            return false;
        int count = getRowCount();
        return count != 0;
    }

    protected boolean isAfterLast() throws SQLException
    {
        return totalRows > 0 && currentRow > totalRows;
    }

    protected boolean isFirst() throws SQLException
    {
        return currentRow == 1 && hasCurrentRow();
    }

    protected boolean isLast() throws SQLException
    {
        if (!hasCurrentRow())
            return false;
        int count = getRowCount();
        return count > 0 && currentRow == count;
    }

    protected void refreshRow() throws SQLException
    {
        if (hasCurrentRow())
            fetchRow(currentRow);
    }

    /*
     * Changes through an updatable cursor. Rows that cannot be changed refuse them.
     */

    public void updateRow() throws SQLException
    {
        throw exceptions.createException(6003);
    }

    public void insertRow() throws SQLException
    {
        throw exceptions.createException(6003);
    }

    public void deleteRow() throws SQLException
    {
        throw exceptions.createException(6003);
    }

    public boolean rowInserted() throws SQLException
    {
        return false;
    }

    public boolean rowUpdated() throws SQLException
    {
        return false;
    }

    public boolean rowDeleted() throws SQLException
    {
        return false;
    }

    /** from now on only cached column values may be read */
    public void lockColumnCache() throws SQLException
    {
    }

    public void clearColumnCache()
    {
    }

    /** keeps the new value of a column for the next updateRow or insertRow */
    public void cacheColumnValue(int column, BaseData value) throws SQLException
    {
        throw exceptions.createException(6003);
    }

    /*
     * LOB values of rows kept in a temporary file (TempFileResultStore). The file is positioned
     * where the value starts.
     */

    /**
     * Writes the bytes of a BLOB value: an 8-byte length, then the bytes.
     */
    public void writeBlob(RandomAccessFile raf, LobStream blob) throws SQLException
    {
        try
        {
            long length = blob.length();
            raf.writeLong(length);
            byte[] buffer = new byte[8192];
            long pos = 1;
            while (pos <= length)
            {
                int count = (int) Math.min(buffer.length, length - pos + 1);
                // LobStream.setBytes reads from the LOB into buffer
                int read = blob.setBytes(buffer, 0, pos, count);
                if (read <= 0)
                    break;
                raf.write(buffer, 0, read);
                pos += read;
            }
        }
        catch (IOException e)
        {
            throw exceptions.translateException(e);
        }
    }

    /**
     * Writes the characters of a CLOB value: an 8-byte length in characters, then 2 bytes per
     * character.
     */
    public void writeClob(RandomAccessFile raf, ClobStore clob) throws SQLException
    {
        try
        {
            long length = clob.length();
            raf.writeLong(length);
            char[] buffer = new char[4096];
            long pos = 1;
            while (pos <= length)
            {
                int count = (int) Math.min(buffer.length, length - pos + 1);
                int read = clob.readChars(buffer, 0, pos, count);
                if (read <= 0)
                    break;
                for (int i = 0; i < read; i++)
                    raf.writeChar(buffer[i]);
                pos += read;
            }
        }
        catch (IOException e)
        {
            throw exceptions.translateException(e);
        }
    }

    /**
     * Reads back a BLOB value written by writeBlob, into a temporary buffer.
     */
    public LobStream readBlob(RandomAccessFile raf) throws SQLException
    {
        try
        {
            long length = raf.readLong();
            return new TempBufferBlob(exceptions, new BlobFileStream(raf, raf.getFilePointer(), length));
        }
        catch (IOException e)
        {
            throw exceptions.translateException(e);
        }
    }

    /**
     * Reads back a CLOB value written by writeClob, into a temporary buffer.
     */
    public ClobStore readClob(RandomAccessFile raf) throws SQLException
    {
        try
        {
            long length = raf.readLong();
            return new TempBufferClob(exceptions, new ClobReader(raf, raf.getFilePointer(), length << 1));
        }
        catch (IOException e)
        {
            throw exceptions.translateException(e);
        }
    }
}
