/*
 * Builds SQLExceptions whose text comes from BaseMessages by resource id and whose class is chosen
 * by resource id and SQLState prefix. The public createException overloads default the SQLState to
 * HY000, optionally chain the result to a parent, and all pass through buildException, which logs
 * when the connection's logger is at CONFIG, and newException, which also marks the connection
 * dead for any 08 state. translateException maps arbitrary exceptions, mainly BufferException, to
 * these SQLExceptions by resource id and socket flag. messages must be set by a constructor or
 * init before anything is formatted, and setConnection must follow init because both init methods
 * clear the connection.
 */
package adobe.jdbc.sqlserverbase;

import java.io.IOException;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLSyntaxErrorException;
import java.sql.SQLTimeoutException;
import java.sql.SQLTransactionRollbackException;
import java.util.logging.Level;

import adobe.sqlserverutil.logging.ConnectionLogHandler;
import adobe.sqlserverutil.logging.LogHandler;

/**
 * This class is used to generate SQLExceptions.
 *
 */
public class ExceptionGenerator
{
    protected BaseMessages messages;            // messages used by the exceptions created
    /**
     * When true, newException builds BaseSQLException instead of the standard SQLException
     * subclasses. Both init methods reset it to false.
     */
    protected boolean useDriverExceptions;      // for driver-specific exceptions

    /**
     * When true, the overloads without an explicit vendor code pass the resource id as the vendor
     * code; otherwise no vendor code is set.
     */
    private boolean returnVendorCode = false;
    /**
     * Optional; when set, 08-class exceptions mark its context dead and logging goes through its
     * handler. Stays null unless setConnection is called.
     */
    private BaseConnection connection;

    /**
     * Leaves messages null, so init must be called before any createException or
     * translateException that formats text.
     */
    public ExceptionGenerator()
    {
    }

    public ExceptionGenerator(String driverName) throws SQLException
    {
        init(driverName);
    }

    public ExceptionGenerator(BaseMessages messages, boolean returnVendorCode) throws SQLException
    {
        init(messages, returnVendorCode);
    }

    public void init(String driverName) throws SQLException
    {
        this.useDriverExceptions = false;
        this.connection = null;

        // create a driver-specific message object
        this.messages = new BaseMessages(driverName);
        // messages is assigned first because checkReturnVendorCode may call translateException,
        // which formats its text through messages.
        returnVendorCode = checkReturnVendorCode(driverName);
    }

    public void init(BaseMessages messages, boolean returnVendorCode) throws SQLException
    {
        this.useDriverExceptions = false;
        this.connection = null;

        this.messages = messages;
        this.returnVendorCode = returnVendorCode;
    }

    public final BaseMessages getMessages()
    {
        return messages;
    }

    public final boolean isReturnVendorCode()
    {
        return returnVendorCode;
    }

    public final void setConnection(BaseConnection c)
    {
        connection = c;
    }

    // create an exception with the new exception chained to the existing
    // exception
    public SQLException createException(SQLException parentException, int chain, int resource, String[] args, String sqlState, int vendorCode)
    {
        // Always sets a vendor code, the caller's vendorCode, through the four-argument private
        // createException, unlike the other overloads, which follow returnVendorCode.
        return chainException(parentException, createException(resource, messages.getMessage(resource, args, true), sqlState, vendorCode), chain);
    }

    public SQLException createException(SQLException parentException, int chain, int resource, String[] args, String sqlState)
    {
        return chainException(parentException, createException(resource, messages.getMessage(resource, args, false), sqlState), chain);
    }

    public SQLException createException(SQLException parentException, int chain, int resource, String sqlState)
    {
        return chainException(parentException, createException(resource, messages.getMessage(resource, null, false), sqlState), chain);
    }

    public SQLException createException(SQLException parentException, int chain, int resource, String[] args)
    {
        // Overloads without a SQLState use HY000.
        return chainException(parentException, createException(resource, messages.getMessage(resource, args, false), "HY000"), chain);
    }

