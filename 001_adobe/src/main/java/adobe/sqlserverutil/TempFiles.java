package adobe.sqlserverutil;

import java.io.File;
import java.io.IOException;

/**
 * Temporary files of the driver, in the directory of java.io.tmpdir; they are deleted when the
 * JVM exits if their user has not deleted them before.
 */
public final class TempFiles
{
  private static String footprint = "$Revision: #1 $";
  
  private TempFiles() {}
  
  public static File createTempFile(String prefix)
    throws IOException
  {
    File file = File.createTempFile(prefix, ".tmp");
    file.deleteOnExit();
    return file;
  }
}
