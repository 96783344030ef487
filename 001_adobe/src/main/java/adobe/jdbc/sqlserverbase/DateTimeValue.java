package adobe.jdbc.sqlserverbase;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

import adobe.sqlserverutil.DigitFormatter;

/*
   Represents date/time values
*/

public class DateTimeValue {
  private static String footprint = "$Revision: #1 $";

  int year;
  /**
   * Month is 0-based as in Calendar (JANUARY is 0); formatting adds 1.
   */
  int month;
  int day;
  int hour;
  int minute;
  int second;
  // The millis field is just a cached field to avoid recomputation.
  long millis = -1;   
  int nanos;
  /**
   * Stays AD unless a calendar-based constructor reads the era.
   */
  int era = GregorianCalendar.AD;

  static String errorText = null;
  static String rangeErrorText = null;

  // Constructor from a Timestamp, interpreted in the time zone of the
  // given calendar (or the default one when no calendar is given)
  public DateTimeValue (Timestamp sqlTime, Calendar cal) {
    if (cal == null)
      cal = new GregorianCalendar();
    else {
      // The calendar is cloned so its time zone is used without changing the caller's object.
      cal = (Calendar)cal.clone();
      cal.clear();
    }

    // First, extract portions representing date and time
    cal.setTime (sqlTime); 
    // millis comes from the Timestamp instant; the fields below are that instant's wall-clock
    // reading in the calendar's zone.
    millis = cal.getTimeInMillis();
    year = cal.get (Calendar.YEAR);
    month = cal.get (Calendar.MONTH);
    day = cal.get (Calendar.DAY_OF_MONTH);
    hour = cal.get (Calendar.HOUR_OF_DAY);
    minute = cal.get (Calendar.MINUTE);
    second = cal.get (Calendar.SECOND);
    // Nanos are taken from the Timestamp, since the calendar holds only milliseconds.
    nanos = sqlTime.getNanos();
    era = cal.get(Calendar.ERA);
  }

  // Constructor that extracts the fields from a calendar
  public DateTimeValue (Calendar cal, int nanos) {
    this.era = cal.get(Calendar.ERA);
    this.year = cal.get(Calendar.YEAR);
    this.month = cal.get(Calendar.MONTH);
    this.day = cal.get(Calendar.DAY_OF_MONTH);
    this.hour = cal.get(Calendar.HOUR_OF_DAY);
    this.minute = cal.get(Calendar.MINUTE);
    this.second = cal.get(Calendar.SECOND);
    this.nanos = nanos;
    this.millis = cal.getTimeInMillis();
  }

  /**
   * Rejects out-of-range fields with rangeErrorText. Day is checked only against 1..31, not
   * against the month, and second stops at 59.
   */
  public static void validateFields(int year, int month, int day, int hour,
                                    int minute, int second, int nanos)
                                    throws SQLException {
    if (year < 0)
      throw new SQLException (rangeErrorText, "HY000");
    if (month < Calendar.JANUARY || month > Calendar.DECEMBER)
      throw new SQLException (rangeErrorText, "HY000");
    if (day < 1 || day > 31)
      throw new SQLException (rangeErrorText, "HY000");
    if (hour < 0 || hour > 23)  // No support for AM/PM
      throw new SQLException (rangeErrorText, "HY000");
    if (minute < 0 || minute > 59)
      throw new SQLException (rangeErrorText, "HY000");
    if (second < 0 || second > 59)
      throw new SQLException (rangeErrorText, "HY000");
    if (nanos < 0)  // No upper limit checked
      throw new SQLException (rangeErrorText, "HY000");
  }

  // Constructor given the individual components.  Range checks the inputs.
  public DateTimeValue (int year, int month, int day, int hour, int minute, 
       int second, int nanos) throws SQLException {

    // This constructor leaves millis at -1 and era at AD, so millis is computed on first use.
    validateFields(year, month, day, hour, minute, second, nanos);
    this.year = year;
    this.month = month;
    this.day = day;
    this.hour = hour;
    this.minute = minute;
    this.second = second;
    this.nanos = nanos;
    }

