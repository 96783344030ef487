package adobe.jdbc.sqlserver.tds;

import adobe.jdbc.sqlserverbase.DateTimeConstants;
import adobe.jdbc.sqlserverbase.DateTimeValue;
import adobe.sqlserverutil.CalendarHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import adobe.jdbc.sqlserverbase.ExceptionGenerator;
/**
 * DateTimeCodec class provides methods to encode date/time
 * data. Most algorithms are straightforward calculations.
 */
public final class DateTimeCodec {

  private static String footprint = "$Revision: #4 $";

  private static int MIN_YEAR = 1753;

  private static int MAX_YEAR = 9999;

  private static int EPOCH_DAY_OFFSET = 53690; // days from Jan 1, 1753 to Jan 1, 1900

  private static int FIRST_DAY = 1;

  public static long MAX_DATETIME_TICKS = 253402300799998L;

  static private long MIN_DATETIME_TICKS = -6847804800001L;

  static private Calendar maxCalendar = new GregorianCalendar(9999, 11, 31, 23, 59, 59);

  public static long maxMillis = maxCalendar.getTime().getTime() + 999L;

  /**
   * checkDateTimeRange accepts dates from year 1, while checkYear enforces 1753..9999. Both
   * calendars use the JVM default time zone, so the millisecond bounds shift with it.
   */
  static private Calendar minCalendar = new GregorianCalendar(1, 0, 1, 0, 0, 0);

  static private long minMillis = minCalendar.getTime().getTime();

  /**
   * 1e9 / 1e7 = 100 nanoseconds per tick.
   */
  private static final int NANOS_PER_TICK = 1000000000 / (int) (Math.pow(10, 7));

  /**
   * Throws an exception if the year in val is outside MIN_YEAR..MAX_YEAR.
   */
  public static void checkYear(ExceptionGenerator errorFactory, DateTimeValue val) throws SQLException {
    // Null passes unchecked, and only the year is compared.
    if (val == null) return;

    int year = val.getYear();
    if (year < MIN_YEAR || year > MAX_YEAR) {
      throw errorFactory.createException(7012, new String[] { val.toString() });
    }
  }

  /**
   * Checks to see if a DateTimeValue represents a date-time that is valid on SQL Server
   */
  public static void checkDateTimeRange(ExceptionGenerator errorFactory, DateTimeValue dtv) throws SQLException {
    if (dtv == null) return;

    long millis = dtv.getMillis();
    if (millis > maxMillis || millis < minMillis)
      throw errorFactory.createException(7012, new String[] { dtv.toString() });
  }

  /**
   * Given the fields, computes and returns the encoded fields of the DATETIME representation. The parts are
   * broken up like this: [0] - days since 1/1/1900 [1] - 300ths of a second since midnight on this day
   */
  public static int[] toDateTimeParts(DateTimeValue val) {
    int year = val.getYear();
    int month = val.getMonth() + 1;
    int yearOffset = year - MIN_YEAR;
    int days = CalendarHelper.leapDaysBefore(yearOffset);
    int day = val.getDay();

    days = yearOffset * 365 + days + CalendarHelper.monthStartDays[month] + day;
    if (month > 2 && CalendarHelper.isLeapYear(yearOffset + MIN_YEAR)) {
      ++days; // past february in a leap year
    }

    // Dates before 1900 give a negative day count.
    days -= EPOCH_DAY_OFFSET + 1; // days is now days from 1:1:1900

    // Compute total time as 300ths of a second counted since midnight of this day
    int ticks = val.getHour() * 1080000 + val.getMinute() * 18000 + val.getSecond() * 300
        + (int) ((val.getNanos() * 300L + 500000000) / 1000000000);

    // If the time is within 0.5 ticks of midnight of the next day, then truncate it to
    // midnight in order to avoid overflow when rounded up
    if (ticks == 25920000) {
      // 25920000 is 86400 s x 300. Per hour the factor is 3600 x 300 = 1080000, and per minute 60
      // x 300 = 18000. Example: 23:59:59.999 gives 24840000 + 1062000 + 17700 + 300 (0.999 s
      // rounds to 300 ticks), which rolls over to 00:00 of the next day.
      ++days;
      ticks = 0;
    }

    return new int[] { days, ticks };
  }

