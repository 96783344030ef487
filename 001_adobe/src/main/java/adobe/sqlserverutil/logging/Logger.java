package adobe.sqlserverutil.logging;

import java.util.logging.Level;

/**
 * Event log of a connection over a java.util.logging Logger; events go out at the level given
 * (FINE unless given).
 */
public class Logger
{
  private static String footprint = "$Revision: #1 $";
  private final java.util.logging.Logger logger;
  private final Level level;
  
  public Logger(java.util.logging.Logger logger)
  {
    this(logger, Level.FINE);
  }
  
  public Logger(java.util.logging.Logger logger, Level level)
  {
    this.logger = logger;
    this.level = level;
  }
  
  public boolean isEnabled()
  {
    return this.logger.isLoggable(this.level);
  }
  
  public Event event()
  {
    return new Event();
  }
  
  /**
   * One event under construction; log writes it with the name of the place it is about.
   */
  public class Event
  {
    private final StringBuilder text = new StringBuilder();
    
    public Event with(String name, Object value)
    {
      if (this.text.length() > 0) {
        this.text.append(", ");
      }
      this.text.append(name).append('=').append(value);
      return this;
    }
    
    public void log(String source)
    {
      java.util.logging.Logger target = Logger.this.logger;
      if (target.isLoggable(Logger.this.level))
      {
        int dot = source.lastIndexOf('.');
        target.logp(Logger.this.level, dot < 0 ? source : source.substring(0, dot), dot < 0 ? null : source.substring(dot + 1), this.text.toString());
      }
    }
  }
}
