package adobe.sqlserverutil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A properties file loaded as a resource beside the given class. A file that is not there gives
 * empty properties; one that cannot be read raises 1018.
 */
public class ResourceProperties
{
  private static String footprint = "$Revision: #1 $";
  private Class<?> owner;
  private String resourceName;
  private Properties properties;
  
  public ResourceProperties(Class<?> owner, String resourceName)
  {
    this.owner = owner;
    this.resourceName = resourceName;
  }
  
  public synchronized Properties getProperties()
    throws BufferException
  {
    if (this.properties == null)
    {
      Properties loaded = new Properties();
      InputStream in = this.owner.getResourceAsStream(this.resourceName);
      if (in != null) {
        try
        {
          loaded.load(in);
        }
        catch (IOException ioe)
        {
          throw new BufferException(1018, ioe.getMessage());
        }
        finally
        {
          try
          {
            in.close();
          }
          catch (IOException ignore) {}
        }
      }
      this.properties = loaded;
    }
    return this.properties;
  }
}
