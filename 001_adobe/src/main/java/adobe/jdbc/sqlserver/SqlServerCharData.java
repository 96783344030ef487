/*
 * Holds a character column value whose bytes are decoded by a per-column Codec. Values arrive
 * behind a two-byte little-endian length where 0xFFFF marks NULL (writeHeader), with a length
 * given by the caller (writeLength), or as a ready byte array (writeBytes); writeEnd steps over a
 * value without decoding it. During each stream read the shared packet reader's codec is swapped
 * to this column's codec and then set back to the connection's unicode codec.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsTokenReader;
import adobe.jdbc.sqlserverbase.BaseCharData;
import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.DriverFactory;
import adobe.sqlserverutil.BufferException;
import adobe.sqlserverutil.Codec;

import java.sql.SQLException;

public class SqlServerCharData extends BaseCharData implements RowValueWriter
{
    /**
     * Decoder for this column's bytes, built from the factory for the connection's codec context
     * or passed in directly.
     */
    Codec codec;

    SqlServerCharData(BaseConnection conn, DriverFactory df)
    {
        super(conn, 53,df.getDisplayWidth());
        codec = df.createCodec(conn.getCodecContext());
    }

    public SqlServerCharData(BaseConnection conn, int maxLength_, Codec st)
    {
        super(conn, 53, maxLength_);
        codec = st;
    }

    @Override
    public void writeHeader(TdsTokenReader _callerReader) throws SQLException
    {
        try
        {
            TdsPacketReader tdsReader = _callerReader.tdsReader;

            int len = tdsReader.readUnsignedShortLittleEndian();

            if (len == 0xFFFF)
            {
                isNull = true;
            }
            else
            {
                // readUnicodeChars decodes through whatever codec the shared reader holds, so this
                // column's codec is set first and the connection's unicode codec is put back right
                // after, leaving the reader as later columns expect it.
                tdsReader.codec = codec;
                // charCount records how many chars of the chars array hold the value; a length of
                // 0 gives an empty, non-null value.
                charCount = tdsReader.readUnicodeChars(len, chars);
                tdsReader.codec = _callerReader.conn.unicodeCodec;
                isNull = false;
            }
        }
        catch (BufferException ex)
        {
            throw connection.getExceptions().translateException(ex);
        }
    }

    @Override
    public void writeEnd(TdsTokenReader _callerReader) throws SQLException
    {
        try
        {
            TdsPacketReader tdsReader = _callerReader.tdsReader;

            // Read the length of remaining data
            int len = tdsReader.readUnsignedShortLittleEndian();

            // Skip the remaining value
            if (len != 0xFFFF)
                tdsReader.skipBytes(len);
        }
        catch (BufferException ex)
        {
            throw connection.getExceptions().translateException(ex);
        }

    }

    @Override
    public void writeLength(TdsTokenReader _callerReader, int length_) throws SQLException
    {
        try
        {
            TdsPacketReader tdsReader = _callerReader.tdsReader;
            tdsReader.codec = codec;
            charCount = tdsReader.readUnicodeChars(length_, chars);
            tdsReader.codec = _callerReader.conn.unicodeCodec;
            isNull = false;
        }
        catch (BufferException ex)
        {
            throw connection.getExceptions().translateException(ex);
        }
    }

    @Override
    public void writeBytes(TdsTokenReader _callerReader, byte[] value) throws SQLException
    {
        try
        {
            if (null == value)
            {
                isNull = true;
            }
            else
            {
                // Decodes the whole array from offset 0; a null array marks the value NULL
                // instead.
                charCount = codec.decodeToChars(value,0,value.length,chars,0);
                isNull = false;
            }
        }
        catch (BufferException ex)
        {
            throw connection.getExceptions().translateException(ex);
        }
    }
}
