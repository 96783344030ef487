package adobe.jdbc.sqlserverbase;

/**
 * Scale tables for the time types, indexed by fractional-second scale 0 to 9.
 */
public final class DateTimeConstants
{
    private static String footprint = "$Revision: #1 $";

    /**
     * 10^scale: units of the given scale in one second.
     */
    public static final int[] unitsPerSecond = { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000,
        100000000, 1000000000 };

    /**
     * 10^(9 - scale): nanoseconds in one unit of the given scale.
     */
    public static final int[] ticksPerUnit = { 1000000000, 100000000, 10000000, 1000000, 100000, 10000,
        1000, 100, 10, 1 };

    private DateTimeConstants()
    {
    }
}
