/*
 * Looks up message text by numeric code in a ResourceBundle that must first be set with setBundle.
 */
package adobe.sqlserverutil;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class UtilLocalMessages
{
  private static String footprint = "$Revision: #7 $";
  protected ResourceBundle bundle;
  
  public void setBundle(ResourceBundle bundle)
  {
    this.bundle = bundle;
  }
  
  public String getMessage(int code, String[] args)
    throws MissingResourceException
  {
    // The key is the code in decimal, so 1002 looks up "1002". A missing key raises
    // MissingResourceException, and an unset bundle raises NullPointerException.
    String key = Integer.toString(code);
    return this.bundle.getString(key);
  }
}
