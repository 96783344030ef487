/*
 * Stand-in for a TDS database server, used by the tests and named in the README. It is no real
 * server: it speaks enough of the TDS protocol for the driver and hands every statement to H2.
 */
package standin;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

/**
 * One result column: the TDS type chosen from H2's JDBC metadata, its COLMETADATA entry and the
 * encoding of its values in a ROW token. The type of an RPC parameter is one too, for the
 * RETURNVALUE token that carries an OUTPUT value back.
 */
final class TdsColumn {
    static final int GUID = 0x24;
    static final int INTN = 0x26;
    static final int DATE = 0x28;
    static final int TIME = 0x29;
    static final int DATETIME2 = 0x2A;
    static final int DATETIMEOFFSET = 0x2B;
    static final int BITN = 0x68;
    static final int DECIMALN = 0x6A;
    static final int NUMERICN = 0x6C;
    static final int FLTN = 0x6D;
    static final int MONEYN = 0x6E;
    static final int DATETIMN = 0x6F;
    static final int BIGVARBINARY = 0xA5;
    static final int BIGVARCHAR = 0xA7;
    static final int BIGBINARY = 0xAD;
    static final int BIGCHAR = 0xAF;
    static final int NVARCHAR = 0xE7;
    static final int NCHAR = 0xEF;
    static final int XML = 0xF1;

    /** Length of a (max) type, whose values are sent as PLP. */
    static final int MAX = 0xFFFF;

    private static final LocalDate DAY_ONE = LocalDate.of(1, 1, 1);
    private static final LocalDate DAY_1900 = LocalDate.of(1900, 1, 1);
    /** The code page of the collation the server reports, for varchar and char values. */
    static final Charset WINDOWS_1252 = Charset.forName("windows-1252");

    final String name;
    final int type;
    /** Length in TYPE_INFO: bytes for fixed-length types, 0xFFFF for (max) types. */
    final int length;
    final int precision;
    final int scale;
    final int flags;
    /**
     * For a date or time value sent as text, to a client below TDS 7.3 that has no date and time
     * types: the type it would have had (DATE, TIME, DATETIME2 or DATETIMEOFFSET), else 0.
     */
    private int textOf;

    TdsColumn(String name, int type, int length, int precision, int scale, int flags) {
        this.name = name;
        this.type = type;
        this.length = length;
        this.precision = precision;
        this.scale = scale;
        this.flags = flags;
    }

    /**
     * Chooses the TDS type of column i of H2's result metadata. Below TDS 7.3 (dateTimeTypes
     * false) dates and times go as nvarchar text, as a server sends them to such clients.
     */
    static TdsColumn of(ResultSetMetaData md, int i, boolean dateTimeTypes) throws SQLException {
        TdsColumn c = of(md, i);
        if (dateTimeTypes || (c.type != DATE && c.type != TIME && c.type != DATETIME2 && c.type != DATETIMEOFFSET)) {
            return c;
        }
        int fraction = c.scale > 0 ? c.scale + 1 : 0;
        int chars = c.type == DATE ? 10 : c.type == TIME ? 8 + fraction : c.type == DATETIME2 ? 19 + fraction : 26 + fraction;
        TdsColumn text = new TdsColumn(c.name, NVARCHAR, chars * 2, 0, c.scale, c.flags);
        text.textOf = c.type;
        return text;
    }

