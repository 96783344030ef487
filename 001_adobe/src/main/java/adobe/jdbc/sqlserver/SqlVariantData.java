/*
 * Represents one sql_variant column value from a TDS stream by wrapping a delegate BaseData for
 * the variant's base type. writeHeader reads the total length, a base type byte and its property
 * bytes, sets sqlType, length, scale and the collation codec, then calls createDelegate and gives
 * the delegate the bytes left for the value. Each typed getter returns a null default when isNull
 * is set and forwards to the delegate otherwise. writeValue and readValue store and restore the
 * same header fields followed by the delegate's data, and populate builds a new delegate from
 * another variant's.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsChannel;
import adobe.jdbc.sqlserver.tds.TdsTokenReader;
import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.BaseData;
import adobe.jdbc.sqlserverbase.DataReader;
import adobe.jdbc.sqlserverbase.DataWriter;
import adobe.jdbc.sqlserverbase.DateTimeValue;
import adobe.jdbc.sqlserverbase.DriverFactory;
import adobe.sqlserverutil.BufferException;
import adobe.sqlserverutil.Codec;
import adobe.sqlserverutil.Assertions;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;
import java.util.Properties;

import adobe.jdbc.sqlserverbase.ExceptionGenerator;
public class SqlVariantData extends BaseData implements RowValueWriter, DriverFactory
{
    /**
     * Base type byte from the variant header; it decides both how the properties are parsed and
     * which handler code createDelegate uses.
     */
    byte         sqlType;
    /**
     * Length from the properties: the maximum size for length-carrying types, halved for 0xE7 and
     * 0xEF, or the precision for 0x6A and 0x6C; getPrecision and getDisplayWidth both return it.
     */
    int          length;
    /**
     * Scale, read only for types 0x29, 0x2A, 0x2B, 0x6A and 0x6C.
     */
    int          scale;

    /**
     * Five collation bytes, filled by writeHeader for the collated types and also written, read
     * and copied by writeValue, readValue and populate.
     */
    byte[]       collationBytes = new byte[5];
    /**
     * Codec resolved from the collation bytes through the TDS channel; createCodec returns it.
     */
    Codec       charsetInfo;

    /**
     * Handler for the base value; it is null while isNull is true and the getters forward to it
     * otherwise.
     */
    BaseData delegate;

    public SqlVariantData(BaseConnection context)
    {
        this.connection = context;
        this.typeCode = 0xA9;
    }

    @Override
    public void writeHeader(TdsTokenReader tdsReader) throws SQLException
    {
        try
        {
            TdsPacketReader packetReader = tdsReader.tdsReader;
            // Total variant length, read little-endian; it counts the type byte, the
            // property-length byte, the properties and the value.
            int dataLength = packetReader.readIntLittleEndian();
            
            // Zero means SQL NULL and no type or properties follow, so the method returns before
            // reading them.
            if (dataLength == 0) // NULL value
            {
                isNull = true;
                delegate = null;
                return; 
            }
            
            isNull = false;
    
            // The type is a signed byte, so cases above 0x7F are written with (byte) casts to
            // compare correctly.
            sqlType = packetReader.readByteFast();
            // Number of property bytes after the type byte; it is used at the end to work out how
            // many bytes belong to the value.
            int propLength = packetReader.readUnsignedByte();
    
            switch (sqlType)
            {
                // These four types carry a two-byte little-endian maximum length as their
                // property.
                case (byte) 0xA5:
                case (byte) 0xAD:
                case 0x25:
                case 0x2D:
                    length = packetReader.readUnsignedShortLittleEndian();
                    break;
    
                // These types carry five collation bytes followed by a two-byte maximum length.
                case (byte) 0xA7:
                case (byte) 0xAF:
                case (byte) 0xE7:
                case (byte) 0xEF:
                case 0x27:
                case 0x2F:
    
                    packetReader.read2(collationBytes, 0, 5); // collation
                    
                    TdsChannel chan = tdsReader.conn;
                    // Resolves the codec from the collation's key through the connection's
                    // channel; createCodec later hands it out.
                    charsetInfo = chan.codecFor(chan.collationKey(collationBytes));
                    
                    int max = packetReader.readUnsignedShortLittleEndian();
                    // For types 0xE7 and 0xEF the maximum is halved, e.g. 8000 becomes 4000; other
                    // types keep it as read.
                    length = (sqlType != (byte) 0xef && sqlType != (byte) 0xe7) ? max : max / 2; 
                    break;

                // These type bytes are not accepted in a variant: the check is given a false
                // condition for each of them.
                case (byte) 0xF1:
                case 0x22:
                case 0x23:
                case 0x26:
                case 0x37:
                case 0x3F:
                case 0x62:
                case 0x63:
                case 0x68:
                case 0x6D:
                case 0x6E:
                case 0x6F:
                    Assertions.check("Unexpected sql_variant type.", false);
                    break;
    
                // Fixed-size types, which must carry no property bytes; the check tests propLength
                // == 0.
                case 0x24:
                case 0x28:
                case 0x30:
                case 0x32:
                case 0x34:
                case 0x38:
                case 0x3A:
                case 0x3B:
                case 0x3C:
                case 0x3D:
                case 0x3E:
                case 0x7A:
                case 0x7F:
                    Assertions.check("Unexpected sql_variant property", propLength == 0);
                    break;
    
                // These types carry a single property byte, the scale.
                case 0x29:
                case 0x2A:
                case 0x2B:
                    scale = packetReader.readUnsignedByte();
                    break;
    
                // Two property bytes: the precision, kept in length, then the scale.
                case 0x6A:
                case 0x6C:
                    length = packetReader.readUnsignedByte();
                    scale = packetReader.readUnsignedByte();
                    break;

                // Unlisted type bytes read no properties here and reach the default case in
                // createDelegate.
                default:
                    break;
            }
    
            // createDelegate switches on sqlType, so it must come after the properties are parsed.
            // The delegate then gets the value's own length, which is dataLength minus the type
            // byte, the property-length byte and the properties; a variant of length 10 with two
            // property bytes leaves 10 - (2 + 2) = 6 bytes.
            delegate = createDelegate();
            ((RowValueWriter) delegate).writeLength(tdsReader, dataLength - (2 + propLength));
        }
        catch (BufferException e)
        {
            // Buffer errors from the packet reader are turned into SQLExceptions by the
            // connection's exception generator.
            throw connection.getExceptions().translateException(e);
        }
    }

    @Override
    public void writeEnd(TdsTokenReader tdsReader) throws SQLException
    {
        try
        {
            TdsPacketReader packetReader = tdsReader.tdsReader;
            // Reads a variant's length and skips that many bytes without decoding them, which
            // moves the reader past the value; a zero (NULL) length skips nothing.
            int dataLength = packetReader.readIntLittleEndian();
            if (dataLength != 0)
            {
                packetReader.skipBytes(dataLength);
            }
        }
        catch (BufferException e)
        {
            throw connection.getExceptions().translateException(e);
        }
    }    

    @Override
    public void writeLength(TdsTokenReader tdsReader, int length) throws SQLException
    {
        // Always fails: a SqlVariantData never takes its length from an enclosing value, only its
        // delegate does.
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
    }

    /**
     * Picks a handler code for sqlType and asks the connection's implementation to create that
     * handler, passing this variant along. Types 0x29 and 0x2B choose between two codes from the
     * connection's fetchTimeAsTime and fetchTimestampWithOffset flags. writeHeader, populate and
     * readValue call it only after sqlType is set.
     */
    final BaseData createDelegate()
    {
        int delegateTypeCode = 0;

        // maps the variant's base type to a type handler code
        switch (sqlType)
        {
            case (byte) 0xA5:
            case 0x25:
                delegateTypeCode = 164;
                break;
            case (byte) 0xA7:
            case 0x27:
                delegateTypeCode = 53;
                break;
            case (byte) 0xAD:
            case 0x2D:
                delegateTypeCode = 163;
                break;
            case (byte) 0xAF:
            case 0x2F:
                delegateTypeCode = 54;
                break;
            case (byte) 0xE7:
                delegateTypeCode = 69;
                break;
            case (byte) 0xEF:
                delegateTypeCode = 70;
                break;
            case 0x24:
                delegateTypeCode = 151;
                break;
            case 0x28:
                delegateTypeCode = 162;
                break;
            case 0x29:
                delegateTypeCode = ((SQLServerImplConnection) connection.implConnection).fetchTimeAsTime ? 160 : 161;
                break;
            case 0x2A:
                delegateTypeCode = 166;
                break;
            case 0x2B:
                delegateTypeCode = ((SQLServerImplConnection) connection.implConnection).fetchTimestampWithOffset ? 167 : 168;
                break;
            case 0x30:
                delegateTypeCode = 55;
                break;
            case 0x32:
                delegateTypeCode = 71;
                break;
            case 0x34:
                delegateTypeCode = 57;
                break;
            case 0x38:
                delegateTypeCode = 51;
                break;
            case 0x3A:
                delegateTypeCode = 153;
                break;
            case 0x3B:
                delegateTypeCode = 61;
                break;
            case 0x3C:
                delegateTypeCode = 67;
                break;
            case 0x3D:
                delegateTypeCode = 152;
                break;
            case 0x3E:
                delegateTypeCode = 63;
                break;
            case 0x6A:
            case 0x6C:
                delegateTypeCode = 159;
                break;
            case 0x7A:
                delegateTypeCode = 65;
                break;
            case 0x7F:
                delegateTypeCode = 59;
                break;
            default:
                // Types without a mapping fail the check and leave delegateTypeCode at 0.
                Assertions.check("Unexpected sql_variant type.", false);
                break;
        }

        return connection.implConnection.createTypeHandler(delegateTypeCode, this);
    }

    @Override
    public void setNull(int offset) throws SQLException
    {
        isNull = true;
        delegate = null;
    }

    @Override
    public void setNull()
    {
        isNull = true;
        delegate = null;
    }

    /**
     * The length field, which holds the precision for decimal and numeric.
     */
    @Override
    public int getPrecision()
    {
        return length;
    }

    @Override
    public int getScale()
    {
        return scale;
    }

    @Override
    public int getDisplayWidth()
    {
        return length;
    }

    @Override
    public Codec createCodec(Properties props)
    {
        return charsetInfo;
    }

    @Override
    public BigDecimal getBigDecimal(ExceptionGenerator translator) throws SQLException
    {
        if (isNull)
        {
            return null;
        }
        return delegate.getBigDecimal(translator);
    }

    @Override
    public boolean getBoolean(ExceptionGenerator translator) throws SQLException
    {
        if (isNull)
        {
            return false;
        }
        return delegate.getBoolean(translator);
    }

    @Override
    public byte getByte(ExceptionGenerator translator) throws SQLException
    {
        if (isNull)
        {
            return 0;
        }
        return delegate.getByte(translator);
    }
    
    @Override
    public byte[] getBytes(int precision, Codec con, ExceptionGenerator translator) throws SQLException
    {
        if (isNull)
        {
            return null;
        }
        return delegate.getBytes(precision, con, translator);
    }

    @Override
    public Reader getCharacterStream(int precision, BaseConnection con, ExceptionGenerator translator) throws SQLException
    {
        if (isNull)
        {
            return null;
        }
        return delegate.getCharacterStream(precision, con, translator);
    }

    @Override
    public Reader getCharacterStream(int precision, BaseConnection con, ExceptionGenerator translator, boolean forceNew) throws SQLException
    {
        if (isNull)
        {
            return null;
        }
        return delegate.getCharacterStream(precision, con, translator, forceNew);
    }

    @Override
    public InputStream getBinaryStream(int precision, BaseConnection con, ExceptionGenerator translator) throws SQLException
    {
        if (isNull)
        {
            return null;
        }
        return delegate.getBinaryStream(precision, con, translator);
    }

    @Override
    public InputStream getBinaryStream(int precision, BaseConnection con, ExceptionGenerator translator, boolean forceNew) throws SQLException
    {
        if (isNull)
        {
            return null;
        }
        return delegate.getBinaryStream(precision, con, translator, forceNew);
    }

    @Override
    public short getShort(ExceptionGenerator translator) throws SQLException
    {
        if (isNull)
        {
            return 0;
        }
        return delegate.getShort(translator);
    }

    @Override
    public int getInt(ExceptionGenerator translator) throws SQLException
    {
        if (isNull)
        {
            return 0;
        }
        return delegate.getInt(translator);
    }

    @Override
    public long getLong(ExceptionGenerator translator) throws SQLException
    {
        if (isNull)
        {
            return 0L;
        }
        return delegate.getLong(translator);
    }

    @Override
    public float getFloat(ExceptionGenerator translator) throws SQLException
    {
        if (isNull)
        {
            return 0.0f;
        }
        return delegate.getFloat(translator);
    }

    @Override
    public double getDouble(ExceptionGenerator translator) throws SQLException
    {
        if (isNull)
        {
            return 0.0;
        }
        return delegate.getDouble(translator);
    }

    @Override
    public String getString(int precision, ExceptionGenerator translator) throws SQLException
    {
        if (isNull)
        {
            return null;
        }
        return delegate.getString(precision, translator);
    }

    @Override
    public Date getDate(int precision, ExceptionGenerator translator) throws SQLException
    {
        if (isNull)
        {
            return null;
        }
        return delegate.getDate(precision, translator);
    }
    @Override
    public Date getDate(int precision, Calendar cal, ExceptionGenerator translator) throws SQLException
    {
        if (isNull)
        {
            return null;
        }
        return delegate.getDate(precision, cal, translator);
    }

    @Override
    public Time getTime(int precision, ExceptionGenerator translator) throws SQLException
    {
        if (isNull)
        {
            return null;
        }
        return delegate.getTime(precision, translator);
    }
    @Override
    public Time getTime(int precision, Calendar cal, ExceptionGenerator translator) throws SQLException
    {
        if (isNull)
        {
            return null;
        }
        return delegate.getTime(precision, cal, translator);
    }
    @Override
    public DateTimeValue getDateTime(int precision, ExceptionGenerator translator) throws SQLException
    {
        if (isNull)
        {
            return null;
        }
        return delegate.getDateTime(precision, translator);
    }
    @Override
    public DateTimeValue getDateTime(int precision, Calendar cal, ExceptionGenerator translator) throws SQLException
    {
        if (isNull)
        {
            return null;
        }
        return delegate.getDateTime(precision, cal, translator);
    }
    
    @Override
    public BaseData copyData() throws SQLException
    {
        BaseData result = new SqlVariantData(connection);
        result.populate(this);
        return result;
    }

    @Override
    public void populate(BaseData object) throws SQLException
    {
        super.populate(object);
        
        // If this object is null after the base populate, no variant fields or delegate are
        // copied.
        if (this.isNull)
        {
            return;
        }
        
        // A non-null source must be a variant; any other BaseData is rejected with SQLState HY000.
        if (!(object instanceof SqlVariantData))
        {
            throw new SQLException("It is a development-time error to call 'populate' with this BaseData object.", "HY000");
        }
        
        SqlVariantData other = (SqlVariantData) object;

        System.arraycopy(other.collationBytes, 0, collationBytes, 0, 5);
        length = other.length;
        scale = other.scale;
        sqlType = other.sqlType;
        charsetInfo = other.charsetInfo;

        // Builds a new delegate of the same base type instead of sharing other.delegate, then
        // fills it from the other variant's delegate.
        delegate = createDelegate();
        delegate.populate(other.delegate);
    }

    @Override
    public void writeValue(DataWriter raf) throws SQLException
    {
        // The order written here must match readValue exactly: null flag, type, 5 collation bytes,
        // length, scale, then the delegate's own data.
        raf.writeBoolean(isNull);
        // A null value writes only the flag.
        if (!isNull)
        {
            raf.writeByte(sqlType);
            raf.writeBytes(collationBytes, 0, 5);
            raf.writeInt(length);
            raf.writeInt(scale);
            delegate.writeValue(raf);
        }
    }

    @Override
    public void readValue(DataReader raf) throws SQLException
    {
        isNull = raf.readBoolean();
        // A null flag ends the read, since writeValue writes nothing else for nulls.
        if (isNull)
        {
            delegate = null;
            return;
        }
        
        sqlType = raf.readByte();
        raf.readBytes(collationBytes, 0, 5);
        length = raf.readInt();
        scale = raf.readInt();
        
        SQLServerImplConnection con = (SQLServerImplConnection) connection.implConnection;

        TdsChannel chan = con.tdsChannel;
        // The codec is not in the stream, so it is rebuilt from the saved collation bytes through
        // this connection's TDS channel.
        charsetInfo = chan.codecFor(chan.collationKey(collationBytes));
        delegate = createDelegate();
        // The delegate reads its own data, which writeValue wrote last.
        delegate.readValue(raf);
    }

    @Override
    public Object getObject() throws SQLException
    {
        if (isNull)
        {
            return null;
        }
        return delegate.getObject();
    }

    @Override
    public void writeBytes(TdsTokenReader tdsReader, byte[] dataBytes) throws SQLException
    {
        throw tdsReader.conn.baseConnection.getExceptions().createException(7046);
    }
}
