package adobe.sqlserverutil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Error raised by the buffer, codec and stream classes. The message is the util bundle's text for
 * the resource id, with the optional argument filled in; socket errors are flagged so the driver
 * can report a broken connection.
 */
public class BufferException
  extends Exception
{
  private static final long serialVersionUID = 1L;
  private static String footprint = "$Revision: #1 $";
  private static UtilLocalMessages messages;
  private int resourceId;
  private boolean socketError;
  
  public BufferException(int resourceId)
  {
    this(resourceId, null, false);
  }
  
  public BufferException(int resourceId, boolean socketError)
  {
    this(resourceId, null, socketError);
  }
  
  public BufferException(int resourceId, String argument)
  {
    this(resourceId, argument, false);
  }
  
  public BufferException(int resourceId, String argument, boolean socketError)
  {
    super(formatMessage(resourceId, argument));
    this.resourceId = resourceId;
    this.socketError = socketError;
  }
  
  private BufferException(String message)
  {
    super(message);
    this.resourceId = -1;
  }
  
  /**
   * Carries a message that has no resource id, e.g. the text of an IOException; the id is -1.
   */
  public static BufferException fromMessage(String message)
  {
    return new BufferException(message);
  }
  
  public int getResourceId()
  {
    return this.resourceId;
  }
  
  public boolean isSocketError()
  {
    return this.socketError;
  }
  
  /**
   * The same error as an IOException, for stream methods that may only throw that type.
   */
  public IOException toIOException()
  {
    IOException ioe = new IOException(getMessage());
    ioe.initCause(this);
    return ioe;
  }
  
  /**
   * Returns the text of the util message with the given id, {0} filled with the argument (empty
   * when null). An id missing from the bundle gives a placeholder naming it.
   */
  public static String formatMessage(int resourceId, String argument)
  {
    String text;
    try
    {
      text = getMessages().getMessage(resourceId, null);
    }
    catch (MissingResourceException mre)
    {
      return "(Internal Error) Message " + resourceId + " not found." + (argument != null ? " " + argument : "");
    }
    return MessageFormat.format(text, new Object[] { argument != null ? argument : "" });
  }
  
  private static synchronized UtilLocalMessages getMessages()
  {
    if (messages == null)
    {
      UtilLocalMessages local = new UtilLocalMessages();
      local.setBundle(ResourceBundle.getBundle("adobe.sqlserverutil.UtilLocal"));
      messages = local;
    }
    return messages;
  }
}
