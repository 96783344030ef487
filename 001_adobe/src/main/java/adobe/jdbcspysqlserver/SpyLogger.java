package adobe.jdbcspysqlserver;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Writes the log of the spy wrapper: each JDBC call with its arguments, its result and any
 * SQLException. The option "log" names the target: "System.out", "System.err", or a file,
 * written as "(file)name" or just "name". Without it the log goes to System.out.
 */
public class SpyLogger
{
    private static String footprint = "$Revision: #1 $";

    protected PrintWriter out = new PrintWriter(System.out, true);

    protected Properties options = new Properties();

    /** off after setEnableLogging(false): nothing is written until it is turned on again */
    protected volatile boolean enabled = true;

    public void setEnableLogging(boolean enable)
    {
        enabled = enable;
    }

    public boolean getEnableLogging()
    {
        return enabled;
    }

    /**
     * Applies the spy options (BaseConnection.parseOptions gives them from the SpyAttributes
     * text).
     */
    public void setOptions(Properties options)
    {
        this.options = options;
        String log = null;
        for (String name : options.stringPropertyNames())
        {
            if (name.equalsIgnoreCase("log"))
                log = options.getProperty(name).trim();
        }
        if (log == null || log.length() == 0 || log.equalsIgnoreCase("System.out"))
        {
            out = new PrintWriter(System.out, true);
        }
        else if (log.equalsIgnoreCase("System.err"))
        {
            out = new PrintWriter(System.err, true);
        }
        else
        {
            if (log.regionMatches(true, 0, "(file)", 0, 6))
                log = log.substring(6).trim();
            try
            {
                out = new PrintWriter(new FileWriter(log, true), true);
            }
            catch (IOException e)
            {
                out = new PrintWriter(System.out, true);
                println("spy: cannot open log file " + log + ": " + e.getMessage());
            }
        }
    }

    public synchronized void println(String line)
    {
        if (!enabled)
            return;
        out.println(line);
        out.flush();
    }

    /**
     * Logs an exception of a call and returns it as an SQLException for the caller to throw.
     */
    public SQLException sqlException(Throwable t)
    {
        SQLException e = (t instanceof SQLException) ? (SQLException)t
                : new SQLException(t.getMessage(), t);
        println("*** SQLException caught ***");
        println("SQLState: " + e.getSQLState() + " Message: " + e.getMessage() + " Vendor: "
                + e.getErrorCode());
        return e;
    }
}
