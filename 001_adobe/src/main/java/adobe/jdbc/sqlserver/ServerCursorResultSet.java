/*
 * Reads rows from a server cursor through a TdsTokenReader, and reports its cursor type as 2. Rows
 * arrive one at a time: fetchRow calls advanceCursor, which asks the token reader for the next row
 * and closes the cursor once there are none left. The closed flag keeps the close work from
 * running twice. reset clears that flag along with the token reader, so setTdsCommand must be
 * called again before reuse. When the trace logger has debug or trace enabled, closing and
 * fetching are wrapped in entry and exit log records.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsTokenReader;
import adobe.jdbc.sqlserverbase.ResultColumnBase;
import adobe.sqlserverutil.logging.TraceLogger;

import java.sql.SQLException;

import adobe.jdbc.sqlserverbase.BaseData;
import adobe.jdbc.sqlserverbase.ParsedStatement;
public class ServerCursorResultSet
  extends ResultColumnBase
{
  private static String footprint = "$Revision: #7 $";
  TdsTokenReader tdsCommand;
  boolean closed;
  
  @Override
  public void reset()
  {
    super.reset();
    this.closed = false;
    this.tdsCommand = null;
  }
  
  public void setTdsCommand(TdsTokenReader tdsCommand)
  {
    this.tdsCommand = tdsCommand;
  }
  
  public void closeCursor()
    throws SQLException
  {
    // Consumes pending tokens before releasing column handles. closed is set only if both steps
    // succeed, so after a failure it stays false.
    this.tdsCommand.processPending(this.context);
    this.tdsCommand.releaseColumnHandles();
    this.closed = true;
  }
  
  public void closeInternal()
    throws SQLException
  {
    // Without debug logging, the cursor is closed directly. Otherwise a hash of the statement's
    // SQL goes into the log record, or 0 when there is no statement info or no SQL.
    TraceLogger logger = this.tdsCommand.conn.baseConnection.getTraceLogger();
    if (!logger.isDebugEnabled())
    {
      closeCursor();
      return;
    }
    String sql = null;
    int sqlId = 0;
    
    ParsedStatement statementInfo = super.statement.getStatementInfo();
    if (null != statementInfo)
    {
      sql = statementInfo.getSql();
      sqlId = null != sql ? sql.hashCode() : 0;
    }
    logger.enter().with("connId", Integer.valueOf(this.connection.hashCode())).with("stmtId", Integer.valueOf(super.statement.hashCode())).with("sql", sql).with("sqlId", Integer.valueOf(sqlId)).with("rsId", Integer.valueOf(hashCode())).with("isClosed", this.closed).with("cursPosition", Integer.valueOf(this.cursorPosition)).debug("SQLServerImplResultSet.internalClose");
    
    // success is set only after closeCursor returns, so the exit record shows false when it threw.
    boolean success = false;
    try
    {
      closeCursor();
      success = true;
    }
    finally
    {
      logger.exit().with("connId", Integer.valueOf(this.connection.hashCode())).with("stmtId", Integer.valueOf(super.statement.hashCode())).with("sql", sql).with("sqlId", Integer.valueOf(sqlId)).with("rsId", Integer.valueOf(hashCode())).with("success", success).with("isClosed", this.closed).with("cursPosition", Integer.valueOf(this.cursorPosition)).debug("SQLServerImplResultSet.internalClose");
    }
  }
  
  @Override
  public void close()
    throws SQLException
  {
    // The close work runs only while the cursor is open. reset() follows on every call that gets
    // this far, clearing closed and the token reader.
    if (!this.closed) {
      closeInternal();
    }
    reset();
  }
  
  @Override
  public void dispose()
    throws SQLException
  {
    // Only resets state. Unlike close, it never calls closeInternal.
    reset();
  }
  
  @Override
  public int getCursorType()
  {
    return 2;
  }
  
  public boolean advanceCursor()
    throws SQLException
  {
    // Once closed, returns false without touching the token reader. Reaching the last row closes
    // the cursor, so the next call also returns false.
    if (!this.closed)
    {
      if (this.tdsCommand.readRow(this.context)) {
        return true;
      }
      closeInternal();
    }
    return false;
  }
  
  @Override
  public boolean fetchRow(int ordinal)
    throws SQLException
  {
    // ordinal is used only in the trace record, and each call moves forward exactly one row.
    TraceLogger logger = this.tdsCommand.conn.baseConnection.getTraceLogger();
    if (logger.isTraceEnabled()) {
      return fetchRowLogged(ordinal, logger);
    }
    return advanceCursor();
  }
  
  public boolean fetchRowLogged(int ordinal, TraceLogger logger)
    throws SQLException
  {
    int sqlId = 0;
    
    ParsedStatement statementInfo = super.statement.getStatementInfo();
    if (null != statementInfo)
    {
      String sql = statementInfo.getSql();
      sqlId = null != sql ? sql.hashCode() : 0;
    }
    logger.enter().with("connId", Integer.valueOf(this.connection.hashCode())).with("stmtId", Integer.valueOf(super.statement.hashCode())).with("sqlId", Integer.valueOf(sqlId)).with("rsId", Integer.valueOf(hashCode())).with("ordinal", Integer.valueOf(ordinal)).with("isClosed", this.closed).with("cursPosition", Integer.valueOf(this.cursorPosition)).trace("SQLServerImplResultSet.fetchAtPosition");
    
    boolean success = false;
    int result = 0;
    try
    {
      boolean hasRow = advanceCursor();
      // result mirrors hasRow as 1 or 0 for the exit record, and stays 0 if advanceCursor throws.
      result = hasRow ? 1 : 0;
      success = true;
      return hasRow;
    }
    finally
    {
      logger.exit().with("connId", Integer.valueOf(this.connection.hashCode())).with("stmtId", Integer.valueOf(super.statement.hashCode())).with("sqlId", Integer.valueOf(sqlId)).with("rsId", Integer.valueOf(hashCode())).with("success", success).with("result", Integer.valueOf(result)).with("ordinal", Integer.valueOf(ordinal)).with("isClosed", this.closed).with("cursPosition", Integer.valueOf(this.cursorPosition)).trace("SQLServerImplResultSet.fetchAtPosition");
    }
  }
  
  @Override
  public BaseData getColumnValue(int row, int column)
    throws SQLException
  {
    ColumnMetaResult columnMetaResult = this.tdsCommand.getColumnAt(row, column);
    // A column that carries a cursor returns the value holder of its cursor source's key store
    // instead of its own.
    if (columnMetaResult.hasCursor())
    {
      return columnMetaResult.getCursorSource().getKeyStore().valueHolder;
    }
    return columnMetaResult.valueHolder;
  }
  
  @Override
  protected int getRowCount()
    throws SQLException
  {
    return super.getRowCount();
  }
}
