/*
 * Streams a bulk load into the packet writer in a fixed order. The constructor fixes each column
 * slot's wire type and maximum length once. begin describes the columns from those choices,
 * writeRow is called once per source row, and end closes the stream and reads the reply. The
 * sendType and sendLength arrays, indexed by column slot, are the state that keeps the metadata
 * and every row in agreement. Values are pulled from the BulkDataReader through columnMap and
 * converted per type into the byte layout that type needs.
 */
package adobe.jdbc.sqlserver.tds;

import adobe.jdbc.sqlserver.ColumnMetaResult;
import adobe.jdbc.sqlserver.TdsPacketReader;
import adobe.jdbc.sqlserver.TdsPacketWriter;
import adobe.jdbc.sqlserver.cellencryption.CekTable;
import adobe.jdbc.sqlserverbase.BaseData;
import adobe.jdbc.sqlserverbase.BulkDataReader;
import adobe.jdbc.sqlserverbase.ExceptionGenerator;
import adobe.jdbc.sqlserverbase.WarningCollector;
import adobe.sqlserverutil.BufferException;
import adobe.sqlserverutil.Codec;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

/**
 * Writes the rows of a bulk load (packet type 7) after its INSERT BULK statement: a COLMETADATA
 * token for the mapped columns, one ROW token per source row and a DONE token; then it reads
 * the server's reply. Each column is sent in the type that BulkInsertOperation declares for it
 * in the INSERT BULK statement: the nullable form of fixed types, nvarchar for character and
 * date/time types where that statement says so, varchar(8000) for uniqueidentifier and
 * sql_variant.
 */
public class BulkRowWriter {
  private static String footprint = "$Revision: #1 $";

  // the TDS types the rows are sent in
  private static final int INTN = 0x26;
  private static final int BITN = 0x68;
  private static final int FLTN = 0x6D;
  private static final int MONEYN = 0x6E;
  private static final int DATETIMN = 0x6F;
  private static final int DECIMALN = 0x6A;
  private static final int NUMERICN = 0x6C;
  private static final int BIGVARCHAR = 0xA7;
  private static final int BIGCHAR = 0xAF;
  private static final int NVARCHAR = 0xE7;
  private static final int NCHAR = 0xEF;
  private static final int BIGVARBINARY = 0xA5;
  private static final int BIGBINARY = 0xAD;
  private static final int TEXT = 0x23;
  private static final int NTEXT = 0x63;
  private static final int IMAGE = 0x22;
  private static final int DATEN = 0x28;
  private static final int TIMEN = 0x29;
  private static final int DATETIME2N = 0x2A;
  private static final int DATETIMEOFFSETN = 0x2B;

  /**
   * Day counts for datetime and smalldatetime start here; BASE_0001 is the start for date,
   * datetime2 and datetimeoffset.
   */
  private static final LocalDate BASE_1900 = LocalDate.of(1900, 1, 1);
  private static final LocalDate BASE_0001 = LocalDate.of(1, 1, 1);

  private final TdsChannel channel;
  private final TdsPacketReader tdsReader;
  private final TdsPacketWriter tdsWriter;
  private final BulkDataReader source;
  private final String tableName;
  private final ColumnMetaResult[] columns;
  private final int[] columnMap;
  private final WarningCollector warnings;
  private final boolean useNvarchar;
  private final CekTable cekTable;
  private final ExceptionGenerator errors;

  /** per column slot: the TDS type sent, its maximum length (0xFFFF: PLP), -1 for unmapped */
  private final int[] sendType;
  private final int[] sendLength;
  /**
   * Reset by begin and raised only after a whole row has been written, so a row that fails
   * part-way is not counted.
   */
  private int rowsWritten;

