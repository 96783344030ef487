package adobe.sqlserverutil.logging;

import java.util.logging.Level;

/**
 * Entry and exit tracing of driver calls over a java.util.logging Logger: debug records go out at
 * FINE, trace records at FINEST.
 */
public class TraceLogger
{
  private static String footprint = "$Revision: #1 $";
  private final java.util.logging.Logger logger;
  
  public TraceLogger(java.util.logging.Logger logger)
  {
    this.logger = logger;
  }
  
  public TraceLogger(String name)
  {
    this(java.util.logging.Logger.getLogger(name));
  }
  
  public boolean isDebugEnabled()
  {
    return this.logger.isLoggable(Level.FINE);
  }
  
  public boolean isTraceEnabled()
  {
    return this.logger.isLoggable(Level.FINEST);
  }
  
  public Entry enter()
  {
    return new Entry("ENTER");
  }
  
  public Entry exit()
  {
    return new Entry("EXIT");
  }
  
  /**
   * One record under construction; debug or trace writes it with the method name it is about.
   */
  public class Entry
  {
    private final StringBuilder text;
    
    Entry(String kind)
    {
      this.text = new StringBuilder(kind);
    }
    
    public Entry with(String name, Object value)
    {
      this.text.append(' ').append(name).append('=').append(value);
      return this;
    }
    
    public void debug(String method)
    {
      write(Level.FINE, method);
    }
    
    public void trace(String method)
    {
      write(Level.FINEST, method);
    }
    
    private void write(Level level, String method)
    {
      java.util.logging.Logger target = TraceLogger.this.logger;
      if (target.isLoggable(level))
      {
        int dot = method.lastIndexOf('.');
        target.logp(level, dot < 0 ? method : method.substring(0, dot), dot < 0 ? null : method.substring(dot + 1), this.text.toString());
      }
    }
  }
}