  // Constructor given the individual components.  Does timezone conversion
  // if a calendar is supplied.
  public DateTimeValue (int year, int month, int day, int hour, int minute, 
       int second, int nanos, Calendar cal) {

    // Nanos are kept as given in both branches, because the calendar only sees whole seconds.
    this.nanos = nanos;

    if (cal == null) {
      this.year = year;
      this.month = month;
      this.day = day;
      this.hour = hour;
      this.minute = minute;
      this.second = second;
      }
    else {
      cal = (Calendar)cal.clone();
      cal.clear();
      // With a lenient calendar, out-of-range fields roll over; e.g. month 12 becomes January of
      // the next year.
      cal.set (year, month, day, hour, minute, second);
      this.year = cal.get (Calendar.YEAR);
      this.month = cal.get (Calendar.MONTH);
      this.day = cal.get (Calendar.DAY_OF_MONTH);
      this.hour = cal.get (Calendar.HOUR_OF_DAY);
      this.minute = cal.get (Calendar.MINUTE);
      this.second = cal.get (Calendar.SECOND);
      this.millis = cal.getTimeInMillis();
    }
  }

  // Creates a java.sql.Timestamp from this object
  final Timestamp toTimestamp (){     
    // setNanos replaces any sub-second part carried by the millis, so nanos is the only source of
    // the fraction.
    Timestamp  s = new Timestamp (getMillis());
    s.setNanos (nanos);
    return s;
  }

  // Computes and gets the time in millis
  public long getMillis (){
    // -1 marks millis as not yet computed. It is then computed once from the fields in the default
    // time zone and cached.
    if (this.millis == -1){
      Calendar cal=new GregorianCalendar(this.year,
           this.month,
           this.day,
           this.hour,
           this.minute,
           this.second);
      // The era is set after construction so that BC years give the right instant.
      cal.set (Calendar.ERA, this.era);
      this.millis=cal.getTimeInMillis();
    }
    return this.millis;
  }

  public int getYear() {
    return this.year;
  }

  /*
     Gets the value in the manner specified by the java.util.Date.getYear() 
     method.
  
     @return -- The year as computed by Date.getYear()
  */
  public int getLegacyYear() {
    // E.g. year 2008 gives 108.
    return this.year - 1900;
  }

  public int getMonth() {
    return this.month;
  }

  public int getDay() {
    return this.day;
  }

  public int getHour() {
    return this.hour;
  }

  public int getMinute() {
    return this.minute;
  }

  public int getSecond() {
    return this.second;
  }

  public int getNanos() {
    return this.nanos;
  }
  
  public int getEra() {
    return this.era;
  }
  
  public String toString() {
    // Scale -1 drops trailing zeroes from the fraction.
    return formatTo (new char [30],
       -1 /* use default conversion */);
    }
    
  /*
    Formats this value with the given number of fractional second digits
    (-1 drops trailing zeroes).
  
    @param resultScale number of fractional second digits
  */
  public String formatWithScale (int resultScale) {
    return formatTo (new char [30],
       resultScale);
    }

