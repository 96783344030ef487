/*
 * Sends a stored SQL text as a batch and prepares to read the reply. executeFmtOnly must come
 * first because it only stores the text. execute then writes that text without a length prefix and
 * flushes it, all while holding the connection lock. The reader buffer is allocated after the lock
 * is released.
 */
package adobe.jdbc.sqlserver.tds;

import adobe.jdbc.sqlserver.SQLServerImplStatement;
import adobe.jdbc.sqlserver.TdsPacketReader;
import adobe.jdbc.sqlserver.TdsPacketWriter;
import adobe.sqlserverutil.BufferException;

import java.sql.SQLException;

public final class SqlBatchRequest extends TdsTokenReader {
  private static String footprint = "$Revision: #4 $";

  private String sqlText;

  public SqlBatchRequest(TdsChannel cIn, TdsPacketReader rin, TdsPacketWriter win) {
    super(cIn, rin, win, 1);
  }

  public void executeFmtOnly(String sql) {

    sqlText = sql;
  }

  @Override
  public void execute(SQLServerImplStatement s) throws SQLException {

    try {

      synchronized (conn) {
        // A set command flag stops the send: results are drained if rows have ended inside an
        // active transaction, both flags are reset, and error 6078 with state HY008 is thrown
        // before anything is written.
        if (s != null && s.getCommandFlag() == true) {
          if (endOfRows && session.transaction.isActive()) {
            this.drainAllResults(conn.warnings);
          }
          s.setCancelled(false);
          s.setCommandFlag(false);
          throw conn.exceptionFactory.createException(6078, "HY008");
        }

        this.acquireConnection();
        this.conn.beginRequest(this.timeoutSeconds);

        this.tdsWriter.writeCharsNoLen(this.sqlText);

        this.tdsWriter.flush();

        // setCancelled(true) is called only after the text has been flushed.
        if (s != null) {
          s.setCancelled(true);
        }
      }

      this.tdsReader.allocateBuffer();
    } catch (BufferException e) {
      throw this.conn.exceptionFactory.translateException(e);
    } catch (Error e2) {
      this.conn.getReader().close();
      throw e2;
    }
  }

}