  public BulkRowWriter(TdsChannel channel, TdsPacketReader tdsReader, TdsPacketWriter tdsWriter,
      BulkDataReader source, String tableName, ColumnMetaResult[] columns, int[] columnMap,
      WarningCollector warnings, boolean useNvarchar, CekTable cekTable) {
    this.channel = channel;
    this.tdsReader = tdsReader;
    this.tdsWriter = tdsWriter;
    this.source = source;
    this.tableName = tableName;
    this.columns = columns;
    this.columnMap = columnMap;
    this.warnings = warnings;
    this.useNvarchar = useNvarchar;
    this.cekTable = cekTable;
    this.errors = channel.exceptionFactory;
    this.sendType = new int[columns.length];
    this.sendLength = new int[columns.length];
    // A slot with no source column (map entry -1) or no metadata keeps type -1, and begin and
    // writeRow both skip it, so the COLMETADATA and ROW tokens list the same columns in the same
    // order.
    for (int i = 0; i < columns.length; i++) {
      sendType[i] = -1;
      if (columnMap[i] != -1 && columns[i] != null) {
        chooseType(i, columns[i]);
      }
    }
  }

  /**
   * Matches the type declared for the column in BulkInsertOperation.buildInsertStatement.
   */
  private void chooseType(int i, ColumnMetaResult column) {
    int precision = column.precision;
    // The low byte of the column's type code is the TDS type for the cases that use tdsType; for
    // example, -89 & 0xFF is 0xA7, the value of BIGVARCHAR.
    int tdsType = column.jdbcType & 0xFF;
    int length = column.length;
    switch (column.jdbcType) {
      case -89:
      case -81:
        // Sent as nvarchar, each character takes two bytes, so precision 100 gives a maximum
        // length of 200, while a precision above 4000 switches to PLP (0xFFFF).
        if (useNvarchar) {
          set(i, NVARCHAR, precision > 4000 ? 0xFFFF : precision * 2);
        } else {
          set(i, tdsType, precision >= 65535 ? 0xFFFF : precision);
        }
        break;
      case 35:
        // With useNvarchar, a precision of exactly 65535 becomes nvarchar in PLP form and any
        // other precision becomes ntext; without it the column is always text.
        if (useNvarchar) {
          set(i, precision != 65535 ? NTEXT : NVARCHAR, precision != 65535 ? 0x7FFFFFFF : 0xFFFF);
        } else {
          set(i, TEXT, 0x7FFFFFFF);
        }
        break;
      case 99:
      case 34:
        set(i, tdsType, 0x7FFFFFFF);
        break;
      case -25:
      case -17:
        // the precision counts characters, the maximum length bytes
        set(i, tdsType, precision >= 65535 ? 0xFFFF : precision * 2);
        break;
      case -91:
      case -83:
        set(i, tdsType, precision >= 65535 ? 0xFFFF : precision);
        break;
      case 36:
      case 98:
        set(i, BIGVARCHAR, 8000);
        break;
      case 40:
      case 41:
      case 42:
      case 43:
        // At TDS version 3 or lower the four date/time types travel as nvarchar text of precision
        // characters. Otherwise the native type is used, and its length of 0 is never read,
        // because writeTypeInfo writes only the scale for these types.
        if (channel.getTdsVersion() <= 3) {
          set(i, NVARCHAR, precision * 2);
        } else {
          set(i, tdsType, 0);
        }
        break;
      case 48: // tinyint
        set(i, INTN, 1);
        break;
      case 52: // smallint
        set(i, INTN, 2);
        break;
      case 56: // int
        set(i, INTN, 4);
        break;
      case 127: // bigint
        set(i, INTN, 8);
        break;
      case 50: // bit
      case 104:
        set(i, BITN, 1);
        break;
      case 59: // real
        set(i, FLTN, 4);
        break;
      case 62: // float
        set(i, FLTN, 8);
        break;
      case 60: // money
        set(i, MONEYN, 8);
        break;
      case 122: // smallmoney
        set(i, MONEYN, 4);
        break;
      case 61: // datetime
        set(i, DATETIMN, 8);
        break;
      case 58: // smalldatetime
        set(i, DATETIMN, 4);
        break;
      // These codes map to INTN, FLTN, MONEYN and DATETIMN by their low byte, and take their byte
      // width from the column metadata rather than from a fixed case.
      case 38:
      case 109:
      case 110:
      case 111:
        set(i, tdsType, length);
        break;
      case 55: // decimal
      // 17 is the largest value length writeDecimal can produce: one sign byte plus a 16-byte
      // magnitude.
      case 106:
        set(i, DECIMALN, 17);
        break;
      case 63: // numeric
      case 108:
        set(i, NUMERICN, 17);
        break;
      default:
        // any other type is sent as the text of its value
        set(i, NVARCHAR, 8000);
        break;
    }
  }

