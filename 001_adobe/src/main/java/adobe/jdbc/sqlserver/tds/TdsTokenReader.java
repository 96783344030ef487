/*
 * Consumes the token stream of a TDS reply on a shared TdsChannel. readTokenByte fetches each
 * token byte, and readTokens, processTokenLoop and readRow pass it to readToken, which handles
 * metadata, rows and DONE tokens differently depending on the phase field. COLMETADATA and
 * ALTMETADATA are parsed by readColMetadata into ColumnMetaResult arrays keyed by compute id, and
 * setColumnType picks a value holder for each column. readRow then positions on each row, and
 * getColumnAt lets those holders consume the column bytes in order. setColumnValue and readData
 * decode single values of a TDS type into a parameter or value sink, reading either from the
 * stream or from an already decrypted buffer. Errors from ERROR tokens and DONE statuses are
 * chained into pendingError and thrown once the loop ends, while ENVCHANGE tokens update the
 * channel's transaction, collation, catalog and packet size, or move the command to a routed
 * server.
 */
package adobe.jdbc.sqlserver.tds;

import adobe.jdbc.sqlserver.SQLServerImplConnection;
import adobe.jdbc.sqlserver.ImageData;
import adobe.jdbc.sqlserver.SQLServerImplStatement;
import adobe.jdbc.sqlserver.RowValueProvider;
import adobe.jdbc.sqlserver.FixedBytes8Data;
import adobe.jdbc.sqlserver.FixedCharData;
import adobe.jdbc.sqlserver.VarCharData;
import adobe.jdbc.sqlserver.StreamedCharData;
import adobe.jdbc.sqlserver.RealData;
import adobe.jdbc.sqlserver.NullableRealData;
import adobe.jdbc.sqlserver.FixedBytesData;
import adobe.jdbc.sqlserver.NullableSmallDateTimeData;
import adobe.jdbc.sqlserver.ShortData;
import adobe.jdbc.sqlserver.VarIntegerData;
import adobe.jdbc.sqlserver.IntData2;
import adobe.jdbc.sqlserver.LobCharData;
import adobe.jdbc.sqlserver.SqlServerTimeData;
import adobe.jdbc.sqlserver.SqlServerByteData;
import adobe.jdbc.sqlserver.SqlServerNullableByteData;
import adobe.jdbc.sqlserver.SqlServerGuidData;
import adobe.jdbc.sqlserver.SqlServerVarBinaryData;
import adobe.jdbc.sqlserver.SqlServerPlpData;
import adobe.jdbc.sqlserver.SqlServerCharData;
import adobe.jdbc.sqlserver.CodecStreamedData;
import adobe.jdbc.sqlserver.Datetime8Data;
import adobe.jdbc.sqlserver.NonVariantData;
import adobe.jdbc.sqlserver.OffsetDateTimeData;
import adobe.jdbc.sqlserver.DecimalData;
import adobe.jdbc.sqlserver.DoubleData;
import adobe.jdbc.sqlserver.FloatData2;
import adobe.jdbc.sqlserver.FixedCharData2;
import adobe.jdbc.sqlserver.CharData;
import adobe.jdbc.sqlserver.VariantData;
import adobe.jdbc.sqlserver.FloatData;
import adobe.jdbc.sqlserver.DateOnlyData;
import adobe.jdbc.sqlserver.ScaledDateTimeData;
import adobe.jdbc.sqlserver.NullableBitData;
import adobe.jdbc.sqlserver.ByteData;
import adobe.jdbc.sqlserver.IntData;
import adobe.jdbc.sqlserver.SqlVariantData;
import adobe.jdbc.sqlserver.LongStringData;
import adobe.jdbc.sqlserver.VarMoneyData;
import adobe.jdbc.sqlserver.VarBytesData;
import adobe.jdbc.sqlserver.BigIntData;
import adobe.jdbc.sqlserver.cellencryption.CekTable;
import adobe.jdbc.sqlserver.cellencryption.CekValueSet;
import adobe.jdbc.sqlserver.cellencryption.ColumnEncryptionKeyInfo;
import adobe.jdbc.sqlserver.cellencryption.CekDecryptor;
import adobe.jdbc.sqlserverbase.ColumnDescriptor;
import adobe.jdbc.sqlserverbase.NullDriverFactory;
import adobe.jdbc.sqlserverbase.ConnectionContext;
import adobe.jdbc.sqlserverbase.ParameterInfo;
import adobe.jdbc.sqlserverbase.DateTimeValue;
import adobe.jdbc.sqlserverbase.WarningCollector;
import adobe.sqlserverutil.Codec;
import adobe.sqlserverutil.IndexedList;
import adobe.sqlserverutil.BufferException;
import adobe.sqlserverutil.ValueConverter;
import adobe.sqlserverutil.NumericValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.UUID;

import adobe.jdbc.sqlserverbase.ExceptionGenerator;
import adobe.sqlserverutil.Assertions;
import adobe.jdbc.sqlserverbase.LoginProperties;
import adobe.jdbc.sqlserver.TdsPacketReader;
import adobe.jdbc.sqlserver.TdsPacketWriter;
import adobe.jdbc.sqlserver.ColumnMetaResult;
import adobe.jdbc.sqlserverbase.BaseData;
import adobe.jdbc.sqlserver.RowValueWriter;
import adobe.jdbc.sqlserverbase.ColumnDescriptors;
import adobe.sqlserverutil.DataBuffer;
/**
 * Subclasses implement execute to send their request and may override setNullValue and
 * finishProcessing; reading the reply happens here. An instance reads the stream while it is the
 * channel's activeReader/activeCommand pair, and acquireConnection takes that pair over from
 * another command before a new request.
 */
public abstract class TdsTokenReader
{
	private static String footprint = "$Revision: #13 $";

	/**
	 * Decides how readToken and readDone react. Phase 1 stops at a DONE value or after new
	 * metadata. Phase 2, used while reading rows, pushes COLMETADATA, row tokens and some DONE
	 * tokens back so the caller sees them. Phase 3 skips TABNAME, COLINFO and ORDER by length and
	 * skips the rows of each result. Phase 4 reads metadata and continues. Phase 5 is like 3, but
	 * it also stores the DONE value.
	 */
	protected int phase;

	/**
	 * Phase saved by processPending while readRow temporarily runs the loop in phase 2.
	 * processTokenLoop checks it at the end of the data, so that a reply interrupted while
	 * skipping rows from phase 5 still ends in state 3.
	 */
	int savedPhase = 0;

	public TdsChannel conn;

	public boolean endOfRows;

	public TdsSession session;

	protected int timeoutSeconds;

	/**
	 * Progress of the reply. processTokenLoop resets it to 0 for a non-row phase. It becomes 2
	 * when column metadata or a row token is seen, 3 when readDone stores a value in phase 1 or 5,
	 * and 1 (or 3, see savedPhase) when the data runs out. drainAllResults loops until it is 1.
	 */
	protected int state;

	// number of row tokens read for the current result
	protected int pendingRowCount;

	/**
	 * -1 means no value yet. readDone stores here the value that follows a DONE token's status and
	 * command words, and readTokens copies the first one into status[0].
	 */
	protected int returnStatus;

	/**
	 * Holds the four-byte value of the latest RETURNSTATUS token. hasReturnValue records that one
	 * arrived; this class sets it but does not clear it.
	 */
	public int returnValue;

	public boolean hasReturnValue;

	/**
	 * Descriptors of the row set now selected. selectRowSet replaces this field together with
	 * columns, so the two always describe the same result.
	 */
	protected ColumnDescriptors rowSet;

	// column lists keyed by compute id
	protected Hashtable rowSets;

	/**
	 * Metadata of the selected row set, indexed from zero, while getColumn takes 1-based ordinals.
	 * After an ALTROW it points at that compute set until the main set is selected again.
	 */
	public ColumnMetaResult[] columns;

	/**
	 * Parallel to rowSets and filled under the same keys: DEFAULT_KEY for COLMETADATA, and the
	 * compute id for each ALTMETADATA.
	 */
	protected Hashtable columnsByKey;

	/**
	 * Holds one of the four mode values below. readRow uses it to gate row tokens. readingRowsMode
	 * lets ROW and NBCROW through. modeWaitRows marks an ALTROW that was pushed back for
	 * selectRowSetIfOk. modeRowsReady lets that ALTROW through once. modeSkipping pushes the next
	 * row token back and ends the current set.
	 */
	private int readMode;

	private static int readingRowsMode = 0;

	private static int modeWaitRows = 1;

	private static int modeRowsReady = 2;

	private static int modeSkipping = 3;

	/**
	 * Number of columns of the current row already consumed from the stream. getColumnAt and
	 * drainCurrentRow advance it, and readRow resets it to 0 for every new row; a value below
	 * columns.length means unread bytes remain.
	 */
	public int currentColumn;

	/**
	 * ERROR tokens, INFO tokens seen while an error is pending, rejected collation or charset
	 * changes, and DONE error statuses are chained here. The token loops throw the chain only
	 * after they stop reading, so the reply stays aligned.
	 */
	protected SQLException pendingError;

	public TdsPacketReader tdsReader;

	protected TdsPacketWriter tdsWriter;

	/**
	 * Set when readRow meets a token other than a row it can return, or the end of the data.
	 * processPending only skips rows while this is false.
	 */
	private boolean rowsDone;

	/**
	 * Tables from TABNAME tokens, in arrival order. COLINFO refers to an entry by its 1-based
	 * position. readColumnsAndRows clears the list before each result's metadata.
	 */
	protected IndexedList columnMetaList;

	/**
	 * -1 means not yet counted. hasColumnHandles counts once per selected column set and keeps the
	 * result.
	 */
	private int columnHandleCount = -1;

	/**
	 * Scratch space for decimalToString. It is filled from index 41 backwards, so 42 characters
	 * are the longest result.
	 */
	private char[] charBuffer;

	/**
	 * Holds the magnitude in decimalToString as up to six 24-bit words, which covers 18 bytes of
	 * magnitude.
	 */
	private int[] intBuffer;

	/**
	 * Null bitmap of the current NBCROW, one bit per column, starting at the least significant bit
	 * of each byte. A set bit means the column is null and has no bytes in the row.
	 */
	public byte[] rowBitmap;

	/**
	 * Computed as (columns + 7) / 8, so 10 columns need 2 bytes and 8 columns need 1.
	 */
	private int bitmapLength;

	/**
	 * True only while the current row came from an NBCROW token; readRow zeroes the bitmap and
	 * clears this before the next token.
	 */
	public boolean hasBitmap;

	/**
	 * cache1 through cache16 are reusable arrays of exactly that size, handed out by getBuffer. A
	 * decoded value must be consumed before the next value of the same size is read into the same
	 * array.
	 */
	private byte[] cache1;

	private byte[] cache2;

	private byte[] cache3;

	private byte[] cache4;

	private byte[] cache5;

	private byte[] cache6;

	private byte[] cache7;

	private byte[] cache8;

	private byte[] cache9;

	private byte[] cache10;

	private byte[] cache11;

	private byte[] cache12;

	private byte[] cache13;

	private byte[] cache14;

	private byte[] cache15;

	private byte[] cache16;

	/**
	 * Last byte returned by readTokenByte. drainRows and acquireConnection check it for ROW or
	 * NBCROW to tell whether a row may still be partly unread.
	 */
	public byte lastToken = 0;

	/**
	 * Set when readColMetadata reads a metadata token whose column count is not 65535.
	 */
	public boolean metadataSeen = false;

	/**
	 * When set on a connection where isAzureDataWarehouse() is true, a COLMETADATA in phase 3 or 5
	 * stops the loop instead of skipping the rows. queryInt sets it so that its one-row answer
	 * stays readable.
	 */
	public boolean skipOnPending = false;

	/**
	 * A nonzero value, set through setFmtOnly, makes readToken continue past every DONE token
	 * unless isAzureDataWarehouse() is true.
	 */
	private int fmtOnly = 0;

	/**
	 * Key of the main COLMETADATA row set in rowSets and columnsByKey. Compute sets from
	 * ALTMETADATA use their own id as key.
	 */
	static final Integer DEFAULT_KEY = new Integer(0);

	public boolean sentRequest = false;

	/**
	 * Counts metadata tokens that carry columns while resultSetMode is 1; readColMetadata
	 * increments it before the columns are parsed.
	 */
	protected int resultSetCount = 0;

	protected int resultSetMode = 0;

	/**
	 * CEK table read from the latest COLMETADATA when the channel supports column encryption; it
	 * is null for ALTMETADATA and otherwise.
	 */
	private CekTable cryptoMetadata;

	/**
	 * Passed to lastByteMatches at offset 1 after COLMETADATA in phase 1; the result becomes
	 * readToken's decision to keep reading.
	 */
	private byte[] tokenPrefix = {(byte) 0xAA, (byte) 0xAB};

	/**
	 * When true, the next readTokenByte clears it and throws a timeout error (6078, HY008) instead
	 * of reading. processPending clears it before skipping rows, and acquireConnection clears it
	 * when the active statement belongs to this command.
	 */
	public boolean pendingCancel;

	/**
	 * Set by the statement when its SQL is a DBCC command.
	 */
	public boolean dbccCommand;

	/**
	 * The object starts with no row set selected (columns null), state 0, no return status and
	 * readingRowsMode. conn, tdsReader and tdsWriter are replaced if redirectTo moves the command
	 * to another server.
	 */
	public TdsTokenReader(TdsChannel conn, TdsPacketReader tdsReader, TdsPacketWriter tdsWriter,
			int timeoutSeconds)
	{
		this.conn = conn;
		this.tdsReader = tdsReader;
		this.tdsWriter = tdsWriter;
		this.timeoutSeconds = timeoutSeconds;
		state = 0;
		returnStatus = -1;
		pendingRowCount = 0;
		rowSets = new Hashtable<>();
		columnsByKey = new Hashtable<>();
		readMode = readingRowsMode;
		pendingError = null;
		currentColumn = 0;
		rowsDone = false;
		columnMetaList = new IndexedList();
	}

	/**
	 * Releases the RowValueProvider of each column that has one, and that of each encrypted
	 * column's key-store column. It skips everything only when hasColumnHandles has counted zero;
	 * while the count is still -1 the loop runs.
	 */
	public void releaseColumnHandles() throws SQLException
	{
		if (columnHandleCount != 0 && columns != null)
		{
			for (int i = 0; i < columns.length; i++)
			{
				ColumnMetaResult column = columns[i];
				if (column.column != null)
				{
					column.column.release();
				}
				RowValueProvider rvp;
				if (column.hasCursor()
						&& (rvp = column.getCursorSource().getKeyStore().column) != null)
				{
					rvp.release();
				}
			}
		}
	}

	/**
	 * Counts columns that hold a RowValueProvider once per selected row set and caches the result;
	 * selectRowSet resets it to -1. columns must be set when the count is still -1.
	 */
	public boolean hasColumnHandles()
	{
		if (columnHandleCount == -1)
		{
			columnHandleCount = 0;
			for (int i = 0; i < columns.length; i++)
			{
				if (columns[i].column != null)
				{
					columnHandleCount++;
				}
			}
		}

		if (columnHandleCount > 0)
		{
			return true;
		}
		return false;
	}

	/*
	 * Reads tokens until the end of the response or a DONE token that ends the batch. Returns true
	 * when no return status was read; status[0] receives the return status otherwise.
	 */
	public boolean readTokens(int[] status, WarningCollector warningCollector) throws SQLException
	{
		// Resets the outcome, since -1 in status[0] and returnStatus means no status yet. Phase 1
		// makes readDone store the DONE value and stop after metadata.
		status[0] = -1;
		pendingError = null;
		this.returnStatus = -1;
		phase = 1;

		while (true)
		{
			// A failure while fetching the next token is passed on to the caller.
			byte tok = readTokenByte();
			// A zero byte means no further token is available in the reply.
			if (tok == 0)
			{
				break;
			}
			// DONEINPROC (-1) and DONEPROC (-2). The status word is peeked and pushed back so
			// readToken still parses the whole token. With mask -128, any status bit from 0x80
			// upward ends the loop, for example 0x0100 & -128 is nonzero. For DONEPROC when
			// isAzureDataWarehouse() is true, only bit 0x1 ends it. A status of zero also ends the
			// loop and resets the reader.
			if (tok == -1 || tok == -2)
			{
				try
				{
					int doneStatus = tdsReader.readUnsignedShortLittleEndian();
					tdsReader.unreadShort(doneStatus);
					int mask = -128;
					if (((SQLServerImplConnection) conn.baseConnection.implConnection).isAzureDataWarehouse()
							&& tok == -2)
					{
						mask = 1;
					}
					if ((doneStatus & mask) != 0)
					{
						readToken(tok, warningCollector);
						break;
					}
					if (doneStatus == 0)
					{
						readToken(tok, warningCollector);
						tdsReader.reset();
						break;
					}
				} catch (BufferException be)
				{
					throw conn.exceptionFactory.translateException(be);
				}
			}

			// Other tokens, and DONE tokens that did not end the loop, are dispatched here.
			// readToken's return value is ignored, so only the end of data or the checks above
			// stop this loop.
			readToken(tok, warningCollector);

			// RETURNSTATUS only marks that a status exists, recorded as 0 if nothing was set yet;
			// the value itself went to returnValue.
			if (tok == 121)
			{
				if (status[0] == -1)
				{
					status[0] = 0;
				}
				continue;
			}
			// After a COLMETADATA the rows of that result are skipped, so the loop can reach the
			// following DONE tokens.
			if (tok == -127)
			{
				processPending(warningCollector);
				continue;
			}
			// The first value stored by readDone becomes the status; later DONE values do not
			// overwrite it.
			if (status[0] == -1 && this.returnStatus != -1)
			{
				status[0] = this.returnStatus;
			}
		}

		// A chained error takes precedence over any status and resets it to -1 before being
		// thrown.
		if (pendingError != null)
		{
			status[0] = -1;
			throw pendingError;
		}

		// true means that no return status or RETURNSTATUS token was seen.
		if (status[0] == -1)
			return true;
		else
			return false;
	}

	public final ColumnDescriptors getRowSet()
	{
		return rowSet;
	}

	public int getState()
	{
		return state;
	}

	public final int getReturnStatus()
	{
		return returnStatus;
	}

	/**
	 * Resets the reader and detaches this reader and command from the channel, but only where they
	 * are the active ones, so a later command can claim the connection. A BufferException from
	 * reset is swallowed.
	 */
	public final void releaseConnection()
	{
		try
		{
			tdsReader.reset();
			if (conn.activeReader == tdsReader)
			{
				conn.activeReader = null;
			}
			if (conn.activeCommand == this)
			{
				conn.activeCommand = null;
			}
		} catch (BufferException e)
		{
		}
	}

	/**
	 * Takes a 1-based ordinal, so 1 maps to columns[0].
	 */
	public final ColumnMetaResult getColumn(int i)
	{
		return columns[i - 1];
	}