    public SQLException createException(SQLException parentException, int chain, int resource)
    {
        return chainException(parentException, createException(resource, messages.getMessage(resource, null, false), "HY000"), chain);
    }

    /**
     * Chain mode 0: the new exception heads the chain and the parent follows it.
     */
    public SQLException createException(SQLException parentException, int resource, String sqlState)
    {
        return createException(parentException, 0, resource, sqlState);
    }

    public SQLException createException(SQLException parentException, int resource)
    {
        return createException(parentException, 0, resource);
    }

    public SQLException createException(int resource, String[] args, String sqlState)
    {
        return createException(resource, messages.getMessage(resource, args, false), sqlState);
    }

    public SQLException createException(int resource, String sqlState)
    {
        return createException(resource, messages.getMessage(resource, null, false), sqlState);
    }

    public SQLException createException(int resource, String[] args)
    {
        return createException(resource, messages.getMessage(resource, args, false), "HY000");
    }

    public SQLException createException(int resource)
    {
        return createException(resource, messages.getMessage(resource, null, false), "HY000");
    }

    /**
     * Checks the resource id first, then the socket flag, then vendor-code mode, and falls back to
     * a general HY000 error. Example: a BufferException with resource 1018 goes to the
     * two-argument form with 08S01, which in turn builds an 08S01 exception and so marks the
     * connection dead.
     */
    public SQLException translateException(Exception e)
    {
        boolean isBufferException             = false;
        int resource                          = -1;
        boolean socketException               = false;
        SQLException exception                = null;
        BaseSQLException timeoutException = null;
        SQLException deadChannelError         = null;

        // determine if this is a BufferException
        if( e instanceof adobe.sqlserverutil.BufferException )
        {
            isBufferException = true;
            resource = ((adobe.sqlserverutil.BufferException)e).getResourceId();
            socketException = ((adobe.sqlserverutil.BufferException)e).isSocketError();
        }

        // An IOException carrying the read-timeout message is treated
        // as a socket error.
        if( e instanceof IOException )
        {
            String io = null;
            
            // The expected timeout text comes from a BufferException built with resource 1046 and
            // is cached in the static field on first use, so it is built at most once per field
            // reset.
            if( ioTimeoutMessage == null )
            {
                adobe.sqlserverutil.BufferException be = new adobe.sqlserverutil.BufferException( 1046, "" );
                ioTimeoutMessage = be.getMessage();
            }
            
            io = e.getMessage();
            // An IOException whose message equals that text counts as a socket error; a null
            // message leaves the flag as it was.
            if( io != null )
                socketException = io.equals(ioTimeoutMessage);
            
        }
        
        // check if this corresponds to a connection error
        if( resource == 1018 )
        {
            // Resource ids are tested before socketException, so a BufferException carrying one of
            // these ids takes its own branch even when it is also flagged as a socket error.
            exception = translateException(e, "08S01");
        }
        else if( resource == 1069 )
        {
            // Two exceptions are built: the 08S01 one is returned with the HYT00 one chained after
            // it through setNextException.
            deadChannelError = createException(
                    6192, "HYT00");
            exception = createException(6191, "08S01");
            exception.setNextException(deadChannelError);
        }
        else if( resource == 1001 )
        {
            exception = translateException(e, "08006");
        }
        else if( resource == 1029 )
        {
            // Built directly rather than through buildException, so it is neither logged nor used
            // to mark the connection dead, and its vendor code is the resource id whatever
            // returnVendorCode says.
            timeoutException = new BaseSQLException(
                    "SOCKETTIMEOUT", "HYT00",resource);
            return timeoutException;
        }
        else if( socketException )
        {
            // other socket exceptions
            exception = translateException(e, "08S01");
        }
        else if( isBufferException && returnVendorCode )
        {
            // The message is the original exception's text reformatted, and the vendor code is the
            // buffer exception's resource id, set because the four-argument createException always
            // passes hasVendorCode true.
            exception = createException(-1, messages.formatMessage(
                    e.getMessage(), null, false), "HY000",
                    ((adobe.sqlserverutil.BufferException)e).getResourceId());
        }
        else if( resource == 1070 )
        {
            int auth = 0;
            try
            {
                // A message that is not an integer leaves auth at 0, which matches no case and
                // falls to the default branch.
                auth = Integer.parseInt(e.getMessage());
            }
            catch( NumberFormatException exc )
            {
                // means the message does not contain an integer,
                // so value of auth 0 will be handled by default below
            }
            // Each listed code maps to a fixed text and SQLState; no vendor code is set, since the
            // three-argument buildException passes hasVendorCode false.
            switch( auth )
            {
            case -2146893044:
                exception = buildException(
                    1070, messages
                        .formatMessage(
                            "NTLM authentication logon denied.",null, false),
                    "28000");
                break;
            case -2146893042:
                exception = buildException(
                        1070, messages
                            .formatMessage(
                        "No credentials available for NTLM authentication.",
                        null, false), "08001");
                break;
            case -2146893053:
                exception = buildException(
                    1070, messages
                        .formatMessage(
                            "NTLM authentication failed due to unknown target.",null, false),
                    "08001");
                break;
            case -2146893054:
                exception = buildException(
                    1070, messages
                        .formatMessage(
                            "Unsupported NTLM authentication attribute.",null, false),
                    "HY000");
                break;
            case -2146893052:
                exception = buildException(
                        1070, messages
                            .formatMessage(
                        "NTLM authentication failed due to unknown internal error.",
                        null, false), "HY000");
                break;
            case -2146893055:
                exception = buildException(
                    1070, messages
                        .formatMessage(
                            "NTLM authentication failed due to an invalid handle.",null, false),
                    "HY000");
                break;
            case -2146893039:
                exception = buildException(
                        1070, messages
                            .formatMessage(
                        "No authority could be contacted for NTLM authentication.",
                        null, false), "08001");
                break;
            case -2146893022:
                exception = buildException(
                        1070, messages
                            .formatMessage(
                        "NTLM mutual authentication failed.",
                        null, false), "08001");
                break;
            case -2146893056:
                exception = buildException(
                        1070, messages
                            .formatMessage(
                        "NTLM authentication failed due to insufficient memory",
                        null, false), "HY001");
                break;
            case -2146893048:
                exception = buildException(
                        1070, messages
                            .formatMessage(
        "NTLM authentication failed due to an invalid or corrupt token.",
        null, false), "HY000");
                break;
            default:
            {
                // Example: a message of "1234" gives "Unknown error code:1234" with state HY000.
                String nerror = "Unknown error code:" + e.getMessage();
                exception = buildException(
                        1070, messages
                            .formatMessage(nerror, null,false),
                    "HY000");
            }
        }
        }
        else
        {
            // anything else is a general error
            exception = buildException(-1, messages.formatMessage(e
                    .getMessage(), null, false), "HY000");
        }

        // return the translated exception
        return exception;
    }

