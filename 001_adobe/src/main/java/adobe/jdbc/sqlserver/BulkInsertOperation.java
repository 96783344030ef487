/*
 * Streams rows from a bulk data source into a SQL Server table over the connection's TDS channel.
 * executeBulkLoad runs the whole load. It fetches column metadata when none was set, maps source
 * columns onto table columns and builds an INSERT BULK statement. It then calls loadRows once per
 * batch until the source runs out or a row cap is reached. loadRows sends the statement, writes
 * rows through a BulkRowWriter, and rolls the packet writer back to its saved position when a row
 * fails. Row counts, error counts, options and limits come from the base class and carry across
 * batches.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.cellencryption.CekTable;
import adobe.jdbc.sqlserver.tds.BulkRowWriter;
import adobe.jdbc.sqlserver.tds.SqlBatchRequest;
import adobe.jdbc.sqlserver.tds.TdsChannel;
import adobe.jdbc.sqlserverbase.BulkDataReader;
import adobe.jdbc.sqlserverbase.BulkLoadBase;
import adobe.jdbc.sqlserverbase.EscapeNodeRef;

import java.sql.SQLException;

import adobe.jdbc.sqlserverbase.ExceptionGenerator;
/**
 * The two constructors differ only in whether an owning statement is kept. fromOwner decides
 * whether row errors go to that statement's batch errors or to this object's own logging and
 * tolerance count.
 */