    private static TdsColumn of(ResultSetMetaData md, int i) throws SQLException {
        String name = md.getColumnLabel(i);
        if (name == null) {
            name = "";
        }
        int flags = md.isNullable(i) == ResultSetMetaData.columnNoNulls ? 0 : 0x01;
        String table = md.getTableName(i);
        // Table columns are sent as "updatability unknown", expressions as read-only.
        if (table != null && !table.isEmpty()) {
            flags |= 0x08;
        }
        if (md.isAutoIncrement(i)) {
            flags |= 0x10;
        }
        int precision = md.getPrecision(i);
        int scale = md.getScale(i);
        String typeName = md.getColumnTypeName(i);
        switch (md.getColumnType(i)) {
        case Types.NULL:
        case Types.INTEGER:
            return new TdsColumn(name, INTN, 4, 0, 0, flags | (md.getColumnType(i) == Types.NULL ? 0x01 : 0));
        case Types.TINYINT:
            return new TdsColumn(name, INTN, 1, 0, 0, flags);
        case Types.SMALLINT:
            return new TdsColumn(name, INTN, 2, 0, 0, flags);
        case Types.BIGINT:
            return new TdsColumn(name, INTN, 8, 0, 0, flags);
        case Types.BOOLEAN:
        case Types.BIT:
            return new TdsColumn(name, BITN, 1, 0, 0, flags);
        case Types.REAL:
            return new TdsColumn(name, FLTN, 4, 0, 0, flags);
        case Types.FLOAT:
        case Types.DOUBLE:
            return new TdsColumn(name, FLTN, 8, 0, 0, flags);
        case Types.DECIMAL:
        case Types.NUMERIC: {
            if ("DECFLOAT".equalsIgnoreCase(typeName)) {
                return new TdsColumn(name, FLTN, 8, 0, 0, flags);
            }
            int p = Math.min(Math.max(precision, 1), 38);
            int s = Math.min(Math.max(scale, 0), p);
            int t = md.getColumnType(i) == Types.NUMERIC ? NUMERICN : DECIMALN;
            return new TdsColumn(name, t, decimalLength(p), p, s, flags);
        }
        case Types.DATE:
            return new TdsColumn(name, DATE, 3, 0, 0, flags);
        case Types.TIME: {
            int s = Math.min(Math.max(scale, 0), 7);
            return new TdsColumn(name, TIME, timeLength(s), 0, s, flags);
        }
        case Types.TIMESTAMP: {
            int s = Math.min(Math.max(scale, 0), 7);
            return new TdsColumn(name, DATETIME2, timeLength(s) + 3, 0, s, flags);
        }
        case Types.TIMESTAMP_WITH_TIMEZONE: {
            int s = Math.min(Math.max(scale, 0), 7);
            return new TdsColumn(name, DATETIMEOFFSET, timeLength(s) + 5, 0, s, flags);
        }
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case Types.BLOB:
            if ("UUID".equalsIgnoreCase(typeName)) {
                return new TdsColumn(name, GUID, 16, 0, 0, flags);
            }
            if (md.getColumnType(i) != Types.BLOB && precision > 0 && precision <= 8000) {
                return new TdsColumn(name, BIGVARBINARY, precision, 0, 0, flags);
            }
            return new TdsColumn(name, BIGVARBINARY, MAX, 0, 0, flags);
        case Types.CHAR:
        case Types.NCHAR:
            if (precision > 0 && precision <= 4000) {
                return new TdsColumn(name, NCHAR, precision * 2, 0, 0, flags);
            }
            return new TdsColumn(name, NVARCHAR, MAX, 0, 0, flags);
        default:
            // Character types, and everything without a TDS counterpart (JSON, arrays,
            // intervals, enums, objects), as text.
            if (precision > 0 && precision <= 4000) {
                return new TdsColumn(name, NVARCHAR, precision * 2, 0, 0, flags);
            }
            return new TdsColumn(name, NVARCHAR, MAX, 0, 0, flags);
        }
    }

    static int decimalLength(int precision) {
        return precision <= 9 ? 5 : precision <= 19 ? 9 : precision <= 28 ? 13 : 17;
    }

    static int timeLength(int scale) {
        return scale <= 2 ? 3 : scale <= 4 ? 4 : 5;
    }

    /** Writes this column's entry of a COLMETADATA token. */
    void writeMetadata(TokenBuffer out) {
        out.u32(0); // user type
        out.u16(flags);
        writeTypeInfo(out);
        out.bVarchar(name);
    }