  private void set(int i, int type, int length) {
    sendType[i] = type;
    sendLength[i] = length;
  }

  public int getRowsWritten() {
    return rowsWritten;
  }

  /**
   * Writes the COLMETADATA token of the mapped columns.
   */
  public void begin() throws SQLException {
    rowsWritten = 0;
    try {
      // The count is written before the column entries, so it has to be known before any of them
      // is written.
      int count = 0;
      for (int i = 0; i < columns.length; i++) {
        if (sendType[i] != -1) {
          count++;
        }
      }
      tdsWriter.writeByte((byte) 0x81);
      tdsWriter.writeShortLE(count);
      for (int i = 0; i < columns.length; i++) {
        if (sendType[i] == -1) {
          continue;
        }
        ColumnMetaResult column = columns[i];
        // The user type field is four bytes wide after TDS version 2 and two bytes wide up to it.
        if (channel.getTdsVersion() > 2) {
          tdsWriter.writeIntLE(0); // user type
        } else {
          tdsWriter.writeShortLE(0);
        }
        tdsWriter.writeShortLE(0x0009); // nullable, updatable
        writeTypeInfo(i, column);
        String name = column.columnName;
        // The name length is one byte counting characters, followed by the name itself in two-byte
        // Unicode characters.
        tdsWriter.writeByte((byte) name.length());
        tdsWriter.writeUnicodeChars(name);
      }
    } catch (BufferException e) {
      throw errors.translateException(e);
    }
  }

  private void writeTypeInfo(int i, ColumnMetaResult column) throws BufferException {
    int type = sendType[i];
    int length = sendLength[i];
    tdsWriter.writeByte((byte) type);
    // The bytes after the type depend on the type; for DATEN nothing follows.
    switch (type) {
      case INTN:
      case BITN:
      case FLTN:
      case MONEYN:
      case DATETIMN:
        tdsWriter.writeByte((byte) length);
        break;
      case DECIMALN:
      case NUMERICN:
        tdsWriter.writeByte((byte) length);
        tdsWriter.writeByte((byte) column.precision);
        tdsWriter.writeByte((byte) column.scale);
        break;
      case BIGVARCHAR:
      case BIGCHAR:
      case NVARCHAR:
      case NCHAR:
        tdsWriter.writeShortLE(length);
        tdsWriter.writeBytes(collationOf(column));
        break;
      case BIGVARBINARY:
      case BIGBINARY:
        tdsWriter.writeShortLE(length);
        break;
      case TEXT:
      case NTEXT:
      case IMAGE:
        tdsWriter.writeIntLE(length);
        if (type != IMAGE) {
          tdsWriter.writeBytes(collationOf(column));
        }
        // After TDS version 2 a count of table-name parts precedes the name, always 1 here.
        if (channel.getTdsVersion() > 2) {
          tdsWriter.writeByte((byte) 1);
        }
        tdsWriter.writeShortLE(tableName.length());
        tdsWriter.writeUnicodeChars(tableName);
        break;
      case TIMEN:
      case DATETIME2N:
      case DATETIMEOFFSETN:
        tdsWriter.writeByte((byte) column.scale);
        break;
      default: // DATEN
        break;
    }
  }

  private byte[] collationOf(ColumnMetaResult column) {
    byte[] collation = column.collation;
    // The column's own collation is used first, then the channel's, then five zero bytes, so the
    // collation field always keeps its size.
    if (collation == null) {
      collation = channel.getRawBytes();
    }
    return collation != null ? collation : new byte[5];
  }

  /**
   * Writes the current row of the source as a ROW token and moves nothing: the caller calls the
   * source's next. A value that cannot be sent throws before the row is counted.
   */
  public void writeRow() throws SQLException {
    try {
      tdsWriter.writeByte((byte) 0xD1);
      for (int i = 0; i < columns.length; i++) {
        if (sendType[i] != -1) {
          // The source is read at columnMap[i] + 1, so a map entry of 0 reads source column 1.
          writeValue(i, columns[i], source.getValue(columnMap[i] + 1));
        }
      }
    } catch (BufferException e) {
      throw errors.translateException(e);
    }
    rowsWritten++;
  }