	/**
	 * Gives names to the TDS type codes used in error message 7005. Other codes appear as
	 * "Unknown: 0x" followed by the byte in hex.
	 */
	final String getTypeName(byte make)
	{
		switch (make)
		{
		case 31:
			return "VOID";
		case 37:
			return "VARBINARY";
		case 39:
			return "VARCHAR";
		case 45:
			return "BINARY";
		case 47:
			return "CHAR";
		case 58:
			return "SMALLDATETIME";
		case 59:
			return "SMALLFLOAT";
		case 60:
			return "MONEY";
		case 98:
			return "SQLVARIANT";
		case 122:
			return "SMALLMONEY";
		default:
			return "Unknown: 0x" + ValueConverter.toHex(make);
		}
	}

	/**
	 * Used for error message arguments. Java bytes are signed, so token bytes of 0x80 and above
	 * appear negative, for example -127 is 0x81.
	 */
	final String getTokenName(byte token)
	{
		switch (token)
		{
		case -127:
			return "COLMETADATA";
		case -120:
			return "ALTMETADATA";
		case -92:
			return "TABNAME";
		case -91:
			return "COLINFO";
		case -87:
			return "ORDER";
		case -86:
			return "ERROR";
		case -85:
			return "INFO";
		case -84:
			return "RETURNVALUE";
		case -83:
			return "LOGINACK";
		case -82:
			return "FEATURE_EXTENSION_ACK";
		case -47:
			return "ROW";
		case -46:
			return "NBCROW";
		case -45:
			return "ALTROW";
		case -29:
			return "ENVCHANGE";
		case -19:
			return "SSPI";
		case -18:
			return "FEDAUTHINFO";
		case -3:
			return "DONE";
		case -2:
			return "DONEPROC";
		case -1:
			return "DONEINPROC";
		case 96:
			return "DEBUG_CMD";
		case 120:
			return "OFFSET";
		case 121:
			return "RETURNSTATUS";
		default:
			return "Unknown token: 0x" + ValueConverter.toHex(token);
		}
	}

	/**
	 * Discards everything left in the reply in phase 3, then marks state 1 and frees the channel.
	 * A partly read row is finished first so the stream is aligned on a token boundary.
	 */
	public void drainRows() throws SQLException
	{
		try
		{
			// A row token as the last token, with currentColumn + 1 <= columns.length, means at
			// least one column of the row has not been consumed.
			if ((lastToken == -47 || lastToken == -46)
					&& columns != null
					&& (currentColumn + 1) <= columns.length)
			{
				drainCurrentRow();
			}

			tdsReader.ensureReadable();
			while (true)
			{
				// A zero byte resets the reader. While a statement is still active, another buffer
				// is requested and reading continues; dispatched tokens also keep the loop going
				// as long as getActiveStatement() is non-null.
				byte nextToken = tdsReader.readByteOrZero();
				if (nextToken == 0)
				{
					tdsReader.reset();
					if (conn.getActiveStatement() != null)
					{
						tdsReader.allocateBuffer();
						continue;
					}
				} else
				{
					phase = 3;
					readToken(nextToken, null);
					if (conn.getActiveStatement() != null)
					{
						continue;
					}
					tdsReader.reset();
				}
				break;
			}
			// State 1 marks the reply as fully consumed for this command.
			state = 1;
			conn.activeReader = null;
			conn.activeCommand = null;
			return;
		} catch (BufferException be)
		{
			throw conn.exceptionFactory.translateException(be);
		}
	}

	// Drain pending results of another command and acquire the connection
	protected void acquireConnection() throws SQLException
	{
		try
		{
			SQLServerImplStatement activeStatement = conn.getActiveStatement();
			if (activeStatement != null)
			{
				// A pending cancel is dropped only when the active statement belongs to this
				// command; that statement's cursor state is closed in either case.
				if (activeStatement.tdsCommand == this)
					pendingCancel = false;
				conn.getActiveStatement().closeCursorState();
			}
			// Another command still owns the reader. Its reply is drained when the TDS version is
			// above 2, either autocommit with no transaction or non-exclusive mode with
			// drainOnSwitch holds, and that command has not set sentRequest. Otherwise its pending
			// write is flushed, and a false result or a failure becomes error 6091.
			if (conn.activeReader != null && conn.activeReader != tdsReader)
			{
				if (conn.getTdsVersion() > 2
						&& (conn.autoCommit && conn.transactionId == 0L
								|| !conn.baseConnection.exclusiveMode && conn.drainOnSwitch)
						&& !conn.activeCommand.sentRequest)
				{
					conn.activeCommand.drainIfActive(conn.warnings);
				} else
				{
					boolean detached;
					try
					{
						detached = conn.activeReader.flushPendingWrite();
					} catch (Exception e)
					{
						throw conn.exceptionFactory.createException(conn.exceptionFactory.translateException(e), 1, 6091);
					}
					if (!detached)
					{
						throw conn.exceptionFactory.createException(6091);
					}
				}
			}

			try
			{
				// With fullyProcessReply set, this command's own earlier reply is consumed in
				// phase 3, after any half-read row is finished. SQL errors raised by it are
				// swallowed so the new request can proceed.
				if (conn.getTdsVersion() > 2
						&& ((SQLServerImplConnection) conn.baseConnection.implConnection).fullyProcessReply
						&& (conn.activeReader == null || conn.activeReader == tdsReader))
				{
					if ((lastToken == -47 || lastToken == -46)
							&& columns != null
							&& (currentColumn + 1) <= columns.length)
					{
						drainCurrentRow();
					}

					processTokenLoop(3, conn.warnings);
				}
			} catch (SQLException ex)
			{
			}

			// This reader and command become the channel's active pair only after the earlier
			// reply is out of the way.
			tdsReader.reset();
			conn.activeReader = tdsReader;
			conn.activeCommand = this;
			return;
		} catch (BufferException be)
		{
			throw conn.exceptionFactory.translateException(be);
		}
	}

	/**
	 * Parses an ERROR token: length, number, state, severity, message, server and procedure names,
	 * then a trailing field of 4 bytes above TDS version 2, or 2 bytes otherwise. Only the number
	 * and message are kept. They are chained onto pendingError with the mapped SQL state rather
	 * than thrown.
	 */
	final void readError() throws SQLException
	{
		try
		{
			tdsReader.readUnsignedShortLittleEndian(); // token length
			int err = tdsReader.readIntLittleEndian();
			tdsReader.readUnsignedByte(); // state
			tdsReader.readUnsignedByte(); // severity

			// String lengths count characters and are doubled into byte counts, so a length of 5
			// reads 10 bytes.
			String message = tdsReader.readUnicodeString(tdsReader.readUnsignedShortLittleEndian() << 1);
			tdsReader.readUnicodeString(tdsReader.readUnsignedByte() << 1); // server name
			tdsReader.readUnicodeString(tdsReader.readUnsignedByte() << 1); // procedure name

			if (conn.getTdsVersion() > 2)
				tdsReader.readIntLittleEndian();
			else
				tdsReader.readUnsignedShortLittleEndian();

			// Error number 8525 sets the connection's batchFlag in addition to being reported.
			if (err == 8525)
				((SQLServerImplConnection) conn.baseConnection.implConnection).batchFlag = true;

			String[] msgArgs = {message};

			pendingError = conn.exceptionFactory.createException(pendingError, 1, 6001, msgArgs,
					SQLServerImplConnection.mapErrorToSqlState(err), err);
			return;
		} catch (BufferException be)
		{
			throw conn.exceptionFactory.translateException(be);
		}
	}

	/**
	 * Parses an INFO token. It becomes a warning, or an error once an error is pending or when its
	 * number is 4506. The return value comes from setNullValue, so a subclass can stop the token
	 * loop on a particular message.
	 */
	final boolean readInfo(WarningCollector warningCollector) throws SQLException
	{
		boolean readMore = true;
		try
		{
			int len = tdsReader.readUnsignedShortLittleEndian();

			// During row reading (phase 2) the token is pushed back when the bytes at len + 4
			// match RpcProcedures.signatureBytes.
			if (phase == 2 && tdsReader.lastByteMatches(len + 4, RpcProcedures.signatureBytes))
			{
				// Length and token byte are pushed back in reverse order, so the next read sees
				// the INFO token again; false stops the loop.
				tdsReader.unreadShort(len);
				tdsReader.unreadByte((byte) -85);
				return false;
			}
			// Without a collector, the whole token is skipped by its length and reading continues.
			if (warningCollector == null)
			{
				tdsReader.skipBytes(len);
			} else
			{
				int err = tdsReader.readIntLittleEndian();
				byte errState = tdsReader.readByte();
				byte severity = tdsReader.readByte();

				String message = tdsReader.readUnicodeString(tdsReader.readUnsignedShortLittleEndian() << 1);
				tdsReader.readUnicodeString(tdsReader.readUnsignedByte() << 1); // server name
				tdsReader.readUnicodeString(tdsReader.readUnsignedByte() << 1); // procedure name

				if (conn.getTdsVersion() > 2)
					tdsReader.readUnsignedIntLittleEndian();
				else
					tdsReader.readUnsignedShortLittleEndian();

				String[] msgArgs = {message};

				if (pendingError == null && err != 4506)
				{
					// database and language change messages are dropped when warnings are suppressed
					if (err != 5701 && err != 5703
							|| !((SQLServerImplConnection) conn.baseConnection.implConnection).suppressWarnings
							|| ((SQLServerImplConnection) conn.baseConnection.implConnection).initialized)
					{
						// Numbers 5701 and 5703 are dropped only while suppressWarnings is set and
						// the connection is not yet initialized; every other number, and these two
						// outside that window, are added.
						warningCollector.addWarningWithCode(6001, msgArgs,
								SQLServerImplConnection.mapErrorToSqlState(err), err);
					}
				} else
				{
					pendingError = conn.exceptionFactory.createException(pendingError, 1, 6001, msgArgs,
							SQLServerImplConnection.mapErrorToSqlState(err), err);
				}

				readMore = setNullValue(err, errState, severity);
			}
			return readMore;
		} catch (BufferException be)
		{
			throw conn.exceptionFactory.translateException(be);
		}
	}

	/**
	 * Hook for subclasses, called with each INFO token's number, state and severity when a
	 * collector is present. Its result becomes readInfo's keep-reading flag, and the base always
	 * keeps reading.
	 */
	protected boolean setNullValue(int infoNumber, byte errorState,
			byte errorSeverity)
	{
		return true;
	}

	/**
	 * Parses an ENVCHANGE token by type. Types 8 and 11 store a new transaction id on the channel
	 * and writer. Types 9, 10, 12 and 17 reset it to 0. Types 13, 15, 16, 18 and 19 are read and
	 * dropped. Type 20 reroutes the connection. The remaining types read a new and old value and
	 * apply database (1), charset (3), collation (7) and packet size (4) changes.
	 */
	final void readEnvChange(WarningCollector warningCollector)
			throws BufferException, SQLException
	{
		// len excludes the type byte; only type 15 uses it to skip its body.
		int len = tdsReader.readUnsignedShortLittleEndian() - 1;
		byte type = tdsReader.readByte();

		if (type != 8 && type != 11)
		{
			if (type != 9 && type != 10 && type != 12 && type != 17)
			{
				if (type == 18)
				{
					tdsReader.readByte();
					tdsReader.readByte();
					return;
				}
				// Types 16 and 19 carry a byte-length value between two single bytes. For type 19
				// the length counts characters and is doubled.
				if (type != 16 && type != 19)
				{
					if (type == 13)
					{
						byte size = tdsReader.readByte();
						tdsReader.readUnicodeString(size << 1);
						tdsReader.readByte();
						return;
					}
					if (type == 15)
					{
						tdsReader.skipBytes(len);
						return;
					}
					if (type == 20)
					{
						// routing to another server
						tdsReader.readUnsignedShortLittleEndian();
						tdsReader.skipBytes(1);
						short port = tdsReader.readShortLittleEndian();
						short nameLength = tdsReader.readShortLittleEndian();
						String server = tdsReader.readUnicodeString(nameLength << 1);
						tdsReader.reset();
						try
						{
							conn.close();
						} catch (SQLException ex)
						{
							throw conn.exceptionFactory.translateException(ex);
						}
						String[] msgArgs = {server, Integer.toString(port)};

						try
						{
							// For a multi-subnet failover, log in to the routed server without it
							if (((SQLServerImplConnection) conn.baseConnection.implConnection).multiSubnetFailover)
							{
								((ConnectionContext) conn.baseConnection.implConnection).properties
										.setProperty("MULTISUBNETFAILOVER", "false");
							}
							// On success, warning 7019 reports the new server and port. Any
							// failure is wrapped as error 7030 with state 08001. The finally block
							// sets MULTISUBNETFAILOVER back to true whenever multiSubnetFailover
							// is set, whether the login worked or not.
							redirectTo(server, port, warningCollector);
							conn.warnings.addWarningWithParams(7019, msgArgs);
						} catch (SQLException ex)
						{
							throw conn.exceptionFactory.createException(ex, 0, 7030, msgArgs, "08001");
						} finally
						{
							if (((SQLServerImplConnection) conn.baseConnection.implConnection).multiSubnetFailover)
							{
								((ConnectionContext) conn.baseConnection.implConnection).properties
										.setProperty("MULTISUBNETFAILOVER", "true");
							}
						}
						return;
					}

					// The remaining types carry a new value and an old value, each with a one-byte
					// length. For collation (7) the length counts bytes; for the others it counts
					// characters and is doubled.
					byte newLen = tdsReader.readByte();
					String newValStr;

					if (type == 7)
					{
						// SQL collation
						byte[] collation = new byte[newLen];
						tdsReader.read2(collation, 0, newLen);
						conn.setCollation(collation);
						try
						{
							// A collation the channel rejects is kept as pendingError rather than
							// thrown, so the old value below is still consumed and the stream
							// stays aligned.
							conn.checkCollation(collation);
						} catch (SQLException ex)
						{
							pendingError = ex;
						}
						newValStr = "";
					} else if (type == 3)
					{
						// character set
						newValStr = tdsReader.readUnicodeString(newLen << 1);
						// The server's name iso_1 is mapped to the Java charset name Cp1252 before
						// setCharset; a rejected charset is deferred the same way as a collation.
						if (newValStr.equalsIgnoreCase("iso_1"))
							newValStr = "Cp1252";
						try
						{
							conn.setCharset(newValStr);
						} catch (SQLException ex)
						{
							pendingError = ex;
						}
					} else
					{
						newValStr = tdsReader.readUnicodeString(newLen << 1);
					}

					byte oldLen = tdsReader.readByte();

					if (type == 7)
					{
						tdsReader.skipBytes((int) oldLen);
					} else
					{
						tdsReader.skipBytes(oldLen << 1);
					}

					// Only database (1) and packet size (4) changes are applied. The packet size
					// arrives as decimal text such as "8192", so text that is not a number would
					// throw NumberFormatException here.
					if (type != 1 && type != 2)
					{
						if (type == 4)
						{
							conn.setPacketSize(Integer.valueOf(newValStr).intValue());
						}
					} else if (type == 1)
					{
						// database change
						conn.setCatalog(newValStr);
					}
					return;
				}
				// Types 16 and 19: with a size byte of 4, type 19 reads 8 bytes and type 16 reads
				// 4, followed by one more byte.
				byte size = tdsReader.readByte();
				tdsReader.readUnicodeString(type == 19 ? size << 1 : (int) size);
				tdsReader.readByte();
				return;
			}
			// transaction ended
			tdsReader.readByte();
			// The new value is empty, and the old value is a length byte plus an 8-byte id. Both
			// the channel's id and the writer's transaction descriptor are cleared.
			conn.transactionId = 0L;
			tdsWriter.setTransactionDescriptor(0L);
			tdsReader.readByte();
			tdsReader.readLong();
			return;
		}
		// transaction started
		tdsReader.readByte();
		// The new id follows its length byte. The writer sends it as the transaction descriptor
		// from now on, and the old value's length byte is skipped.
		conn.transactionId = tdsReader.readLong();
		tdsWriter.setTransactionDescriptor(conn.transactionId);
		tdsReader.skipBytes(1);
	}

	/*
	 * Opens a new connection to the indicated host and port and logs in there.
	 */
	public void redirectTo(String host, int port, WarningCollector wc) throws SQLException
	{
		LoginProperties cp = ((ConnectionContext) conn.baseConnection.implConnection).properties;

		// An unparsable replyBufferSize is ignored and 0 is passed to the new channel.
		String receiveBufferSizeProperty = cp.getProperty("replyBufferSize");
		int receiveBufferSize = 0;
		if (receiveBufferSizeProperty != null)
		{
			try
			{
				receiveBufferSize = Integer.parseInt(receiveBufferSizeProperty);
			} catch (Exception ex)
			{
			}
		}

		// packetSize values from 1 to 63 are multiplied by 512 (8 gives 4096). 0 stays 0, -1 or
		// values above 63 use 32767, and an unparsable value also keeps 32767.
		int defaultPacketSize = 32767;
		String packetSizeProperty = cp.getProperty("packetSize");
		int packetSize = defaultPacketSize;
		if (packetSizeProperty != null)
		{
			try
			{
				int parsed = Integer.parseInt(packetSizeProperty);
				if (parsed != -1 && parsed <= 63)
				{
					if (parsed == 0)
						packetSize = 0;
					else
						packetSize = parsed << 9;
				} else
				{
					packetSize = defaultPacketSize;
				}
			} catch (Exception ex)
			{
			}
		}

		int traceId = conn.baseConnection.getTraceId();

		// The fields conn, tdsWriter and tdsReader are replaced, so this command and its later
		// reads use the new channel; readEnvChange closed the old one before calling here.
		conn = new TdsChannel(host,
				Integer.toString(port),
				new String(cp.getPassword()),
				cp.getProperty("authenticationMethod"),
				cp.getProperty("encryptionMethod"),
				receiveBufferSize,
				packetSize,
				traceId,
				cp.getProperty("codePageOverride"),
				cp,
				conn.warnings,
				conn.exceptionFactory,
				conn.baseConnection);

		tdsWriter = conn.getWriter();
		tdsReader = conn.getReader();
		if (conn.secure)
			conn.secureLogin = true;

		// The login packet reuses the stored connection properties and the collector passed in,
		// and its execute call sends it with no statement.
		new Login7Packet(conn,
				tdsReader,
				tdsWriter,
				wc,
				conn.getLoginData(),
				cp.getProperty("databaseName"),
				cp.getProperty("programName"),
				cp.getProperty("hostProcess"),
				cp.getProperty("netAddress"),
				cp.getProperty("wsid"),
				cp).execute((SQLServerImplStatement) null);
	}

