/*
 * Builds each value class on a fresh BaseConnection, feeds it little-endian wire bytes through
 * writeBytes or a value through a setter, and checks what the JDBC-style getters return, with an
 * ExceptionGenerator supplying errors. The helpers le and concat assemble byte forms, while
 * daysSince and utc give day counts and a UTC calendar for expected values. Value objects are
 * reused across several writes, so each assertion reflects only the latest write. The last test
 * checks that copyData detaches a copy from later writes.
 */
package adobe.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.BaseData;
import adobe.jdbc.sqlserverbase.DateTimeValue;
import adobe.jdbc.sqlserverbase.ExceptionGenerator;
import adobe.sqlserverutil.ByteOrderStringCodec;
import adobe.sqlserverutil.CharsetCodec;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The conversions the JDBC getters rest on, through the value classes as the TDS reader builds
 * them for each type id. Values arrive as the wire bytes of one column (the writeBytes path the
 * reader uses for decrypted values).
 */
class ValueConversionTest
{
    private BaseConnection conn;
    private ExceptionGenerator errors;

    @BeforeEach
    void setUp() throws SQLException
    {
        // A fresh connection and error generator before every test keep one test's values from
        // reaching another.
        conn = new BaseConnection();
        errors = new ExceptionGenerator("SQLServer");
    }

    /**
     * Writes the lowest width bytes of value, low byte first; the arithmetic shift fills the upper
     * bytes of a negative value with ones, so le(-2, 8) is FE then seven FF bytes and le(1234, 2)
     * is D2 04.
     */
    private static byte[] le(long value, int width)
    {
        byte[] b = new byte[width];
        for (int i = 0; i < width; i++)
            b[i] = (byte) (value >> (8 * i));
        return b;
    }