  /**
   * Returns {days, minutes since midnight}. With rounded set, 30 s or more moves to the next
   * minute. Both values are cast to short, which keeps only the low 16 bits.
   */
  public static short[] toSmallDateTimeParts(DateTimeValue val, boolean rounded) {
    int year = val.getYear();
    int yearOffset = year - MIN_YEAR;
    int month = val.getMonth() + 1;
    int days = CalendarHelper.leapDaysBefore(yearOffset);
    int day = val.getDay();

    days = yearOffset * 365 + days + CalendarHelper.monthStartDays[month] + day;
    if (month > 2 && CalendarHelper.isLeapYear(yearOffset + MIN_YEAR)) {
      ++days; // past february in a leap year
    }

    days -= EPOCH_DAY_OFFSET + 1; // days is now days from 1:1:1900

    int minutes = val.getHour() * 60 + val.getMinute();

    // round up the minutes, looks at seconds and then the nanos if seconds are > 30
    if (rounded) {
      int millis = val.getNanos();
      // Example: 29 s with nanos 999600000 rounds to 1000 ms. That carries the seconds to 30, so
      // the minute rounds up.
      millis = (millis + 500000) / 1000000; // round up millis

      millis += val.getSecond() * 1000 + val.getMinute() * 60000 + val.getHour() * 3600000;
      minutes = millis / 60000;

      int seconds = (millis / 1000) % 60;

      // seconds is an int, so this test is seconds >= 30.
      if (seconds > 29.998) {
        minutes++;
      }

      // Rounding up from 23:59:30 gives the next day's midnight.
      if (minutes >= 1440) {
        days++;
        minutes = 0;
      }
    }

    short sDays = (short) days;
    short sMinutes = (short) minutes;
    return new short[] { sDays, sMinutes };
  }

  /**
   * calculate the scale for the string returned
   */
  public static int fractionalDigits(DateTimeValue val) {

    // Example: nanos 1500000 gives "1500000", so 2 leading zeros are implied. Trimming trailing
    // zeros leaves 2 digits, for scale 4 (0.0015 s).
    int nanos = val.getNanos();
    String frac = Integer.toString(nanos);

    int len = frac.length();

    int scale = 0;
    if (nanos != 0) {
      int zeros = 9 - len;

      char digits[] = new char[len];
      frac.getChars(0, len, digits, 0);

      /*--- Scan from right to left for first non-zero digit ---*/
      for (int i = digits.length - 1; i >= 0; i--, len--) {
        if (digits[i] != '0') {
          break;
        }
      }

      scale = zeros + len;
    }
    // limit the scale to seven digits
    if (scale > 7) {
      scale = 7;
    }

    return scale;
  }

  /**
   * Given a DateTimeValue this writes a 3 byte little endian int to the output byte array that is the number of days
   * counted from CalendarHelper.BASE_DAY
   */
  public static void writeDays(DateTimeValue dateTimeValue, boolean nextDay, byte b[]) {

    int year = dateTimeValue.getYear();
    int month = dateTimeValue.getMonth() + 1; // zero basis month
    int date = dateTimeValue.getDay();
    // Three bytes hold day counts up to 16777215, and higher bits are dropped.
    int days = CalendarHelper.dayNumber(year, month, date) - CalendarHelper.BASE_DAY
        - 1;

    // if the rounded value of the time was rounded to exactly the end of the day
    // then add an additional day
    days += (nextDay == true) ? 1 : 0;

    // Little Endian write, least significant byte in 0 and most in 2
    b[0] = (byte) (days & 0xFF);
    b[1] = (byte) ((days >> 8) & 0xFF);
    b[2] = (byte) ((days >> 16) & 0xFF);
  }