    /**
     * Shorter mapping: 1029 returns a BaseSQLException with only the text "SOCKETTIMEOUT",
     * socket errors always get 08S01, and everything else gets defaultState. IOException messages
     * are not compared with the timeout text here.
     */
    public SQLException translateException(Exception e, String defaultState)
    {
        boolean isBufferException = false;
        int resource = -1;
        boolean socketException = false;
        SQLException exception;

        // determine if this is a BufferException
        if (e instanceof adobe.sqlserverutil.BufferException)
        {
            isBufferException = true;
            resource = ((adobe.sqlserverutil.BufferException) e).getResourceId();
            socketException = ((adobe.sqlserverutil.BufferException) e).isSocketError();
        }

        // check if this corresponds to a connection error
        if( resource == 1029 )
        {
            BaseSQLException timeoutException =
                    new BaseSQLException( "SOCKETTIMEOUT" );
            return timeoutException;
        }
        else if( socketException )
        {
            // Socket errors get 08S01 whatever defaultState is, so newException also marks any set
            // connection dead.
            exception = buildException(-1,
                    messages.formatMessage(e.getMessage(), null, false),
                    "08S01");
        }
        else if (isBufferException && returnVendorCode)
        {
            // Only this branch keeps a vendor code, the buffer exception's resource id; the other
            // branches build without one.
            exception = createException(-1, messages.formatMessage(e
                    .getMessage(), null, false), defaultState,
                   ((adobe.sqlserverutil.BufferException) e).getResourceId());
        }
        else
        {
            // Everything that is not a timeout, socket error or vendor-code buffer exception gets
            // the caller's defaultState.
            exception = buildException(-1, messages.formatMessage(e
                    .getMessage(), null, false), defaultState);
        }

        return exception;
    }

