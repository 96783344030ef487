package adobe.jdbc.sqlserver.tds;

import adobe.jdbc.sqlserver.TdsPacketWriter;
import adobe.jdbc.sqlserver.cellencryption.ColumnEncryptionKeyInfo;
import adobe.jdbc.sqlserver.cellencryption.KeyStoreInfo;
import adobe.jdbc.sqlserverbase.BaseData;
import adobe.jdbc.sqlserverbase.DateTimeValue;
import adobe.jdbc.sqlserverbase.ExceptionGenerator;
import adobe.jdbc.sqlserverbase.ParameterInfo;
import adobe.jdbc.sqlserverbase.ParameterSet;
import adobe.sqlserverutil.BufferException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Writes one RPC parameter: name, status, TYPE_INFO and value.
 */
public class TdsParamWriter {
    private static String footprint = "$Revision: #1 $";

    /** TDS types of the TYPE_INFO written */
    private static final int INTN = 0x26;
    private static final int BITN = 0x68;
    private static final int FLTN = 0x6D;
    private static final int DECIMALN = 0x6A;
    private static final int DATETIMN = 0x6F;
    private static final int DATEN = 0x28;
    private static final int TIMEN = 0x29;
    private static final int DATETIME2N = 0x2A;
    private static final int BIGVARBINARY = 0xA5;
    private static final int BIGVARCHAR = 0xA7;
    private static final int NVARCHAR = 0xE7;

    /** the longest value, in bytes, of a variable-length type that is not sent as PLP */
    private static final int SHORT_MAX = 8000;

    /** the channel the parameter is sent on */
    protected TdsChannel conn;

    /** the largest precision of a decimal on the server */
    protected int maxPrecision;

    /** the declared name: the user's name with a leading '@', or @P and the position */
    public String name;

    /** true when the user named the parameter; only then does the name go on the wire */
    protected boolean named;

    /** the value sent; for an output, the value read back when it has no ParameterInfo */
    public BaseData value;

    /** true for an OUTPUT parameter */
    public boolean isOutput;

    /** true when the value read back goes into the ParameterSet at outputOrdinal */
    public boolean registeredOutput;

    public int outputOrdinal;

    /** the SQL type of the declaration, without its length (nvarchar, datetime2, ...) */
    public String sqlTypeName;

    /** the type name the server's catalog gives the parameter */
    public String typeName;

    /** the length the server declared; 65535 for a (max) type */
    public int length;

    /** 65535 when the server declared a (max) type */
    public int maxLength;

    /** java.sql.Types code of the value */
    protected int jdbcType;

    /** the TDS type of the ParameterInfo before the server's type replaced it */
    protected int originalType;

    /** the TDS type the server declared, sent when typeOverride is set; 0 for none */
    protected int tdsType;

    /** precision and scale the server declared; 0 and -1 take them from the value */
    protected int precision;
    protected int scale = -1;

    /** the scale registered with an output, the least the value is declared with */
    protected int outputScale;

    protected boolean input = true;

    protected boolean described;

    protected boolean typeOverride;

    /** true sends strings as NVARCHAR, false as VARCHAR */
    protected boolean unicode = true;

    /** 1 declares string outputs as VARCHAR, 0 as NVARCHAR */
    protected int outputStringType;

    protected ColumnEncryptionKeyInfo cryptoMetadata;

    /*
     * What prepare worked out from the type and the value.
     */
    private int wireType;
    private int wireLength;
    private int wirePrecision;
    private int wireScale;
    private boolean plp;
    private String declaration;
    private byte[] bytes;

    public TdsParamWriter(TdsChannel conn, int maxPrecision) {
        this.conn = conn;
        this.maxPrecision = (maxPrecision > 0) ? maxPrecision : 38;
    }

    /**
     * Takes parameter index of a parameter set: its name, whether it is an output, its type and
     * its input value. unicode sends strings as NVARCHAR; outputStringType 1 declares string
     * outputs as VARCHAR.
     */
    public void write(int index, ParameterSet params, boolean unicode, int describeMode,
            int outputStringType) {
        ParameterInfo in = params.getParameter(index, 1);
        ParameterInfo out = params.getParameter(index, 2);
        ParameterInfo p = (in != null) ? in : out;
        this.unicode = unicode;
        this.outputStringType = outputStringType;
        this.isOutput = (out != null);
        this.named = (p != null && p.name != null);
        if (named)
            name = (p.name.length() > 0 && p.name.charAt(0) != '@') ? "@" + p.name : p.name;
        else
            name = "@P" + index;
        if (p == null) {
            jdbcType = Types.NULL;
            value = null;
            return;
        }
        jdbcType = p.sqlType;
        if (typeOverride)
            tdsType = p.tdsType;
        value = (in != null) ? in.getValue() : null;
        outputScale = (out != null) ? out.getValue().getScale() : 0;
    }