	/**
	 * Parses DONE, DONEPROC and DONEINPROC: a status word, the current command, then a value of 8
	 * bytes above TDS version 2 or 4 bytes otherwise. The branches are tested in order: status
	 * 0x20, then 0x2 with no pending error, then 0x10 for commands other than 193 and 224, then
	 * other commands, and finally commands 193 and 224. The return value tells the loop whether to
	 * keep reading.
	 */
	final boolean readDone(byte token) throws SQLException
	{
		try
		{
			int status = tdsReader.readUnsignedShortLittleEndian();
			int curCmd = tdsReader.readUnsignedShortLittleEndian();
			boolean readMore;
			if ((status & 0x20) != 0)
			{
				// attention acknowledged
				conn.setActiveStatement((SQLServerImplStatement) null);
				if (conn.getTdsVersion() > 2)
					tdsReader.readLong();
				else
					tdsReader.readIntLittleEndian();
				readMore = true;
			} else if ((status & 2) != 0 && pendingError == null)
			{
				if (conn.getActiveStatement() == null)
				{
					String[] msgArgs = {Integer.toString(curCmd)};
					pendingError = conn.exceptionFactory.createException(pendingError, 1, 7007, msgArgs, "08006");
				}
				if (conn.getTdsVersion() > 2)
					tdsReader.readLong();
				else
					tdsReader.readIntLittleEndian();
				readMore = true;
			} else if ((status & 0x10) != 0 && curCmd != 193 && curCmd != 224)
			{
				if (phase == 2)
				{
					tdsReader.unreadShort(curCmd);
					tdsReader.unreadShort(status);
					tdsReader.unreadByte(token);
					readMore = false;
				} else if (phase == 1)
				{
					state = 3;
					if (conn.getTdsVersion() > 2)
						returnStatus = (int) tdsReader.readLong();
					else
						returnStatus = tdsReader.readIntLittleEndian();
					readMore = false;
				} else if (phase == 5)
				{
					state = 3;
					if (conn.getTdsVersion() > 2)
						returnStatus = (int) tdsReader.readLong();
					else
						returnStatus = tdsReader.readIntLittleEndian();
					readMore = true;
				} else
				{
					if (conn.getTdsVersion() > 2)
						tdsReader.readLong();
					else
						tdsReader.readIntLittleEndian();
					readMore = true;
				}
			} else if (curCmd != 193 && curCmd != 224)
			{
				// Commands outside this list only skip the value and continue. Commands in the
				// list get the phase handling below even when bit 0x10 is clear.
				if (curCmd != 198 && curCmd != 216 && curCmd != 199 && curCmd != 222 && curCmd != 223
						&& curCmd != 253)
				{
					if (conn.getTdsVersion() > 2)
						tdsReader.readLong();
					else
						tdsReader.readIntLittleEndian();
					readMore = true;
				} else
				{
					// keep a previously read return status
					int tmpRetStatus = returnStatus;

					if (phase == 2)
					{
						tdsReader.unreadShort(curCmd);
						tdsReader.unreadShort(status);
						tdsReader.unreadByte(token);
						readMore = false;
					} else if (phase == 1)
					{
						state = 3;
						if (conn.getTdsVersion() > 2)
							returnStatus = (int) tdsReader.readLong();
						else
							returnStatus = tdsReader.readIntLittleEndian();
						// When isAzureDataWarehouse() is true, a -1 becomes 0 for commands other
						// than 253. Then a value below 1 yields to a status stored earlier, so an
						// earlier 5 followed by a DONE value of 0 leaves 5.
						if (((SQLServerImplConnection) conn.baseConnection.implConnection).isAzureDataWarehouse()
								&& curCmd != 253 && returnStatus == -1)
							returnStatus = 0;
						if (((SQLServerImplConnection) conn.baseConnection.implConnection).isAzureDataWarehouse()
								&& returnStatus < 1 && tmpRetStatus != -1)
							returnStatus = tmpRetStatus;
						readMore = false;
					} else if (phase == 5)
					{
						state = 3;
						if (conn.getTdsVersion() > 2)
							returnStatus = (int) tdsReader.readLong();
						else
							returnStatus = tdsReader.readIntLittleEndian();
						if (((SQLServerImplConnection) conn.baseConnection.implConnection).isAzureDataWarehouse()
								&& curCmd != 253 && returnStatus == -1)
							returnStatus = 0;
						if (((SQLServerImplConnection) conn.baseConnection.implConnection).isAzureDataWarehouse()
								&& returnStatus < 1 && tmpRetStatus != -1)
							returnStatus = tmpRetStatus;
						readMore = true;
					} else
					{
						if (conn.getTdsVersion() > 2)
							tdsReader.readLong();
						else
							tdsReader.readIntLittleEndian();
						readMore = true;
					}
				}
			} else
			{
				// Commands 193 and 224 only skip the value. In phase 1 the loop stops if a result
				// set is open (state 2), otherwise it continues.
				if (conn.getTdsVersion() > 2)
					tdsReader.readLong();
				else
					tdsReader.readIntLittleEndian();

				if (phase == 1 && state == 2)
					readMore = false;
				else
					readMore = true;
			}
			return readMore;
		} catch (BufferException be)
		{
			throw conn.exceptionFactory.translateException(be);
		}
	}

	/**
	 * Decodes one value of TDS type tdsTypeIn into a ParameterInfo (isParam) or a BaseData. With
	 * cryptoData, the bytes come from the decrypted cryptoBuffer, whose size replaces len (-1 when
	 * the buffer is null); otherwise they are read from tdsReader. When nullable is false the
	 * length prefix is read here; when it is true the given len is trusted, and the value is taken
	 * as present for stream reads.
	 */
	final void setColumnValue(int jdbcType,
			Object valueSink,
			byte tdsTypeIn,
			Codec codec,
			int storageSize,
			int dataScale,
			boolean nullable,
			int len,
			boolean isParam,
			byte cryptoBuffer[],
			int encryptionType,
			boolean cryptoData) throws SQLException
	{
		try
		{
			BaseData sink;
			// sink is used only by the cryptoData branches, whose read helpers decode from the
			// buffer.
			if (isParam)
				sink = ((ParameterInfo) valueSink).getValueSink();
			else
				sink = (BaseData) valueSink;

			int length = len;
			if (cryptoData)
				length = copyLength(cryptoBuffer);

			switch (tdsTypeIn)
			{
			// Binary types, named varbinary (-91) and binary (-83) in setColumnType. A 16-bit
			// length of 0xFFFF becomes -1 after the short cast and means null.
			case -91:
			case -83:
			{
				if (!nullable)
					length = tdsReader.readUnsignedShortLittleEndian();
				if (nullable && !cryptoData || (short) length != -1)
				{
					byte[] bytes;
					if (tdsTypeIn == -83)
					{
						// fixed binary is padded with zeros
						bytes = new byte[storageSize];
						copyValue(cryptoData, cryptoBuffer, bytes, length, 0, 0);
						// Zeroes the indices from storageSize - 1 down to length. With storageSize
						// 8 and length 5, indices 7, 6 and 5 are written.
						for (long pad = bytes.length - length; pad > 0L; pad -= 1L)
						{
							bytes[(int) (length + pad) - 1] = 0;
						}
					} else
					{
						bytes = new byte[length];
						copyValue(cryptoData, cryptoBuffer, bytes, length, 0, 0);
					}
					if (isParam)
						((ParameterInfo) valueSink).setBytes(bytes);
					else
						((BaseData) valueSink).setBytes(bytes);
					break;
				}
				setNull(isParam, valueSink, 2);
				break;
			}
			// Single-byte character types, varchar (-89) and char (-81). The reader's codec is
			// switched to the column codec for the read and then set back to the channel's unicode
			// codec.
			case -89:
			case -81:
			{
				if (!nullable)
					length = tdsReader.readUnsignedShortLittleEndian();
				if (nullable && !cryptoData || (short) length != -1)
				{
					String s;
					if (cryptoData)
					{
						s = codec.decode(cryptoBuffer, 0, length);
					} else
					{
						tdsReader.codec = codec;
						s = tdsReader.readUnicodeString(length);
						tdsReader.codec = conn.unicodeCodec;
					}

					// fixed char values are padded with spaces to the column size
					if (tdsTypeIn == -81 && storageSize > length)
					{
						// Appends storageSize - length spaces, so 7 bytes in a column of size 10
						// gain 3 spaces. storageSize and length are byte counts.
						int rpadLen = storageSize - length;
						StringBuilder buf = new StringBuilder(rpadLen);
						for (; rpadLen > 0; rpadLen--)
							buf.append(' ');
						s = s.concat(buf.toString());
					}

					if (isParam)
						((ParameterInfo) valueSink).setString(s);
					else
						((BaseData) valueSink).setString(s);
					break;
				}
				setNull(isParam, valueSink, 10);
				break;
			}
			// Unicode types, nvarchar (-25) and nchar (-17), read through the reader's current
			// codec, or conn.unicodeCodec for decrypted bytes; nchar gets no padding here.
			case -25:
			case -17:
			{
				if (!nullable)
					length = tdsReader.readUnsignedShortLittleEndian();
				if (nullable && !cryptoData || (short) length != -1)
				{
					String s;
					if (cryptoData)
						s = conn.unicodeCodec.decode(cryptoBuffer, 0, length);
					else
						s = tdsReader.readUnicodeString(length);

					if (isParam)
						((ParameterInfo) valueSink).setString(s);
					else
						((BaseData) valueSink).setString(s);
					break;
				}
				setNull(isParam, valueSink, 10);
				break;
			}
			// uniqueidentifier (36): a length of 0 means null, and any other length is copied as
			// raw bytes under type code 101.
			case 36:
			{
				if (!nullable)
					length = tdsReader.readUnsignedByte();
				if (length > 0)
				{
					byte[] bytes = new byte[length];
					copyValue(cryptoData, cryptoBuffer, bytes, length, 0, 0);
					if (isParam)
						((ParameterInfo) valueSink).setBytes(bytes, 101);
					else
						((BaseData) valueSink).setBytes(bytes, 101);
					break;
				}
				setNull(isParam, valueSink, 101);
				break;
			}
			// Integer of variable width. The width byte, or the decrypted buffer size, selects 1
			// byte (unsigned), 2, 4 or 8 bytes; 8 is stored as a long. Any other width, 0
			// included, is null and clears a BaseData sink.
			case 38:
			{
				if (!cryptoData)
					length = tdsReader.readUnsignedByte();
				switch (length)
				{
				case 1:
				{
					short value;
					if (cryptoData)
						value = sink.readUByte(cryptoBuffer);
					else
						value = tdsReader.readUnsignedByte();
					setInt(isParam, valueSink, value);
					break;
				}
				case 2:
				{
					short value;
					if (cryptoData)
						value = sink.readShort(cryptoBuffer);
					else
						value = tdsReader.readShortLittleEndian();
					setInt(isParam, valueSink, value);
					break;
				}
				case 4:
				{
					int value;
					if (cryptoData)
						value = sink.readInt(cryptoBuffer);
					else
						value = tdsReader.readIntLittleEndian();
					setInt(isParam, valueSink, value);
					break;
				}
				case 8:
				{
					long value;
					if (cryptoData)
						value = sink.readLong(cryptoBuffer);
					else
						value = tdsReader.readLong();
					if (isParam)
						((ParameterInfo) valueSink).setLong(value);
					else
						((BaseData) valueSink).setLong(value);
					break;
				}
				default:
					if (isParam)
						((ParameterInfo) valueSink).setNull(4);
					else
						((BaseData) valueSink).clear();
					break;
				}
				break;
			}
			case 40:
			{
				// date (40): above TDS version 3 it arrives as length-prefixed bytes passed to
				// setTemporal under code 112. Older versions send text, read as a Unicode string
				// under code 207.
				if (conn.getTdsVersion() > 3)
				{
					if (!nullable)
						length = tdsReader.readUnsignedByte();
					if (length > 0)
					{
						byte[] bytes = new byte[length];
						copyValue(cryptoData, cryptoBuffer, bytes, length, 0, 0);
						if (isParam)
							((ParameterInfo) valueSink).setTemporal(bytes, length, 0, false, 112);
						else
							((BaseData) valueSink).setTemporal(bytes, length, 0, false, 112);
						break;
					}
					setNull(isParam, valueSink, 112);
					break;
				}
				if (!nullable)
					length = tdsReader.readUnsignedShortLittleEndian();
				if (nullable && !cryptoData || (short) length != -1)
				{
					String s;
					if (cryptoData)
						s = conn.unicodeCodec.decode(cryptoBuffer, 0, length);
					else
						s = tdsReader.readUnicodeString(length);
					if (isParam)
						((ParameterInfo) valueSink).setTemporal(s, false, 207);
					else
						((BaseData) valueSink).setTemporal(s, false, 207);
					break;
				}
				setNull(isParam, valueSink, 207);
				break;
			}
			case 41:
			{
				// time (41): the flag passed to setTemporal is the inverse of fetchTimeAsTime.
				// Decrypted values are decoded with scale 7 whatever the column declared.
				boolean asTime = !((SQLServerImplConnection) conn.baseConnection.implConnection).fetchTimeAsTime;
				if (conn.getTdsVersion() > 3)
				{
					if (!nullable)
						length = tdsReader.readUnsignedByte();
					if (length > 0)
					{
						byte[] bytes = new byte[length];
						copyValue(cryptoData, cryptoBuffer, bytes, length, 0, 0);
						if (cryptoData)
							dataScale = 7;
						if (isParam)
							((ParameterInfo) valueSink).setTemporal(bytes, length, dataScale, asTime, 113);
						else
							((BaseData) valueSink).setTemporal(bytes, length, dataScale, asTime, 113);
						break;
					}
					setNull(isParam, valueSink, 113);
					break;
				}
				if (!nullable)
					length = tdsReader.readUnsignedShortLittleEndian();
				if (nullable && !cryptoData || (short) length != -1)
				{
					String s;
					if (cryptoData)
						s = conn.unicodeCodec.decode(cryptoBuffer, 0, length);
					else
						s = tdsReader.readUnicodeString(length);
					if (isParam)
						((ParameterInfo) valueSink).setTemporal(s, asTime, 208);
					else
						((BaseData) valueSink).setTemporal(s, asTime, 208);
					break;
				}
				setNull(isParam, valueSink, 208);
				break;
			}
			case 42:
			{
				// datetime2 (42) follows the same two layouts as time, with the flag fixed at true
				// and codes 114 and 209.
				if (conn.getTdsVersion() > 3)
				{
					if (!nullable)
						length = tdsReader.readUnsignedByte();
					if (length > 0)
					{
						byte[] bytes = new byte[length];
						copyValue(cryptoData, cryptoBuffer, bytes, length, 0, 0);
						if (cryptoData)
							dataScale = 7;
						if (isParam)
							((ParameterInfo) valueSink).setTemporal(bytes, length, dataScale, true, 114);
						else
							((BaseData) valueSink).setTemporal(bytes, length, dataScale, true, 114);
						break;
					}
					setNull(isParam, valueSink, 114);
					break;
				}
				if (!nullable)
					length = tdsReader.readUnsignedShortLittleEndian();
				if (nullable && !cryptoData || (short) length != -1)
				{
					String s;
					if (cryptoData)
						s = conn.unicodeCodec.decode(cryptoBuffer, 0, length);
					else
						s = tdsReader.readUnicodeString(length);
					if (isParam)
						((ParameterInfo) valueSink).setTemporal(s, true, 209);
					else
						((BaseData) valueSink).setTemporal(s, true, 209);
					break;
				}
				setNull(isParam, valueSink, 209);
				break;
			}
			case 43:
			{
				// datetimeoffset (43) passes fetchTimestampWithOffset as the flag, with codes 115
				// and 210.
				boolean withOffset = ((SQLServerImplConnection) conn.baseConnection.implConnection).fetchTimestampWithOffset;
				if (conn.getTdsVersion() > 3)
				{
					if (!nullable)
						length = tdsReader.readUnsignedByte();
					if (length > 0)
					{
						byte[] bytes = new byte[length];
						copyValue(cryptoData, cryptoBuffer, bytes, length, 0, 0);
						if (cryptoData)
							dataScale = 7;
						if (isParam)
							((ParameterInfo) valueSink).setTemporal(bytes, length, dataScale, withOffset, 115);
						else
							((BaseData) valueSink).setTemporal(bytes, length, dataScale, withOffset, 115);
						break;
					}
					setNull(isParam, valueSink, 115);
					break;
				}
				if (!nullable)
					length = tdsReader.readUnsignedShortLittleEndian();
				if (nullable && !cryptoData || (short) length != -1)
				{
					String s;
					if (cryptoData)
						s = conn.unicodeCodec.decode(cryptoBuffer, 0, length);
					else
						s = tdsReader.readUnicodeString(length);
					if (isParam)
						((ParameterInfo) valueSink).setTemporal(s, withOffset, 210);
					else
						((BaseData) valueSink).setTemporal(s, withOffset, 210);
					break;
				}
				setNull(isParam, valueSink, 210);
				break;
			}
			// Fixed-width types 48, 52 and 56 (tinyint, smallint, int) have no length prefix.
			// tinyint is read unsigned, so 0xFF gives 255.
			case 48:
			{
				short value;
				if (cryptoData)
					value = sink.readUByte(cryptoBuffer);
				else
					value = tdsReader.readUnsignedByte();
				setInt(isParam, valueSink, value);
				break;
			}
			case 50:
				setByteValue(sink, isParam, valueSink, cryptoData, cryptoBuffer);
				break;
			case 52:
			{
				short value;
				if (cryptoData)
					value = sink.readShort(cryptoBuffer);
				else
					value = tdsReader.readShortLittleEndian();
				setInt(isParam, valueSink, value);
				break;
			}
			case 56:
			{
				int value;
				if (cryptoData)
					value = sink.readInt(cryptoBuffer);
				else
					value = tdsReader.readIntLittleEndian();
				setInt(isParam, valueSink, value);
				break;
			}
			// smalldatetime (58) and datetime (61) are kept as their raw 4 and 8 bytes, under
			// codes 103 and 102.
			case 58:
			{
				byte[] bytes = new byte[4];
				copyValue(cryptoData, cryptoBuffer, bytes, 4, 0, 0);
				if (isParam)
					((ParameterInfo) valueSink).setBytes(bytes, 103);
				else
					((BaseData) valueSink).setBytes(bytes, 103);
				break;
			}
			case 59:
				setFloatValue(sink, isParam, valueSink, cryptoData, cryptoBuffer);
				break;
			// money (60): two 32-bit words in arrival order, high then low, combined by
			// NumericValue with the column scale.
			case 60:
			{
				int high;
				int low;
				if (cryptoData)
				{
					high = sink.readInt(cryptoBuffer);
					low = sink.readIntAt(cryptoBuffer, 4);
				} else
				{
					high = tdsReader.readIntLittleEndian();
					low = tdsReader.readIntLittleEndian();
				}
				if (isParam)
					((ParameterInfo) valueSink).setNumeric(new NumericValue(high, low, dataScale));
				else
					((BaseData) valueSink).setNumeric(new NumericValue(high, low, dataScale));
				break;
			}
			case 61:
			{
				byte[] bytes = new byte[8];
				copyValue(cryptoData, cryptoBuffer, bytes, 8, 0, 0);
				if (isParam)
					((ParameterInfo) valueSink).setBytes(bytes, 102);
				else
					((BaseData) valueSink).setBytes(bytes, 102);
				break;
			}
			case 62:
				setDoubleValue(sink, isParam, valueSink, cryptoData, cryptoBuffer);
				break;
			case 98:
			{
				// sql_variant: base type and properties precede the value
				int baseDataLen = tdsReader.readIntLittleEndian();
				// A total length of zero is a null variant; the sink is set to null as a string
				// type.
				if (baseDataLen == 0)
				{
					((BaseData) valueSink).setNull(10);
					break;
				}
				byte[] collation = getBuffer(5);
				Codec sqlCollation = null;
				int streamLength = 0;
				short scale = 0;
				// The base type's properties follow. Binary types give a maximum length. Character
				// types give a 5-byte collation, used to look up the codec, and a skipped length.
				// Time types give a scale. Decimal types give precision, kept in streamLength, and
				// scale. Types that cannot be a variant base fail an assertion.
				byte baseType = tdsReader.readByte();
				short propLength = tdsReader.readUnsignedByte();
				switch (baseType)
				{
				case -91:
				case -83:
				case 37:
				case 45:
					streamLength = tdsReader.readUnsignedShortLittleEndian();
					break;
				case -89:
				case -81:
				case -25:
				case -17:
				case 39:
				case 47:
					tdsReader.read2(collation, 0, 5);
					sqlCollation = conn.codecFor(conn.collationKey(collation));
					tdsReader.readUnsignedShortLittleEndian();
					break;
				case -15:
				case 34:
				case 35:
				case 38:
				case 55:
				case 63:
				case 98:
				case 99:
				case 104:
				case 109:
				case 110:
				case 111:
					Assertions.check("Unexpected sql_variant type.", false);
					break;
				case 36:
				case 40:
				case 48:
				case 50:
				case 52:
				case 56:
				case 58:
				case 59:
				case 60:
				case 61:
				case 62:
				case 122:
				case 127:
					Assertions.check("Unexpected sql_variant property", propLength == 0);
					break;
				case 41:
				case 42:
				case 43:
					scale = tdsReader.readUnsignedByte();
					break;
				case 106:
				case 108:
					streamLength = tdsReader.readUnsignedByte();
					scale = tdsReader.readUnsignedByte();
					break;
				default:
					break;
				}
				// Recursion decodes the value as its base type, with nullable true and isParam
				// false, so the sink must be a BaseData. The length drops the two type bytes and
				// the properties, so a total of 6 with propLength 0 leaves 4.
				setColumnValue(jdbcType, valueSink, baseType, sqlCollation, streamLength, scale, true,
						baseDataLen - (2 + propLength), false, cryptoBuffer, encryptionType, cryptoData);
				break;
			}
			// bit with a length prefix (104): the length is read as a signed byte, and 0 means
			// null.
			case 104:
			{
				if (!cryptoData)
					length = tdsReader.readByte();
				if (length > 0)
				{
					setByteValue(sink, isParam, valueSink, cryptoData, cryptoBuffer);
					break;
				}
				setNull(isParam, valueSink, 1);
				break;
			}
			case 106:
			case 108:
			{
				// decimal and numeric (106, 108). The first byte is the sign, with 0 meaning
				// negative, and the rest is a little-endian magnitude. For jdbcType 10 it becomes
				// text through decimalToString. A precision (storageSize) above 18 takes the
				// BigDecimal path; otherwise a NumericValue is built, or the sink's current one is
				// reused.
				if (!nullable)
					length = tdsReader.readUnsignedByte();
				if (nullable && !cryptoData || length > 0)
				{
					short sign;
					if (cryptoData && cryptoBuffer != null)
						sign = cryptoBuffer[0];
					else
						sign = tdsReader.readUnsignedByte();

					// the sign byte is not part of the value
					length--;
					byte[] bytes = getBuffer(length);
					copyValue(cryptoData, cryptoBuffer, bytes, length, 1, 0);

					if (jdbcType == 10)
					{
						((BaseData) valueSink).setString(decimalToString(bytes, length, sign, dataScale));
						break;
					}
					if (storageSize > 18)
					{
						// Reverses the magnitude to big-endian for BigInteger by swapping i and
						// last - i, from length / 2 - 1 down to 0. For 5 bytes that swaps (1,3)
						// and then (0,4); 0x39 0x30 becomes 0x30 0x39, which is 12345.
						int half = length / 2 - 1;
						int last = length - 1;
						for (int i = half; i >= 0; i--)
						{
							byte temp = bytes[last - i];
							bytes[last - i] = bytes[i];
							bytes[i] = temp;
						}
						BigInteger num = new BigInteger(sign == 0 ? -1 : 1, bytes);
						if (isParam)
							((ParameterInfo) valueSink).setBigDecimal(new BigDecimal(num, dataScale));
						else
							((BaseData) valueSink).setBigDecimal(new BigDecimal(num, dataScale));
						break;
					}
					if (isParam)
					{
						((ParameterInfo) valueSink).setNumeric(new NumericValue(bytes, sign == 0 ? -1 : 1, dataScale));
						break;
					}
					Object current = ((BaseData) valueSink).getCurrentValue();
					if (current instanceof NumericValue)
					{
						((NumericValue) current).set(bytes, sign == 0 ? -1 : 1, dataScale);
						break;
					}
					((BaseData) valueSink).setNumeric(new NumericValue(bytes, sign == 0 ? -1 : 1, dataScale));
					break;
				}
				if (isParam)
					((ParameterInfo) valueSink).setNull(8);
				else
					((BaseData) valueSink).clear();
				break;
			}
			// float with a length prefix (109): width 4 is a real, 8 a double, and anything else
			// is null.
			case 109:
			{
				if (!cryptoData)
					length = tdsReader.readUnsignedByte();
				if (length == 4)
				{
					setFloatValue(sink, isParam, valueSink, cryptoData, cryptoBuffer);
					break;
				}
				if (length == 8)
				{
					setDoubleValue(sink, isParam, valueSink, cryptoData, cryptoBuffer);
					break;
				}
				if (isParam)
					((ParameterInfo) valueSink).setNull(7);
				else
					((BaseData) valueSink).clear();
				break;
			}
			// money with a length prefix (110): width 8 is read as two words like money; width 4
			// is passed to NumericValue as bytes; 0 is null.
			case 110:
			{
				if (!cryptoData)
					length = tdsReader.readUnsignedByte();
				if (length > 0)
				{
					if (length == 8)
					{
						int high;
						int low;
						if (cryptoData)
						{
							high = sink.readInt(cryptoBuffer);
							low = sink.readIntAt(cryptoBuffer, 4);
						} else
						{
							high = tdsReader.readIntLittleEndian();
							low = tdsReader.readIntLittleEndian();
						}
						if (isParam)
							((ParameterInfo) valueSink).setNumeric(new NumericValue(high, low, dataScale));
						else
							((BaseData) valueSink).setNumeric(new NumericValue(high, low, dataScale));
						break;
					}
					byte[] bytes = getBuffer(length);
					copyValue(cryptoData, cryptoBuffer, bytes, length, 0, 0);
					if (isParam)
						((ParameterInfo) valueSink).setNumeric(new NumericValue(bytes, dataScale));
					else
						((BaseData) valueSink).setNumeric(new NumericValue(bytes, dataScale));
					break;
				}
				setNull(isParam, valueSink, 21);
				break;
			}
			// datetime with a length prefix (111): 4 raw bytes are stored under 103 and other
			// lengths under 102, while 0 is null.
			case 111:
			{
				if (!cryptoData)
					length = tdsReader.readUnsignedByte();
				if (length > 0)
				{
					byte[] bytes = new byte[length];
					copyValue(cryptoData, cryptoBuffer, bytes, length, 0, 0);
					if (length == 4)
					{
						if (isParam)
							((ParameterInfo) valueSink).setBytes(bytes, 103);
						else
							((BaseData) valueSink).setBytes(bytes, 103);
						break;
					}
					if (isParam)
						((ParameterInfo) valueSink).setBytes(bytes, 102);
					else
						((BaseData) valueSink).setBytes(bytes, 102);
					break;
				}
				if (isParam)
					((ParameterInfo) valueSink).setNull(102);
				else
					((BaseData) valueSink).clear();
				break;
			}
			// smallmoney (122): decrypted bytes are taken from offset 4 of the buffer, matching
			// toBytes, which writes a -1 filler word before a 4-byte money value.
			case 122:
			{
				byte[] bytes = getBuffer(4);
				copyValue(cryptoData, cryptoBuffer, bytes, 4, 4, 0);
				if (isParam)
					((ParameterInfo) valueSink).setNumeric(new NumericValue(bytes, dataScale));
				else
					((BaseData) valueSink).setNumeric(new NumericValue(bytes, dataScale));
				break;
			}
			case 127:
			{
				long value;
				if (cryptoData)
					value = sink.readLong(cryptoBuffer);
				else
					value = tdsReader.readLong();
				if (isParam)
					((ParameterInfo) valueSink).setLong(value);
				else
					((BaseData) valueSink).setLong(value);
				break;
			}
			default:
			{
				// Type codes with no branch here fail with error 7005 and state 08006, naming the
				// type.
				String[] msgArgs = {getTypeName(tdsTypeIn)};
				throw conn.exceptionFactory.createException(7005, msgArgs, "08006");
			}
			}
			return;
		} catch (BufferException be)
		{
			throw conn.exceptionFactory.translateException(be);
		}
	}