    public void setUseDriverExceptions(boolean useDriverExceptions)
    {
        this.useDriverExceptions = useDriverExceptions;
    }

    /**
     * Static, so the timeout text computed in translateException is shared by every instance.
     */
    private static String ioTimeoutMessage = null;
    /*
     * chainException
     */
    private final SQLException chainException(
        SQLException parentException,
        SQLException thisException,
        int chainMode)
    {

        // With no parent the new exception is returned alone and chainMode is not checked. Mode 0
        // appends the parent after the new exception and returns the new one; mode 1 appends the
        // new one to the parent's chain and returns the parent.
        SQLException headException = thisException;
        if (parentException != null)
        {
            if (chainMode == 0)
            {
                // New exception heads the chain.
                thisException.setNextException(parentException);
                headException = thisException;
            }
            else
            {
                adobe.sqlserverutil.Assertions.check(
                        "Bad chain value specified", chainMode == 1);
                parentException.setNextException(thisException);
                headException = parentException;
            }
        }

        return headException;
    }
    
    
    
    /*
     * buildException
     * 
     * Creates the exception through newException and logs it when the
     * connection's logging is enabled at CONFIG level.
     * 
     * @param resource  The identifying message to build. 
     * @param msg  The message text.
     * @param sqlState  The SQLException sqlState value reported.
     * @param vendorCode The vendor specific return code.
     * @param hasVendorCode  Whether to use the vendorCode passed 
     */
    private final SQLException buildException(
            int resource,
            String msg,
            String sqlState,
            int vendorCode,
            boolean hasVendorCode)
    {
        SQLException exception ;
        // Each step accepts a null from the step before, so a missing connection, context, log
        // handler or logger just means no logging.
        ConnectionContext context = 
            (null != connection    ?
             connection.implConnection :
             null)                  ;
        
        ConnectionLogHandler handler = 
                (null != context     ?
                  context.getLogHandler() :
                  null)                ;
        
        LogHandler logger = 
                (null != handler     ?
                  handler.getHandler() :
                  null)                ;
        
        // newException is called once in either branch, so the connection is marked at most once
        // per exception; logging adds no other effect on the exception returned.
        exception =
        (null != logger                                   &&
         logger.isEnabled(Level.CONFIG)) ?
                     logException(connection.implConnection,
                                  newException(resource,msg,sqlState, vendorCode, hasVendorCode),
                                  vendorCode)                                        :
        
                newException(resource,msg,sqlState, vendorCode, hasVendorCode);
        
        return exception;
    } // buildException
    
    
    