    /**
     * Sets the value from a plain object (an Integer, a String...) taken as the writer's type.
     */
    public void setValue(Object object) throws SQLException {
        value = new BaseData(conn.baseConnection, jdbcType);
        value.setObject(jdbcType, object);
    }

    public String getName() {
        return name;
    }

    /**
     * The declaration of the parameter for sp_executesql and its kin: the SQL type with its
     * length, precision or scale, and OUTPUT for an output. null when the type cannot be sent.
     */
    public String getTypeDeclaration() throws SQLException {
        prepare();
        if (declaration == null)
            return null;
        return isOutput ? declaration + " OUTPUT" : declaration;
    }

    public void setJdbcType(int jdbcType) {
        this.jdbcType = jdbcType;
    }

    public void setOriginalType(int type) {
        this.originalType = type;
    }

    public void setTypeOverride(boolean override) {
        this.typeOverride = override;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setInput(boolean input) {
        this.input = input;
    }

    public void setDescribed(boolean described) {
        this.described = described;
    }

    public ColumnEncryptionKeyInfo getCryptoMetadata() {
        return cryptoMetadata;
    }

    public void setCryptoMetadata(ColumnEncryptionKeyInfo cryptoMetadata) {
        this.cryptoMetadata = cryptoMetadata;
    }

    private boolean isNull() {
        return value == null || value.isNull();
    }

    /**
     * Works out the TDS type, its TYPE_INFO and the value's bytes.
     */
    private void prepare() throws SQLException {
        ExceptionGenerator errors = conn.exceptionFactory;
        int type = jdbcType;
        boolean asUnicode = unicode;
        // a type the server declared replaces the one of the value
        switch (typeOverride ? tdsType : 0) {
            case 35: case 39: case -89:
                type = Types.VARCHAR;
                asUnicode = false;
                break;
            case 99: case -17: case -25:
                type = Types.NVARCHAR;
                break;
            case 34: case -91:
                type = Types.VARBINARY;
                break;
            case 40:
                type = Types.DATE;
                break;
            case 41:
                type = Types.TIME;
                break;
            case 42:
                type = Types.TIMESTAMP;
                break;
        }
        if (isOutput && outputStringType == 1)
            asUnicode = false;
        boolean newTypes = conn.getTdsVersion() >= 4;
        boolean isNull = isNull();
        bytes = null;
        plp = false;
        wirePrecision = 0;
        wireScale = 0;
        switch (type) {
            case Types.BIT:
            case Types.BOOLEAN:
                wireType = BITN;
                wireLength = 1;
                declaration = "bit";
                if (!isNull)
                    bytes = new byte[] {(byte) (value.getBoolean(errors) ? 1 : 0)};
                break;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT: {
                long v = isNull ? 0 : value.getLong(errors);
                if (type == Types.BIGINT) {
                    wireLength = 8;
                    declaration = "bigint";
                } else if (type == Types.INTEGER) {
                    wireLength = 4;
                    declaration = "int";
                } else if (type == Types.TINYINT && v >= 0 && v <= 255) {
                    wireLength = 1;
                    declaration = "tinyint";
                } else {
                    wireLength = 2;
                    declaration = "smallint";
                }
                wireType = INTN;
                if (!isNull)
                    bytes = littleEndian(v, wireLength);
                break;
            }
            case Types.REAL:
                wireType = FLTN;
                wireLength = 4;
                declaration = "real";
                if (!isNull)
                    bytes = littleEndian(Float.floatToIntBits(value.getFloat(errors)), 4);
                break;
            case Types.FLOAT:
            case Types.DOUBLE:
                wireType = FLTN;
                wireLength = 8;
                declaration = "float";
                if (!isNull)
                    bytes = littleEndian(Double.doubleToLongBits(value.getDouble(errors)), 8);
                break;
            case Types.DECIMAL:
            case Types.NUMERIC: {
                BigDecimal v = isNull ? null : value.getBigDecimal(errors);
                wireType = DECIMALN;
                wireLength = 17;
                wirePrecision = (precision > 0) ? precision : maxPrecision;
                wireScale = (scale >= 0) ? scale : Math.max(outputScale, (v == null) ? 0 : v.scale());
                if (wireScale > wirePrecision)
                    wireScale = wirePrecision;
                declaration = "decimal(" + wirePrecision + "," + wireScale + ")";
                if (v != null) {
                    byte[] encoded = encodeDecimal(v, wireScale);
                    bytes = new byte[encoded.length - 1];
                    System.arraycopy(encoded, 1, bytes, 0, bytes.length);
                }
                break;
            }
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                wireType = BIGVARBINARY;
                if (!isNull)
                    bytes = value.getBytes(-1, errors);
                varLength("varbinary", 1, type == Types.LONGVARBINARY || type == Types.BLOB);
                break;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP: {
                DateTimeValue v = isNull ? null : value.getDateTime(type, null, errors);
                if (!newTypes) {
                    // servers before TDS 7.3 know only datetime
                    wireType = DATETIMN;
                    wireLength = 8;
                    declaration = "datetime";
                    if (v != null)
                        bytes = DateTimeCodec.encodeDateTime(DateTimeCodec.toDateTimeParts(v));
                } else if (type == Types.DATE) {
                    wireType = DATEN;
                    wireLength = 3;
                    declaration = "date";
                    if (v != null) {
                        bytes = new byte[3];
                        DateTimeCodec.writeDays(v, false, bytes);
                    }
                } else {
                    wireScale = (scale >= 0 && scale <= 7) ? scale : 7;
                    int timeLength = RpcProcedures.timeLengths[wireScale];
                    if (type == Types.TIME) {
                        wireType = TIMEN;
                        wireLength = timeLength;
                        declaration = "time(" + wireScale + ")";
                        if (v != null) {
                            bytes = new byte[timeLength];
                            DateTimeCodec.writeTime(v, wireScale, timeLength, true, bytes);
                        }
                    } else {
                        wireType = DATETIME2N;
                        wireLength = timeLength + 3;
                        declaration = "datetime2(" + wireScale + ")";
                        if (v != null) {
                            bytes = new byte[timeLength + 3];
                            DateTimeCodec.writeTimeAndDays(v, wireScale, timeLength + 3, bytes);
                        }
                    }
                }
                break;
            }
            case Types.ARRAY:
            case Types.STRUCT:
            case Types.REF:
            case Types.DATALINK:
            case Types.DISTINCT:
            case Types.ROWID:
            case Types.JAVA_OBJECT:
                wireType = NVARCHAR;
                declaration = null;
                break;
            default: {
                // character types, and a NULL or other value sent as text
                boolean national = asUnicode || type == Types.NCHAR || type == Types.NVARCHAR
                        || type == Types.LONGNVARCHAR || type == Types.NCLOB || type == Types.SQLXML;
                String s = isNull ? null : value.getString();
                boolean longType = type == Types.LONGVARCHAR || type == Types.LONGNVARCHAR
                        || type == Types.CLOB || type == Types.NCLOB || type == Types.SQLXML;
                if (national) {
                    wireType = NVARCHAR;
                    if (s != null)
                        bytes = s.getBytes(StandardCharsets.UTF_16LE);
                    varLength("nvarchar", 2, longType);
                } else {
                    wireType = BIGVARCHAR;
                    try {
                        if (s != null)
                            bytes = conn.defaultCodec.encode(s);
                    } catch (BufferException e) {
                        throw errors.translateException(e);
                    }
                    varLength("varchar", 1, longType);
                }
                break;
            }
        }
        sqlTypeName = (declaration == null) ? null : declaration.replaceFirst("\\(.*", "");
    }

    /**
     * A variable-length type: up to 8000 bytes in a short-length value, longer ones (or a
     * (max) type the server declared) as PLP.
     */
    private void varLength(String type, int bytesPerChar, boolean longType) {
        plp = (bytes != null && bytes.length > SHORT_MAX) || length == 65535 || maxLength == 65535;
        if (plp) {
            wireLength = 0xFFFF;
            declaration = type + "(max)";
        } else {
            wireLength = SHORT_MAX;
            declaration = type + "(" + SHORT_MAX / bytesPerChar + ")";
        }
    }

    private static byte[] littleEndian(long v, int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++)
            b[i] = (byte) (v >> (8 * i));
        return b;
    }

