package adobe.sqlserver.externals.org.slf4j;

/**
 * Returns a logger for the given name; errors are not signalled through checked exceptions.
 */
public abstract interface ILoggerFactory
{
  public abstract Logger getLogger(String paramString);
}
