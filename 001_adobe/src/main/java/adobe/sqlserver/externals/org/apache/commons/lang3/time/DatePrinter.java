/*
 * Declares a formatter tied to a pattern, a time zone and a locale. It renders a millisecond
 * instant, a Date or a Calendar as a String, into a StringBuffer, or into any Appendable.
 */
package adobe.sqlserver.externals.org.apache.commons.lang3.time;

import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract interface DatePrinter
{
  public abstract String format(long paramLong);
  
  public abstract String format(Date paramDate);
  
  public abstract String format(Calendar paramCalendar);
  
  /**
   * The StringBuffer overloads are marked deprecated, leaving the generic Appendable forms below
   * as the ones to call.
   */
  @Deprecated
  public abstract StringBuffer format(long paramLong, StringBuffer paramStringBuffer);
  
  @Deprecated
  public abstract StringBuffer format(Date paramDate, StringBuffer paramStringBuffer);
  
  @Deprecated
  public abstract StringBuffer format(Calendar paramCalendar, StringBuffer paramStringBuffer);
  
  public abstract <B extends Appendable> B format(long paramLong, B paramB);
  
  public abstract <B extends Appendable> B format(Date paramDate, B paramB);
  
  public abstract <B extends Appendable> B format(Calendar paramCalendar, B paramB);
  
  public abstract String getPattern();
  
  public abstract TimeZone getTimeZone();
  
  public abstract Locale getLocale();
  
  /**
   * This overload takes an Object with a FieldPosition, matching the java.text.Format formatting
   * signature.
   */
  public abstract StringBuffer format(Object paramObject, StringBuffer paramStringBuffer, FieldPosition paramFieldPosition);
}