	/**
	 * Copies length bytes from the decrypted buffer starting at srcPos, or reads them from the
	 * stream, where srcPos plays no part. In both cases the bytes land in buffer at dstPos.
	 */
	private final void copyValue(boolean cryptoData,
			byte cryptoBuffer[],
			byte buffer[],
			int length,
			int srcPos,
			int dstPos) throws BufferException
	{
		if (cryptoData)
		{
			System.arraycopy(cryptoBuffer, srcPos, buffer, dstPos, length);
		} else
		{
			tdsReader.read2(buffer, dstPos, length);
		}
	}

	/**
	 * bit values are stored as a signed byte; the decrypted form comes through the sink's unsigned
	 * reader and is narrowed.
	 */
	private final void setByteValue(BaseData sink, boolean isParam,
			Object valueSink, boolean cryptoData, byte[] cryptoBuffer)
			throws BufferException, SQLException
	{
		byte b;
		if (cryptoData)
			b = (byte) sink.readUByte(cryptoBuffer);
		else
			b = tdsReader.readByte();

		if (isParam)
			((ParameterInfo) valueSink).setByte(b);
		else
			((BaseData) valueSink).setByte(b);
	}

	/**
	 * Decrypted floats and doubles are rebuilt from their bit patterns, read as int or long from
	 * the buffer.
	 */
	private final void setFloatValue(BaseData sink, boolean isParam,
			Object valueSink, boolean cryptoData, byte[] cryptoBuffer)
			throws BufferException, SQLException
	{
		float f;
		if (cryptoData)
			f = Float.intBitsToFloat(sink.readInt(cryptoBuffer));
		else
			f = tdsReader.readFloat();

		if (isParam)
			((ParameterInfo) valueSink).setFloat(f);
		else
			((BaseData) valueSink).setFloat(f);
	}

	private final void setDoubleValue(BaseData sink, boolean isParam,
			Object valueSink, boolean cryptoData, byte[] cryptoBuffer)
			throws BufferException, SQLException
	{
		double d;
		if (cryptoData)
			d = Double.longBitsToDouble(sink.readLong(cryptoBuffer));
		else
			d = tdsReader.readDouble();

		if (isParam)
			((ParameterInfo) valueSink).setDouble(d);
		else
			((BaseData) valueSink).setDouble(d);
	}

	private final void setInt(boolean isParam, Object valueSink, int i)
			throws SQLException
	{
		if (isParam)
			((ParameterInfo) valueSink).setInt(i);
		else
			((BaseData) valueSink).setInt(i);
	}

	private final void setNull(boolean isParam, Object valueSink, int jdbcType)
			throws SQLException
	{
		if (isParam)
			((ParameterInfo) valueSink).setNull(jdbcType);
		else
			((BaseData) valueSink).setNull(jdbcType);
	}

	/**
	 * Maps a TDS type to the internal code that setColumnValue uses for setNull and setTemporal,
	 * or -1 when unknown. A length of 65535 marks max types, so -25 maps to 18 at 65535 and to 10
	 * otherwise. xml follows xmlSqlType, and decimal above precision 18 gives 8, like the
	 * BigDecimal branch.
	 */
	final int jdbcTypeOf(byte tdsTypeIn, int length, int precision)
	{
		int jdbcType = -1;
		switch (tdsTypeIn)
		{
		case -91:
		case -83:
			if (length == 65535)
				jdbcType = 14;
			else
				jdbcType = 2;
			break;
		case -89:
		case -81:
		case -25:
		case -17:
			if (length == 65535)
				jdbcType = 18;
			else
				jdbcType = 10;
			break;
		case -15:
			switch (((SQLServerImplConnection) conn.baseConnection.implConnection).xmlSqlType)
			{
			case -4:
				jdbcType = 14;
				return jdbcType;
			case -1:
			case 2009:
				jdbcType = 18;
				return jdbcType;
			default:
				return jdbcType;
			}
		case 34:
			jdbcType = 14;
			break;
		case 35:
		case 99:
			jdbcType = 18;
			break;
		case 36:
			jdbcType = 101;
			break;
		case 38:
			if (length == 8)
				jdbcType = 5;
			else
				jdbcType = 4;
			break;
		case 40:
			if (conn.getTdsVersion() > 3)
				jdbcType = 112;
			else
				jdbcType = 207;
			break;
		case 41:
			if (conn.getTdsVersion() > 3)
				jdbcType = 113;
			else
				jdbcType = 208;
			break;
		case 42:
			if (conn.getTdsVersion() > 3)
				jdbcType = 114;
			else
				jdbcType = 209;
			break;
		case 43:
			if (conn.getTdsVersion() > 3)
				jdbcType = 115;
			else
				jdbcType = 210;
			break;
		case 48:
		case 52:
		case 56:
			jdbcType = 4;
			break;
		case 50:
		case 104:
			jdbcType = 1;
			break;
		case 58:
			jdbcType = 103;
			break;
		case 59:
			jdbcType = 6;
			break;
		case 60:
		case 110:
		case 122:
			jdbcType = 21;
			break;
		case 61:
			jdbcType = 102;
			break;
		case 62:
			jdbcType = 7;
			break;
		case 106:
		case 108:
			if (precision > 18)
				jdbcType = 8;
			else
				jdbcType = 21;
			break;
		case 109:
			if (length == 4)
				jdbcType = 6;
			else
				jdbcType = 7;
			break;
		case 111:
			if (length == 4)
				jdbcType = 103;
			else
				jdbcType = 102;
			break;
		case 127:
			jdbcType = 5;
			break;
		default:
			break;
		}
		return jdbcType;
	}

	/*
	 * Returns the given sink when it already holds the type for the TDS type, otherwise a new one.
	 */
	protected BaseData resolveSink(byte tdsTypeIn, int length, int precision, BaseData targetSink)
	{
		int resolvedJdbc = jdbcTypeOf(tdsTypeIn, length, precision);

		// With no target and no known type, a generic value for the connection is returned.
		if (targetSink == null && resolvedJdbc == -1)
			return BaseData.forConnection(conn.baseConnection);

		// A target is reused only when its type code equals the mapped code exactly.
		if (targetSink != null && targetSink.getTypeCode() == resolvedJdbc)
			return targetSink;

		// A type without its own handler gets a plain value of that type.
		BaseData sink = conn.baseConnection.implConnection.createTypeHandler(resolvedJdbc, NullDriverFactory.INSTANCE);
		return (sink != null) ? sink : new BaseData(conn.baseConnection, resolvedJdbc);
	}

	/**
	 * Skips a length-prefixed token; readColumnsAndRows uses it for ORDER.
	 */
	final void skipColumnMeta() throws BufferException, SQLException
	{
		int len = tdsReader.readUnsignedShortLittleEndian();
		tdsReader.skipBytes(len);
	}