    /**
     * Writes the parameter on the wire: name, status, TYPE_INFO and value.
     */
    public void write(TdsPacketWriter writer) throws SQLException, BufferException {
        prepare();
        if (declaration == null)
            throw conn.exceptionFactory.createException(7079, new String[] {name});
        writeName(writer, 0);
        writeTypeInfo(writer);
        if (plp) {
            if (bytes == null)
                writer.writeLong(-1);
            else
                writer.writePlpBody(bytes, bytes.length, false);
            return;
        }
        boolean shortLength = wireType == BIGVARBINARY || wireType == BIGVARCHAR || wireType == NVARCHAR;
        if (bytes == null) {
            if (shortLength)
                writer.writeShortLE(0xFFFF);
            else
                writer.writeByte(0);
            return;
        }
        if (shortLength)
            writer.writeShortLE(bytes.length);
        else
            writer.writeByte(bytes.length);
        writer.writeBytes(bytes);
    }

    private void writeName(TdsPacketWriter writer, int flags) throws BufferException {
        if (named) {
            writer.writeByte(name.length());
            writer.writeCharsNoLen(name);
        } else {
            writer.writeByte(0);
        }
        writer.writeByte((isOutput ? 0x01 : 0) | flags);
    }

    private void writeTypeInfo(TdsPacketWriter writer) throws BufferException {
        writer.writeByte(wireType);
        switch (wireType) {
            case DATEN:
                break;
            case TIMEN:
            case DATETIME2N:
                writer.writeByte(wireScale);
                break;
            case DECIMALN:
                writer.writeByte(wireLength);
                writer.writeByte(wirePrecision);
                writer.writeByte(wireScale);
                break;
            case BIGVARBINARY:
                writer.writeShortLE(wireLength);
                break;
            case BIGVARCHAR:
            case NVARCHAR:
                writer.writeShortLE(wireLength);
                byte[] collation = conn.getRawBytes();
                writer.writeBytes((collation != null) ? collation : new byte[5], 0, 5);
                break;
            default:
                writer.writeByte(wireLength);
                break;
        }
    }

