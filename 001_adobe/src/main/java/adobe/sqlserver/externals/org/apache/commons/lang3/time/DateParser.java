/*
 * Declares a date parser tied to a pattern, a time zone and a locale. It turns text into a Date,
 * either from the whole string or from a ParsePosition, or it fills a caller's Calendar and
 * returns a success flag.
 */
package adobe.sqlserver.externals.org.apache.commons.lang3.time;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract interface DateParser
{
  public abstract Date parse(String paramString)
    throws ParseException;
  
  public abstract Date parse(String paramString, ParsePosition paramParsePosition);
  
  public abstract boolean parse(String paramString, ParsePosition paramParsePosition, Calendar paramCalendar);
  
  public abstract String getPattern();
  
  public abstract TimeZone getTimeZone();
  
  public abstract Locale getLocale();
  
  /**
   * The parseObject forms take the same inputs as parse but return Object.
   */
  public abstract Object parseObject(String paramString)
    throws ParseException;
  
  public abstract Object parseObject(String paramString, ParsePosition paramParsePosition);
}
