package adobe.sqlserverutil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs an exception that is handled where it happens and not passed on, at WARNING on the
 * logger of this class.
 */
public final class ExceptionLogger
{
  private static String footprint = "$Revision: #1 $";
  private static final Logger logger = Logger.getLogger(ExceptionLogger.class.getName());
  
  private ExceptionLogger() {}
  
  public static void log(Throwable exception)
  {
    logger.log(Level.WARNING, exception.toString(), exception);
  }
}