    /**
     * The value as the column encryption key encrypts it: the bytes of its type without a
     * length. null for NULL.
     */
    public byte[] getEncryptedValue() throws SQLException {
        prepare();
        if (bytes == null)
            return null;
        try {
            return cryptoMetadata.getMetadata().encrypt(bytes);
        }
        catch (GeneralSecurityException e) {
            throw conn.exceptionFactory.translateException(e);
        }
    }

    /**
     * Writes an encrypted parameter: the encrypted bytes as varbinary, then the TYPE_INFO of the
     * plain value and the key that encrypted it.
     */
    public void writeEncrypted(byte[] encrypted, TdsPacketWriter writer) throws SQLException, BufferException {
        prepare();
        writeName(writer, 0x08);
        writer.writeByte(BIGVARBINARY);
        writer.writeShortLE(SHORT_MAX);
        if (encrypted == null) {
            writer.writeShortLE(0xFFFF);
        } else {
            writer.writeShortLE(encrypted.length);
            writer.writeBytes(encrypted);
        }
        writeTypeInfo(writer);
        writer.writeByte(cryptoMetadata.getVersion());
        writer.writeByte(cryptoMetadata.getKeyLength());
        KeyStoreInfo key = cryptoMetadata.getEncryptionKey().getEntries().get(0);
        writer.writeIntLE(key.getDatabaseId());
        writer.writeIntLE(key.getCekId());
        writer.writeIntLE(key.getCekVersion());
        writer.writeBytes(key.getCekMdVersion(), 0, 8);
        writer.writeByte(cryptoMetadata.getFlags());
    }

    /**
     * Encodes a decimal as an RPC value: the length byte, the sign byte (1 for positive, 0 for
     * negative), then the unscaled magnitude at the given scale, little-endian, in 4, 8, 12 or
     * 16 bytes. 12.34 at scale 2 gives 05 01 D2 04 00 00.
     */
    public static byte[] encodeDecimal(BigDecimal value, int scale) {
        BigInteger unscaled = value.setScale(scale, BigDecimal.ROUND_HALF_UP).unscaledValue();
        byte[] magnitude = unscaled.abs().toByteArray();
        int size;
        if (magnitude.length <= 4)
            size = 4;
        else if (magnitude.length <= 8)
            size = 8;
        else if (magnitude.length <= 12)
            size = 12;
        else
            size = 16;
        // toByteArray may add a leading zero byte for the sign bit.
        int significant = magnitude.length;
        int start = 0;
        while (significant > size && magnitude[start] == 0) {
            start++;
            significant--;
        }
        byte[] result = new byte[size + 2];
        result[0] = (byte) (size + 1);
        result[1] = (byte) (unscaled.signum() < 0 ? 0 : 1);
        for (int i = 0; i < significant; i++) {
            result[2 + i] = magnitude[magnitude.length - 1 - i];
        }
        return result;
    }
}