  /*
     Formats the contents of this value and fill a char string with them.
     Truncates based on the scale of fractional seconds precision

     @param value   buffer to hold value after stringization
     @param scale   scale of datetime value
     @return String  value as a string
  */
  public String formatTo (
    char    value[], 
    int     scale)
  {
    // Width of the year field: 4 digits up to 9999, then 5, then 6.
    int yearEnd;
    int pos = 0;

      // Compute if necessary
    if (millis == -1){
      // When millis is not cached, the fields are normalized through a default-zone calendar and
      // overwritten, so a rolled-over value such as day 32 is rewritten before it is formatted.
      Calendar cal = new GregorianCalendar(this.year,
        month,
        day,
        this.hour,
        this.minute,
        this.second);
      cal.set (Calendar.ERA, this.era);
      this.year = cal.get (Calendar.YEAR);
      month = cal.get (Calendar.MONTH);
      day = cal.get (Calendar.DAY_OF_MONTH);
      this.hour = cal.get (Calendar.HOUR_OF_DAY);
      this.minute = cal.get (Calendar.MINUTE);
      this.second = cal.get (Calendar.SECOND);
      millis=cal.getTimeInMillis();
    }

    // Decide how many year digits are required
    if (year <= 9999)
      yearEnd = 4; // Common case
    else if (year <= 99999)
      yearEnd = 5;
    else
      yearEnd = 6;

    // Render the year
    pos = DigitFormatter.writePadded (value, pos, year,  yearEnd); // Year 
    value[pos++] = '-';

    // The calendar index for January is 0 but
    // at this point the value being formatted is
    // stored in this.month. Adjust the month value
    // to be 1 based rather than 0 based.
    pos = DigitFormatter.write (value, pos, month + 1);  // Month
    
    value[pos++] = '-';
    pos = DigitFormatter.write (value, pos, day);        // Day
    value[pos++] = ' ';

    pos = DigitFormatter.write (value, pos, hour);     // Hours
    value[pos++] = ':';
    pos = DigitFormatter.write (value, pos, minute);   // Minutes
    value[pos++] = ':';
    pos = DigitFormatter.write (value, pos, second);   // Seconds

    // (scale == 0) --> No fractional digits allowed
    // (scale == -1) --> Trailing zeroes are dropped
    if (nanos == 0){
      // With zero nanos, scale 0 or -1 writes no dot at all, while e.g. scale 3 writes ".000".
      if (scale > 0){
          value[pos++] = '.';
          for (int  i = 0; i < scale; i++) {  // pad to scale
            value[pos++] = '0'; }
        }
      } 
      // The user has specified scale of 0 i.e. fractional digits will not be
      // returned
    else if (scale != 0){     
      value[pos++] = '.'; 
      // All 9 digits are written first and then trimmed. E.g. nanos 450000000 gives ".45" with
      // scale -1 and ".450" with scale 3.
      pos = DigitFormatter.writePadded (value, pos, nanos, 9); // Fractional seconds (in nanos)
      if (scale == -1) {
        // Back up over trailing zeroes when no scale is given.
        while (value [pos - 1] == '0')
          pos--; 
        }
      else {
        // Reduce the fraction part to that specified by the scale
        int excess = 9 - scale;
        // This truncates without rounding; e.g. 123456789 with scale 2 gives ".12".
        pos -= excess;
      }
    }
    return new String (value, 0, pos);
  }
  
  /*
     Formats the time portion of this value as hh:mm:ss with the fractional
     seconds, if any, without trailing zeroes.

     @return String  time portion as a string
  */
  public String formatTimeOnly () {
    int pos = 0;

      // Compute if necessary
    if (millis == -1){
      // Same normalization as in formatTo. It rewrites the fields and caches millis.
      Calendar cal = new GregorianCalendar(this.year,
        month,
        day,
        this.hour,
        this.minute,
        this.second);
      cal.set (Calendar.ERA, this.era);
      this.year = cal.get (Calendar.YEAR);
      month = cal.get (Calendar.MONTH);
      day = cal.get (Calendar.DAY_OF_MONTH);
      this.hour = cal.get (Calendar.HOUR_OF_DAY);
      this.minute = cal.get (Calendar.MINUTE);
      this.second = cal.get (Calendar.SECOND);
      millis=cal.getTimeInMillis();
    }

    char buffer[] = new char[30];
    // Each part is padded to 2 digits, e.g. 9:05:07 gives "09:05:07".
    pos = DigitFormatter.writePadded (buffer, pos, this.hour, 2);     // Hours
    buffer[pos++] = ':';
    pos = DigitFormatter.writePadded (buffer, pos, this.minute, 2);   // Minutes
    buffer[pos++] = ':';
    pos = DigitFormatter.writePadded (buffer, pos, this.second, 2);   // Seconds

    int nanosValue = getNanos ();
    // The fraction is written only for positive nanos. At least one digit is then non-zero, so
    // trimming stops before the dot; e.g. 450000000 gives ".45".
    if (nanosValue > 0) {
      buffer [pos++] = '.';
      pos = DigitFormatter.writePadded (buffer, pos, nanosValue, 9); // Fractional seconds (in nanos)
      // Back up over extra zeroes from nine-digit formatting
      while (buffer [pos - 1] == '0')
        pos--; 
    }
    
    return new String (buffer, 0, pos);
  }