  /**
   * Writes the time of val as units of the given scale since midnight into the first maxLength bytes of b and
   * returns the unit count.
   */
  public static long writeTime(DateTimeValue val, int scale, int maxLength, boolean rounded, byte b[]) {

    long hours = val.getHour();
    long minutes = val.getMinute();
    long seconds = val.getSecond();
    int nanos = val.getNanos();

    // The return value keeps a full day unwrapped so callers can advance the date. The bytes carry
    // 0 for that case.
    long ticks = hours * 3600 + minutes * 60
        + seconds;

    // round up to the nearest tick from the nanos portion
    ticks = rounded ? (ticks
        * DateTimeConstants.unitsPerSecond[scale] +
        (nanos + DateTimeConstants.ticksPerUnit[scale] / 2) / (DateTimeConstants.ticksPerUnit[scale]))
        :
        (ticks * DateTimeConstants.unitsPerSecond[scale] + nanos / (DateTimeConstants.ticksPerUnit[scale]));

    // If the time is exactly midnight of the next day, then write it as
    // midnight of this day
    long written = isMidnight(ticks, scale) ? 0 : ticks;

    // Little Endian write, least significant byte in byte 0
    for (int i = 0; i < maxLength; i++) {
      // Java masks long shift counts to 6 bits, so a maxLength above 8 repeats the low bytes.
      b[i] = (byte) (written >> ((i << 3)) & 0xFF);
    }

    return ticks;
  }

  /**
   * return true if ticks are exactly one full day
   */
  private static boolean isMidnight(long ticks, int scale) {
    return ticks == (86400L * DateTimeConstants.unitsPerSecond[scale]);
  }

  /**
   * Writes the time followed by three bytes of days to the output byte array.
   */
  public static void writeTimeAndDays(DateTimeValue val, int scale, int maxLength, byte b[]) {

    // Layout: time in the first maxLength-3 bytes, days in the last three. writeTime runs first
    // because its result decides whether the day advances.
    int offset = maxLength - 3;

    byte destArray[] = new byte[3];

    long ticks = writeTime(val, scale, offset, true, b);
    boolean isMidnight = isMidnight(ticks, scale);
    writeDays(val, isMidnight, destArray);

    b[maxLength - 3] = destArray[0];
    b[maxLength - 2] = destArray[1];
    b[maxLength - 1] = destArray[2];
  }

  /**
   * Writes time, days and the time offset represented as a 2 byte short (length 2) to the output byte array.
   */
  public static void writeDateTimeOffset(DateTimeValue val, int offset, int scale, int maxLength,
      byte b[]) {

    // Layout: time, then days (3 bytes), then signed offset minutes (2 bytes, little-endian).
    // Example: -05:00 is -300 = 0xFED4, written as D4 FE.
    int dayMonthLength = 3 + 2;// Three bytes for days + 2 bytes for time offset
    int timeLength = maxLength - dayMonthLength;
    byte destArray[] = new byte[3];

    long ticks = writeTime(val, scale, timeLength, true, b);

    boolean isMidnight = isMidnight(ticks, scale);

    writeDays(val, isMidnight, destArray);

    // offset in minutes, Little Endian
    b[maxLength - 2] = (byte) (offset & 0xFF);
    b[maxLength - 1] = (byte) ((offset >> 8) & 0xFF);

    b[maxLength - 5] = destArray[0];
    b[maxLength - 4] = destArray[1];
    b[maxLength - 3] = destArray[2];
  }

  /**
   * Parses a timestamp string with an optional trailing +hh:mm or -hh:mm offset, shifts it to GMT
   * and writes it with writeDateTimeOffset.
   */
  public static void writeTimeOffsetString(String s, int s_scale, int maxLength, byte b[])
      throws SQLException {

    // The string must end in +hh:mm or -hh:mm (6 characters) with one separator before it, and
    // length-7 drops that separator too. Strings shorter than 6 characters throw
    // StringIndexOutOfBoundsException.
    int length = s.length();
    int offset = 0;
    boolean parseOffset = false;

    if (s.charAt(length - 6) == '+')
    {
      // Example: +05:30 gives 5 * 60 + 30 = 330. A non-digit hour or minute throws
      // NumberFormatException.
      offset = (Integer.valueOf(s.substring(length - 5, length - 3)).intValue() * 60)
          + Integer.valueOf(s.substring(length - 2, length)).intValue();
      parseOffset = true;

    } else if (s.charAt(length - 6) == '-')
    {
      offset = (Integer.valueOf(s.substring(length - 5, length - 3)).intValue() * 60)
          + Integer.valueOf(s.substring(length - 2, length)).intValue();
      parseOffset = true;
      offset = offset * (-1);
    }

    if (parseOffset) {
      s = s.substring(0, length - 7);
    }

    DateTimeValue val = DateTimeValue.parseTimestamp(s);
    // A zero offset, including +00:00, skips the shift. getMonth is zero-based, like
    // Calendar.MONTH. Calendar is read back only to the second, so nanos are carried over
    // separately.
    if (offset != 0) {
      int newNanos = val.getNanos();
      Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      cal.set(val.getYear(), val.getMonth(), val.getDay(), val.getHour(), val.getMinute(),
          val.getSecond());
      // Example: 10:00 at +05:30 becomes 04:30 GMT, while the offset is still written as 330.
      cal.add(Calendar.MINUTE, -1 * offset);

      // Converting back to DateTimeValue
      val = new DateTimeValue(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
          cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
          cal.get(Calendar.SECOND), newNanos, null);

    }

    writeDateTimeOffset(val, offset, s_scale, maxLength, b);
  }

