/*
 * Extends ValueProvider with two methods that produce a BaseData from a TdsTokenReader, one by
 * column number and one from a byte array.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsTokenReader;
import adobe.jdbc.sqlserverbase.ValueProvider;

import java.sql.SQLException;

import adobe.jdbc.sqlserverbase.BaseData;
public interface RowValueProvider extends ValueProvider
{
	public BaseData getColumnValue(TdsTokenReader reader, int column) throws SQLException;
	public BaseData getColumnBytes(TdsTokenReader reader, byte[] pvBytes) throws SQLException;
}