  public static DateTimeValue parseTimestamp (String portion) throws SQLException {
    // First, split the portion into date and time components.
    // For Timestamps, there will be exactly on space.
    int space = portion.indexOf (' ');
    // The input is not trimmed here, so a leading space is rejected. Everything after the first
    // space becomes the time part.
    if (space > 0)
      return parseParts (portion.substring (0, space),
                         portion.substring (space + 1), 0);
    else
      throw new SQLException (errorText, "HY000"); 
    }

  /*
    Consumes a TIMESTAMP, TIME or DATE 'wire' representation and returns a
    DateTimeValue with all unspecified fields set with default values.

    @param portion  the 'wire' value
    @param connection  connection giving the default date mode
    @returns DateTimeValue representation of portion
    @throws SQLException if incomplete or malformed portion or unknown form

    Example:
      Time: 23:01:02.45678000
      Date: 2008-01-05
  */
  public static DateTimeValue parseWithConnection (String portion, BaseConnection connection) throws SQLException {
    // Trimming keeps outer spaces from being taken as the date/time separator.
    portion = portion.trim();
    // First, split the portion into date and time components.
    // For Timestamps, there will be exactly on space.
    String dateComponent;
    String timeComponent;
    int space = portion.indexOf (' ');
    if (space > 0) {
      dateComponent = portion.substring (0, space);
      timeComponent = portion.substring (space + 1);
    } else {
      // A dash is tested before a colon, so input with both but no space is parsed as a date.
      if (portion.indexOf ('-') != -1) {
	 // It's a date
	dateComponent = portion;
	timeComponent = null; 
      } else if (portion.indexOf (':') != -1){
	 // It's a time
	dateComponent = null;
	timeComponent = portion;
      } else {
	throw new SQLException (errorText, "HY000"); 
      }
    }
    // The connection's default date mode decides which date a time-only value gets.
    return parseParts (dateComponent, timeComponent, connection.getDateDefaultMode());
  }