	/**
	 * Parses COLMETADATA (main result, DEFAULT_KEY) or ALTMETADATA (compute result keyed by its
	 * id). A count of 65535 returns early, leaving the selected columns as they were but with
	 * state and row count reset. For each column it reads type info, optional encryption info,
	 * table-name parts for text, ntext and image, xml or UDT names, and the name; setColumnType
	 * then builds the value holder.
	 */
	final void readColMetadata(byte token) throws BufferException, SQLException
	{
		rowsDone = false;
		state = 2;
		pendingRowCount = 0;
		int columnCount = tdsReader.readUnsignedShortLittleEndian();
		if (columnCount == 65535)
		{
			return;
		}
		metadataSeen = true;
		int isAlt = token == -120 ? 1 : 0;
		Integer key;
		if (isAlt != 0)
		{
			// ALTMETADATA carries its compute id, then a count of BY columns whose 16-bit entries
			// are read and dropped.
			key = new Integer(tdsReader.readUnsignedShortLittleEndian());
			short byColumnCount = tdsReader.readUnsignedByte();
			for (int i = 0; i < byColumnCount; i++)
			{
				tdsReader.readUnsignedShortLittleEndian();
			}
		} else
		{
			key = DEFAULT_KEY;
		}
		rowSet = new ColumnDescriptors();
		rowSets.put(key, rowSet);
		columns = new ColumnMetaResult[columnCount];
		rowSet.setColumns(columns);
		columnsByKey.put(key, columns);
		// The CEK table precedes the columns only in COLMETADATA and only when the channel
		// supports column encryption.
		if (isAlt == 0 && conn.columnEncryptionSupported)
		{
			cryptoMetadata = readCekTable(tdsReader);
		} else
		{
			cryptoMetadata = null;
		}
		if (resultSetMode == 1)
		{
			resultSetCount++;
		}
		SQLServerImplConnection implConnection = (SQLServerImplConnection) conn.baseConnection.implConnection;
		for (int i = 0; i < columnCount; i++)
		{
			short aggOp = 0;
			int operand = 0;
			ColumnMetaResult column = new ColumnMetaResult(conn.baseConnection);
			if (isAlt != 0)
			{
				aggOp = tdsReader.readUnsignedByte();
				operand = tdsReader.readUnsignedShortLittleEndian();
			}
			// For an encrypted column, the type read first is the one on the wire. readCekInfo
			// then reads a second type into a separate key-store column. Collation and codecs from
			// it are copied onto this column, and it gets its own value holder with
			// encryptedColumn set.
			boolean encrypted = readColumnMeta(column, conn, tdsReader, true);
			if (conn.columnEncryptionSupported && encrypted)
			{
				ColumnEncryptionKeyInfo cekInfo = readCekInfo(tdsReader, conn, cryptoMetadata);
				cekInfo.getKeyStore().flags = column.flags;
				column.collation = cekInfo.getKeyStore().collation;
				column.collationName = cekInfo.getKeyStore().collationName;
				column.codec = cekInfo.getKeyStore().codec;
				column.collationCodec = cekInfo.getKeyStore().collationCodec;
				column.setCursorSource(cekInfo);
				setColumnType(cekInfo.getKeyStore(), implConnection, false, true);
			}
			byte type = column.jdbcType;
			if (type == 35 || type == 99 || type == 34)
			{
				// table name of text, ntext and image columns
				if (conn.getTdsVersion() > 2)
				{
					// Above TDS version 2 a part count precedes up to four names: with 3 parts the
					// catalog, schema and table are kept, and a fourth, leading part is read and
					// dropped.
					byte numParts = tdsReader.readByte();
					if (numParts >= 4)
					{
						tdsReader.readUnicodeString(tdsReader.readUnsignedShortLittleEndian() << 1);
					}
					if (numParts >= 3)
					{
						column.catalogName = tdsReader.readUnicodeString(tdsReader.readUnsignedShortLittleEndian() << 1);
					}
					if (numParts >= 2)
					{
						column.schemaName = tdsReader.readUnicodeString(tdsReader.readUnsignedShortLittleEndian() << 1);
					}
					if (numParts >= 1)
					{
						column.tableName = tdsReader.readUnicodeString(tdsReader.readUnsignedShortLittleEndian() << 1);
					}
				} else
				{
					String tableName = tdsReader.readUnicodeString(tdsReader.readUnsignedShortLittleEndian() << 1);
					if (tableName.indexOf('.') == -1)
					{
						column.tableName = tableName;
					}
				}
			}
			if (type == -15 && tdsReader.readByte() == 1)
			{
				// xml schema collection
				tdsReader.readUnicodeString(tdsReader.readUnsignedByte() << 1);
				tdsReader.readUnicodeString(tdsReader.readUnsignedByte() << 1);
				tdsReader.readUnicodeString(tdsReader.readUnsignedShortLittleEndian() << 1);
			}
			boolean isHierarchyId = false;
			// A UDT column carries four names; the third is the type name, compared with
			// hierarchyid so setColumnType can report its real length.
			if (type == -16)
			{
				// user defined type
				tdsReader.readUnicodeString(tdsReader.readUnsignedByte() << 1);
				tdsReader.readUnicodeString(tdsReader.readUnsignedByte() << 1);
				isHierarchyId = tdsReader.readUnicodeString(tdsReader.readUnsignedByte() << 1).equalsIgnoreCase("hierarchyid");
				tdsReader.readUnicodeString(tdsReader.readUnsignedShortLittleEndian() << 1);
			}
			column.columnName = tdsReader.readUnicodeString(tdsReader.readUnsignedByte() << 1);
			// An unnamed compute column is named by aggregateName, for example "sum" or Sum
			// followed by the base column's name in parentheses.
			if (column.columnName.length() == 0 && isAlt != 0)
			{
				column.columnName = aggregateName(aggOp, operand);
			}
			column.columnLabel = column.columnName;
			setColumnType(column, implConnection, isHierarchyId, false);
			if (conn.columnEncryptionSupported && encrypted)
			{
				column.getCursorSource().setKeyName(column.columnName);
				column.getCursorSource().getKeyStore().columnName = column.columnName;
				column.getCursorSource().getKeyStore().columnLabel = column.columnLabel;
			}
			rowSet.add(column);
			columns[i] = column;
		}
		// ALTMETADATA selects the main set again, so later ROW tokens decode with it. For
		// COLMETADATA, readColumnsAndRows may read ALTMETADATA and change the selection, so the
		// new set is selected afterwards.
		if (isAlt != 0)
		{
			selectRowSet(DEFAULT_KEY);
		} else
		{
			readColumnsAndRows();
			selectRowSet(key);
		}
		// The bitmap is sized from the set selected just above: 10 columns give 2 bytes.
		bitmapLength = (columns.length + 7) / 8;
		rowBitmap = new byte[bitmapLength];
		hasBitmap = false;
	}

	/**
	 * Reads a TABNAME token into columnMetaList, one entry per table, until the token length is
	 * used up. Above TDS version 2 each entry is a part count and up to four length-prefixed
	 * names, so schema "dbo" and table "T" use 1 + (2+6) + (2+2) = 13 bytes. Older versions send
	 * one name per entry, and a name containing a dot leaves the table empty.
	 */
	final void readTabName() throws BufferException, SQLException
	{
		int len = tdsReader.readUnsignedShortLittleEndian();
		while (len > 0)
		{
			int bytesRead = 0;
			ColumnMeta meta = new ColumnMeta();

			if (conn.getTdsVersion() > 2)
			{
				byte numParts = tdsReader.readByte();

				if (numParts >= 4)
				{
					int byteLength = tdsReader.readUnsignedShortLittleEndian() << 1;
					tdsReader.readUnicodeString(byteLength); // server name
					bytesRead += 2 + byteLength;
				}

				if (numParts >= 3)
				{
					int byteLength = tdsReader.readUnsignedShortLittleEndian() << 1;
					meta.catalog = tdsReader.readUnicodeString(byteLength);
					bytesRead += 2 + byteLength;
				}

				if (numParts >= 2)
				{
					int byteLength = tdsReader.readUnsignedShortLittleEndian() << 1;
					meta.schema = tdsReader.readUnicodeString(byteLength);
					bytesRead += 2 + byteLength;
				}

				if (numParts >= 1)
				{
					int byteLength = tdsReader.readUnsignedShortLittleEndian() << 1;
					meta.table = tdsReader.readUnicodeString(byteLength);
					bytesRead += 2 + byteLength;
				}

				columnMetaList.add(meta);

				len -= bytesRead + 1;
				continue;
			}
			int byteLength = tdsReader.readUnsignedShortLittleEndian() << 1;
			if (byteLength > 0)
			{
				String tableName = tdsReader.readUnicodeString(byteLength);
				if (tableName.indexOf('.') == -1)
				{
					meta.table = tableName;
				}
			}
			columnMetaList.add(meta);
			len -= byteLength + 2;
		}
	}

	/**
	 * Reads COLINFO, expecting one entry per column in column order: a column number, a table
	 * index and a flags byte, plus a base name when flag 0x20 is set. Flag 0x10 marks a hidden
	 * column and 0x08 a key column. The row set is refreshed afterwards so its descriptors see the
	 * new names and flags.
	 */
	final void readColInfo() throws BufferException, SQLException
	{
		tdsReader.readUnsignedShortLittleEndian();
		for (int i = 1; i <= columns.length; i++)
		{
			tdsReader.readUnsignedByte(); // column number
			ColumnDescriptor column = columns[i - 1];
			short tableIndex = tdsReader.readUnsignedByte();
			// the table index refers to an earlier TABNAME token
			if (tableIndex != 0 && tableIndex <= columnMetaList.size())
			{
				ColumnMeta meta = (ColumnMeta) columnMetaList.get(tableIndex - 1);
				column.catalogName = meta.catalog;
				column.schemaName = meta.schema;
				column.tableName = meta.table;
			}

			short flags = tdsReader.readUnsignedByte();
			if ((flags & 0x10) != 0)
				column.hidden = true;
			if ((flags & 0x08) != 0)
				column.keyColumn = true;
			if ((flags & 0x20) != 0)
			{
				// base column name, not kept
				tdsReader.readUnicodeString(tdsReader.readUnsignedByte() << 1);
			}
		}
		rowSet.refresh();
	}

	/**
	 * Handles an ALTROW token inside readToken. It is valid only after readRow pushed the ALTROW
	 * back and set modeWaitRows. It selects the set for the row's id, pushes id and token back
	 * once more and sets modeRowsReady, so the next readRow returns that row. In any other mode it
	 * fails with error 7004.
	 */
	final void selectRowSetIfOk() throws BufferException, SQLException
	{
		if (readMode == modeWaitRows)
		{
			int rowSetId = tdsReader.readUnsignedShortLittleEndian();
			selectRowSet(new Integer(rowSetId));
			state = 2;
			tdsReader.unreadShort(rowSetId);
			tdsReader.unreadByte((byte) -45);
			readMode = modeRowsReady;
			return;
		}
		String[] msgArgs = {getTokenName((byte) -45)};
		throw conn.exceptionFactory.createException(7004, msgArgs, "08006");
	}

	/**
	 * Called when readToken meets ROW or NBCROW: selects the main set, resets the row count and
	 * puts the token back so readRow consumes it in readingRowsMode.
	 */
	final void startReadingRows(byte tok) throws BufferException, SQLException
	{
		selectRowSet(DEFAULT_KEY);
		rowsDone = false;
		state = 2;
		pendingRowCount = 0;
		tdsReader.unreadByte(tok); // put back the token for readRow
		readMode = readingRowsMode;
	}

	private final void selectRowSet(Integer key)
	{
		rowSet = (ColumnDescriptors) rowSets.get(key);
		columns = (ColumnMetaResult[]) columnsByKey.get(key);
		// Switching sets invalidates the cached count of column handles.
		columnHandleCount = -1;
	}

	// reads the columns of the current row up to the requested one
	public final ColumnMetaResult getColumnAt(int readerIndex, int count) throws SQLException
	{
		// readerIndex is 1-based. Columns before it are consumed in order, since the stream cannot
		// be revisited; a column already passed is returned without reading. In an NBCROW, column
		// 10 (ordinal 9) tests bit 1 of byte 1, and when it is set the holder is cleared and no
		// bytes are read. After each column, processEncrypted decrypts it if needed.
		ColumnMetaResult column = null;
		if (hasBitmap)
		{
			while (readerIndex > this.currentColumn)
			{
				int columnOrdinal = this.currentColumn;
				column = columns[columnOrdinal];
				byte bitmapEntry = rowBitmap[columnOrdinal >> 3];
				if (bitmapEntry != 0 && (bitmapEntry & 1 << (columnOrdinal & 7)) != 0)
				{
					column.valueHolder.clear();
				} else
				{
					// The PLP holder's buffer choice must be set before writeHeader starts reading
					// the value.
					setLargeBuffer(column);
					column.sink.writeHeader(this);
				}
				this.currentColumn++;
				processEncrypted(column);
			}
		} else
		{
			while (readerIndex > this.currentColumn)
			{
				int columnOrdinal = this.currentColumn;
				column = columns[columnOrdinal];
				setLargeBuffer(column);
				column.sink.writeHeader(this);
				this.currentColumn++;
				processEncrypted(column);
			}
		}

		// At the end of the row, trailing INFO tokens are consumed so the next token read is the
		// next row or result token.
		if (this.currentColumn == columns.length)
		{
			drainIfReady();
		}

		if (column == null)
			column = columns[readerIndex - 1];
		return column;
	}

	private final void setLargeBuffer(ColumnMetaResult column)
	{
		if (column.sink instanceof SqlServerPlpData)
		{
			((SqlServerPlpData) column.sink).setUseLargeBuffer(column.hasCursor());
		}
	}

	// drain any unread columns from the stream
	public final void drainCurrentRow() throws SQLException
	{
		// writeEnd lets each remaining sink skip its bytes. Null columns of an NBCROW have no
		// bytes, so they are passed over.
		int nColumns = columns.length;
		if (hasBitmap)
		{
			while (nColumns > this.currentColumn)
			{
				int columnOrdinal = this.currentColumn;
				byte bitmapEntry = rowBitmap[columnOrdinal >> 3];
				if (bitmapEntry == 0 || (bitmapEntry & 1 << (columnOrdinal & 7)) == 0)
				{
					columns[columnOrdinal].sink.writeEnd(this);
				}
				this.currentColumn++;
			}
		} else
		{
			while (nColumns > this.currentColumn)
			{
				columns[this.currentColumn].sink.writeEnd(this);
				this.currentColumn++;
			}
		}
		drainIfReady();
	}

	/**
	 * Applies only for serverVersion 12 and above, and only when every column has been consumed.
	 * Each INFO token (-85) found next is read into the channel's warnings.
	 */
	public void drainIfReady() throws SQLException
	{
		// at the end of the row, read the INFO tokens that follow it
		int nColumns = this.columns.length;
		if (conn.serverVersion >= 12 && currentColumn == nColumns)
		{
			try
			{
				while (tdsReader.isNextByte((byte) -85))
				{
					tdsReader.readByte();
					readInfo(conn.warnings);
				}
			} catch (BufferException ex)
			{
				throw conn.exceptionFactory.translateException(ex);
			}
		}
	}

	/**
	 * Advances to the next row of the selected set. It returns true when a row token was consumed
	 * and its columns are ready for getColumnAt. Otherwise the token is pushed back: row tokens
	 * held back by readMode stay for a later readToken, and other tokens are read by
	 * processTokenLoop in phase 2 until something is pushed back again.
	 */
	public boolean readRow(WarningCollector warningCollector) throws SQLException
	{
		try
		{
			// flush columns left unread in the previous row
			if (pendingRowCount > 0 && (currentColumn + 1) <= columns.length)
			{
				drainCurrentRow();
			}

			// The previous NBCROW bitmap is zeroed, so columns of a plain ROW are never treated as
			// null.
			if (hasBitmap)
			{
				for (int i = 0; i < this.bitmapLength; i++)
				{
					rowBitmap[i] = 0;
				}
				hasBitmap = false;
			}

			byte tok = readTokenByte();

			if (tok == 0)
			{
				rowsDone = true;
				return false;
			}
			if (tok == -47 || tok == -46)
			{
				// While an ALTROW set is active, a ROW ends it. The token is pushed back, and
				// readToken's startReadingRows then selects the main set again.
				if (readMode != readingRowsMode)
				{
					readMode = modeSkipping;
					tdsReader.unreadByte(tok);
					rowsDone = true;
					pendingRowCount = 0;
					return false;
				}
				currentColumn = 0;
				pendingRowCount++;
				rowsDone = false;
				if (tok == -46)
				{
					// In an NBCROW the null bitmap directly follows the token byte.
					tdsReader.read2(rowBitmap, 0, this.bitmapLength);
					hasBitmap = true;
				}
				return true;
			}
			if (tok == -45)
			{
				// The first time, an ALTROW is pushed back with modeWaitRows so readToken's
				// selectRowSetIfOk selects its set. The second time (modeRowsReady) its id is
				// consumed and the row is returned.
				if (readMode == modeRowsReady)
				{
					readMode = modeSkipping;
					tdsReader.readUnsignedShortLittleEndian();
					currentColumn = 0;
					pendingRowCount++;
					rowsDone = false;
					return true;
				}
				readMode = modeWaitRows;
				tdsReader.unreadByte(tok);
				rowsDone = true;
				pendingRowCount = 0;
				return false;
			}
			// Any other token ends the rows. It is read in phase 2, which keeps metadata, rows and
			// DONE values for the caller by pushing them back.
			readMode = readingRowsMode;
			tdsReader.unreadByte(tok); // undo the read of the token
			processTokenLoop(2, warningCollector);
			rowsDone = true;
			return false;
		} catch (BufferException be)
		{
			// A buffer failure ends the rows and is reported as an error.
			rowsDone = true;
			throw conn.exceptionFactory.translateException(be);
		}
	}

	protected boolean readToken(byte tok, WarningCollector warningCollector) throws SQLException
	{
		boolean readMore = true;
		try
		{
			switch (tok)
			{
			case -127:
			case -120:
				// COLMETADATA and ALTMETADATA are pushed back in phase 2. Phase 1 reads them and
				// stops unless lastByteMatches succeeds, and phase 4 reads them and continues.
				// Phases 3 and 5 read them and skip their rows, except that skipOnPending stops
				// the loop when isAzureDataWarehouse() is true.
				if (phase == 2)
				{
					tdsReader.unreadByte(tok);
					readMore = false;
					break;
				}
				if (phase == 1)
				{
					readColMetadata(tok);
					readMore = tdsReader.lastByteMatches(1, tokenPrefix);
					break;
				}
				if (phase == 4)
				{
					readColMetadata(tok);
					readMore = true;
					break;
				}
				if (phase != 5 && phase != 3)
				{
					break;
				}
				readColMetadata(tok);
				if (((SQLServerImplConnection) conn.baseConnection.implConnection).isAzureDataWarehouse()
						&& skipOnPending)
				{
					readMore = false;
					break;
				}
				processPending(warningCollector);
				readMore = true;
				break;
			case -92:
			case -91:
			case -87:
			{
				// TABNAME, COLINFO and ORDER outside readColumnsAndRows are accepted only in phase
				// 3, where they are skipped by length; otherwise they are error 7003.
				if (phase == 3)
				{
					int len = tdsReader.readUnsignedShortLittleEndian();
					tdsReader.skipBytes(len);
					readMore = true;
					break;
				}
				String[] msgArgs = {getTokenName(tok)};
				throw conn.exceptionFactory.createException(7003, msgArgs, "08006");
			}
			case -86:
				readError();
				readMore = true;
				break;
			case -85:
				readMore = readInfo(warningCollector);
				break;
			case -84:
				// RETURNVALUE: above TDS version 2 only one 16-bit field is consumed, and older
				// versions skip the token by its length.
				if (conn.getTdsVersion() > 2)
				{
					tdsReader.readUnsignedShortLittleEndian();
				} else
				{
					int len = tdsReader.readUnsignedShortLittleEndian();
					tdsReader.skipBytes(len);
				}
				readMore = true;
				break;
			case -47:
			case -46:
				// ROW and NBCROW: phases 3 and 5 skip the rows at once, while other phases stop
				// with the token pushed back for readRow.
				startReadingRows(tok);
				if (phase != 3 && phase != 5)
				{
					readMore = false;
					break;
				}
				processPending(warningCollector);
				readMore = true;
				break;
			case -45:
				selectRowSetIfOk();
				if (phase != 3 && phase != 5)
				{
					readMore = false;
					break;
				}
				processPending(warningCollector);
				readMore = true;
				break;
			case -29:
				readEnvChange(warningCollector);
				break;
			case -3:
			case -2:
			case -1:
				// A nonzero fmtOnly keeps reading past every DONE unless isAzureDataWarehouse() is
				// true.
				readMore = readDone(tok);
				if (fmtOnly != 0
						&& !((SQLServerImplConnection) conn.baseConnection.implConnection).isAzureDataWarehouse())
					readMore = true;
				break;
			case 121:
				returnValue = tdsReader.readIntLittleEndian();
				hasReturnValue = true;
				readMore = true;
				break;
			default:
			{
				String[] msgArgs = {getTokenName(tok)};
				throw conn.exceptionFactory.createException(7003, msgArgs, "08006");
			}
			}
			return readMore;
		} catch (BufferException be)
		{
			throw conn.exceptionFactory.translateException(be);
		}
	}

