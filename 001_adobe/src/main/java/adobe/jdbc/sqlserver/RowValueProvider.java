package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsTokenReader;
import adobe.jdbc.sqlserverbase.ValueHolder;
import adobe.jdbc.sqlserverbase.ValueProvider;

import java.sql.SQLException;

/**
 * Supplies column values and bytes read through a TDS token reader.
 */
public interface RowValueProvider extends ValueProvider
{
	public ValueHolder getColumnValue(TdsTokenReader reader, int column) throws SQLException;
	public ValueHolder getColumnBytes(TdsTokenReader reader, byte[] pvBytes) throws SQLException;
}
