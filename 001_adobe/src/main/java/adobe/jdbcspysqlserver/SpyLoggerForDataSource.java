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

    public void init(DataSource dataSource)
    {
        println("DataSource " + dataSource);
    }

    @Override
    public void println(String line)
    {
        super.println(line);
    }

    @Override
    public SQLException sqlException(Throwable t)
    {
        return super.sqlException(t);
    }

    @Override
    public void setOptions(Properties options)
    {
        super.setOptions(options);
    }
}
