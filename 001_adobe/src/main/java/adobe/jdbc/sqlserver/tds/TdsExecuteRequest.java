/*
 * Sends whatever the packet writer already holds: it begins the request with the timeout and
 * flushes. Unlike the other request types shown, it neither acquires the connection nor allocates
 * a reader buffer.
 */
package adobe.jdbc.sqlserver.tds;

import adobe.jdbc.sqlserver.SQLServerImplStatement;
import adobe.jdbc.sqlserver.TdsPacketReader;
import adobe.jdbc.sqlserver.TdsPacketWriter;
import adobe.sqlserverutil.BufferException;

import java.sql.SQLException;

public final class TdsExecuteRequest extends TdsTokenReader {
  private static String footprint = "$Revision: #3 $";

  public TdsExecuteRequest(TdsChannel cIn, TdsPacketReader rin, TdsPacketWriter win) {
    super(cIn, rin, win, 6);
  }

  @Override
  public void execute(SQLServerImplStatement in) throws SQLException {

    try {
      this.conn.beginRequest(this.timeoutSeconds);
      this.tdsWriter.flush();
    } catch (BufferException e) {
      throw this.conn.exceptionFactory.translateException(e);
    }
  }
}