  public static int scaleOf(String s) throws SQLException {
    int length = s.length();
    // Same suffix rule as writeTimeOffsetString. The result is at most 7.
    if (s.charAt(length - 6) == '+' || s.charAt(length - 6) == '-') {
      s = s.substring(0, length - 7);
    }
    DateTimeValue val = DateTimeValue.parseTimestamp(s);
    return DateTimeCodec.fractionalDigits(val);
  }

  /**
   * Encodes the time of val at the given scale followed by three bytes of days.
   */
  static public byte[] encodeTime(DateTimeValue val, int scale) {
    // timeLengths[7] is 5, so the result is 8 bytes: 5 of time, then 3 of days.
    int maxLength = RpcProcedures.timeLengths[7] + 3; // 3 bytes for the days
    byte ticksBytes[] = null;
    byte dayBytes[] = new byte[3];
    ticksBytes = encodeTimeBytes(val, scale, maxLength);
    boolean isMidnight = wrapMidnight(ticksBytes);

    writeDays(val, isMidnight, dayBytes);

    ticksBytes[maxLength - 3] = dayBytes[0];
    ticksBytes[maxLength - 2] = dayBytes[1];
    ticksBytes[maxLength - 1] = dayBytes[2];

    return ticksBytes;
  }

  public static byte[] encodeTimeOffset(String s, int scale) throws SQLException {
    // 5 bytes used for the three bytes of days and 2 bytes for the time
    // offset
    int maxLength = RpcProcedures.timeLengths[7] + 5;
    // 5 time bytes, 3 day bytes and 2 offset bytes make 10.
    byte valueBytes[] = null;
    int length = s.length();
    int offset = 0;
    boolean parseOffset = false;

    if (s.charAt(length - 6) == '+')
    {
      offset = (Integer.valueOf(s.substring(length - 5, length - 3)).intValue() * 60)
          + Integer.valueOf(s.substring(length - 2, length)).intValue();
      parseOffset = true;

    } else if (s.charAt(length - 6) == '-')
    {
      offset = (Integer.valueOf(s.substring(length - 5, length - 3)).intValue() * 60)
          + Integer.valueOf(s.substring(length - 2, length)).intValue();
      parseOffset = true;
      offset = offset * (-1);
    }

    if (parseOffset) {
      s = s.substring(0, length - 7);
    }
    // A trailing '.' with no digits is dropped before parsing.
    if (s.lastIndexOf('.') == s.length() - 1) {
      s = s.substring(0, s.length() - 1);
    }
    DateTimeValue val = DateTimeValue.parseTimestamp(s);
    if (offset != 0) {
      int newNanos = val.getNanos();
      Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      cal.set(val.getYear(), val.getMonth(), val.getDay(), val.getHour(), val.getMinute(),
          val.getSecond());
      cal.add(Calendar.MINUTE, -1 * offset);
      val = new DateTimeValue(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
          cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
          cal.get(Calendar.SECOND), newNanos, null);
    }
    byte dayBytes[] = new byte[3];

    valueBytes = encodeTimeBytes(val, scale, maxLength);
    boolean isMidnight = wrapMidnight(valueBytes);

    writeDays(val, isMidnight, dayBytes);

    // offset in minutes, Little Endian
    valueBytes[maxLength - 2] = (byte) (offset & 0xFF);
    valueBytes[maxLength - 1] = (byte) ((offset >> 8) & 0xFF);

    valueBytes[maxLength - 5] = dayBytes[0];
    valueBytes[maxLength - 4] = dayBytes[1];
    valueBytes[maxLength - 3] = dayBytes[2];

    return valueBytes;
  }