    /** Writes the TYPE_INFO of this column: the type and its length, precision, scale or collation. */
    void writeTypeInfo(TokenBuffer out) {
        out.u8(type);
        switch (type) {
        case INTN:
        case BITN:
        case FLTN:
        case GUID:
        case MONEYN:
        case DATETIMN:
            out.u8(length);
            break;
        case DECIMALN:
        case NUMERICN:
            out.u8(length);
            out.u8(precision);
            out.u8(scale);
            break;
        case DATE:
            break;
        case TIME:
        case DATETIME2:
        case DATETIMEOFFSET:
            out.u8(scale);
            break;
        case BIGVARBINARY:
        case BIGBINARY:
            out.u16(length);
            break;
        case XML:
            out.u8(0); // no schema collection
            break;
        case NVARCHAR:
        case NCHAR:
        case BIGVARCHAR:
        case BIGCHAR:
            out.u16(length);
            out.bytes(TokenBuffer.COLLATION);
            break;
        default:
            throw new IllegalStateException("type " + type);
        }
    }

    /** Writes the value of this column on the current row of rs into a ROW token. */
    void writeValue(TokenBuffer out, ResultSet rs, int i) throws SQLException {
        writeObject(out, textOf != 0 ? dateTimeText(rs, i) : fetch(rs, i));
    }

    /** The value of column i of the current row, as the Java type of this column's TDS type. */
    private Object fetch(ResultSet rs, int i) throws SQLException {
        switch (type) {
        case INTN: {
            long v = rs.getLong(i);
            return rs.wasNull() ? null : v;
        }
        case BITN: {
            boolean v = rs.getBoolean(i);
            return rs.wasNull() ? null : v;
        }
        case FLTN: {
            double v = rs.getDouble(i);
            return rs.wasNull() ? null : v;
        }
        case DECIMALN:
        case NUMERICN:
            return rs.getBigDecimal(i);
        case GUID:
            return rs.getObject(i, UUID.class);
        case DATE:
            return rs.getObject(i, LocalDate.class);
        case TIME:
            return rs.getObject(i, LocalTime.class);
        case DATETIME2:
            return rs.getObject(i, LocalDateTime.class);
        case DATETIMEOFFSET:
            return rs.getObject(i, OffsetDateTime.class);
        case BIGVARBINARY:
            return rs.getBytes(i);
        default:
            return rs.getString(i);
        }
    }

