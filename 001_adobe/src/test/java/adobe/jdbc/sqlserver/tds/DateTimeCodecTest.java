package adobe.jdbc.sqlserver.tds;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import adobe.jdbc.sqlserverbase.DateTimeValue;
import adobe.jdbc.sqlserverbase.ExceptionGenerator;

import java.sql.SQLException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.Test;

/**
 * Rounding of the date and time parameters sent to the server.
 */
class DateTimeCodecTest
{
    private static int daysSince1900(int year, int month, int day)
    {
        return (int) ChronoUnit.DAYS.between(LocalDate.of(1900, 1, 1), LocalDate.of(year, month, day));
    }

    private static DateTimeValue at(int year, int month, int day, int hour, int minute, int second, int nanos)
    {
        return new DateTimeValue(year, month - 1, day, hour, minute, second, nanos, null);
    }

    @Test
    void smallDateTimeRoundsToTheMinuteAndCarriesTheDay()
    {
        int day = daysSince1900(2024, 1, 2);
        assertArrayEquals(new short[] { (short) day, 720 },
            DateTimeCodec.toSmallDateTimeParts(at(2024, 1, 2, 12, 0, 29, 0), true));
        assertArrayEquals(new short[] { (short) day, 721 },
            DateTimeCodec.toSmallDateTimeParts(at(2024, 1, 2, 12, 0, 30, 0), true));
        // 29.9996 s rounds to 30 s, so the minute rounds up
        assertArrayEquals(new short[] { (short) day, 721 },
            DateTimeCodec.toSmallDateTimeParts(at(2024, 1, 2, 12, 0, 29, 999600000), true));
        // unrounded, the seconds are dropped
        assertArrayEquals(new short[] { (short) day, 1439 },
            DateTimeCodec.toSmallDateTimeParts(at(2024, 1, 2, 23, 59, 45, 0), false));
        // the last half minute of a day rounds to the next midnight
        assertArrayEquals(new short[] { (short) (day + 1), 0 },
            DateTimeCodec.toSmallDateTimeParts(at(2024, 1, 2, 23, 59, 30, 0), true));
        assertArrayEquals(new short[] { (short) (day + 1), 0 },
            DateTimeCodec.toSmallDateTimeParts(at(2024, 1, 2, 23, 59, 59, 999500000), true));
    }

    @Test
    void datetimeCountsThreeHundredthsOfASecond()
    {
        int day = daysSince1900(2024, 1, 2);
        // 0.997 s is 299.1 ticks, rounded to 299
        int ticks = (12 * 3600 + 34 * 60 + 56) * 300 + 299;
        assertArrayEquals(new int[] { day, ticks }, DateTimeCodec.toDateTimeParts(at(2024, 1, 2, 12, 34, 56, 997000000)));
        // within half a tick of midnight, the value moves to the next day
        assertArrayEquals(new int[] { day + 1, 0 }, DateTimeCodec.toDateTimeParts(at(2024, 1, 2, 23, 59, 59, 999000000)));
        assertArrayEquals(new int[] { -1, 0 }, DateTimeCodec.toDateTimeParts(at(1899, 12, 31, 0, 0, 0, 0)));
    }

    @Test
    void scaleOfTheFraction()
    {
        assertEquals(0, DateTimeCodec.fractionalDigits(at(2024, 1, 2, 0, 0, 0, 0)));
        assertEquals(1, DateTimeCodec.fractionalDigits(at(2024, 1, 2, 0, 0, 0, 500000000)));
        assertEquals(4, DateTimeCodec.fractionalDigits(at(2024, 1, 2, 0, 0, 0, 1500000)));
        assertEquals(7, DateTimeCodec.fractionalDigits(at(2024, 1, 2, 0, 0, 0, 123456789)));
    }

    @Test
    void datetime2AndOffsetRoundToTheScaleAndCarryTheDay() throws SQLException
    {
        long daysSinceYear1 = ChronoUnit.DAYS.between(LocalDate.of(1, 1, 1), LocalDate.of(2024, 1, 2));

        // 12:34:56.1234567 at scale 7: five bytes of 100 ns ticks, then three of days
        byte[] b = DateTimeCodec.encodeTime(at(2024, 1, 2, 12, 34, 56, 123456700), 7);
        long ticks = 0;
        for (int i = 4; i >= 0; i--)
            ticks = (ticks << 8) | (b[i] & 0xFF);
        assertEquals(452961234567L, ticks);
        assertEquals(daysSinceYear1, (b[5] & 0xFF) | (b[6] & 0xFF) << 8 | (b[7] & 0xFF) << 16);

        // at scale 3, 0.0006 s rounds up to 1 ms
        b = DateTimeCodec.encodeTime(at(2024, 1, 2, 0, 0, 0, 600000), 3);
        assertEquals(10000, (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16);

        // rounding up to a whole day writes midnight of the next day
        b = DateTimeCodec.encodeTime(at(2024, 1, 2, 23, 59, 59, 999999999), 7);
        assertArrayEquals(new byte[5], java.util.Arrays.copyOf(b, 5));
        assertEquals(daysSinceYear1 + 1, (b[5] & 0xFF) | (b[6] & 0xFF) << 8 | (b[7] & 0xFF) << 16);

        // datetimeoffset: the time is sent in UTC, followed by the offset in minutes
        b = DateTimeCodec.encodeTimeOffset("2024-01-02 10:00:00.5 +05:30", 7);
        ticks = 0;
        for (int i = 4; i >= 0; i--)
            ticks = (ticks << 8) | (b[i] & 0xFF);
        assertEquals((4 * 3600 + 30 * 60) * 10000000L + 5000000L, ticks);
        assertEquals(330, (short) ((b[8] & 0xFF) | (b[9] & 0xFF) << 8));
        // 00:59:59.99999999 at +01:00 is 23:59:59.99999999 UTC the day before, which rounds up
        b = DateTimeCodec.encodeTimeOffset("2024-01-03 00:59:59.99999999 +01:00", 7);
        assertArrayEquals(new byte[5], java.util.Arrays.copyOf(b, 5));
        assertEquals(daysSinceYear1 + 1, (b[5] & 0xFF) | (b[6] & 0xFF) << 8 | (b[7] & 0xFF) << 16);
        assertEquals(60, (short) ((b[8] & 0xFF) | (b[9] & 0xFF) << 8));
    }

    @Test
    void datetimeRangeEndsAtTheLastMillisecondOf9999() throws SQLException
    {
        ExceptionGenerator errors = new ExceptionGenerator("SQLServer");
        DateTimeCodec.checkDateTimeRange(errors, at(9999, 12, 31, 23, 59, 59, 0));
        DateTimeCodec.checkDateTimeRange(errors, at(1, 1, 1, 0, 0, 0, 0));
        assertThrows(SQLException.class,
            () -> DateTimeCodec.checkDateTimeRange(errors, at(10000, 1, 1, 0, 5, 0, 0)));
        assertThrows(SQLException.class,
            () -> DateTimeCodec.checkYear(errors, at(1752, 12, 31, 0, 0, 0, 0)));
    }
}
