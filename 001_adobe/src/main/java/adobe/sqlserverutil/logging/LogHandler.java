package adobe.sqlserverutil.logging;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the driver's log records to a java.util.logging Logger. A record is built with begin,
 * add and addException, and written by end, at the handler's level (CONFIG unless given).
 */
public class LogHandler
{
  private static String footprint = "$Revision: #1 $";
  private final Logger logger;
  private final Level level;
  
  public LogHandler(Logger logger)
  {
    this(logger, Level.CONFIG);
  }
  
  public LogHandler(Logger logger, Level level)
  {
    this.logger = logger;
    this.level = level;
  }
  
  public boolean isEnabled(Level level)
  {
    return this.logger.isLoggable(level);
  }
  
  public Logger getLogger()
  {
    return this.logger;
  }
  
  public Entry begin(String message)
  {
    return new Entry(message);
  }
  
  /**
   * One record under construction: "message: name=value, ..." plus the exception, if any.
   */
  public class Entry
  {
    private final StringBuilder text;
    private int fields;
    private Throwable thrown;
    
    Entry(String message)
    {
      this.text = new StringBuilder(message);
    }
    
    public Entry add(String name, Object value)
    {
      this.text.append(this.fields++ == 0 ? ": " : ", ").append(name).append('=').append(value);
      return this;
    }
    
    /**
     * Attaches the exception; with chained set, the messages of the SQLExceptions chained to it
     * are added to the text as well.
     */
    public Entry addException(Throwable exception, boolean chained)
    {
      this.thrown = exception;
      if (chained && exception instanceof SQLException)
      {
        SQLException next = ((SQLException)exception).getNextException();
        while (next != null)
        {
          add("next", next.getMessage());
          next = next.getNextException();
        }
      }
      return this;
    }
    
    /**
     * Writes the record; source is "Class.method", the place it was logged from.
     */
    public void end(String source)
    {
      if (!LogHandler.this.logger.isLoggable(LogHandler.this.level)) {
        return;
      }
      int dot = source.lastIndexOf('.');
      String sourceClass = dot < 0 ? source : source.substring(0, dot);
      String sourceMethod = dot < 0 ? null : source.substring(dot + 1);
      LogHandler.this.logger.logp(LogHandler.this.level, sourceClass, sourceMethod, this.text.toString(), this.thrown);
    }
  }
}