    /**
     * Writes a value of this column's type into a ROW or RETURNVALUE token; a value of another
     * Java type is converted first (an OUT parameter gets what a function returned).
     */
    void writeObject(TokenBuffer out, Object v) {
        switch (type) {
        case INTN:
            if (v == null) {
                out.u8(0);
            } else {
                out.u8(length);
                out.uN(toDecimal(v).longValue(), length);
            }
            break;
        case BITN:
            if (v == null) {
                out.u8(0);
            } else {
                out.u8(1);
                out.u8(toDecimal(v).signum() != 0 ? 1 : 0);
            }
            break;
        case FLTN:
            if (v == null) {
                out.u8(0);
            } else if (length == 4) {
                out.u8(4);
                out.u32(Float.floatToIntBits(toDecimal(v).floatValue()));
            } else {
                out.u8(8);
                out.u64(Double.doubleToLongBits(v instanceof Number ? ((Number) v).doubleValue() : toDecimal(v).doubleValue()));
            }
            break;
        case DECIMALN:
        case NUMERICN: {
            if (v == null) {
                out.u8(0);
                break;
            }
            BigInteger unscaled = toDecimal(v).setScale(scale, RoundingMode.HALF_UP).unscaledValue();
            out.u8(length);
            out.u8(unscaled.signum() < 0 ? 0 : 1);
            byte[] be = unscaled.abs().toByteArray();
            // magnitude, least significant byte first, padded to length - 1 bytes
            for (int k = 0; k < length - 1; k++) {
                int idx = be.length - 1 - k;
                out.u8(idx >= 0 ? be[idx] : 0);
            }
            break;
        }
        case MONEYN: {
            if (v == null) {
                out.u8(0);
                break;
            }
            // in units of 1/10000; money sends the high half first
            long units = toDecimal(v).setScale(4, RoundingMode.HALF_UP).unscaledValue().longValue();
            out.u8(length);
            if (length == 4) {
                out.u32((int) units);
            } else {
                out.u32((int) (units >> 32));
                out.u32((int) units);
            }
            break;
        }
        case DATETIMN: {
            if (v == null) {
                out.u8(0);
                break;
            }
            LocalDateTime t = toDateTime(v);
            long days = ChronoUnit.DAYS.between(DAY_1900, t.toLocalDate());
            out.u8(length);
            if (length == 4) {
                // days, then minutes
                out.u16((int) days);
                out.u16((int) (t.toLocalTime().toSecondOfDay() / 60));
            } else {
                // days, then 1/300 seconds
                out.u32((int) days);
                out.u32((int) Math.round(t.toLocalTime().toNanoOfDay() * 3 / 10_000_000.0));
            }
            break;
        }
        case GUID:
            if (v == null) {
                out.u8(0);
            } else {
                out.u8(16);
                out.bytes(guidBytes(v instanceof UUID ? (UUID) v : UUID.fromString(v.toString().trim())));
            }
            break;
        case DATE:
            if (v == null) {
                out.u8(0);
            } else {
                out.u8(3);
                out.uN(ChronoUnit.DAYS.between(DAY_ONE, toDateTime(v).toLocalDate()), 3);
            }
            break;
        case TIME:
            if (v == null) {
                out.u8(0);
            } else {
                out.u8(length);
                out.uN(timeTicks(toDateTime(v).toLocalTime()), length);
            }
            break;
        case DATETIME2:
            if (v == null) {
                out.u8(0);
            } else {
                out.u8(length);
                writeDateTime(out, toDateTime(v));
            }
            break;
        case DATETIMEOFFSET: {
            if (v == null) {
                out.u8(0);
                break;
            }
            OffsetDateTime t = v instanceof OffsetDateTime ? (OffsetDateTime) v : toDateTime(v).atOffset(ZoneOffset.UTC);
            out.u8(length);
            // date and time in UTC, then the offset in minutes
            writeDateTime(out, t.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime());
            out.u16(t.getOffset().getTotalSeconds() / 60);
            break;
        }
        case BIGVARBINARY:
        case BIGBINARY:
            writeVariable(out, v == null ? null
                    : v instanceof byte[] ? (byte[]) v
                    : v instanceof UUID ? guidBytes((UUID) v) : text(v).getBytes(StandardCharsets.UTF_8));
            break;
        case BIGVARCHAR:
        case BIGCHAR:
            writeVariable(out, v == null ? null : text(v).getBytes(WINDOWS_1252));
            break;
        case NVARCHAR:
        case NCHAR:
        case XML:
            writeVariable(out, v == null ? null : text(v).getBytes(StandardCharsets.UTF_16LE));
            break;
        default:
            throw new IllegalStateException("type " + type);
        }
    }