  private void writeValue(int i, ColumnMetaResult column, BaseData value)
      throws SQLException, BufferException {
    int type = sendType[i];
    int length = sendLength[i];
    // A Java null and an SQL NULL are treated alike; every fixed-size nullable type marks null
    // with a zero length byte.
    boolean isNull = value == null || value.isNull();
    switch (type) {
      case INTN:
        if (isNull) {
          tdsWriter.writeByte((byte) 0);
          break;
        }
        long l = value.getLong(errors);
        tdsWriter.writeByte((byte) length);
        if (length == 1) {
          tdsWriter.writeByte((byte) l);
        } else if (length == 2) {
          tdsWriter.writeShortLE((int) l);
        } else if (length == 4) {
          tdsWriter.writeIntLE((int) l);
        } else {
          tdsWriter.writeLong(l);
        }
        break;
      case BITN:
        if (isNull) {
          tdsWriter.writeByte((byte) 0);
          break;
        }
        tdsWriter.writeByte((byte) 1);
        tdsWriter.writeByte((byte) (value.getBoolean(errors) ? 1 : 0));
        break;
      case FLTN:
        if (isNull) {
          tdsWriter.writeByte((byte) 0);
          break;
        }
        tdsWriter.writeByte((byte) length);
        if (length == 4) {
          tdsWriter.writeFloat(value.getFloat(errors));
        } else {
          tdsWriter.writeDouble(value.getDouble(errors));
        }
        break;
      case MONEYN:
        if (isNull) {
          tdsWriter.writeByte((byte) 0);
          break;
        }
        // The value is scaled to ten-thousandths and rounded half up, so 12.34567 becomes 123456.7
        // and then 123457.
        long money = value.getBigDecimal(errors).movePointRight(4)
            .setScale(0, BigDecimal.ROUND_HALF_UP).longValueExact();
        // smallmoney has only four bytes, so a scaled value outside the int range, that is above
        // 214748.3647, is rejected with 6024 before anything is written.
        if (length == 4 && money != (int) money) {
          throw errors.createException(6024);
        }
        tdsWriter.writeByte((byte) length);
        if (length == 4) {
          tdsWriter.writeIntLE((int) money);
        } else {
          // money is written as its high 32 bits and then its low 32 bits.
          tdsWriter.writeIntLE((int) (money >> 32));
          tdsWriter.writeIntLE((int) money);
        }
        break;
      case DATETIMN:
        if (isNull) {
          tdsWriter.writeByte((byte) 0);
          break;
        }
        writeDateTime(value.getTimestamp(errors).toLocalDateTime(), length);
        break;
      case DECIMALN:
      case NUMERICN:
        if (isNull) {
          tdsWriter.writeByte((byte) 0);
          break;
        }
        writeDecimal(value.getBigDecimal(errors), column.precision, column.scale);
        break;
      case BIGVARCHAR:
      case BIGCHAR:
        // varchar bytes come from the column's codec, while nvarchar and ntext use UTF-16LE. In
        // both cases the length limits are counted in bytes.
        writeBytes(isNull ? null : encode(column, value.getString()), length);
        break;
      case NVARCHAR:
      case NCHAR:
        writeBytes(isNull ? null : value.getString().getBytes(StandardCharsets.UTF_16LE), length);
        break;
      case BIGVARBINARY:
      case BIGBINARY:
        writeBytes(isNull ? null : value.getBytes(), length);
        break;
      case TEXT:
        writeText(isNull ? null : encode(column, value.getString()));
        break;
      case NTEXT:
        writeText(isNull ? null : value.getString().getBytes(StandardCharsets.UTF_16LE));
        break;
      case IMAGE:
        writeText(isNull ? null : value.getBytes());
        break;
      default:
        if (isNull) {
          tdsWriter.writeByte((byte) 0);
          break;
        }
        // Only DATEN, TIMEN, DATETIME2N and DATETIMEOFFSETN reach this point.
        writeTemporal(type, column.scale, value.getTimestamp(errors).toLocalDateTime());
        break;
    }
  }