	/**
	 * Runs readToken until it returns false or the data ends. A phase other than 2 starts fresh,
	 * with state 0, no return status and no pending error. Phase 2 keeps them, because it runs
	 * inside row reading.
	 */
	public void processTokenLoop(int newPhase, WarningCollector warningCollector) throws SQLException
	{
		this.phase = newPhase;
		int errorSeen = 0;
		try
		{
			if (newPhase != 2)
			{
				this.state = 0;
				this.returnStatus = -1;
				pendingError = null;
			}

			boolean readMore = true;
			while (readMore)
			{
				byte tok = readTokenByte();

				if (tok == 0)
				{
					// End of data sets state 1, or 3 when row skipping interrupted phase 5. In
					// phase 5 a state 3 already set by a DONE is kept. The connection is then
					// released.
					if (newPhase != 5 || state != 3)
					{
						if (savedPhase == 5)
							state = 3;
						else
							state = 1;
					}
					readMore = false;
					releaseConnection();
					continue;
				}
				if (tok == -86)
				{
					errorSeen = 1;
				}
				readMore = readToken(tok, warningCollector);
			}
		} finally
		{
			// after an error on an Azure DW connection, resync the transaction state
			if (((SQLServerImplConnection) conn.baseConnection.implConnection).isAzureDataWarehouse()
					&& errorSeen != 0)
			{
				// A @@TRANCOUNT of 0 while a transaction id is held chains error 7036, clears the
				// id and rolls back. A count of 1 sets the id to 1, and any other count chains
				// error 7035 with the count.
				int tranCount = queryInt(" SET FMTONLY OFF SELECT @@TRANCOUNT ");
				switch (tranCount)
				{
				case 0:
					if (conn.transactionId != 0L)
					{
						pendingError = conn.exceptionFactory.createException(pendingError, 1, 7036);
						conn.transactionId = 0L;
						conn.baseConnection.rollback();
					}
					break;
				case 1:
					if (conn.transactionId != 1L)
					{
						conn.transactionId = 1L;
					}
					break;
				default:
				{
					String[] msgArgs = {String.valueOf(tranCount)};
					pendingError = conn.exceptionFactory.createException(pendingError, 1, 7035, msgArgs);
					break;
				}
				}
			}

			// Errors collected while reading surface only here, after the loop, including when the
			// loop itself failed.
			if (pendingError != null)
			{
				throw pendingError;
			}
		}
	}

	/**
	 * Runs a one-column query on a separate SqlBatchRequest that shares this reader and writer,
	 * reads the first row and returns column 1 as an int. If the result is 1 and the next token on
	 * this reader is DONE with status 17, 0 is returned instead.
	 */
	private final int queryInt(String query) throws SQLException
	{
		try
		{
			SqlBatchRequest req = new SqlBatchRequest(conn, tdsReader, tdsWriter);
			req.executeFmtOnly(query);
			req.skipOnPending = true;
			req.execute((SQLServerImplStatement) null);
			req.processTokenLoop(3, null);
			req.readRow(null);
			req.getColumnAt(1, 4);
			int result = req.getColumn(1).valueHolder.getInt(conn.exceptionFactory);
			if (result == 1 && readTokenByte() == -3 && tdsReader.readUnsignedShortLittleEndian() == 17)
			{
				result = 0;
			}
			req.releaseConnection();
			return result;
		} catch (BufferException be)
		{
			throw conn.exceptionFactory.translateException(be);
		}
	}

	// skips the rows of the current result that have not been read yet
	public void processPending(WarningCollector warningCollector) throws SQLException
	{
		if (state == 2 && !rowsDone)
		{
			// The phase is saved because readRow runs its loop in phase 2. Afterwards rowsDone is
			// reset, so the next result's rows can be skipped too.
			savedPhase = phase;
			pendingCancel = false;
			while (readRow(warningCollector))
			{
			}
			phase = savedPhase;
			savedPhase = 0;
			rowsDone = false;
		}
	}

	/**
	 * With computeColumnNames, the bare lowercase name is returned, for example "sum". Otherwise
	 * the operator name is followed by the main set's column at the operand index in parentheses,
	 * for example Sum(price).
	 */
	private final String aggregateName(int aggOp, int col)
	{
		if (((SQLServerImplConnection) conn.baseConnection.implConnection).computeColumnNames)
		{
			switch (aggOp)
			{
			case 48:
				return "stdev";
			case 49:
				return "stdevp";
			case 50:
				return "var";
			case 51:
				return "varp";
			case 75:
				return "cnt";
			case 77:
				return "sum";
			case 79:
				return "avg";
			case 81:
				return "min";
			case 82:
				return "max";
			default:
				return "Unknow Operation";
			}
		}
		String op = aggregateOpName(aggOp);
		String name = ((ColumnDescriptors) rowSets.get(DEFAULT_KEY)).get(col).columnName;
		return op + "(" + name + ")";
	}

	private final String aggregateOpName(int aggOp)
	{
		switch (aggOp)
		{
		case 48:
			return "StDev";
		case 49:
			return "StDevP";
		case 50:
			return "Var";
		case 51:
			return "VarP";
		case 75:
			return "Count";
		case 77:
			return "Sum";
		case 79:
			return "Avg";
		case 81:
			return "Min";
		case 82:
			return "Max";
		default:
			return "Unknow Operation";
		}
	}

	/**
	 * Hook for subclasses; the base class does nothing.
	 */
	public void finishProcessing(WarningCollector warningCollector) throws SQLException
	{
	}

	// reads the metadata tokens that follow COLMETADATA
	private final void readColumnsAndRows() throws BufferException, SQLException
	{
		// The loop stops at the first other token and pushes it back. An ALTMETADATA recurses into
		// readColMetadata and registers its set under its id. End of data here raises
		// BufferException 1001.
		columnMetaList.clear();

		while (true)
		{
			byte tok = readTokenByte();
			if (tok == 0)
			{
				throw new BufferException(1001, true);
			}
			if (tok == -120)
			{
				readColMetadata(tok);
				continue;
			}
			if (tok == -87)
			{
				skipColumnMeta();
				continue;
			}
			if (tok == -92)
			{
				readTabName();
				continue;
			}
			if (tok != -91)
			{
				tdsReader.unreadByte(tok);
				return;
			}
			readColInfo();
		}
	}

	/**
	 * Each request type implements this to send its request. The two-argument form forwards to it
	 * and ignores the collector.
	 */
	abstract public void execute(SQLServerImplStatement execute) throws SQLException;

	public void execute(SQLServerImplStatement stmt, WarningCollector warningCollector) throws SQLException
	{
		execute(stmt);
	}

	/**
	 * Returns a cached array for sizes 1 to 16 and a new one for other sizes. The same cached
	 * array comes back for each call of a given size, so its content is valid only until the next
	 * decode of that size.
	 */
	private final byte[] getBuffer(int size)
	{
		switch (size)
		{
		case 1:
			if (cache1 == null)
				cache1 = new byte[1];
			return cache1;
		case 2:
			if (cache2 == null)
				cache2 = new byte[2];
			return cache2;
		case 3:
			if (cache3 == null)
				cache3 = new byte[3];
			return cache3;
		case 4:
			if (cache4 == null)
				cache4 = new byte[4];
			return cache4;
		case 5:
			if (cache5 == null)
				cache5 = new byte[5];
			return cache5;
		case 6:
			if (cache6 == null)
				cache6 = new byte[6];
			return cache6;
		case 7:
			if (cache7 == null)
				cache7 = new byte[7];
			return cache7;
		case 8:
			if (cache8 == null)
				cache8 = new byte[8];
			return cache8;
		case 9:
			if (cache9 == null)
				cache9 = new byte[9];
			return cache9;
		case 10:
			if (cache10 == null)
				cache10 = new byte[10];
			return cache10;
		case 11:
			if (cache11 == null)
				cache11 = new byte[11];
			return cache11;
		case 12:
			if (cache12 == null)
				cache12 = new byte[12];
			return cache12;
		case 13:
			if (cache13 == null)
				cache13 = new byte[13];
			return cache13;
		case 14:
			if (cache14 == null)
				cache14 = new byte[14];
			return cache14;
		case 15:
			if (cache15 == null)
				cache15 = new byte[15];
			return cache15;
		case 16:
			if (cache16 == null)
				cache16 = new byte[16];
			return cache16;
		default:
			return new byte[size];
		}
	}

	/**
	 * Converts a little-endian decimal magnitude to text. The scale is the number of digits after
	 * the point. Example: bytes 39 30 (12345) with scale 2 give "123.45". The rest 45 writes '5'
	 * and '4' and then the point, the rest 23 writes '3' and '2', the rest 1 writes '1' and '0',
	 * and the leading '0' is dropped at the end.
	 */
	public String decimalToString(byte bytes[], int readBytes, int sign,
			int scale)
	{
		int charpos = 41; // current position in the char buffer, filled from the end
		int k = 0; // number of words
		int mapchar = 0; // digits written
		int pos = readBytes - 1;

		// trim leading zero bytes
		while (pos != 0 && bytes[pos] == 0)
		{
			pos--;
			readBytes--;
		}

		int src = 0;
		if (charBuffer == null)
			charBuffer = new char[42];
		if (intBuffer == null)
			intBuffer = new int[6];

		// convert the bytes to 24 bit words
		for (; readBytes > 2; readBytes -= 3)
		{
			intBuffer[k] = bytes[src++] & 0xFF
					| (bytes[src++] & 0xFF) << 8
					| (bytes[src++] & 0xFF) << 16;
			k++;
		}

		if (readBytes == 2)
		{
			intBuffer[k] = bytes[src++] & 0xFF | (bytes[src] & 0xFF) << 8;
		} else if (readBytes == 1)
		{
			intBuffer[k] = bytes[src] & 0xFF;
		} else
		{
			k--;
		}

		// Each pass divides the whole number by 100, from the most significant word down, carrying
		// rem << 24 into the next word. The sum stays below 2^31 because 99 * 2^24 + 2^24 - 1 is
		// about 1.68e9. The remainder yields two digits.
		int j = k;
		do
		{
			int rem = 0;

			// divide all words by 100
			for (int i = j; i >= 0; i--)
			{
				int val = intBuffer[i] + (rem << 24);
				int div = val / 100;
				rem = val - div * 100;
				intBuffer[i] = div;
			}

			// skip words that have become zero
			if (intBuffer[j] == 0)
				j--;

			mapchar++;
			// Units digit and then tens digit of the remainder, so remainder 45 writes '5' and
			// then '4', moving left. The point goes in right after the digit count reaches the
			// scale.
			charBuffer[charpos--] = BaseData.UNITS_DIGITS[rem];
			if (mapchar == scale)
				charBuffer[charpos--] = '.';

			mapchar++;
			charBuffer[charpos--] = BaseData.TENS_DIGITS[rem];
			if (mapchar == scale)
				charBuffer[charpos--] = '.';
		} while (j >= 0);

		// With more scale than digits, zeros, a point and a leading '0' are added. Value 5 with
		// scale 3 writes "05", then '0', '.', '0', giving "0.005".
		if (scale > mapchar)
		{
			while (scale > mapchar)
			{
				mapchar++;
				charBuffer[charpos--] = '0';
			}
			charBuffer[charpos--] = '.';
			charBuffer[charpos--] = '0';
		} else if (scale == mapchar)
		{
			charBuffer[charpos--] = '0';
		} else if (charBuffer[charpos + 1] == '0' && charBuffer[charpos + 2] != '.')
		{
			// drop the leading zero
			charpos++;
		}

		// A sign byte of 0 means negative.
		if (sign == 0)
			charBuffer[charpos--] = '-';

		// The result is characters charpos + 1 through 41.
		return new String(charBuffer, charpos + 1, 41 - charpos);
	}

	/**
	 * Every token loop reads through this method. It clears the active statement's cancelled flag
	 * before each read and honours pendingCancel before touching the stream.
	 */
	public final byte readTokenByte() throws SQLException
	{
		SQLServerImplStatement statement = conn.getActiveStatement();
		if (statement != null)
		{
			statement.setCancelled(false);
		}

		// a pending cancel ends the read with a timeout error
		if (pendingCancel)
		{
			pendingCancel = false;
			throw conn.exceptionFactory.createException(6078, "HY008");
		}

		try
		{
			lastToken = tdsReader.readByteOrZero();
			return lastToken;
		} catch (BufferException be)
		{
			throw conn.exceptionFactory.translateException(be);
		}
	}

	/**
	 * Skips rows and reads tokens in phase 1 until state reaches 1, that is, until the reply has
	 * ended.
	 */
	public void drainAllResults(WarningCollector warningCollector) throws SQLException
	{
		while (state != 1)
		{
			processPending(warningCollector);
			processTokenLoop(1, warningCollector);
		}
	}

	/**
	 * Same as drainAllResults, but only when a result (state 2) or a DONE value (state 3) is
	 * pending. acquireConnection calls it on another command.
	 */
	public void drainIfActive(WarningCollector warningCollector) throws SQLException
	{
		if (state == 2 || state == 3)
		{
			while (state != 1)
			{
				processPending(warningCollector);
				processTokenLoop(1, warningCollector);
			}
		}
	}

	/**
	 * Reads a long value into a DataBuffer and passes it to the sink as a binary stream, or as a
	 * character stream decoded as UTF-16BE. A leading length of -1, read as a long or taken from
	 * the decrypted buffer's size, means null: binary and binary-mode xml get code 2 and character
	 * types code 10.
	 */
	final void readData(Object streamVal, byte tdsType, Codec columnCodec,
			int storageSize, boolean isParam, byte[] cryptoBuffer, boolean cryptoData) throws SQLException
	{
		try
		{
			long byteLength;
			if (cryptoData)
				byteLength = copyLength(cryptoBuffer);
			else
				byteLength = tdsReader.readLong();

			if (byteLength == -1L)
			{
				switch (tdsType)
				{
				case -91:
					if (isParam)
						((ParameterInfo) streamVal).setNull(2);
					else
						((BaseData) streamVal).setNull(2);
					break;
				case -89:
				case -25:
					if (isParam)
						((ParameterInfo) streamVal).setNull(10);
					else
						((BaseData) streamVal).setNull(10);
					break;
				case -15:
				{
					short xmlType = ((SQLServerImplConnection) conn.baseConnection.implConnection).xmlSqlType;
					if (xmlType != -1 && xmlType != 2009)
					{
						if (isParam)
							((ParameterInfo) streamVal).setNull(2);
						else
							((BaseData) streamVal).setNull(2);
						break;
					}
					if (isParam)
						((ParameterInfo) streamVal).setNull(10);
					else
						((BaseData) streamVal).setNull(10);
					break;
				}
				default:
					break;
				}
			} else
			{
				int bufferSize = 2048;
				if (conn.lobBufferSize > 0)
					bufferSize = conn.lobBufferSize;
				long[] readOffset = new long[1];
				DataBuffer valueBuffer = null;
				// Decrypted bytes go through copyTo. Types other than varbinary (-91) and
				// binary-mode xml are read by readBlock as a single piece of byteLength bytes
				// through a codec. The remaining types come in length-prefixed chunks.
				if (cryptoData)
				{
					valueBuffer = new DataBuffer(bufferSize);
					copyTo(cryptoBuffer, columnCodec, valueBuffer, tdsType, storageSize, conn.exceptionFactory);
				} else if (tdsType != -91
						&& (tdsType != -15
								|| ((SQLServerImplConnection) conn.baseConnection.implConnection).xmlSqlType != -4))
				{
					Codec readCodec = null;
					switch (tdsType)
					{
					// varchar decodes with the column codec and sets the reader's codec to
					// unicode. nvarchar and xml use the reader's current codec.
					case -89:
						readCodec = columnCodec;
						tdsReader.codec = conn.unicodeCodec;
						break;
					case -25:
					case -15:
						readCodec = tdsReader.codec;
						break;
					default:
						break;
					}
					valueBuffer = readBlock(bufferSize, tdsReader, (int) byteLength, readCodec, true, readOffset,
							true, valueBuffer, conn.exceptionFactory);
				} else
				{
					// data arrives in chunks, ended by a zero length chunk
					boolean firstChunk = true;
					int nextSize = tdsReader.readIntLittleEndian();
					// A zero first chunk still creates an empty buffer, so valueBuffer is non-null
					// when the stream is handed to the sink below.
					if (nextSize == 0)
					{
						valueBuffer = readBlock(bufferSize, tdsReader, nextSize, null, firstChunk, readOffset,
								false, valueBuffer, conn.exceptionFactory);
					}
					for (; nextSize != 0; nextSize = tdsReader.readIntLittleEndian())
					{
						valueBuffer = readBlock(bufferSize, tdsReader, nextSize, null, firstChunk, readOffset,
								false, valueBuffer, conn.exceptionFactory);
						firstChunk = false;
					}
				}
				switch (tdsType)
				{
				case -91:
				case -83:
					if (isParam)
						((ParameterInfo) streamVal).setBinaryStream(valueBuffer.getStream());
					else
						((BaseData) streamVal).setBinaryStream(valueBuffer.getStream());
					break;
				case -89:
				case -81:
				case -25:
				case -17:
					// The codec streams give the characters back as UTF-16 big-endian bytes.
					if (isParam)
						((ParameterInfo) streamVal).setCharacterStream(new InputStreamReader(valueBuffer.getStream(), StandardCharsets.UTF_16BE));
					else
						((BaseData) streamVal).setCharacterStream(new InputStreamReader(valueBuffer.getStream(), StandardCharsets.UTF_16BE));
					break;
				case -15:
				{
					short xmlType = ((SQLServerImplConnection) conn.baseConnection.implConnection).xmlSqlType;
					if (xmlType != -1 && xmlType != 2009)
					{
						if (isParam)
							((ParameterInfo) streamVal).setBinaryStream(valueBuffer.getStream());
						else
							((BaseData) streamVal).setBinaryStream(valueBuffer.getStream());
						break;
					}
					if (isParam)
						((ParameterInfo) streamVal).setCharacterStream(new InputStreamReader(valueBuffer.getStream(), StandardCharsets.UTF_16BE));
					else
						((BaseData) streamVal).setCharacterStream(new InputStreamReader(valueBuffer.getStream(), StandardCharsets.UTF_16BE));
					break;
				}
				default:
					break;
				}
			}
			return;
		} catch (BufferException be)
		{
			throw conn.exceptionFactory.translateException(be);
		}
	}

	private final int copyLength(byte[] bytes)
	{
		return bytes == null ? -1 : bytes.length;
	}