    /** A number, a boolean or numeric text as a BigDecimal. */
    private static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof BigInteger) {
            return new BigDecimal((BigInteger) v);
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) {
            return s.equalsIgnoreCase("true") ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(s);
    }

    /** A date, time or timestamp of the java.sql or java.time kinds, or its text, as a LocalDateTime. */
    private static LocalDateTime toDateTime(Object v) {
        if (v instanceof LocalDateTime) {
            return (LocalDateTime) v;
        }
        if (v instanceof LocalDate) {
            return ((LocalDate) v).atStartOfDay();
        }
        if (v instanceof LocalTime) {
            return ((LocalTime) v).atDate(DAY_1900);
        }
        if (v instanceof OffsetDateTime) {
            return ((OffsetDateTime) v).toLocalDateTime();
        }
        if (v instanceof java.sql.Date) {
            return ((java.sql.Date) v).toLocalDate().atStartOfDay();
        }
        if (v instanceof java.sql.Time) {
            return ((java.sql.Time) v).toLocalTime().atDate(DAY_1900);
        }
        if (v instanceof java.util.Date) {
            return new java.sql.Timestamp(((java.util.Date) v).getTime()).toLocalDateTime();
        }
        String s = v.toString().trim().replace(' ', 'T');
        if (s.indexOf('T') < 0) {
            return s.indexOf(':') > 0 ? LocalTime.parse(s).atDate(DAY_1900) : LocalDate.parse(s).atStartOfDay();
        }
        return LocalDateTime.parse(s);
    }

    private static String text(Object v) {
        if (v instanceof java.sql.Timestamp) {
            return ((java.sql.Timestamp) v).toLocalDateTime().toString().replace('T', ' ');
        }
        return v instanceof LocalDateTime ? v.toString().replace('T', ' ') : v.toString();
    }

    /** A date or time value as text: yyyy-mm-dd, hh:mm:ss[.fffffff], and [+|-]hh:mm for an offset. */
    private String dateTimeText(ResultSet rs, int i) throws SQLException {
        switch (textOf) {
        case DATE: {
            LocalDate v = rs.getObject(i, LocalDate.class);
            return v == null ? null : v.toString();
        }
        case TIME: {
            LocalTime v = rs.getObject(i, LocalTime.class);
            return v == null ? null : timeText(v);
        }
        case DATETIME2: {
            LocalDateTime v = rs.getObject(i, LocalDateTime.class);
            return v == null ? null : v.toLocalDate() + " " + timeText(v.toLocalTime());
        }
        default: {
            OffsetDateTime v = rs.getObject(i, OffsetDateTime.class);
            if (v == null) {
                return null;
            }
            int minutes = v.getOffset().getTotalSeconds() / 60;
            return v.toLocalDate() + " " + timeText(v.toLocalTime())
                    + String.format(" %s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
        }
        }
    }

    private String timeText(LocalTime t) {
        String s = String.format("%02d:%02d:%02d", t.getHour(), t.getMinute(), t.getSecond());
        if (scale > 0) {
            s += "." + String.format("%0" + scale + "d", t.getNano() / pow10(9 - scale));
        }
        return s;
    }

    private static long pow10(int n) {
        long v = 1;
        for (int k = 0; k < n; k++) {
            v *= 10;
        }
        return v;
    }

    /** A value with a two-byte length (0xFFFF for null), or PLP for (max) columns. */
    private void writeVariable(TokenBuffer out, byte[] v) {
        if (length == MAX) {
            if (v == null) {
                out.u64(-1L);
                return;
            }
            out.u64(v.length);
            if (v.length > 0) {
                out.u32(v.length);
                out.bytes(v);
            }
            out.u32(0);
            return;
        }
        if (v == null) {
            out.u16(0xFFFF);
            return;
        }
        int n = Math.min(v.length, length);
        out.u16(n);
        out.bytes(v, 0, n);
    }

    private void writeDateTime(TokenBuffer out, LocalDateTime v) {
        out.uN(timeTicks(v.toLocalTime()), timeLength(scale));
        out.uN(ChronoUnit.DAYS.between(DAY_ONE, v.toLocalDate()), 3);
    }

    /** The time of day in units of 10^-scale seconds, rounded down. */
    private long timeTicks(LocalTime t) {
        return t.toNanoOfDay() / pow10(9 - scale);
    }

    /** A GUID on the wire: the first three groups little-endian, the rest as written. */
    static byte[] guidBytes(UUID v) {
        long hi = v.getMostSignificantBits();
        long lo = v.getLeastSignificantBits();
        byte[] b = new byte[16];
        b[0] = (byte) (hi >> 32);
        b[1] = (byte) (hi >> 40);
        b[2] = (byte) (hi >> 48);
        b[3] = (byte) (hi >> 56);
        b[4] = (byte) (hi >> 16);
        b[5] = (byte) (hi >> 24);
        b[6] = (byte) hi;
        b[7] = (byte) (hi >> 8);
        for (int k = 0; k < 8; k++) {
            b[8 + k] = (byte) (lo >> (56 - 8 * k));
        }
        return b;
    }
}