  private byte[] encode(ColumnMetaResult column, String text) throws BufferException {
    Codec codec = column.codec != null ? column.codec : channel.defaultCodec;
    // The column codec is tried first, then the channel default; without either, the text goes out
    // as UTF-8.
    return codec != null ? codec.encode(text) : text.getBytes(StandardCharsets.UTF_8);
  }

  /**
   * A 0xFFFF maximum length sends the value in PLP chunks (one chunk), otherwise with a 2-byte
   * length; 0xFFFF (2 bytes) or 0xFFFFFFFFFFFFFFFF (PLP) is null.
   */
  private void writeBytes(byte[] bytes, int maxLength) throws BufferException {
    // In PLP form, "abc" is written as total length 3, then one chunk of length 3 with its bytes,
    // then a zero terminator. An empty value writes total length 0 and the terminator only, and
    // null writes -1 with no terminator.
    if (maxLength == 0xFFFF) {
      if (bytes == null) {
        tdsWriter.writeLong(-1L);
        return;
      }
      tdsWriter.writeLong(bytes.length);
      if (bytes.length > 0) {
        tdsWriter.writeIntLE(bytes.length);
        tdsWriter.writeBytes(bytes);
      }
      tdsWriter.writeIntLE(0);
      return;
    }
    if (bytes == null) {
      tdsWriter.writeShortLE(0xFFFF);
      return;
    }
    tdsWriter.writeShortLE(bytes.length);
    tdsWriter.writeBytes(bytes);
  }

  /**
   * text, ntext and image values carry a text pointer and a timestamp, which the server ignores
   * for a bulk load.
   */
  private void writeText(byte[] bytes) throws BufferException {
    if (bytes == null) {
      tdsWriter.writeByte((byte) 0);
      return;
    }
    // 16 is the length of the text pointer that follows; both the pointer and the 8-byte timestamp
    // after it are zeros.
    tdsWriter.writeByte((byte) 16);
    tdsWriter.writeBytes(new byte[16]);
    tdsWriter.writeBytes(new byte[8]);
    tdsWriter.writeIntLE(bytes.length);
    tdsWriter.writeBytes(bytes);
  }

  /**
   * datetime: days since 1900-01-01 and 1/300 seconds since midnight; smalldatetime: days and
   * minutes, both unsigned 16 bits.
   */
  private void writeDateTime(LocalDateTime value, int length) throws BufferException {
    long days = ChronoUnit.DAYS.between(BASE_1900, value.toLocalDate());
    long nanos = value.toLocalTime().toNanoOfDay();
    tdsWriter.writeByte((byte) length);
    if (length == 4) {
      // Rounds to the nearest minute. 10:00:29 gives (36029 s + 30 s) / 60 s = 600. 23:59:45 gives
      // 1440, which rolls over to minute 0 of the next day.
      long minutes = (nanos + 30_000_000_000L) / 60_000_000_000L;
      if (minutes == 1440) {
        days++;
        minutes = 0;
      }
      tdsWriter.writeShortLE((int) days);
      tdsWriter.writeShortLE((int) minutes);
      return;
    }
    // Rounds nanoseconds to the nearest 1/300 second. 00:00:01.005 gives (3,015,000,000 +
    // 5,000,000) / 10,000,000 = 302 ticks. 23:59:59.999 rounds to 25,920,000 ticks, a full day,
    // and so moves to tick 0 of the next day.
    long ticks = (nanos * 3 + 5_000_000L) / 10_000_000L;
    if (ticks == 300L * 86400L) {
      days++;
      ticks = 0;
    }
    tdsWriter.writeIntLE((int) days);
    tdsWriter.writeIntLE((int) ticks);
  }

