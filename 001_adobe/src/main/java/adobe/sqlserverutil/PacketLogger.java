package adobe.sqlserverutil;

import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs the packets a connection sends and receives, at FINEST on the logger of this class.
 */
public final class PacketLogger
{
  private static String footprint = "$Revision: #1 $";
  private static final Logger logger = Logger.getLogger(PacketLogger.class.getName());
  
  private PacketLogger() {}
  
  /**
   * position is the offset in the packet buffer; sending tells the direction.
   */
  public static void log(Socket socket, int position, String title, boolean sending)
  {
    if (!logger.isLoggable(Level.FINEST)) {
      return;
    }
    String local = socket != null ? String.valueOf(socket.getLocalSocketAddress()) : "?";
    String remote = socket != null ? String.valueOf(socket.getRemoteSocketAddress()) : "?";
    logger.log(Level.FINEST, title + (sending ? ": " + local + " -> " + remote : ": " + remote + " -> " + local) + " at offset " + position);
  }
}
