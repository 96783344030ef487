package adobe.jdbcspysqlserver;

import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * The spy log of connections made through a data source. BaseLog finds these methods by
 * reflection, so their parameter types stay as they are.
 */
public class SpyLoggerForDataSource extends SpyLogger
{
    private static String footprint = "$Revision: #1 $";

    public SpyLoggerForDataSource()
    {
    }

    /** the "DataSource ..." line, held until the options have named the log */
    private String dataSourceLine;

    /**
     * BaseLog calls this before setOptions, so the data source's line waits for the log that the
     * options name; it is written by setOptions, or by the first line logged without options.
     */
    public void init(DataSource dataSource)
    {
        dataSourceLine = "DataSource " + dataSource;
    }

    private void writeDataSourceLine()
    {
        if (dataSourceLine != null)
        {
            String first = dataSourceLine;
            dataSourceLine = null;
            super.println(first);
        }
    }

    @Override
    public synchronized void println(String line)
    {
        writeDataSourceLine();
        super.println(line);
    }

    @Override
    public SQLException sqlException(Throwable t)
    {
        return super.sqlException(t);
    }

    @Override
    public synchronized void setOptions(Properties options)
    {
        super.setOptions(options);
        writeDataSourceLine();
    }
}