    /*
     * newException -- creates the appropriate
     *                 SQLException subclass determined
     *                 by the resource and sqlState passed.
     *                 A connection error marks the
     *                 connection as dead.
     *                 
     * NOTE: The hasVendorCode parameter controls the generation of a
     *       vendor code for the SQLException
     */
    protected SQLException newException(
            int resource,
            String msg,
            String sqlState,
            int vendorCode,
            boolean hasVendorCode)
    {
        // Marking happens before the exception is built, whatever class is chosen later, whenever
        // a connection is set and the state starts with 08.
        SQLException exception =  null;

        // If this exception is indicating that the connection
        // is dead mark it as closed
        if(     null != connection      && 
                sqlState.startsWith("08"))
        {
            // Check if connection closed
            ConnectionContext context = connection.implConnection;
            // A context not yet in state 1 is set to 1 and markClosed is attempted; one already in
            // state 1 is set again without markClosed being called a second time.
            if(   null != context           &&
                  1 != context.state)
            {
                // Dead Pooled Connection
               context.setState(1);
               
               // Errors from markClosed are swallowed so the caller still receives the exception
               // being built.
               try
               {
                  // Mark as closed
                  context.markClosed();
               }
               catch(Exception e1)
               {
                  // Ignore failures while marking closed
               }
               
            }
            else if( null != context )
            {
               // Dead Connection
               context.setState(1);
            }
        }
  
        // create the appropriate exception based on the
        // error code
       if(hasVendorCode)
       {
          // create a driver-specific exception if specified
          if( useDriverExceptions )
          {
             exception =
                  new BaseSQLException(msg, sqlState,
                          vendorCode);
          }
       }
       else
       {
          // create a driver-specific exception if specified
          if( useDriverExceptions )
          {
             exception =
                  new BaseSQLException(msg, sqlState);
          }
       }
       // Null here exactly when useDriverExceptions is false, so the standard JDBC subclasses are
       // used only in that mode.
       if( null == exception )
       {
          // The resource id is checked before the SQLState, so resource 6085 with state 08S01
          // gives an SQLTimeoutException, not a connection exception, though the connection was
          // still marked dead above.
          switch( resource )
          {
          case 6003:
           case 6189:
           case 6109:
               {
                   if(hasVendorCode)
                   {
                       exception = new SQLFeatureNotSupportedException(msg,sqlState,vendorCode);
                   } 
                   else
                   {
                       exception = new SQLFeatureNotSupportedException(msg,sqlState);
                   } 
                       
               }
                  break;

          case 6085:
          {
            if(hasVendorCode)
            {
                exception = new SQLTimeoutException(msg,sqlState,vendorCode);
            } 
            else
            {
                exception = new SQLTimeoutException(msg,sqlState);
            }
          }
          break;

             // create connection exceptions
          default:
             {

              // The first matching prefix wins, e.g. 08S01 gives
              // SQLNonTransientConnectionException and 22003 gives SQLDataException; HY000 matches
              // none and becomes a plain SQLException.
              if( sqlState.startsWith("08"))
              {
                 if(hasVendorCode)
                     exception = new SQLNonTransientConnectionException(msg, sqlState, vendorCode);
                 else
                     exception = new SQLNonTransientConnectionException(msg, sqlState);
              }
              // create data conversion and data specification exceptions
              else if( sqlState.startsWith("22") )
              {
                 if(hasVendorCode)
                     exception = new SQLDataException(msg, sqlState, vendorCode);
                 else
                     exception = new SQLDataException(msg, sqlState);
              }
              else if( sqlState.startsWith("23") )
              {
                 if(hasVendorCode)
                     exception = new SQLIntegrityConstraintViolationException(msg, sqlState, vendorCode);
                 else
                     exception = new SQLIntegrityConstraintViolationException(msg, sqlState);
              }
              else if( sqlState.startsWith("28") )
              {
                 if(hasVendorCode)
                     exception = new SQLInvalidAuthorizationSpecException(msg, sqlState, vendorCode);
                 else
                     exception = new SQLInvalidAuthorizationSpecException(msg, sqlState);
              }
              // create syntax error exceptions
              else if( sqlState.startsWith("42") )
              {
                 if(hasVendorCode)
                     exception = new SQLSyntaxErrorException(msg, sqlState, vendorCode);
                 else
                     exception = new SQLSyntaxErrorException(msg, sqlState);
              }
              // create connection rollback exceptions
              else if( sqlState.startsWith("40"))
              {
                 if(hasVendorCode)
                     exception = new SQLTransactionRollbackException(msg, sqlState, vendorCode);
                 else
                     exception = new SQLTransactionRollbackException(msg, sqlState);
              }
              // create default SQLException
              else
              {
                  if(hasVendorCode)
                      exception = new SQLException(msg, sqlState, vendorCode);
                  else
                      exception = new SQLException(msg, sqlState);
              }
              break;
           }
        }
        }
        
        return exception;
    } // newException  
    
    
    