    private static byte[] concat(byte[]... parts)
    {
        // Sizing the buffer to the summed lengths makes array() return exactly the parts in order,
        // with no trailing zeros.
        ByteBuffer out = ByteBuffer.allocate(java.util.Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] p : parts)
            out.put(p);
        return out.array();
    }

    private static int daysSince(LocalDate base, LocalDate date)
    {
        // Signed count, negative when date falls before base; LocalDate uses the proleptic
        // Gregorian calendar for every year.
        return (int) ChronoUnit.DAYS.between(base, date);
    }

    private static Calendar utc()
    {
        // Passed to the calendar-taking getters so expected epoch values can be built with
        // ZoneOffset.UTC.
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }

    @Test
    void decimalAndMoneyKeepTheirScale() throws SQLException
    {
        // decimal(10,2): sign byte 1, then the unscaled 1234 little-endian
        DecimalData dec = new DecimalData(conn, 17, 10, 2);
        // The magnitude bytes read as 0x04D2 = 1234, and scale 2 places the point two digits in:
        // 12.34.
        dec.writeBytes(null, new byte[] { 1, (byte) 0xD2, 0x04 });
        assertEquals(new BigDecimal("12.34"), dec.getBigDecimal(errors));
        assertEquals("12.34", dec.getString(-1, errors));
        // Sign byte 0 makes the same magnitude -12.34, and getInt drops the fraction to give -12.
        dec.writeBytes(null, new byte[] { 0, (byte) 0xD2, 0x04 });
        assertEquals(new BigDecimal("-12.34"), dec.getBigDecimal(errors));
        assertEquals(-12, dec.getInt(errors));

        // digits below the scale are padded behind "0."
        DecimalData small = new DecimalData(conn, 17, 10, 3);
        small.writeBytes(null, new byte[] { 1, 5 });
        assertEquals("0.005", small.getString(-1, errors));

        // decimal(38,4) goes through BigInteger
        BigDecimal big = new BigDecimal("12345678901234567890123456789.0123");
        // toByteArray is big-endian; the loop below reverses it behind the sign byte so the wire
        // form is little-endian.
        byte[] magnitude = big.unscaledValue().toByteArray();
        byte[] wire = new byte[magnitude.length + 1];
        wire[0] = 1;
        for (int i = 0; i < magnitude.length; i++)
            wire[1 + i] = magnitude[magnitude.length - 1 - i];
        DecimalData wide = new DecimalData(conn, 17, 38, 4);
        wide.writeBytes(null, wire);
        assertEquals(big, wide.getBigDecimal(errors));
        assertEquals(big.toPlainString(), wide.getString(-1, errors));

        // A parameter value is stored at the column scale, not at its own
        DecimalData param = new DecimalData(conn, 17, 10, 2);
        // 7.456 comes back as 7.46 and 3 as 3.00, so setDecimal rescales to the column's scale of
        // 2.
        param.setDecimal(new BigDecimal("7.456"));
        assertEquals(new BigDecimal("7.46"), param.getBigDecimal(errors));
        param.setDecimal(new BigDecimal("3"));
        assertEquals(new BigDecimal("3.00"), param.getBigDecimal(errors));

        // NULL keeps the buffer, so a copy still works
        param.setDecimal(null);
        assertTrue(param.isNull());
        assertNull(param.copyData().getBigDecimal(errors));

        // A value wider than the column's buffer grows it
        DecimalData narrow = new DecimalData(conn, 5, 38, 0);
        narrow.setDecimal(new BigDecimal("123456789012345678901234567890"));
        assertEquals(new BigDecimal("123456789012345678901234567890"), narrow.getBigDecimal(errors));

        // money (67): high 32 bits, then low 32 bits, four decimal places
        FixedBytes8Data money = new FixedBytes8Data(conn);
        long units = 123456789012L;
        // 123456789012 splits into a high word of 28 and a low word of 3197704724; the units over
        // 10000 give 12345678.9012.
        money.writeBytes(null, concat(le(units >> 32, 4), le(units, 4)));
        assertEquals(new BigDecimal("12345678.9012"), money.getBigDecimal(errors));
        // All 64 bits set is -1 unit, which is -0.0001.
        money.writeBytes(null, concat(le(-1, 4), le(-1, 4)));
        assertEquals(new BigDecimal("-0.0001"), money.getBigDecimal(errors));

        // nullable money (68) with an 8-byte value
        VarBytesData nullableMoney = new VarBytesData(conn);
        // 250000 units over 10000 is 25.0000; the empty array written next reads as NULL for this
        // class.
        nullableMoney.writeBytes(null, concat(le(0, 4), le(250000, 4)));
        assertEquals(new BigDecimal("25.0000"), nullableMoney.getBigDecimal(errors));
        nullableMoney.writeBytes(null, new byte[0]);
        assertNull(nullableMoney.getBigDecimal(errors));

        // smallmoney (65, 66): the decrypted form is 8 bytes with the value in bytes 4 to 7
        IntData2 smallMoney = new IntData2(conn);
        // Bytes 4 to 7 hold -10000, giving -1.0000; the all-ones first four bytes do not change
        // the result.
        smallMoney.writeBytes(null, concat(le(-1, 4), le(-10000, 4)));
        assertEquals(new BigDecimal("-1.0000"), smallMoney.getBigDecimal(errors));
        VarMoneyData nullableSmallMoney = new VarMoneyData(conn);
        // 12345 units is 1.2345, and getDouble gives the same within 1e-9.
        nullableSmallMoney.writeBytes(null, concat(le(-1, 4), le(12345, 4)));
        assertEquals(new BigDecimal("1.2345"), nullableSmallMoney.getBigDecimal(errors));
        assertEquals(1.2345, nullableSmallMoney.getDouble(errors), 1e-9);
    }

    @Test
    void integersDecodeTheirLowBytes() throws SQLException
    {
        // An always-encrypted integer arrives widened to 8 bytes
        VariantData nullableInt = new VariantData(conn);
        // The eight bytes of -5 read as -5 both as an int and as text; the null write after it
        // makes isNull true and getInt return 0.
        nullableInt.writeBytes(null, le(-5, 8));
        assertEquals(-5, nullableInt.getInt(errors));
        assertEquals("-5", nullableInt.getString(-1, errors));
        nullableInt.writeBytes(null, null);
        assertTrue(nullableInt.isNull());
        assertEquals(0, nullableInt.getInt(errors));

        SqlServerByteData tinyInt = new SqlServerByteData(conn);
        // 0xFF reads as 255, not -1.
        tinyInt.writeBytes(null, new byte[] { (byte) 0xFF });
        assertEquals(255, tinyInt.getInt(errors));

        ShortData smallInt = new ShortData(conn);
        // A smallint widened to eight bytes still reads as -2 from its low bytes.
        smallInt.writeBytes(null, le(-2, 8));
        assertEquals((short) -2, smallInt.getShort(errors));

        BigIntData bigInt = new BigIntData(conn);
        bigInt.writeBytes(null, le(Long.MIN_VALUE, 8));
        assertEquals(Long.MIN_VALUE, bigInt.getLong(errors));
        // Long.MIN_VALUE comes through both getLong and the BigDecimal path without loss.
        assertEquals(Long.MIN_VALUE, bigInt.getBigDecimal(errors).longValueExact());

        NullableBitData bit = new NullableBitData(conn);
        bit.writeBytes(null, new byte[] { 1 });
        assertEquals(Boolean.TRUE, bit.getObject());
        assertEquals(1, bit.getInt(errors));
    }

    @Test
    void datetimeTicksAndCalendars() throws SQLException
    {
        LocalDate day = LocalDate.of(2024, 1, 2);
        int days = daysSince(LocalDate.of(1900, 1, 1), day);
        // 12:34:56 and 299 of 300 ticks, which is 0.997 s
        int ticks = (12 * 3600 + 34 * 60 + 56) * 300 + 299;
        Datetime8Data dt = new Datetime8Data(conn);
        // Days come first, ticks second; 45296 seconds times 300 plus 299 is 13589099 ticks.
        dt.writeBytes(null, concat(le(days, 4), le(ticks, 4)));
        assertEquals("2024-01-02 12:34:56.997", dt.getString(-1, errors));
        assertEquals(Timestamp.valueOf("2024-01-02 12:34:56.997"), dt.getTimestamp(errors));
        assertEquals("2024-01-02", dt.getDate(-1, errors).toString());
        // getTime keeps only the time of day in whole seconds, and getDate only the day.
        assertEquals("12:34:56", dt.getTime(-1, errors).toString());
        // In a UTC calendar the same fields name a UTC instant
        DateTimeValue inUtc = dt.getDateTime(-1, utc(), errors);
        // The expected millis are 12:34:56 UTC without the 0.997 s fraction, so getMillis here
        // holds whole seconds.
        assertEquals(day.atTime(12, 34, 56).toInstant(ZoneOffset.UTC).toEpochMilli(), inUtc.getMillis());

        // one tick is 3 ms, one second after midnight of the base day
        dt.writeBytes(null, concat(le(0, 4), le(301, 4)));
        assertEquals("1900-01-01 00:00:01.003", dt.getString(-1, errors));

        // smalldatetime: unsigned days and minutes, no seconds
        NullableSmallDateTimeData sdt = new NullableSmallDateTimeData(conn);
        // Day 1 is 1900-01-02, and 90 minutes is 01:30.
        sdt.writeBytes(null, concat(le(1, 2), le(90, 2)));
        assertEquals("1900-01-02 01:30:00", sdt.getString(-1, errors));
        assertEquals(Timestamp.valueOf("1900-01-02 01:30:00"), sdt.getTimestamp(errors));

        // date: days since 0001-01-01; in a calendar it is that calendar's midnight
        DateOnlyData date = new DateOnlyData(conn);
        date.writeBytes(null, le(daysSince(LocalDate.of(1, 1, 1), day), 3));
        assertEquals("2024-01-02", date.getString(-1, errors));
        assertEquals(Date.valueOf("2024-01-02"), date.getDate(-1, errors));
        // With the UTC calendar, the Date is 2024-01-02 00:00 UTC, not local midnight.
        assertEquals(day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
            date.getDate(-1, utc(), errors).getTime());
        // before the Gregorian cutover the days are still counted on the Gregorian calendar
        date.writeBytes(null, le(daysSince(LocalDate.of(1, 1, 1), LocalDate.of(1500, 3, 1)), 3));
        // daysSince counted Gregorian days, and the text reads 1500-03-01, so the getter counts
        // the same way before the cutover.
        assertEquals("1500-03-01", date.getString(-1, errors));
    }

    @Test
    void scaledTimesRoundToTheirScale() throws SQLException
    {
        LocalDate day = LocalDate.of(2024, 1, 2);
        byte[] dayBytes = le(daysSince(LocalDate.of(1, 1, 1), day), 3);

        // datetime2(3): milliseconds since midnight in 4 bytes, then the days
        ScaledDateTimeData dt2 = new ScaledDateTimeData(conn, 3, 7, false);
        // 45296789 ms is 45296 s plus 789 ms, i.e. 12:34:56.789; the four time bytes precede the
        // three day bytes.
        dt2.writeBytes(null, concat(le(45296789L, 4), dayBytes));
        assertEquals("2024-01-02 12:34:56.789", dt2.getString(-1, errors));
        assertEquals(Timestamp.valueOf("2024-01-02 12:34:56.789"), dt2.getTimestamp(errors));
        DateTimeValue dt2Utc = dt2.getDateTime(-1, utc(), errors);
        assertEquals(day.atTime(12, 34, 56).toInstant(ZoneOffset.UTC).toEpochMilli(), dt2Utc.getMillis());
        // getMillis holds the whole seconds, and getNanos the 0.789 s fraction.
        assertEquals(789000000, dt2Utc.getNanos());

        // datetime2(7) and a column read at the maximum scale
        ScaledDateTimeData dt7 = new ScaledDateTimeData(conn, 7, 8, false);
        // At scale 7 the five time bytes count 100 ns units: 452961234567 is 45296 s plus 1234567
        // units.
        dt7.writeBytes(null, concat(le(452961234567L, 5), dayBytes));
        assertEquals("2024-01-02 12:34:56.1234567", dt7.getString(-1, errors));
        ScaledDateTimeData fixed = new ScaledDateTimeData(conn, 3, 8, true);
        fixed.writeBytes(null, concat(le(452961234567L, 5), dayBytes));
        // Built with scale 3 but the last argument true, it reads all seven digits: 1234567 units
        // is 123456700 ns.
        assertEquals(123456700, fixed.getTimestamp(errors).getNanos());

        // time(7) as Time (160) and as Timestamp (161)
        SqlServerTimeData time = new SqlServerTimeData(conn, 160, 7, 5, false);
        time.writeBytes(null, le(452961234567L, 5));
        assertEquals("12:34:56.1234567", time.getString(-1, errors));
        // Type 160 gives a Time in whole seconds, while getString keeps all seven digits.
        assertEquals(Time.valueOf("12:34:56"), time.getObject());
        SqlServerTimeData asTimestamp = new SqlServerTimeData(conn, 161, 3, 4, false);
        asTimestamp.writeBytes(null, le(45296789L, 4));
        // Type 161 returns a Timestamp on 1970-01-01 that keeps the millisecond fraction.
        assertEquals(Timestamp.valueOf("1970-01-01 12:34:56.789"), asTimestamp.getObject());
        assertEquals("12:34:56.789", asTimestamp.getString(-1, errors));

        // datetimeoffset: the UTC time is shown moved by the offset; scale 0 has no '.'
        OffsetDateTimeData dto = new OffsetDateTimeData(conn, 168, 0, 8, false);
        // 36000 s is 10:00 UTC in three bytes, then the days, then the offset of 60 minutes, shown
        // as 11:00 +01:00.
        dto.writeBytes(null, concat(le(36000, 3), dayBytes, le(60, 2)));
        assertEquals("2024-01-02 11:00:00 +01:00", dto.getString(-1, errors));
        OffsetDateTimeData dto3 = new OffsetDateTimeData(conn, 168, 3, 9, false);
        // 36000123 ms is 10:00:00.123 UTC; -90 minutes moves it to 08:30:00.123 -01:30.
        dto3.writeBytes(null, concat(le(36000123L, 4), dayBytes, le(-90, 2)));
        assertEquals("2024-01-02 08:30:00.123 -01:30", dto3.getString(-1, errors));

        // an output parameter read into a plain value from the same wire forms
        BaseData out = BaseData.forConnection(conn);
        // The second argument equals the byte count of each form (4 + 3, then 3, then 4 + 3 + 2),
        // the third is the scale, and true marks the form carrying an offset.
        out.setTemporal(concat(le(45296789L, 4), dayBytes), 7, 3, false, 114);
        assertEquals("2024-01-02 12:34:56.789", out.getString(-1, errors));
        assertEquals(Timestamp.valueOf("2024-01-02 12:34:56.789"), out.getTimestamp(errors));
        out.setTemporal(dayBytes, 3, 0, false, 112);
        assertEquals(Date.valueOf("2024-01-02"), out.getDate(-1, errors));
        out.setTemporal(concat(le(36000123L, 4), dayBytes, le(-90, 2)), 9, 3, true, 115);
        assertEquals("2024-01-02 08:30:00.123 -01:30", out.getString(-1, errors));
    }

    @Test
    void guidBytesAreReorderedForText() throws SQLException
    {
        SqlServerGuidData guid = new SqlServerGuidData(conn);
        byte[] b = new byte[16];
        for (int i = 0; i < 16; i++)
            b[i] = (byte) i;
        guid.writeBytes(null, b);
        // The first group of four bytes and the next two groups of two are reversed for text, and
        // the last eight print in wire order; getString(8) cuts to eight characters and getBytes
        // returns the wire bytes.
        assertEquals("03020100-0504-0706-0809-0A0B0C0D0E0F", guid.getString(-1, errors));
        assertEquals("03020100", guid.getString(8, errors));
        assertArrayEquals(b, guid.getBytes(-1, errors));
        guid.writeBytes(null, null);
        assertNull(guid.getObject());
    }

    @Test
    void characterDataInACodePageAndInUtf16() throws SQLException
    {
        // char(8) in code page 1252: decoded with the column codec and padded to the width
        CharData fixed = new CharData(conn, 8, new CharsetCodec("Cp1252"));
        fixed.writeBytes(null, "caf\u00e9".getBytes(Charset.forName("Cp1252")));
        // Four characters, one byte each in this code page, are padded with four spaces to the
        // width of 8; getString(3) truncates.
        assertEquals("caf\u00e9    ", fixed.getString(-1, errors));
        assertEquals("caf", fixed.getString(3, errors));

        // varchar in code page 1251
        SqlServerCharData cyrillic = new SqlServerCharData(conn, 20, new CharsetCodec("Cp1251"));
        cyrillic.writeBytes(null, "\u041f\u0440\u0438\u0432\u0435\u0442".getBytes(Charset.forName("Cp1251")));
        assertEquals("\u041f\u0440\u0438\u0432\u0435\u0442", cyrillic.getString(-1, errors));

        // UTF-16LE, including a character outside the BMP
        ByteOrderStringCodec utf16 = new ByteOrderStringCodec();
        utf16.setLittleEndian();
        // Two BMP characters and one surrogate pair: four UTF-16 units, eight bytes in UTF-16LE.
        String text = "\u03a9\u20ac\ud83d\ude00";
        SqlServerCharData unicode = new SqlServerCharData(conn, 16, utf16);
        unicode.writeBytes(null, text.getBytes(Charset.forName("UTF-16LE")));
        assertEquals(text, unicode.getString(-1, errors));
        assertEquals(text, unicode.getObject());

        // an empty value is not NULL
        unicode.writeBytes(null, new byte[0]);
        assertEquals("", unicode.getString(-1, errors));
        unicode.writeBytes(null, null);
        assertNull(unicode.getString(-1, errors));
    }

    @Test
    void textThatIsNoNumberFailsAsAnInt() throws SQLException
    {
        ByteOrderStringCodec utf16 = new ByteOrderStringCodec();
        utf16.setLittleEndian();
        SqlServerCharData text = new SqlServerCharData(conn, 16, utf16);

        text.writeBytes(null, " 42 ".getBytes(Charset.forName("UTF-16LE")));
        // Surrounding spaces are trimmed before the text is parsed as a number.
        assertEquals(42, text.getInt(errors));
        assertEquals(new BigDecimal("42"), text.getBigDecimal(errors));

        text.writeBytes(null, "forty-two".getBytes(Charset.forName("UTF-16LE")));
        SQLException e = assertThrows(SQLException.class, () -> text.getInt(errors));
        // The failure carries the same message as the generator's exception for code 6024.
        assertEquals(errors.createException(6024).getMessage(), e.getMessage());
        assertThrows(SQLException.class, () -> text.getDouble(errors));
        assertThrows(SQLException.class, () -> text.getTimestamp(errors));

        // the same rule holds for a value a setter gave
        BaseData value = BaseData.forConnection(conn);
        value.setString("12x");
        assertThrows(SQLException.class, () -> value.getLong(errors));
        value.setString("12.75");
        // 12.75 parses and getInt drops the fraction to 12, while 12x fails on getLong just as
        // wire text does.
        assertEquals(12, value.getInt(errors));
    }

    @Test
    void copiesKeepTheirValueWhenTheReaderMovesOn() throws SQLException
    {
        VarBytesData money = new VarBytesData(conn);
        money.writeBytes(null, concat(le(0, 4), le(10000, 4)));
        // The copy is taken before the next write replaces the reader's bytes with 20000 units; it
        // keeps 10000 units, 1.0000.
        BaseData copy = money.copyData();
        money.writeBytes(null, concat(le(0, 4), le(20000, 4)));
        assertEquals(new BigDecimal("1.0000"), copy.getBigDecimal(errors));

        ByteOrderStringCodec utf16 = new ByteOrderStringCodec();
        utf16.setLittleEndian();
        SqlServerCharData text = new SqlServerCharData(conn, 16, utf16);
        text.writeBytes(null, "first".getBytes(Charset.forName("UTF-16LE")));
        BaseData textCopy = text.copyData();
        text.writeBytes(null, "other".getBytes(Charset.forName("UTF-16LE")));
        assertEquals("first", textCopy.getString(-1, errors));

        IntData four = new IntData(conn);
        four.writeBytes(null, le(7, 4));
        BaseData intCopy = four.copyData();
        four.writeBytes(null, le(8, 4));
        assertEquals(7, intCopy.getInt(errors));
    }
}
