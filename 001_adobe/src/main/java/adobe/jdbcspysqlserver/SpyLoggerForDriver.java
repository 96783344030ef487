package adobe.jdbcspysqlserver;

/**
 * The spy log of connections made through the Driver (the SpyAttributes option).
 */
public class SpyLoggerForDriver extends SpyLogger
{
    private static String footprint = "$Revision: #1 $";
}