    // create a SQLException with the reason string.  Additionally, set the
    // 'vendorCode' to the resource if 'returnVendorCode' is true.
    private final SQLException createException(int resource, String msg, String sqlState)
    {
        // return a buildException
        return buildException(resource,msg,sqlState,resource,returnVendorCode);
    }


    // create a SQLException with reason, sqlState, and always set the
    // 'vendorCode'.
    private final SQLException createException(
            int resource,
            String msg,
            String sqlState,
            int vendorCode)
    {
        // return a buildException
        return buildException(resource,msg,sqlState,vendorCode,true);
    }

    // create a SQLException with the reason string and does not set the 'vendorCode'.
    private final SQLException buildException(int resource, String msg, String sqlState)
    {
        // return a buildException
       return buildException(resource,msg,sqlState,0,false);
    }

    // check if the driver should return the vendor code
    private final boolean checkReturnVendorCode(String driverName) throws SQLException
    {
        // For driverName "Foo" this loads foo.properties relative to class
        // adobe.jdbc.foo.FooDriver. toLowerCase throws on a null name.
        boolean returnVendorCode = false;
        String lowerCaseDriverName = driverName.toLowerCase();

        // get the 'returnVendorCode' property value
        try
        {
            adobe.sqlserverutil.ResourceProperties driversProperties = new adobe.sqlserverutil.ResourceProperties(Class.forName("adobe.jdbc." + lowerCaseDriverName + "." + driverName + "Driver"), lowerCaseDriverName + ".properties");
            String strReturnVendorCode = driversProperties.getProperties().getProperty("returnVendorCode", "false");

            // Only a case-insensitive "true" enables vendor codes; a missing property defaults to
            // "false".
            if (strReturnVendorCode.equalsIgnoreCase("true"))
            {
                returnVendorCode = true;
            }
        }
        catch (adobe.sqlserverutil.BufferException e)
        {
            // A failure reading the properties becomes an SQLException through translateException,
            // which needs messages already set.
            throw translateException(e);
        }
        catch (java.lang.ClassNotFoundException e)
        {
            // A missing driver class is not an error; vendor codes stay off.
            returnVendorCode = false;
        }

        return returnVendorCode;
    }
    /**
     * con is dereferenced at once, so it must be non-null; buildException only calls this when a
     * logger was found through the connection. The same exception object is returned unchanged.
     */
    public SQLException logException(ConnectionContext con ,SQLException exception, int vendor)
    {
        // 	Log the exception (if logging is enabled)
        ConnectionLogHandler logHandler = con.getLogHandler();
        if( null != logHandler )
        {
            LogHandler logger = logHandler.getHandler();

            // Rechecks the underlying logger at CONFIG, so callers that reach this public method
            // directly are filtered too.
            if( logger.getLogger().isLoggable(Level.CONFIG))
            {
                logger.begin(
                        "SQL Exception")
                        .add("sqlState",
                                exception.getSQLState())
                        .add("errorCode",
                                Integer.valueOf(exception.getErrorCode()))
                        .add("vendorCode",
                                Integer.valueOf(vendor))
                        .addException(exception,true)
                        .end("BaseExceptions.logException");
                
                // The log handler decides per exception whether the extra dump marker line is also
                // written.
                if(logHandler.shouldDump(exception))
                {
                    logger.getLogger().log(Level.CONFIG,
                            "**DUMP_ALERT**");
                }
            } // if
        } // if
        
        return exception;
    } // logException
}
