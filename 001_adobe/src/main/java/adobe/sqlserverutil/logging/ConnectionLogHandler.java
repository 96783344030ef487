package adobe.sqlserverutil.logging;

import java.sql.SQLException;

/**
 * The log handler of one connection. It also tells which exceptions call for a dump alert:
 * those that report a broken connection (SQLState class 08).
 */
public class ConnectionLogHandler
{
  private static String footprint = "$Revision: #1 $";
  private final LogHandler handler;
  
  public ConnectionLogHandler(LogHandler handler)
  {
    this.handler = handler;
  }
  
  public LogHandler getHandler()
  {
    return this.handler;
  }
  
  public boolean shouldDump(SQLException exception)
  {
    String state = exception.getSQLState();
    return (state != null) && (state.startsWith("08"));
  }
}
