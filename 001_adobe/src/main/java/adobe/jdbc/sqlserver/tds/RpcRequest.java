/*
 * Sends a request whose body is a little-endian short 1, then a little-endian short byte count,
 * then those bytes, and then reads the reply tokens. Both public senders follow the same path:
 * acquire the connection, begin the request with the timeout, write the body, call execute, then
 * run the token loop. BufferException is translated into an SQLException.
 */
package adobe.jdbc.sqlserver.tds;

import adobe.jdbc.sqlserver.SQLServerImplStatement;
import adobe.jdbc.sqlserver.TdsPacketReader;
import adobe.jdbc.sqlserver.TdsPacketWriter;
import adobe.jdbc.sqlserverbase.WarningCollector;
import adobe.sqlserverutil.BufferException;

import java.sql.SQLException;

public final class RpcRequest extends TdsTokenReader {
  private static String footprint = "$Revision: #3 $";

  WarningCollector warnings;

  public RpcRequest(TdsChannel cIn, TdsPacketReader rin, TdsPacketWriter win) {
    super(cIn, rin, win, 14);
  }

  /**
   * The count is written as a short, so the array length is carried in two bytes; the method
   * returns 0 whenever no exception is thrown.
   */
  public int sendWithBytes(byte b[]) throws SQLException {
    try {
      this.acquireConnection();
      this.conn.beginRequest(this.timeoutSeconds);

      this.tdsWriter.writeShortLE(1);
      this.tdsWriter.writeShortLE(b.length);
      this.tdsWriter.writeBytes(b);
      this.execute((SQLServerImplStatement) null);
      this.processTokenLoop(3, this.warnings);
      return 0;
    } catch (BufferException e) {
      throw this.conn.exceptionFactory.translateException(e);
    }
  }

  /**
   * Follows the same sequence as sendWithBytes, but writes a zero byte count and no payload.
   */
  public int readColumnsAndRows() throws SQLException {
    try {
      this.acquireConnection();
      this.conn.beginRequest(this.timeoutSeconds);

      this.tdsWriter.writeShortLE(1);
      this.tdsWriter.writeShortLE(0);
      this.execute((SQLServerImplStatement) null);
      this.processTokenLoop(3, this.warnings);
      return 0;
    } catch (BufferException e) {
      throw this.conn.exceptionFactory.translateException(e);
    }
  }

  /**
   * Flushes the written request before allocating the reader buffer, so the reply is read only
   * after the whole request is sent. On an Error, the connection's reader is closed before
   * rethrowing. The statement argument is not used.
   */
  @Override
  public void execute(SQLServerImplStatement in) throws SQLException {

    try {
      this.tdsWriter.flush();
      this.tdsReader.allocateBuffer();
    } catch (BufferException e) {
      throw this.conn.exceptionFactory.translateException(e);
    } catch (Error e1) {
      this.conn.getReader().close();
      throw e1;
    }
  }
}
