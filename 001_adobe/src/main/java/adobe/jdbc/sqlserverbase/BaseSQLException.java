package adobe.jdbc.sqlserverbase;

import java.io.PrintWriter;
import java.sql.DriverManager;
import java.sql.SQLException;

class BaseSQLException extends SQLException
{
    private String sqlState;    // SQL State.
    private int vendorCode;     // The included vendor's error code.
    private String message;     // The description of the exception, as
                                // returned by java.lang.Throwable.getMessage().


    /**
     * Creates a BaseSQLException.
     *
     * @param message Description of the exception.
     * @param sqlState SQL State.
     * @param vendorCode Original vendor's code.
     */
    public BaseSQLException( String message, String sqlState, int vendorCode )
    {
        this.message = message;
        this.sqlState = sqlState;
        this.vendorCode = vendorCode;

        logMessage( "BaseSQLException: SQLState(" + sqlState +
            ") vendor code(" + vendorCode + ")" );
    }


    /**
     * Creates a BaseSQLException.  Sets vendorCode to 0.
     *
     * @param message Description of the exception.
     * @param sqlState SQL State.
     */
    public BaseSQLException( String message, String sqlState )
    {
        this.message = message;
        this.sqlState = sqlState;
        this.vendorCode = 0;

        logMessage( "BaseSQLException: SQLState(" + sqlState + ")" );
    }


    /**
     * Creates a BaseSQLException.
     * Sets sqlState to null and vendorCode to 0.
     *
     * @param message Description of the exception.
     */
    public BaseSQLException( String message )
    {
        this.message = message;
        this.sqlState = null;
        this.vendorCode = 0;
    }

    /**
     * Create SQLException with defaults.
     */
    public BaseSQLException()
    {
        this.message = null;
        this.sqlState = null;
        this.vendorCode = 0;
    }

    
    /**
     * Returns the SQLState.
     *
     * @return The SQL State.
     */
    @Override
    public String getSQLState()
    {
        return sqlState;
    }


    /**
     * Returns the integer vendor error code.
     *
     * @return The vendor error code.
     */
    @Override
    public int getErrorCode()
    {
        return vendorCode;
    }


    /**
     * Returns the description of the exception.
     *
     * @return The description of the exception.
     */
    @Override
    public String getMessage()
    {
        return message;
    }


    /**
     * Log exception messages to the DriverManager PrintWriter.
     *
     * @param exMessage The message to log.
     */
    private final void logMessage( String exMessage )
    {
        PrintWriter exLogStream = DriverManager.getLogWriter();
        if ( exLogStream != null )
        {
            exLogStream.println( "BaseSQLException: " + getMessage() );
            exLogStream.println( exMessage );
            exLogStream.flush();
        }
    }
} // end of class BaseSQLException
