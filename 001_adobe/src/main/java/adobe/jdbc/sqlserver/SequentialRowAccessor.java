package adobe.jdbc.sqlserver;


import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

import adobe.jdbc.sqlserverbase.BaseData;
/**
 * Reads a row's columns in stream order. It only moves forward, so columns must be requested in
 * increasing index order.
 */
public class SequentialRowAccessor extends ServerCursorResultSet
{
	/** The last long value handed out, a stream over the packet that the user may leave part read. */
	private BaseData streamed;

	SequentialRowAccessor()
	{
		accessorType = 3;
	}

	/**
	 * Skips what the user did not read of the last long value, so the packet reader stands after
	 * it; closing the value's stream skips its rest.
	 */
	private void skipUnread() throws SQLException
	{
		Object value = (streamed == null) ? null : streamed.getCurrentValue();
		streamed = null;
		try
		{
			if (value instanceof InputStream)
				((InputStream) value).close();
			else if (value instanceof Reader)
				((Reader) value).close();
		}
		catch (IOException e)
		{
			throw exceptions.translateException(e);
		}
	}

	@Override
	public boolean advanceCursor() throws SQLException
	{
		skipUnread();
		return super.advanceCursor();
	}

	@Override
	public void closeCursor() throws SQLException
	{
		skipUnread();
		super.closeCursor();
	}

	@Override
	public int getAccessMode() {
		return 1;
	}

	@Override
	public BaseData getColumnValue(int columnIndex, int rowLocation) throws SQLException
	{
		ColumnMetaResult waydownResult = null;
		skipUnread();

		// Skip the data of the columns before the requested one,
		// unless the row bitmap marks them as null.
		while (columnIndex > tdsCommand.currentColumn+1)
		{
			int skipIndex = tdsCommand.currentColumn;
			ColumnMetaResult columnMeta = tdsCommand.columns[skipIndex];
			// Null flags are one bit per column. For example, column 10 is bit 2 of byte 1.
			boolean skipIsNull = (0 != (tdsCommand.rowBitmap[skipIndex>>3] & (1 << (skipIndex&7))));
			// Null columns carry no data in the stream, so there is nothing to skip.
			if (!skipIsNull)
				columnMeta.sink.writeEnd(tdsCommand);

			tdsCommand.currentColumn++;
		}

		int currentColumn=tdsCommand.currentColumn;
		ColumnMetaResult columnMeta = tdsCommand.columns[currentColumn];
		BaseData valueHolder = columnMeta.valueHolder;

		boolean columnIsNull = (0 != (tdsCommand.rowBitmap[currentColumn>>3] & (1 << (currentColumn&7))));
		if (columnIsNull)
		{
			valueHolder.setNull();
		}
		else
		{
			if(columnMeta.column != null)
			{
				valueHolder = columnMeta.column.getColumnValue(tdsCommand, rowLocation);
				streamed = valueHolder;
			}
			else
			{
				if (columnMeta.sink instanceof SqlServerPlpData)
					((SqlServerPlpData)columnMeta.sink).setUseLargeBuffer(columnMeta.hasCursor());					

				columnMeta.sink.writeHeader(tdsCommand);
			}
		}

		// Advances past this column so the next request starts after it, even when it was null.
		tdsCommand.currentColumn++;

		// Columns that carry a cursor are read through it
		if (columnMeta.hasCursor())
		{
			tdsCommand.processEncrypted(columnMeta,valueHolder, rowLocation);
			waydownResult = columnMeta.getCursorSource().getKeyStore();

			return waydownResult.valueHolder;
		}		
		else
			return valueHolder;		
	}
}
