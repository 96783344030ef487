package adobe.sqlserverutil;

/**
 * Day arithmetic on the proleptic Gregorian calendar, used to encode dates without a Calendar.
 */
public final class CalendarHelper
{
    private static String footprint = "$Revision: #1 $";

    private static final int FIRST_YEAR = 1753;

    /**
     * Days before the first of each month in a common year; index 1 is January.
     */
    public static final int[] monthStartDays = { 0, 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334 };

    /**
     * dayNumber(1, 1, 1) - BASE_DAY - 1 is 0, so dayNumber(y, m, d) - BASE_DAY - 1 counts the days
     * since January 1, 0001.
     */
    public static final int BASE_DAY = 0;

    private CalendarHelper()
    {
    }

    public static boolean isLeapYear(int year)
    {
        return (year % 4 == 0) && (year % 100 != 0 || year % 400 == 0);
    }

    /**
     * Leap days in the years 1753 to 1753 + yearOffset - 1.
     */
    public static int leapDaysBefore(int yearOffset)
    {
        return leapYearsThrough(FIRST_YEAR + yearOffset - 1) - leapYearsThrough(FIRST_YEAR - 1);
    }

    /**
     * One-based day number of the date, month 1 to 12; January 1, 0001 is day 1.
     */
    public static int dayNumber(int year, int month, int day)
    {
        int days = 365 * (year - 1) + leapYearsThrough(year - 1) + monthStartDays[month] + day;
        if (month > 2 && isLeapYear(year))
            days++;
        return days;
    }

    // leap years in 1 .. year
    private static int leapYearsThrough(int year)
    {
        return year / 4 - year / 100 + year / 400;
    }
}