  /*
    Consumes the date and time parts of a 'wire' representation and returns a
    DateTimeValue with all unspecified fields set with default values (typically
    evidenced by a null part).

    @param datePart date part or null
    @param timePart time part or null
    @param dateDefaultMode 2 takes the current date as the default date
    @returns DateTimeValue representation of the parts
    @throws SQLException if incomplete or malformed parts

    Example:
      Time: 23:01:02.45678000
      Date: 2008-01-05
  */
  public static DateTimeValue parseParts (String datePart, 
                                          String timePart, int dateDefaultMode) throws SQLException {
    // Pick out the pieces, if any, and convert them to int forms
    int year;   // Default date (jdbc.date, 1970 1/1)
    // Defaults give 1970-01-01 00:00:00 when a part is absent.
    int month = Calendar.JANUARY;   
    int day = 01;
    int hour = 00;      // Default time (jdbc.time 00:00:00)
    int minute = 00;
    int second = 00;
    int nanos = 000000000;         // No fractional second
    final String zeros = "000000000";

    // Do all the date parts first--handling missing elements and/or refer
    // to other date/time components as needed to fill in missing info
    try {
      if (datePart == null) {
        // *Default date* must supply date.
        if (dateDefaultMode == 2) {
          // Use the current date
          Date d = new Date (System.currentTimeMillis());
          // Date.getYear is year-1900 and getMonth is 0-based, matching this class's fields; both
          // read the default time zone.
          year = d.getYear() + 1900;
          month = d.getMonth();
          day = d.getDate();
        }
        else
          year = 1970; // Default for JDBC
      }
      else {
        int firstDash = datePart.indexOf ('-');
        // This is the second dash, not the last one. Further dashes end up in the day text, where
        // parseInt throws NumberFormatException.
        int lastDash = datePart.indexOf ('-', firstDash + 1);
      
        // A year is required before the first dash, plus a second dash with at least one character
        // after it.
        if (!(firstDash > 0 & lastDash > 0 & lastDash < datePart.length() -1)) {
          throw new SQLException (errorText, "HY000"); 
        }

        year = Integer.parseInt (datePart.substring (0, firstDash));
        // Converted to 0-based, e.g. "2008-01-05" gives month 0.
        month = Integer.parseInt (datePart.substring (firstDash + 1, lastDash)) - 1;
        day = Integer.parseInt (datePart.substring (lastDash + 1));
      }

      if (timePart != null) {
        // Handle time parts
        int firstColon = timePart.indexOf (':');
        int lastColon = timePart.indexOf (':', firstColon + 1);
        // The dot is searched for only after the second colon.
        int dot = timePart.indexOf ('.', lastColon + 1);

        if (!(firstColon > 0 & lastColon > 0 & lastColon < timePart.length() -1)) {
          throw new SQLException (errorText, "HY000"); 
        }

        hour = Integer.parseInt (timePart.substring (0, firstColon));
        minute = Integer.parseInt (timePart.substring (firstColon + 1, lastColon));

        // The dot needs at least one character after it. A trailing dot falls through to the else
        // branch and is rejected.
        if (dot > 0 & dot < timePart.length() -1) {
          // We have a second and an optional fraction of a second
          second = Integer.parseInt (timePart.substring (lastColon + 1, dot));
          String fraction = timePart.substring (dot + 1);
          // Check the length -- the DateTimeValue object doesn't want
          // more than 9 digits
          if (fraction.length() > 9)
            throw new SQLException (errorText, "HY000");
          // Only the first character is checked, which rejects a sign; parseInt rejects later
          // non-digits.
          if (!Character.isDigit (fraction.charAt(0)))
            throw new SQLException (errorText, "HY000");
          // The fraction is right-padded to 9 digits, e.g. "45678" gives 456780000 nanos.
          nanos = Integer.parseInt (fraction + zeros.substring (0, 9 - fraction.length()));
        }
        else {
          // We have a second
          if (dot > 0)
            throw new SQLException (errorText, "HY000");
          second = Integer.parseInt (timePart.substring (lastColon + 1));
        }
      }
    } catch (NumberFormatException e) {
      throw new SQLException (errorText, "HY000");
    }

    // Parsed fields are stored without range checks. Out-of-range values are normalized only when
    // formatted or converted to millis.
    return new DateTimeValue (year, month, day, hour, minute, second, nanos, null /*use default*/);
  }

  // Sets the fields of the given value in a copy of the calendar
  static DateTimeValue fromDateTime(DateTimeValue wireDTV, Calendar calendar) {
    // Clone and clear keep the zone and zero the fields that are not set, such as milliseconds.
    Calendar cal = (Calendar)calendar.clone();
    int tYear = wireDTV.getYear();
    int tMonth = wireDTV.getMonth();
    int tDay = wireDTV.getDay();
    int tHour = wireDTV.getHour();
    int tMinute = wireDTV.getMinute();
    int tSecond = wireDTV.getSecond();
    int tNanos = wireDTV.getNanos();
    cal.clear();
    cal.set(tYear, tMonth, tDay, tHour, tMinute, tSecond);
    cal.set(Calendar.ERA, wireDTV.getEra());        
    // The result's millis is the instant of these wall-clock fields in calendar's zone.
    return new DateTimeValue (cal, tNanos);
  }
}