public class BulkInsertOperation
  extends BulkLoadBase
{
  private static String footprint = "$Revision: #4 $";
  private SQLServerImplConnection connection;
  private ExceptionGenerator errors;
  private TdsChannel tdsChannel;
  private TdsPacketReader tdsReader;
  private TdsPacketWriter tdsWriter;
  private SQLServerImplStatement owner;
  private ColumnMetaResult[] columns;
  private ColumnMetaResult[] bulkColumns;
  /**
   * Holds one entry per table column: the column's index when it receives source data, or -1 when
   * it is skipped. buildInsertStatement leaves -1 columns out of the column list.
   */
  private int[] columnMap;
  private CekTable cekTable;
  boolean fromOwner;
  SqlBatchRequest sqlRequest;
  BulkRowWriter bulkWriter;
  /**
   * When set, character columns are declared in the INSERT BULK column list as nvarchar,
   * nvarchar(max) or ntext instead of by their own type names. The flag is also handed to the
   * BulkRowWriter.
   */
  protected boolean useNvarchar;
  
  public BulkInsertOperation(SQLServerImplConnection connection)
  {
    super(connection.connection);
    this.connection = connection;
    this.owner = null;
    this.errors = this.connection.exceptionFactory;
    this.tdsChannel = this.connection.tdsChannel;
    this.tdsReader = this.tdsChannel.getReader();
    this.tdsWriter = this.tdsChannel.getWriter();
    this.fromOwner = false;
    this.sqlRequest = null;
    this.useNvarchar = false;
    // useNvarchar turns on only when the TDS version is at least 3, the server is not Azure Data
    // Warehouse, and stringInputType is 0. Otherwise it stays false.
    if ((this.tdsChannel.getTdsVersion() >= 3) && (!this.connection.isAzureDataWarehouse())) {
      this.useNvarchar = (this.connection.stringInputType == 0);
    }
  }
  
  public BulkInsertOperation(SQLServerImplStatement owner)
  {
    // The statement's connection is reached through an EscapeNodeRef cast and then cast to the
    // implementation connection, so owner must support both casts.
    super(((EscapeNodeRef)owner).connection.connection);
    this.owner = owner;
    this.connection = ((SQLServerImplConnection)((EscapeNodeRef)owner).connection);
    this.errors = this.connection.exceptionFactory;
    this.tdsChannel = this.connection.tdsChannel;
    this.tdsReader = this.tdsChannel.getReader();
    this.tdsWriter = this.tdsChannel.getWriter();
    this.fromOwner = true;
    this.sqlRequest = null;
    this.useNvarchar = false;
    if ((this.tdsChannel.getTdsVersion() >= 3) && (!this.connection.isAzureDataWarehouse())) {
      this.useNvarchar = (this.connection.stringInputType == 0);
    }
  }
  
  public void setColumns(ColumnMetaResult[] columns)
  {
    this.columns = columns;
  }
  
  /**
   * Sets the CEK table that executeBulkLoad passes to the BulkRowWriter. reset clears it together
   * with columns.
   */
  final void setConnectionInfo(CekTable cekTable)
  {
    this.cekTable = cekTable;
  }
  
  /**
   * Fills columnMap and bulkColumns for the first min(source columns, table columns) table
   * columns, then sets the remaining entries to -1. For example, a 3-column source and a 5-column
   * table map indices 0 to 2 and set entries 3 and 4 to -1. Auto-increment columns are handled
   * apart from the rest.
   */
  private final void mapColumns()
    throws SQLException
  {
    this.columnMap = new int[this.columns.length];
    this.bulkColumns = new ColumnMetaResult[this.columns.length];
    int i = 0;
    int sourceCount = this.source.getColumnCount();
    int mapped = sourceCount < this.columns.length ? sourceCount : this.columns.length;
    for (int col = 0; i < mapped; col++)
    {
      ColumnMetaResult column = this.columns[col];
      if (column.isAutoIncrement())
      {
        if (this.fromOwner)
        {
          if (sourceCount == this.columns.length)
          {
            this.columnMap[i] = i;
            this.bulkColumns[i] = column;
          }
          else
          {
            this.columnMap[i] = i;
            // The counts differ, so the auto-increment column is passed over and the next table
            // column fills this slot. col is advanced so the loop does not visit that column
            // again.
            this.bulkColumns[i] = this.columns[(++col)];
          }
        }
        else if (!hasOption(1))
        {
          // With -1 this slot is skipped and bulkColumns[i] stays null. buildInsertStatement
          // checks columnMap before it reads the column.
          this.columnMap[i] = -1;
        }
        else
        {
          this.columnMap[i] = i;
          this.bulkColumns[i] = column;
        }
      }
      else
      {
        this.columnMap[i] = i;
        this.bulkColumns[i] = column;
      }
      i++;
    }
    // Table columns beyond the source's column count get no data. i carries on from mapped, so
    // these fill the tail of columnMap.
    for (; mapped < this.columns.length; mapped++)
    {
      this.columnMap[i] = -1;
      i++;
    }
  }
  
  /**
   * Sends one INSERT BULK batch. It runs the statement through initRequest, switches the packet
   * type, and writes rows until rowLimit rows succeed or the reader runs out. The reader must
   * already sit on a row. Returns whether a row remains, and adds the writer's row count to
   * rowsSent[0] even when an exception ends the batch.
   */
  private final boolean loadRows(BulkDataReader reader, String sql, long rowLimit, long[] rowsSent)
    throws SQLException
  {
    boolean hasMore = true;
    int rowsInBatch = 0;int savedBufferPos = 0;int savedBytesInPacket = 0;int savedHeaderPos = 0;int savedPacketNumber = 0;int savedChunkIndex = 0;
    // A limit of 0 means no cap, so it becomes Integer.MAX_VALUE.
    if (rowLimit == 0L) {
      rowLimit = 2147483647L;
    }
    initRequest(sql);
    this.tdsChannel.setPacketType(7);
    this.bulkWriter.begin();
    try
    {
      while ((rowsInBatch < rowLimit) && hasMore)
      {
        // rowCount counts every attempted row, failed ones included. executeBulkLoad uses it for
        // the maxRows cap.
        this.rowCount += 1L;
        try
        {
          // Writer position is saved so that a failed row can be rolled back
          savedBufferPos = this.tdsWriter.bufferPos;
          savedBytesInPacket = this.tdsWriter.bytesInPacket;
          savedHeaderPos = this.tdsWriter.headerPos;
          savedPacketNumber = this.tdsWriter.packetNumber;
          savedChunkIndex = this.tdsWriter.chunkIndex;
          this.bulkWriter.writeRow();
          rowsInBatch++;
        }
        catch (SQLException e)
        {
          // Restoring the five writer fields discards the partly written row, so the batch
          // continues from the end of the last good row.
          this.tdsWriter.bufferPos = savedBufferPos;
          this.tdsWriter.bytesInPacket = savedBytesInPacket;
          this.tdsWriter.headerPos = savedHeaderPos;
          this.tdsWriter.packetNumber = savedPacketNumber;
          this.tdsWriter.chunkIndex = savedChunkIndex;
          // Statement-owned loads record the error on the statement and carry on with no tolerance
          // check.
          if (this.fromOwner) {
            this.owner.addBatchError(e);
          } else {
            // Failed row numbers are kept only when the source type is 1.
            if (reader.getSourceType() == 1) {
              this.failedRows.add(new Long(reader.getRowNumber()));
            }
            logError(e);
            this.errorCount += 1L;
            // A tolerance of -1 means unlimited errors. Otherwise the load stops once errors
            // exceed the tolerance: with a tolerance of 2, the third failed row throws.
            if ((this.errorTolerance != -1L) && (this.errorCount > this.errorTolerance))
            {
              log("Error tolerance limit exceeded.\n", null);
              
              throw new SQLException("Bulk load operation terminated with errors.", "HY000");
            }
          }
        }
        try
        {
          // A failure while advancing the reader also rolls back the writer, but it always ends
          // the batch by rethrowing.
          hasMore = reader.next();
        }
        catch (SQLException e)
        {
          this.tdsWriter.bufferPos = savedBufferPos;
          this.tdsWriter.bytesInPacket = savedBytesInPacket;
          this.tdsWriter.headerPos = savedHeaderPos;
          this.tdsWriter.packetNumber = savedPacketNumber;
          this.tdsWriter.chunkIndex = savedChunkIndex;
          if (!this.fromOwner)
          {
            if (reader.getSourceType() == 1) {
              this.failedRows.add(new Long(reader.getRowNumber()));
            }
            logError(e);
          }
          throw e;
        }
      }
    }
    catch (SQLException e)
    {
      throw e;
    }
    finally
    {
      // bulkWriter.end() runs on both success and failure, and the rows it reports are added to
      // rowsSent either way.
      this.bulkWriter.end();
      rowsSent[0] += (long)this.bulkWriter.getRowsWritten();
    }
    return hasMore;
  }
  
  /**
   * Returns the total rows sent across all batches, or 0 when the source has no first row. A
   * positive timeout temporarily replaces the socket read timeout, and the finally block restores
   * it. Failures while getting or setting the timeout are ignored.
   */
  @Override
  protected long executeBulkLoad()
    throws SQLException
  {
    long[] rowsSent = new long[1];
    int savedSoTimeout = 0;
    if (this.timeout > 0L) {
      try
      {
        savedSoTimeout = this.connection.getSocket().getSoTimeout();
        // The timeout is in seconds and the socket takes milliseconds, so 30 becomes 30000.
        this.connection.getSocket().setSoTimeout((int)this.timeout * 1000);
      }
      catch (Exception ignored) {}
    }
    try
    {
      // Without preset columns, metadata for every column of the table is fetched. A null type
      // list raises error 6167.
      if (this.columns == null)
      {
        TypeInfoHolder typeInfo = this.connection.getColumnMetadata(this.tableName, "*");
        this.columns = typeInfo.getTypes();
        if (this.columns == null) {
          throw this.baseConnection.getExceptions().createException(6167);
        }
        this.cekTable = typeInfo.getConnectionInfo();
      }
      // Moves to the first row, because loadRows expects the reader already positioned on a row.
      if (!this.source.next()) {
        return 0L;
      }
      mapColumns();
      this.bulkWriter = new BulkRowWriter(this.tdsChannel, this.tdsReader, this.tdsWriter, this.source, this.tableName, this.bulkColumns, this.columnMap, this.warnings, this.useNvarchar, this.cekTable);
      String sql = buildInsertStatement(this.tableName);
      int i = 1;
      this.rowCount = 0L;
      for (;;)
      {
        // Each pass sends one INSERT BULK batch. With maxRows set, the batch is capped at the rows
        // remaining. For example, batchSize 1000, maxRows 2500 and rowCount 2000 give 500. A
        // batchSize of 0 (no limit) gives the 500 alone.
        long batchLimit = this.batchSize;
        if (this.maxRows > 0L) {
          batchLimit = this.batchSize == 0L ? this.maxRows - this.rowCount : Math.min(this.batchSize, (int)(this.maxRows - this.rowCount));
        }
        boolean hasMore = loadRows(this.source, sql, batchLimit, rowsSent);
        // If rows remain but maxRows is used up, error 6173 is logged and added as a warning, and
        // its message is printed to both standard streams. The load then returns the rows sent so
        // far instead of throwing.
        if (hasMore && (this.maxRows > 0L) && (this.maxRows - this.rowCount <= 0L))
        {
          SQLException limitReached = this.baseConnection.getExceptions().createException(6173);
          logError(limitReached);
          
          this.warnings.addSqlException(limitReached);
          
          System.out.println(this.warnings.getLastWarnings().getMessage());
          
          System.err.println(this.warnings.getLastWarnings().getMessage());
        }
        else if (hasMore)
        {
          continue;
        }
        return rowsSent[0];
      }
    }
    catch (SQLException e)
    {
      this.tdsWriter.reset();
      // A message containing SOCKETTIMEOUT becomes error 6161 with SQLState HYT00, and a
      // ParserError state becomes HY000. Other errors are rethrown unchanged after the writer
      // reset.
      if (String.valueOf(e.getMessage()).indexOf("SOCKETTIMEOUT") != -1) {
        throw this.baseConnection.getExceptions().createException(6161, "HYT00");
      }
      String sqlState = e.getSQLState();
      if ((sqlState != null) && (sqlState.equals("ParserError"))) {
        throw new SQLException(e.getMessage(), "HY000");
      }
      throw e;
    }
    finally
    {
      this.rowsLoaded = rowsSent[0];
      // For Azure Data Warehouse, rowsLoaded is set to 1 whatever number of rows was sent.
      if (this.connection.isAzureDataWarehouse()) {
        this.rowsLoaded = 1L;
      }
      if (this.timeout > 0L) {
        try
        {
          this.connection.getSocket().setSoTimeout(savedSoTimeout);
        }
        catch (Exception ignored) {}
      }
    }
  }
  
  /**
   * Also drops the column metadata and CEK table, so the next load fetches them again for its own
   * table.
   */
  @Override
  public void reset()
  {
    super.reset();
    this.columns = null;
    this.cekTable = null;
  }
  
  /**
   * True only when every bit of option is set in options. With options 18, hasOption(2) and
   * hasOption(16) are true and hasOption(64) is false.
   */
  private final boolean hasOption(int option)
  {
    return option == (option & this.options);
  }
  
  /**
   * Builds the INSERT BULK text. It writes the table name, then each mapped column as [name] and
   * type, with an optional size and COLLATE, then a with clause for options 16, 2, 64 and 32.
   * Column and table names are inserted as given.
   */
  private final String buildInsertStatement(String table)
  {
    StringBuilder builder = new StringBuilder();
    builder.append("INSERT BULK ");
    builder.append(table);
    builder.append('(');
    // first stays 1 until a column is written, so the separator goes before every column but the
    // first.
    int first = 1;
    for (int col = 0; col < this.bulkColumns.length; col++)
    {
      ColumnMetaResult column = this.bulkColumns[col];
      if (this.columnMap[col] != -1)
      {
        if (first == 0) {
          builder.append(", ");
        }
        builder.append('[');
        builder.append(column.columnName);
        builder.append(']');
        builder.append(' ');
        // The first switch picks the type name and the second appends the size, so both switches
        // must agree on which types get a length.
        switch (column.jdbcType)
        {
        case -89: 
        case -81: 
          if (this.useNvarchar)
          {
            // Above 4000 the column becomes nvarchar(max), and the second switch then adds no
            // length for it.
            if (column.precision > 4000) {
              builder.append("nvarchar(max)");
            } else {
              builder.append("nvarchar");
            }
          }
          else {
            builder.append(column.typeName);
          }
          break;
        case 35: 
          if (this.useNvarchar)
          {
            if (column.precision != 65535) {
              builder.append("ntext");
            } else {
              builder.append("nvarchar(max)");
            }
          }
          else {
            builder.append(column.typeName);
          }
          break;
        case 36: 
        case 98: 
          builder.append("varchar");
          break;
        case 40: 
        case 41: 
        case 42: 
        case 43: 
          if (this.tdsChannel.getTdsVersion() <= 3) {
            builder.append("nvarchar");
          } else {
            builder.append(column.typeName);
          }
          break;
        default: 
          // Other types use the server type name. sysname is written as nvarchar and any "
          // identity" suffix is cut off, so "int identity" becomes "int".
          String typeName = column.typeName;
          if (typeName.equals("sysname")) {
            typeName = "nvarchar";
          }
          int identityPos = typeName.indexOf(" identity");
          if (identityPos > 0) {
            typeName = typeName.substring(0, identityPos);
          }
          builder.append(typeName);
        }
        switch (column.jdbcType)
        {
        case -91: 
          // Precision 65535 is written with no length.
          if (column.precision != 65535)
          {
            builder.append('(');
            builder.append(column.precision);
            builder.append(')');
          }
          break;
        case -89: 
          if ((column.precision != 65535) && ((!this.useNvarchar) || (column.precision <= 4000)))
          {
            builder.append('(');
            builder.append(column.precision);
            builder.append(')');
          }
          break;
        case -83: 
          builder.append('(');
          builder.append(column.precision);
          builder.append(')');
          break;
        case -81: 
          if ((this.useNvarchar) && (column.precision > 4000)) {
            break;
          }
          builder.append('(');
          builder.append(column.precision);
          builder.append(')');
          break;
        case -25: 
          if (column.precision != 65535)
          {
            builder.append('(');
            // The precision counts characters, so nvarchar(100) is declared (100). Precision
            // 65535 gets no length.
            builder.append(column.precision);
            builder.append(')');
          }
          break;
        case -17: 
          builder.append('(');
          builder.append(column.precision);
          builder.append(')');
          break;
        case 36: 
        case 98: 
          builder.append('(');
          // These types always get a fixed length of 8000, whatever their precision.
          builder.append(8000);
          builder.append(')');
          break;
        case 40: 
        case 41: 
        case 42: 
        case 43: 
          if (this.tdsChannel.getTdsVersion() <= 3)
          {
            builder.append('(');
            builder.append(column.precision);
            builder.append(')');
          }
          break;
        case 106: 
        case 108: 
          // These types take both precision and scale, for example (18,4).
          builder.append('(');
          builder.append(column.precision);
          builder.append(',');
          builder.append(column.scale);
          builder.append(')');
          break;
        default: 
          break;
        }
        // The collationName field (from sp_tablecollations) supplies the COLLATE value.
        if ((column.collationName != null) && (column.jdbcType != -91) && (column.jdbcType != 34))
        {
          builder.append(" COLLATE ");
          builder.append(column.collationName);
        }
        first = 0;
      }
    }
    builder.append(')');
    // Each set option adds one keyword, and needsComma puts ", " between them. Options 16 and 32
    // give " with (CHECK_CONSTRAINTS, FIRE_TRIGGERS)".
    if ((hasOption(16)) || (hasOption(2)) || 
      (hasOption(64)) || (hasOption(32)))
    {
      int needsComma = 0;
      
      builder.append(" with (");
      if (hasOption(16))
      {
        builder.append("CHECK_CONSTRAINTS");
        needsComma = 1;
      }
      if (hasOption(2))
      {
        if (needsComma != 0) {
          builder.append(", ");
        }
        builder.append("TABLOCK");
        needsComma = 1;
      }
      if (hasOption(64))
      {
        if (needsComma != 0) {
          builder.append(", ");
        }
        builder.append("KEEP_NULLS");
        needsComma = 1;
      }
      if (hasOption(32))
      {
        if (needsComma != 0) {
          builder.append(", ");
        }
        builder.append("FIRE_TRIGGERS");
      }
      builder.append(")");
    }
    return builder.toString();
  }
  
  /**
   * Creates the batch request once and reuses it for later batches. It then executes the INSERT
   * BULK statement and processes the reply tokens before loadRows starts writing rows.
   */
  private final void initRequest(String sql)
    throws SQLException
  {
    if (this.sqlRequest == null) {
      this.sqlRequest = new SqlBatchRequest(this.tdsChannel, this.tdsReader, this.tdsWriter);
    }
    this.sqlRequest.executeFmtOnly(sql);
    this.sqlRequest.execute(null);
    this.sqlRequest.processTokenLoop(3, this.warnings);
  }
}