  /**
   * The value at the column's scale: a length byte, a sign byte (1 positive) and the unscaled
   * magnitude, little-endian, in the size the precision needs (4, 8, 12 or 16 bytes).
   */
  private void writeDecimal(BigDecimal value, int precision, int scale)
      throws SQLException, BufferException {
    // 12.345 at scale 2 rounds to 12.35, giving the unscaled value 1235 (0x04D3). At precision 5
    // the size is 4, so the bytes are 05, 01, D3, 04, 00, 00.
    BigInteger unscaled = value.setScale(scale, BigDecimal.ROUND_HALF_UP).unscaledValue();
    int size = precision <= 9 ? 4 : precision <= 19 ? 8 : precision <= 28 ? 12 : 16;
    // toByteArray can put a leading zero sign byte first. The range check uses bitLength instead,
    // and the loop reads from the end, so that extra byte is dropped: 2^31 is 5 bytes there but
    // fits in size 4.
    byte[] magnitude = unscaled.abs().toByteArray();
    if (unscaled.abs().bitLength() > size * 8) {
      throw errors.createException(6024);
    }
    tdsWriter.writeByte((byte) (size + 1));
    tdsWriter.writeByte((byte) (unscaled.signum() < 0 ? 0 : 1));
    for (int b = 0; b < size; b++) {
      int index = magnitude.length - 1 - b;
      tdsWriter.writeByte(index >= 0 ? magnitude[index] : (byte) 0);
    }
  }

  /**
   * date: 3 bytes of days since 0001-01-01; time(n): the time in 10^-n seconds in 3, 4 or 5
   * bytes; datetime2 is time then date; datetimeoffset adds a 2-byte offset in minutes, 0 here, as
   * the value has no zone.
   */
  private void writeTemporal(int type, int scale, LocalDateTime value) throws BufferException {
    // Scale 0 to 2 fits in 3 bytes, 3 to 4 in 4 bytes, and higher scales take 5 bytes.
    int timeLength = scale <= 2 ? 3 : scale <= 4 ? 4 : 5;
    long days = ChronoUnit.DAYS.between(BASE_0001, value.toLocalDate());
    // Truncates, not rounds, to units of 10^-scale seconds. At scale 3, 12:00:00.5 is 43,200,500
    // units, written in 4 bytes.
    long time = value.toLocalTime().toNanoOfDay() / (long) Math.pow(10, 9 - scale);
    switch (type) {
      case DATEN:
        tdsWriter.writeByte((byte) 3);
        writeUnsigned(days, 3);
        break;
      case TIMEN:
        tdsWriter.writeByte((byte) timeLength);
        writeUnsigned(time, timeLength);
        break;
      case DATETIME2N:
        tdsWriter.writeByte((byte) (timeLength + 3));
        writeUnsigned(time, timeLength);
        writeUnsigned(days, 3);
        break;
      default:
        tdsWriter.writeByte((byte) (timeLength + 5));
        writeUnsigned(time, timeLength);
        writeUnsigned(days, 3);
        tdsWriter.writeShortLE(0);
        break;
    }
  }

  private void writeUnsigned(long value, int bytes) throws BufferException {
    for (int b = 0; b < bytes; b++) {
      // Writes the lowest bytes first and drops any higher bits; the date 0001-01-01 is day 0,
      // written as three zero bytes.
      tdsWriter.writeByte((byte) (value >> (8 * b)));
    }
  }

  /**
   * Ends the rows with a DONE token, sends them and reads the server's reply, whose errors are
   * thrown here. The next request sets its own packet type (TdsChannel.beginRequest).
   */
  public void end() throws SQLException {
    try {
      // The DONE token carries zero status and command, followed by a row count that is 8 bytes
      // after TDS version 2 and 4 bytes up to it.
      tdsWriter.writeByte((byte) 0xFD);
      tdsWriter.writeShortLE(0);
      tdsWriter.writeShortLE(0);
      if (channel.getTdsVersion() > 2) {
        tdsWriter.writeLong(0L);
      } else {
        tdsWriter.writeIntLE(0);
      }
      tdsWriter.flush();
      // The reader gets its buffer only after the rows are flushed, before the reply is parsed.
      tdsReader.allocateBuffer();
    } catch (BufferException e) {
      throw errors.translateException(e);
    }
    // The reply is read with a SqlBatchRequest on the same channel, reader and writer, so the
    // server's errors and warnings go through its token loop.
    SqlBatchRequest reply = new SqlBatchRequest(channel, tdsReader, tdsWriter);
    reply.processTokenLoop(3, warnings);
  }
}