	/**
	 * Appends nextSize bytes from reader to valueBuffer at readOffset[0] and advances the offset.
	 * firstRead resets a reused, non-empty buffer and sets the offset back to 0. Without a codec,
	 * bytes are copied in slices of up to 16384 from the channel's scratch buffer. With a codec,
	 * the decoded stream is read to its end, and a write failure is rethrown only after the stream
	 * is drained.
	 */
	public DataBuffer readBlock(int bufferSize,
			TdsPacketReader reader,
			int nextSize,
			Codec columnCodec,
			boolean firstRead,
			long[] readOffset,
			boolean singleChunk,
			DataBuffer valueBuffer,
			ExceptionGenerator exFactory) throws SQLException
	{
		try
		{
			if (valueBuffer == null)
			{
				valueBuffer = new DataBuffer(bufferSize);
			} else if (firstRead && !valueBuffer.empty)
			{
				valueBuffer.reset(2);
			}

			if (firstRead)
				readOffset[0] = 0L;

			if (columnCodec == null)
			{
				byte[] byteBuffer = conn.getScratchBuffer(16384);
				int bytesRead;
				for (; nextSize > 0; nextSize -= bytesRead)
				{
					bytesRead = reader.read2(byteBuffer, 0, Math.min(16384, nextSize));
					readOffset[0] += valueBuffer.write(readOffset[0], byteBuffer, 0, bytesRead);
				}
			} else
			{
				int failed = 0;
				BufferException error = null;
				int bytesRead = 0;
				byte[] byteBuffer = conn.getScratchBuffer(16384);
				InputStream decodedStream = columnCodec.openInputStream(reader.openInputStream(nextSize, singleChunk), nextSize);
				while (bytesRead != -1)
				{
					bytesRead = decodedStream.read(byteBuffer, 0, 16384);
					try
					{
						if (bytesRead != -1 && failed == 0)
						{
							readOffset[0] += valueBuffer.write(readOffset[0], byteBuffer, 0, bytesRead);
						}
					} catch (BufferException ex)
					{
						// keep draining the stream and rethrow afterwards
						decodedStream.skip(nextSize);
						error = ex;
						failed = 1;
					}
				}
				if (error != null)
				{
					throw error;
				}
			}
			return valueBuffer;
		} catch (Exception e)
		{
			throw exFactory.translateException(e);
		}
	}

	public void setFmtOnly(int f)
	{
		fmtOnly = f;
	}

	/**
	 * A count of 0 means the result has no CEK table and null is returned.
	 */
	private final CekTable readCekTable(TdsPacketReader reader) throws BufferException
	{
		short cekTableEntryCnt = reader.readShortLittleEndian();
		if (0 != cekTableEntryCnt)
		{
			CekTable cekTable = new CekTable(cekTableEntryCnt);
			for (int i = 0; i < cekTableEntryCnt; i++)
			{
				cekTable.setEntry(i, readCekValueSet(reader));
			}
			return cekTable;
		}
		return null;
	}

	/**
	 * Each entry holds a database id, key id, key version and 8 bytes of metadata version, then a
	 * count of values. Each value has an encrypted key, a key store name, a name with a 16-bit
	 * character count and one with an 8-bit count. Java evaluates arguments left to right, so the
	 * two names are read in stream order.
	 */
	private final CekValueSet readCekValueSet(TdsPacketReader reader) throws BufferException
	{
		int databaseId = reader.readIntLittleEndian();
		int cekId = reader.readIntLittleEndian();
		int cekVersion = reader.readIntLittleEndian();

		byte[] cekMDVersion = new byte[8];
		reader.read2(cekMDVersion, 0, 8);

		short cekValueCnt = reader.readUnsignedByte();
		CekValueSet cekValueSet = new CekValueSet(cekValueCnt);

		for (int i = 0; i < cekValueCnt; i++)
		{
			short len = reader.readShortLittleEndian();
			byte[] encryptedKey = new byte[len];
			reader.read2(encryptedKey, 0, len);

			String keyStoreName = reader.readUnicodeString(reader.readUnsignedByte() << 1);

			cekValueSet.add(encryptedKey,
					databaseId,
					cekId,
					cekVersion,
					cekMDVersion,
					reader.readUnicodeString(reader.readShortLittleEndian() << 1),
					keyStoreName,
					reader.readUnicodeString(reader.readUnsignedByte() << 1));
		}
		return cekValueSet;
	}

	/**
	 * Reads one column's encryption info. A 16-bit index into cekTable comes first, but only when
	 * a table exists. Then the base column type (without flags), the algorithm id, a name for
	 * algorithm 0, the encryption type and the normalization version follow.
	 */
	final ColumnEncryptionKeyInfo readCekInfo(TdsPacketReader reader, TdsChannel channel, CekTable cekTable)
			throws SQLException, BufferException
	{
		short index = 0;
		if (null != cekTable)
		{
			index = reader.readShortLittleEndian();
		}

		ColumnMetaResult baseColumn = new ColumnMetaResult(channel.baseConnection);
		readColumnMeta(baseColumn, channel, reader, false);

		byte cipherAlgorithmId = (byte) reader.readUnsignedByte();

		String cipherAlgorithmName = null;
		// Algorithm 0 sends its name as a character count, doubled into bytes. Algorithm 2 has a
		// fixed name.
		if (0 == cipherAlgorithmId)
		{
			cipherAlgorithmName = reader.readUnicodeString(reader.readUnsignedByte() << 1);
		}
		if (2 == cipherAlgorithmId)
		{
			cipherAlgorithmName = "AEAD_AES_256_CBC_HMAC_SHA256";
		}
		byte encryptionType = (byte) reader.readUnsignedByte();
		byte normVersion = (byte) reader.readUnsignedByte();

		ColumnEncryptionKeyInfo cekInfo = new ColumnEncryptionKeyInfo(
				cekTable == null ? null : cekTable.getEntry(index),
				index,
				cipherAlgorithmId,
				cipherAlgorithmName,
				encryptionType,
				normVersion);

		cekInfo.setKeyStore(baseColumn);
		return cekInfo;
	}

	/*
	 * Reads the type information of a column. Returns true when the flags mark the column as
	 * encrypted.
	 */
	private final boolean readColumnMeta(ColumnMetaResult column,
			TdsChannel channel,
			TdsPacketReader reader,
			boolean withFlags) throws BufferException, SQLException
	{
		int byteLength = 0;

		// user type
		if (channel.getTdsVersion() > 2)
			column.setUserType(reader.readIntLittleEndian());
		else
			column.setUserType(reader.readUnsignedShortLittleEndian());

		boolean encrypted = false;
		if (withFlags)
		{
			int flags = reader.readUnsignedShortLittleEndian();
			column.flags = flags;
			if ((flags & 0x800) != 0)
				encrypted = true;
		}

		byte tdsType = reader.readByte();
		column.jdbcType = tdsType;

		// Length prefixes: 16 bits for the big binary and character types and UDT, 32 bits for
		// text, ntext and image, 8 bits for the length-prefixed fixed types, and for sql_variant
		// its 32-bit maximum minus 9.
		switch (tdsType)
		{
		case -91:
		case -89:
		case -83:
		case -81:
		case -25:
		case -17:
		case -16:
			byteLength = reader.readUnsignedShortLittleEndian();
			break;
		case 34:
		case 35:
		case 99:
			byteLength = (int) reader.readUnsignedIntLittleEndian();
			break;
		case 36:
		case 38:
		case 104:
		case 106:
		case 108:
		case 109:
		case 110:
		case 111:
			byteLength = reader.readUnsignedByte();
			break;
		case 98:
			byteLength = (int) reader.readUnsignedIntLittleEndian() - 9;
			break;
		default:
			break;
		}

		// Time-based types send only a scale, and their byte length is looked up in
		// RpcProcedures.timeLengths, plus date and offset bytes.
		if (tdsType == 41)
		{
			short scale = reader.readUnsignedByte();
			column.scale = scale;
			byteLength = RpcProcedures.timeLengths[scale];
		} else if (tdsType == 42)
		{
			short scale = reader.readUnsignedByte();
			column.scale = scale;
			// time part plus three bytes of date
			byteLength = RpcProcedures.timeLengths[scale] + 3;
		} else if (tdsType == 43)
		{
			short scale = reader.readUnsignedByte();
			column.scale = scale;
			// time and date part plus two bytes of offset
			byteLength = RpcProcedures.timeLengths[scale] + 3 + 2;
		}

		column.length = byteLength;

		if (tdsType == 106 || tdsType == 108)
		{
			column.precision = reader.readUnsignedByte();
			column.scale = reader.readUnsignedByte();
		}

		// From TDS version 2 on, character types carry a 5-byte collation. For single-byte types
		// it selects the codec, while Unicode types always use the channel's unicode codec.
		// Earlier versions use the channel's default codec.
		if (channel.getTdsVersion() >= 2)
		{
			byte[] collation = new byte[5];
			switch (tdsType)
			{
			case -89:
			case -81:
			case 35:
			{
				reader.read2(collation, 0, 5);
				column.collationCodec = channel.codecFor(channel.collationKey(collation));
				column.codec = column.collationCodec;
				column.collation = collation;
				break;
			}
			case -25:
			case -17:
			case 99:
			{
				reader.read2(collation, 0, 5);
				column.codec = channel.unicodeCodec;
				column.collation = collation;
				break;
			}
			default:
				break;
			}
		} else if (tdsType == -81 || tdsType == -89 || tdsType == 35)
		{
			column.collationCodec = channel.defaultCodec;
			column.codec = channel.defaultCodec;
		}

		return encrypted;
	}

	/**
	 * Fills in the metadata exposed to JDBC and creates the value holder that decodes this type
	 * from rows. column.jdbcType holds the TDS type byte, while setJdbcType receives a
	 * java.sql.Types code, such as 12 for VARCHAR. Max types (length 65535) switch to their long
	 * form; varchar max, for example, becomes jdbcType 35 with a streamed holder that is also
	 * stored in column.column.
	 */
	private final void setColumnType(ColumnMetaResult column,
			SQLServerImplConnection connection,
			boolean isHierarchyId,
			boolean encryptedColumn) throws SQLException
	{
		int userType = column.getUserType();
		int byteLength = column.length;
		switch (column.jdbcType)
		{
		case -91:
		case -16:
			// hierarchyid and varbinary max take the long path below; hierarchyid keeps its real
			// length as precision, and its display size is twice that.
			if (byteLength != 65535 && !isHierarchyId)
			{
				column.precision = byteLength;
				column.displaySize = column.precision << 1;
				column.searchable = 4;
				column.signed = false;
				column.setJdbcType(-3);
				column.typeName = "varbinary";
				column.valueHolder = new SqlServerVarBinaryData(connection.connection, byteLength);
				column.typeId = 164;
				break;
			}
			column.displaySize = Integer.MAX_VALUE;
			column.precision = Integer.MAX_VALUE;
			if (isHierarchyId)
			{
				column.precision = byteLength;
				column.displaySize = byteLength << 1;
			}
			column.signed = false;
			column.searchable = 1;
			column.setJdbcType(-4);
			column.typeName = "varbinary(max)";
			column.isLong = true;
			column.jdbcType = 34;
			column.valueHolder = new SqlServerPlpData(connection.connection, 78);
			column.typeId = 78;
			column.column = (RowValueProvider) column.valueHolder;
			break;
		case -89:
			if (byteLength == 65535)
			{
				column.displaySize = Integer.MAX_VALUE;
				column.precision = Integer.MAX_VALUE;
				column.signed = false;
				column.searchable = 4;
				column.setJdbcType(-1);
				column.typeId = 18;
				column.typeName = "varchar(max)";
				column.isLong = true;
				column.jdbcType = 35;
				column.valueHolder = new CodecStreamedData(connection.connection,
						column.collationCodec);
				column.typeId = 76;
				column.column = (RowValueProvider) column.valueHolder;
				break;
			}
			column.displaySize = byteLength;
			column.precision = byteLength;
			column.searchable = 4;
			column.signed = false;
			column.setJdbcType(12);
			column.typeName = "varchar";
			column.valueHolder = new SqlServerCharData(connection.connection, byteLength,
					column.collationCodec);
			column.typeId = 53;
			break;
		case -83:
			column.precision = byteLength;
			column.displaySize = column.precision << 1;
			column.searchable = 4;
			column.signed = false;
			column.setJdbcType(-2);
			if (userType == 80)
				column.typeName = "timestamp";
			else
				column.typeName = "binary";
			column.valueHolder = new FixedCharData2(connection.connection, byteLength);
			column.typeId = 163;
			break;
		case -81:
			column.displaySize = byteLength;
			column.precision = byteLength;
			column.searchable = 4;
			column.signed = false;
			column.setJdbcType(1);
			column.typeName = "char";
			column.valueHolder = new CharData(connection.connection, byteLength,
					column.collationCodec);
			column.typeId = 54;
			break;
		case -25:
			if (byteLength == 65535)
			{
				column.displaySize = 1073741823;
				column.precision = 1073741823;
				column.signed = false;
				column.searchable = 4;
				if (conn.baseConnection.useLegacyTypes())
					column.setJdbcType(-1);
				else
					column.setJdbcType(-16);
				column.typeName = "nvarchar(max)";
				column.isLong = true;
				column.jdbcType = 99;
				column.valueHolder = new StreamedCharData(connection.connection, 77);
				column.typeId = 77;
				column.column = (RowValueProvider) column.valueHolder;
				break;
			}
			// Lengths are byte counts, so an nvarchar of 100 bytes reports 50 characters.
			column.displaySize = byteLength / 2;
			column.precision = byteLength / 2;
			column.searchable = 4;
			column.signed = false;
			if (conn.baseConnection.useLegacyTypes())
				column.setJdbcType(12);
			else
				column.setJdbcType(-9);
			if (userType == 256)
				column.typeName = "sysname";
			else
				column.typeName = "nvarchar";
			column.valueHolder = new VarCharData(connection.connection, column.precision);
			column.typeId = 69;
			break;
		case -17:
			column.displaySize = byteLength / 2;
			column.precision = byteLength / 2;
			column.searchable = 4;
			column.signed = false;
			if (conn.baseConnection.useLegacyTypes())
				column.setJdbcType(1);
			else
				column.setJdbcType(-15);
			column.typeName = "nchar";
			column.valueHolder = new FixedCharData(connection.connection, column.precision);
			column.typeId = 70;
			break;
		case -15:
		{
			short xmlType = ((SQLServerImplConnection) conn.baseConnection.implConnection).xmlSqlType;
			column.signed = false;
			column.searchable = 1;
			column.typeName = "xml";
			column.setJdbcType(xmlType);
			switch (xmlType)
			{
			case -4:
				column.displaySize = Integer.MAX_VALUE;
				column.precision = Integer.MAX_VALUE;
				column.typeId = 79;
				column.valueHolder = new SqlServerPlpData(connection.connection, 79);
				break;
			case -1:
				column.displaySize = 1073741823;
				column.precision = 1073741823;
				column.typeId = 80;
				column.valueHolder = new StreamedCharData(connection.connection, 80);
				break;
			case 2009:
				column.displaySize = Integer.MAX_VALUE;
				column.precision = Integer.MAX_VALUE;
				column.typeId = 81;
				column.valueHolder = new StreamedCharData(connection.connection, 81);
				break;
			default:
				break;
			}
			column.column = (RowValueProvider) column.valueHolder;
			column.isLong = true;
			break;
		}
		case 34:
			column.displaySize = byteLength;
			column.precision = byteLength;
			column.signed = false;
			column.searchable = 1;
			column.setJdbcType(-4);
			column.typeName = "image";
			column.typeId = 75;
			column.valueHolder = new ImageData(connection.connection);
			column.column = (RowValueProvider) column.valueHolder;
			break;
		case 35:
			column.displaySize = byteLength;
			column.precision = byteLength;
			column.signed = false;
			column.searchable = 4;
			column.setJdbcType(-1);
			column.typeName = "text";
			column.typeId = 73;
			column.valueHolder = new LobCharData(connection.connection, column.collationCodec);
			column.column = (RowValueProvider) column.valueHolder;
			break;
		case 36:
			column.displaySize = 36;
			column.precision = 36;
			column.searchable = 4;
			column.signed = false;
			column.setJdbcType(1);
			column.typeName = "uniqueidentifier";
			column.typeId = 151;
			column.valueHolder = new SqlServerGuidData(connection.connection);
			break;
		case 38:
			column.searchable = 4;
			// The width byte picks the integer type; a width other than 1, 2, 4 or 8 fails an
			// assertion.
			if (byteLength == 1)
			{
				column.typeName = "tinyint";
				column.setJdbcType(-6);
				column.displaySize = 3;
				column.signed = false;
				column.typeId = 56;
				column.valueHolder = new SqlServerNullableByteData(connection.connection);
				break;
			}
			if (byteLength == 2)
			{
				column.typeName = "smallint";
				column.setJdbcType(5);
				column.typeId = 58;
				column.valueHolder = new VarIntegerData(connection.connection);
				break;
			}
			if (byteLength == 4)
			{
				column.typeName = "int";
				column.setJdbcType(4);
				column.typeId = 52;
				column.valueHolder = new VariantData(connection.connection);
				break;
			}
			if (byteLength == 8)
			{
				column.typeName = "bigint";
				column.setJdbcType(-5);
				column.typeId = 60;
				column.valueHolder = new FloatData(connection.connection);
				break;
			}
			Assertions.check("Unexpected integer length returned", false);
			break;
		case 40:
			column.searchable = 4;
			column.signed = false;
			column.typeName = "date";
			column.setJdbcType(91);
			column.displaySize = 10;
			column.precision = 10;
			column.scale = 0;
			column.typeId = 162;
			column.valueHolder = new DateOnlyData(connection.connection);
			break;
		case 41:
		{
			column.typeName = "time";
			column.searchable = 4;
			column.signed = false;
			int scaleValue = column.scale;
			// time's display size is 8 characters (19 when returned as a timestamp), plus the
			// point and fraction digits, so scale 3 gives 8 + 4 = 12.
			if (((SQLServerImplConnection) conn.baseConnection.implConnection).fetchTimeAsTime)
			{
				column.setJdbcType(92);
				column.displaySize = 8 + (scaleValue > 0 ? scaleValue + 1 : 0);
			} else
			{
				column.setJdbcType(93);
				column.displaySize = 19 + (scaleValue > 0 ? scaleValue + 1 : 0);
			}
			column.precision = column.displaySize;
			if (((SQLServerImplConnection) conn.baseConnection.implConnection).fetchTimeAsTime)
				column.typeId = 160;
			else
				column.typeId = 161;
			column.valueHolder = new SqlServerTimeData(connection.connection, column.typeId,
					column.scale, column.length, encryptedColumn);
			break;
		}
		case 42:
		{
			column.typeName = "datetime2";
			column.searchable = 4;
			column.signed = false;
			column.setJdbcType(93);
			int pScale = column.scale;
			// datetime2 with scale 7 shows 19 + 8 = 27 characters.
			column.displaySize = 19 + (pScale > 0 ? pScale + 1 : 0);
			column.precision = column.displaySize;
			column.scale = pScale;
			column.typeId = 166;
			column.valueHolder = new ScaledDateTimeData(connection.connection, pScale, byteLength,
					encryptedColumn);
			break;
		}
		case 43:
		{
			column.typeName = "datetimeoffset";
			column.searchable = 4;
			column.signed = false;
			if (((SQLServerImplConnection) conn.baseConnection.implConnection).fetchTimestampWithOffset)
			{
				column.setJdbcType(93);
			} else if (conn.baseConnection.useLegacyTypes())
			{
				column.setJdbcType(12);
			} else
			{
				column.setJdbcType(-9);
			}
			int pScale = column.scale;
			// datetimeoffset with scale 7 shows 26 + 8 = 34 characters.
			column.displaySize = 26 + (pScale > 0 ? pScale + 1 : 0);
			column.precision = column.displaySize;
			column.scale = pScale;
			column.typeId = ((SQLServerImplConnection) conn.baseConnection.implConnection).fetchTimestampWithOffset
					? 167 : 168;
			column.valueHolder = new OffsetDateTimeData(connection.connection, column.typeId,
					pScale, byteLength, encryptedColumn);
			break;
		}
		case 48:
			column.searchable = 4;
			column.setJdbcType(-6);
			column.displaySize = 3;
			column.signed = false;
			column.typeName = "tinyint";
			column.typeId = 55;
			column.valueHolder = new SqlServerByteData(connection.connection);
			break;
		case 50:
		case 104:
			column.searchable = 4;
			column.signed = false;
			column.setJdbcType(-7);
			column.typeName = "bit";
			if (column.jdbcType == 104)
			{
				column.typeId = 72;
				column.valueHolder = new NullableBitData(connection.connection);
				break;
			}
			column.typeId = 71;
			column.valueHolder = new ByteData(connection.connection);
			break;
		case 52:
			column.searchable = 4;
			column.setJdbcType(5);
			column.typeName = "smallint";
			column.typeId = 57;
			column.valueHolder = new ShortData(connection.connection);
			break;
		case 56:
			column.searchable = 4;
			column.setJdbcType(4);
			column.typeName = "int";
			column.typeId = 51;
			column.valueHolder = new IntData(connection.connection);
			break;
		case 58:
			column.searchable = 4;
			column.signed = false;
			column.typeName = "smalldatetime";
			column.setJdbcType(93);
			column.displaySize = 16;
			column.precision = 16;
			column.scale = 3;
			column.typeId = 153;
			column.valueHolder = new FixedBytesData(connection.connection);
			break;
		case 59:
			column.searchable = 4;
			column.typeName = "real";
			column.setJdbcType(7);
			column.typeId = 61;
			column.valueHolder = new RealData(connection.connection);
			break;
		case 60:
			column.scale = 4;
			column.currency = true;
			column.searchable = 4;
			column.setJdbcType(3);
			column.typeName = "money";
			column.displaySize = 21;
			column.precision = 19;
			column.typeId = 67;
			column.valueHolder = new FixedBytes8Data(connection.connection);
			break;
		case 61:
			column.searchable = 4;
			column.signed = false;
			column.typeName = "datetime";
			column.setJdbcType(93);
			column.displaySize = 23;
			column.precision = 23;
			column.scale = 3;
			column.typeId = 152;
			column.valueHolder = new Datetime8Data(connection.connection);
			break;
		case 62:
			column.searchable = 4;
			column.typeName = "float";
			column.setJdbcType(6);
			column.typeId = 63;
			column.valueHolder = new DoubleData(connection.connection);
			break;
		case 98:
			column.displaySize = byteLength;
			column.precision = 0;
			column.signed = false;
			column.searchable = 4;
			column.setJdbcType(12);
			column.typeName = "sql_variant";
			column.typeId = 169;
			column.valueHolder = new SqlVariantData(connection.connection);
			break;
		case 99:
			column.displaySize = byteLength / 2;
			column.precision = byteLength / 2;
			column.signed = false;
			column.searchable = 4;
			if (conn.baseConnection.useLegacyTypes())
				column.setJdbcType(-1);
			else
				column.setJdbcType(-16);
			column.typeName = "ntext";
			column.typeId = 74;
			column.valueHolder = new LongStringData(connection.connection);
			column.column = (RowValueProvider) column.valueHolder;
			break;
		case 106:
		case 108:
			// Display size is precision + 2, with one more when precision equals scale: precision
			// 10 gives 12, and precision 5 with scale 5 gives 8.
			column.displaySize = column.precision + 2;
			if (column.precision == column.scale)
				column.displaySize++;
			column.searchable = 4;
			if (column.jdbcType == 108)
			{
				column.setJdbcType(2);
				column.typeName = "numeric";
			} else
			{
				column.setJdbcType(3);
				column.typeName = "decimal";
			}
			column.typeId = 159;
			column.valueHolder = new DecimalData(connection.connection, column.length,
					column.precision, column.scale);
			break;
		case 109:
			column.searchable = 4;
			if (byteLength == 4)
			{
				column.typeName = "real";
				column.setJdbcType(7);
				column.typeId = 62;
				column.valueHolder = new NullableRealData(connection.connection);
				break;
			}
			if (byteLength == 8)
			{
				column.typeName = "float";
				column.setJdbcType(6);
				column.typeId = 64;
				column.valueHolder = new FloatData2(connection.connection);
			}
			break;
		case 110:
			column.scale = 4;
			column.currency = true;
			column.searchable = 4;
			column.setJdbcType(3);
			if (byteLength == 4)
			{
				column.typeName = "smallmoney";
				column.displaySize = 12;
				column.precision = 10;
				column.typeId = 66;
				column.valueHolder = new VarMoneyData(connection.connection);
				break;
			}
			if (byteLength == 8)
			{
				column.typeName = "money";
				column.displaySize = 21;
				column.precision = 19;
				column.typeId = 68;
				column.valueHolder = new VarBytesData(connection.connection);
			}
			break;
		case 111:
			column.searchable = 4;
			column.signed = false;
			column.setJdbcType(93);
			if (byteLength == 4)
			{
				column.typeName = "smalldatetime";
				column.displaySize = 16;
				column.precision = 16;
				column.scale = 0;
				column.typeId = 165;
				column.valueHolder = new NullableSmallDateTimeData(connection.connection);
				break;
			}
			if (byteLength == 8)
			{
				column.typeName = "datetime";
				column.displaySize = 23;
				column.precision = 23;
				column.scale = 3;
				column.typeId = 158;
				column.valueHolder = new NonVariantData(connection.connection);
			}
			break;
		case 122:
			column.scale = 4;
			column.currency = true;
			column.searchable = 4;
			column.setJdbcType(3);
			column.typeName = "smallmoney";
			column.displaySize = 12;
			column.precision = 10;
			column.typeId = 65;
			column.valueHolder = new IntData2(connection.connection);
			break;
		case 127:
			column.searchable = 4;
			column.setJdbcType(-5);
			column.typeName = "bigint";
			column.typeId = 59;
			column.valueHolder = new BigIntData(connection.connection);
			break;
		default:
		{
			String[] msgArgs = {getTypeName(column.jdbcType)};
			throw conn.exceptionFactory.createException(7005, msgArgs, "08006");
		}
		}

		// Every holder created above also serves as the row writer that getColumnAt and
		// drainCurrentRow drive.
		column.sink = (RowValueWriter) column.valueHolder;

		int flags = column.flags;

		// Flags: 0x1 marks the column nullable, 0x10 identity (which also appends " identity" to
		// the name), and 0x2 case-sensitive.
		if ((flags & 1) == 0)
			column.nullable = 0;
		else
			column.nullable = 1;

		if ((flags & 0x10) == 0)
		{
			column.autoIncrement = false;
		} else
		{
			column.autoIncrement = true;
			column.typeName = column.typeName + " identity";
		}

		if ((flags & 2) == 0)
			column.caseSensitive = false;
		else
			column.caseSensitive = true;

		column.definitelyWritable = false;
		// Bits 0xC: 0 is read-only, 4 or 8 is writable, and 0xC fails an assertion.
		switch (flags & 0xC)
		{
		case 0:
			column.readOnly = true;
			column.writable = false;
			break;
		case 4:
			column.readOnly = false;
			column.writable = true;
			break;
		case 8:
			column.readOnly = false;
			column.writable = true;
			break;
		default:
			Assertions.check("Unexpected read flags", false);
			break;
		}
	}