  /**
   * If the 100 ns ticks written by encodeTimeBytes rounded up to a whole day, writes them as
   * midnight and returns true, so that the caller advances the day.
   */
  static private boolean wrapMidnight(byte bytes[]) {
    long ticks = 0L;
    for (int i = RpcProcedures.timeLengths[7] - 1; i >= 0; i--) {
      ticks = (ticks << 8) | (bytes[i] & 0xFF);
    }
    if (!isMidnight(ticks, 7)) {
      return false;
    }
    for (int i = 0; i < RpcProcedures.timeLengths[7]; i++) {
      bytes[i] = 0;
    }
    return true;
  }

  static private byte[] encodeTimeBytes(DateTimeValue dateTimeValue, int scale, int length) {
    byte bytes[] = new byte[length];

    long hours = dateTimeValue.getHour();
    long minutes = dateTimeValue.getMinute();
    long seconds = dateTimeValue.getSecond();
    long totalSeconds = hours * 3600
        + minutes * 60 + seconds;

    // now round the nanos to a tick (100 nanos) count
    int nanos = dateTimeValue.getNanos();
    // Nanos are first rounded to the nearest 100 ns.
    int ticks = (nanos + NANOS_PER_TICK / 2) / NANOS_PER_TICK;
    nanos = ticks * NANOS_PER_TICK;

    // The value is always counted in 100 ns ticks, rounded to the scale. Example at scale 3:
    // unitNanos is 100 * 10^4 = 1000000, so 0.0006 s rounds to 1 ms and is stored as 10000 ticks.
    long unitNanos = NANOS_PER_TICK * (long) Math.pow(10, 7 - scale);
    long nanosUnits = (1000000000L * totalSeconds + nanos + unitNanos / 2) / unitNanos;
    long nanosTicks = nanosUnits * unitNanos / 100L;

    // Five bytes hold up to 2^40 - 1 (about 1.1e12), which is above the 864000000000 ticks in a
    // day.
    for (int i = 0; i < RpcProcedures.timeLengths[7]; i++) {
      bytes[i] = (byte) (nanosTicks >> (8 * i) & 0xFF);
    }

    return bytes;
  }

  static public byte[] encodeDateTime(int dateTimeValue[]) {
    // The result is 8 bytes: days then 300ths, each a little-endian int, in the order
    // toDateTimeParts returns them.
    byte dateTimeBytes[] = new byte[8];

    ByteBuffer dateTimeBuffer = ByteBuffer.allocate(4);
    dateTimeBuffer = dateTimeBuffer.order(ByteOrder.LITTLE_ENDIAN);
    dateTimeBuffer.putInt(dateTimeValue[0]);

    byte temp[] = dateTimeBuffer.array();

    System.arraycopy(temp, 0, dateTimeBytes, 0, 4);

    // array() exposes the backing array, so its bytes are copied out before clear() lets the next
    // put overwrite them.
    dateTimeBuffer.clear();
    dateTimeBuffer.putInt(dateTimeValue[1]);

    temp = dateTimeBuffer.array();
    System.arraycopy(temp, 0, dateTimeBytes, 4, 4);
    return dateTimeBytes;
  }

  static public byte[] encodeSmallDateTime(short dateTimeValue[]) {
    // The result is 4 bytes: days then minutes, each a little-endian short, as returned by
    // toSmallDateTimeParts.
    byte dateTimeBytes[] = new byte[4];

    ByteBuffer dateTimeBuffer = ByteBuffer.allocate(2);
    dateTimeBuffer = dateTimeBuffer.order(ByteOrder.LITTLE_ENDIAN);
    dateTimeBuffer.putShort(dateTimeValue[0]);

    byte temp[] = dateTimeBuffer.array();
    System.arraycopy(temp, 0, dateTimeBytes, 0, 2);

    dateTimeBuffer.clear();
    dateTimeBuffer.putShort(dateTimeValue[1]);

    temp = dateTimeBuffer.array();
    System.arraycopy(temp, 0, dateTimeBytes, 2, 2);
    return dateTimeBytes;
  }

}
