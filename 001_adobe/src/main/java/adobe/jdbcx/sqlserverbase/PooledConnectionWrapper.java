package adobe.jdbcx.sqlserverbase;

import adobe.jdbc.sqlserverbase.ExceptionGenerator;

import java.sql.SQLException;

/**
 * The logical connection that a pooled connection hands to the application. The statement
 * wrappers report the driver's errors to it (notifyError).
 */
public class PooledConnectionWrapper
{
    private static String footprint = "$Revision: #1 $";

    /** the physical connection */
    protected ConnectionHandle handle;

    /** makes the exceptions of this connection */
    protected ExceptionGenerator exceptions;

    public PooledConnectionWrapper(ConnectionHandle handle, ExceptionGenerator exceptions)
    {
        this.handle = handle;
        this.exceptions = exceptions;
    }

    public ExceptionGenerator getExceptions()
    {
        return exceptions;
    }

    /**
     * Told of every SQLException raised through this connection or its statements. An error that
     * says the physical connection is lost closes it.
     */
    public void notifyError(SQLException e)
    {
        if (handle != null && handle.getConnection() != null
                && handle.getConnection().isFatalError(e))
        {
            try
            {
                handle.getConnection().close();
            }
            catch (SQLException closeError)
            {
                // the connection is already lost
            }
        }
    }
}