	/**
	 * For a column that has a cursor source, which readColMetadata sets for encrypted columns, the
	 * value just read is passed through writeValue. The three-argument form targets a given sink
	 * and type.
	 */
	public void processEncrypted(ColumnMetaResult column) throws SQLException
	{
		if (column.hasCursor())
			writeValue(column, column.valueHolder, 0);
	}

	public void processEncrypted(ColumnMetaResult column, BaseData valueSink, int jdbcType) throws SQLException
	{
		if (column.hasCursor())
			writeValue(column, valueSink, jdbcType);
	}

	/**
	 * Decrypts the bytes in valueSink and releases the outer column's provider. The result goes to
	 * the key-store column through its RowValueProvider when it has one, the trace id is -1 and
	 * jdbcType is neither 19 nor 20; otherwise its sink's writeBytes receives it.
	 */
	private final void writeValue(ColumnMetaResult column, BaseData valueSink, int jdbcType) throws SQLException
	{
		byte[] colValue = encryptValue(valueSink, column.getCursorSource());

		if (column.column != null)
		{
			column.column.release();
		}

		if (column.getCursorSource().getKeyStore().column != null
				&& conn.baseConnection.getTraceId() == -1
				&& jdbcType != 20
				&& jdbcType != 19)
		{
			column.getCursorSource().getKeyStore().valueHolder =
					column.getCursorSource().getKeyStore().column.getColumnBytes(this, colValue);
		} else
		{
			column.getCursorSource().getKeyStore().sink.writeBytes(this, colValue);
		}
	}

	/**
	 * Returns CekDecryptor.decrypt of the sink's bytes and clears the sink. A null sink or empty
	 * bytes give null and leave the sink untouched.
	 */
	protected byte[] encryptValue(BaseData valueSink, ColumnEncryptionKeyInfo cekInfo) throws SQLException
	{
		if (!valueSink.isNull())
		{
			byte[] colValue = valueSink.getBytes(-1, conn.exceptionFactory);
			if (null != colValue && colValue.length > 0)
			{
				byte[] decryptedValue = CekDecryptor.decrypt(colValue, cekInfo, conn);
				valueSink.clear();
				return decryptedValue;
			}
			return null;
		}
		return null;
	}

	/**
	 * Encodes a value into the byte form of TDS type mapType; a byte[] passes through unchanged.
	 * Unhandled types return null, and unparsable input for character or GUID types becomes error
	 * 7076.
	 */
	protected byte[] toBytes(Object value, byte mapType, int jdbcType, String typeString, int maxLengthForVarChar)
			throws SQLException
	{
		if (value instanceof byte[])
			return (byte[]) value;

		byte[] result = null;
		String code = "UTF-8";
		String type = "VARCHAR/CHAR/LONGVARCHAR";
		switch (mapType)
		{
		case -25:
		case -17:
		case 99:
			// national character types use UNICODE encoding
			code = "UTF-16LE";
			type = "NVARCHAR/NCHAR/LONGNVARCHAR";
			// fall through
		case -89:
		case -81:
		case 35:
			try
			{
				result = ValueConverter.encode(code, ((String) value).toCharArray());
			} catch (UnsupportedEncodingException ex)
			{
				String[] msgArgs = {typeString, type, code};
				throw conn.exceptionFactory.createException(7076, msgArgs);
			}
			break;
		case 36:
			try
			{
				result = toGuidBytes(UUID.fromString((String) value));
				break;
			} catch (Exception ex)
			{
				String[] msgArgs = {typeString, "STRING", "UNIQUE IDENTIFIER"};
				throw conn.exceptionFactory.createException(7076, msgArgs);
			}
		// Integer types are widened to 8 little-endian bytes, so Integer 5 gives 05 00 00 00 00 00
		// 00 00. jdbcType -6 and 5 expect a Short.
		case 38:
		case 48:
		case 52:
		case 56:
		case 127:
		{
			ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
			switch (jdbcType)
			{
			case -6:
			case 5:
				result = buffer.putLong(((Short) value).shortValue()).array();
				break;
			case -5:
				result = buffer.putLong(((Long) value).longValue()).array();
				break;
			case 4:
				result = buffer.putLong(((Integer) value).intValue()).array();
				break;
			default:
				break;
			}
			break;
		}
		case 42:
			result = DateTimeCodec.encodeTime((DateTimeValue) value, maxLengthForVarChar);
			break;
		case 43:
			result = DateTimeCodec.encodeTimeOffset((String) value, maxLengthForVarChar);
			break;
		case 50:
		case 104:
			result = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
					.putLong(((Boolean) value).booleanValue() ? 1L : 0L).array();
			break;
		case 58:
		case 61:
		case 111:
			result = toArrayBytes(value, maxLengthForVarChar);
			break;
		case 59:
		case 62:
		case 109:
			// The width comes from maxLengthForVarChar: 4 writes a Float and 8 a Double, both
			// little-endian.
			switch (maxLengthForVarChar)
			{
			case 4:
				result = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
						.putFloat(((Float) value).floatValue()).array();
				break;
			case 8:
				result = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
						.putDouble(((Double) value).doubleValue()).array();
				break;
			default:
				break;
			}
			break;
		case 60:
		case 110:
		case 122:
		{
			ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
			// Width 4 writes a -1 filler word and then the Integer value. Width 8 splits the Long,
			// so 0x0000000100000002 gives 1 and then 2, each as a little-endian int.
			switch (maxLengthForVarChar)
			{
			case 4:
				result = buffer.putInt(-1).putInt(((Integer) value).intValue()).array();
				break;
			case 8:
			{
				// high word first
				long longValue = (Long) value;
				result = buffer.putInt((int) (longValue >> 32)).putInt((int) longValue).array();
				break;
			}
			default:
				break;
			}
			break;
		}
		case 106:
		case 108:
			result = toDecimalBytes((BigDecimal) value);
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Drops the first two bytes of TdsParamWriter's encoding and pads the rest to at least 16
	 * bytes. A 19-byte encoding yields 17 bytes, and a 10-byte encoding yields a 16-byte array
	 * with 8 bytes copied.
	 */
	private final byte[] toDecimalBytes(BigDecimal value)
	{
		byte[] bytes = TdsParamWriter.encodeDecimal(value, value.scale());
		byte[] outBytes = new byte[bytes.length > 18 ? bytes.length - 2 : 16];
		System.arraycopy(bytes, 2, outBytes, 0, bytes.length - 2);
		return outBytes;
	}

	/**
	 * Packs two shorts (width 4) or two ints (width 8), little-endian and one after another, so
	 * shorts {1, 2} give 01 00 02 00. Other widths return null.
	 */
	private final byte[] toArrayBytes(Object value, int maxLengthForVarChar)
	{
		byte[] tmp = null;
		switch (maxLengthForVarChar)
		{
		case 4:
		{
			tmp = new byte[4];
			short[] myShorts = (short[]) value;
			ByteBuffer bb = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
			bb.putShort(myShorts[0]);
			System.arraycopy(bb.array(), 0, tmp, 0, 2);
			bb.clear();
			bb.putShort(myShorts[1]);
			System.arraycopy(bb.array(), 0, tmp, 2, 2);
			break;
		}
		case 8:
		{
			tmp = new byte[8];
			int[] myInts = (int[]) value;
			ByteBuffer bi = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
			bi.putInt(myInts[0]);
			System.arraycopy(bi.array(), 0, tmp, 0, 4);
			bi.clear();
			bi.putInt(myInts[1]);
			System.arraycopy(bi.array(), 0, tmp, 4, 4);
			break;
		}
		default:
			break;
		}
		return tmp;
	}

	/**
	 * Writes the UUID big-endian, then reverses the first 4-byte group and the next two 2-byte
	 * groups. 00112233-4455-6677-... therefore starts 33 22 11 00 55 44 77 66.
	 */
	private final byte[] toGuidBytes(UUID uuid)
	{
		ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
		bb.putLong(uuid.getMostSignificantBits());
		bb.putLong(uuid.getLeastSignificantBits());
		byte[] arr = bb.array();
		byte temp;

		// reverse the initial 4, 2 and 2 bytes
		temp = arr[0];
		arr[0] = arr[3];
		arr[3] = temp;

		temp = arr[1];
		arr[1] = arr[2];
		arr[2] = temp;

		temp = arr[4];
		arr[4] = arr[5];
		arr[5] = temp;

		temp = arr[6];
		arr[6] = arr[7];
		arr[7] = temp;

		return arr;
	}

	public CekTable getCryptoMetadata()
	{
		return cryptoMetadata;
	}

	/**
	 * Copies a decrypted value into valueBuffer, either raw in slices of up to 16384 bytes or
	 * through the codec's decoding stream. Both streams are closed even when reading fails.
	 * Afterwards binary (-83) is padded with zero bytes and char (-81) with spaces (32) up to
	 * storageSize.
	 */
	public void copyTo(byte[] cryptoBuffer,
			Codec columnCodec,
			DataBuffer valueBuffer,
			byte tdsType,
			int storageSize,
			ExceptionGenerator exFactory) throws SQLException
	{
		try
		{
			long totalOffset = 0L;
			int read = 0;
			if (columnCodec == null)
			{
				int intLength = cryptoBuffer.length;
				do
				{
					int chunk = Math.min(16384, intLength);
					totalOffset += valueBuffer.write(totalOffset, cryptoBuffer, (int) totalOffset, chunk);
					intLength -= chunk;
				} while (intLength > 0);
			} else
			{
				byte[] cryptoByteBuffer = conn.getScratchBuffer(16384);
				InputStream rawStream = new ByteArrayInputStream(cryptoBuffer);
				InputStream decodedStream = columnCodec.openInputStream(rawStream, cryptoBuffer.length);
				try
				{
					while (read != -1)
					{
						read = decodedStream.read(cryptoByteBuffer, 0, 16384);
						if (read != -1)
						{
							totalOffset += valueBuffer.write(totalOffset, cryptoByteBuffer, 0, read);
						}
					}
				} finally
				{
					try
					{
						rawStream.close();
					} catch (IOException e)
					{
					}
					try
					{
						decodedStream.close();
					} catch (IOException e)
					{
					}
				}
			}
			// fixed length types are padded to the column size
			if (tdsType == -83 || tdsType == -81)
			{
				int pad = tdsType == -81 ? 32 : 0;
				while (totalOffset < storageSize)
				{
					valueBuffer.write(totalOffset++, (byte) pad);
				}
			}
			return;
		} catch (Exception e)
		{
			throw exFactory.translateException(e);
		}
	}

	/**
	 * One TABNAME entry; parts that were not sent stay as empty strings.
	 */
	class ColumnMeta
	{
		String catalog = "";
		String schema = "";
		String table = "";
	}
}
