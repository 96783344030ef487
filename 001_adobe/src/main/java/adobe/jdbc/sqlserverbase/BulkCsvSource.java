package adobe.jdbc.sqlserverbase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * The records of a CSV file as a bulk load source (DDBulkLoad.load(File)): fields split at the
 * field delimiter, records at the record delimiter, a field in double quotes may hold both (and
 * "" for a quote). An empty field without quotes is null. Binary columns of the configuration
 * are hexadecimal text; a value over the character or binary threshold fails its row.
 */
public class BulkCsvSource extends BulkDataReader
{
    private static String footprint = "$Revision: #1 $";

    private final BufferedReader reader;
    private final String fieldDelimiter;
    private final String recordDelimiter;
    /** the JDBC types of the columns from the configuration, or null */
    private final int[] types;
    private final long startPosition;
    private final long characterThreshold;
    private final long binaryThreshold;
    private final BaseConnection connection;
    private List record;
    /** the text of the current record, without its delimiter */
    private final StringBuilder raw = new StringBuilder();
    private int columnCount = -1;
    private long row;

    public BulkCsvSource(File file, Charset charset, int bufferSize, String fieldDelimiter,
        String recordDelimiter, int[] types, long startPosition, long characterThreshold,
        long binaryThreshold, BaseConnection connection) throws IOException
    {
        this.reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset),
            Math.max(bufferSize, 16));
        this.fieldDelimiter = fieldDelimiter;
        this.recordDelimiter = recordDelimiter;
        this.types = types;
        this.startPosition = startPosition;
        this.characterThreshold = characterThreshold;
        this.binaryThreshold = binaryThreshold;
        this.connection = connection;
        if (types != null)
            columnCount = types.length;
    }

    /**
     * The number of columns of the configuration, else the fields of the first record.
     */
    public int getColumnCount()
    {
        return Math.max(columnCount, 0);
    }

    /**
     * Moves to the next record at or after the start position (1-based; 0 starts at the first).
     */
    public boolean next() throws SQLException
    {
        try
        {
            do
            {
                record = readRecord();
                if (record == null)
                    return false;
                row++;
            }
            while (row < startPosition);
        }
        catch (IOException e)
        {
            throw connection.getExceptions().createException(6169, new String[] {"CSV", String.valueOf(e.getMessage())});
        }
        if (columnCount < 0)
            columnCount = record.size();
        return true;
    }

    /**
     * 1: the rows come from a CSV file, whose failed rows go to the discard file.
     */
    public int getSourceType()
    {
        return 1;
    }

    public long getRowNumber()
    {
        return row;
    }

    /**
     * The text of the current record as it stands in the file.
     */
    public String getRecordText()
    {
        return raw.toString();
    }

    public BaseData getValue(int column) throws SQLException
    {
        String text = column <= record.size() ? (String) record.get(column - 1) : null;
        int type = types != null && column <= types.length ? types[column - 1] : Types.VARCHAR;
        Object value = text;
        if (text != null && (type == Types.BINARY || type == Types.VARBINARY
            || type == Types.LONGVARBINARY || type == Types.BLOB))
        {
            try
            {
                value = HexFormat.of().parseHex(text.startsWith("0x") ? text.substring(2) : text);
            }
            catch (IllegalArgumentException e)
            {
                throw connection.getExceptions().createException(6024, "22018");
            }
            if (binaryThreshold >= 0 && ((byte[]) value).length > binaryThreshold)
                throw connection.getExceptions().createException(6171, new String[] {String.valueOf(column), String.valueOf(binaryThreshold)});
        }
        else
        {
            type = Types.VARCHAR;
            if (text != null && characterThreshold >= 0 && text.length() > characterThreshold)
                throw connection.getExceptions().createException(6171, new String[] {String.valueOf(column), String.valueOf(characterThreshold)});
        }
        BaseData data = BaseData.forConnection(connection);
        data.setObject(type, value);
        return data;
    }

    public void close()
    {
        try
        {
            reader.close();
        }
        catch (IOException ignored)
        {
            // the file was read
        }
    }

    /**
     * The fields of the next record, or null at the end of the file. A record delimiter "\n"
     * also ends a record at "\r\n".
     */
    List readRecord() throws IOException
    {
        List fields = new ArrayList();
        StringBuilder field = new StringBuilder();
        raw.setLength(0);
        boolean quoted = false;
        boolean inQuotes = false;
        // the characters of a quoted field, which no delimiter may take
        int kept = 0;
        boolean any = false;
        int c;
        while ((c = reader.read()) != -1)
        {
            any = true;
            raw.append((char) c);
            if (inQuotes)
            {
                if (c == '"')
                {
                    reader.mark(1);
                    if (reader.read() == '"')
                    {
                        raw.append('"');
                        field.append('"');
                    }
                    else
                    {
                        reader.reset();
                        inQuotes = false;
                        kept = field.length();
                    }
                }
                else
                    field.append((char) c);
                continue;
            }
            if (c == '"' && field.length() == 0 && !quoted)
            {
                quoted = inQuotes = true;
                continue;
            }
            field.append((char) c);
            if (endsWith(field, fieldDelimiter, kept))
            {
                field.setLength(field.length() - fieldDelimiter.length());
                fields.add(quoted || field.length() > 0 ? field.toString() : null);
                field.setLength(0);
                quoted = false;
                kept = 0;
            }
            else if (endsWith(field, recordDelimiter, kept))
            {
                field.setLength(field.length() - recordDelimiter.length());
                raw.setLength(raw.length() - recordDelimiter.length());
                if (recordDelimiter.equals("\n") && field.length() > kept && field.charAt(field.length() - 1) == '\r')
                {
                    field.setLength(field.length() - 1);
                    raw.setLength(raw.length() - 1);
                }
                fields.add(quoted || field.length() > 0 ? field.toString() : null);
                return fields;
            }
        }
        if (!any)
            return null;
        fields.add(quoted || field.length() > 0 ? field.toString() : null);
        return fields;
    }

    private static boolean endsWith(StringBuilder field, String delimiter, int kept)
    {
        int from = field.length() - delimiter.length();
        return from >= kept && field.indexOf(delimiter, from) == from;
    }
}
