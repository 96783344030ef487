package adobe.sqlserverutil;

/**
 * Writes decimal digits into a char array. Each method returns the position after the last char
 * written.
 */
public final class DigitFormatter
{
    private static String footprint = "$Revision: #1 $";

    private DigitFormatter()
    {
    }

    /**
     * Writes value as exactly width digits, padded with leading zeros; higher digits are dropped.
     */
    public static int writePadded(char[] buf, int pos, int value, int width)
    {
        for (int i = pos + width - 1; i >= pos; i--)
        {
            buf[i] = (char) ('0' + value % 10);
            value /= 10;
        }
        return pos + width;
    }

    /**
     * Writes value (0 to 99) as two digits.
     */
    public static int write(char[] buf, int pos, int value)
    {
        return writePadded(buf, pos, value, 2);
    }
}
