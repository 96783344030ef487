/*
 * Reads rows of a catalog query from the server and reshapes selected columns to match the layout
 * expected for the owner's request type. fetchRow() loads each row fully and, for column listings,
 * stores the row's type code, scale and computed maximum length in fields. getColumnValue() and
 * its three helpers read those fields, so fetchRow() must run before values of that row are read.
 * getColumnValue() maps the caller's column index to a server column, to a value computed on the
 * client or to a fresh holder, and returns the server's value for indexes no rule covers. On TDS
 * version 3 or later, the varying types at scale 0 get special lengths and names.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserverbase.BaseVariantData;
import adobe.jdbc.sqlserverbase.ImplDatabaseMetaData;

import java.sql.SQLException;
import java.sql.Types;

import adobe.jdbc.sqlserverbase.BaseData;
public class ColumnTypeAccessor extends ServerCursorResultSet
{
	private static String footprint = "$Revision: #4 $";
	/**
	 * Type code of the current row; each fetchRow() resets it to 0 and only column listings set it
	 * again.
	 */
	private short sqlType ;
	/**
	 * Scale of the current row, -1 until read; a scale of 0 with a varying type is what selects
	 * the "(max)" names and the large lengths below.
	 */
	private int scale ;
	/**
	 * Reported for columns 5 and 14 of COLUMNS and column 6 of the procedure listings; only the
	 * column-listing branch of fetchRow() recomputes it, so other request types keep the last
	 * value.
	 */
	private short maxLength = 32767 ;

	ColumnTypeAccessor()
	{
		accessorType = 1;
	}

	@Override
	public boolean fetchRow(int cRows) throws SQLException
	{
		// Cleared first so a row of another request type does not keep the previous row's type and
		// scale.
		sqlType = 0 ;
		scale =  -1;	
		int paramCol = 0 ;
		int paramScale = 0 ;
			
		if (closed)
			return false;
		
		if (tdsCommand.readRow(context))
		{
			// read the remaining columns of the row
			tdsCommand.getColumnAt(tdsCommand.columns.length,-1);

			// use the data from the columns we know about
			switch (owner.requestType)
			{
				// PROCEDURE_COLUMNS and FUNCTION_COLUMNS pick columns 6 and 8, then fall through into
				// COLUMNS. The paramCol == 0 test keeps those, so only COLUMNS uses columns 5 and 7.
				case ImplDatabaseMetaData.PROCEDURE_COLUMNS:
				case ImplDatabaseMetaData.FUNCTION_COLUMNS:
					paramCol = 6 ;
					paramScale = 8 ;
				case ImplDatabaseMetaData.COLUMNS:
					if (paramCol == 0)
					{
						paramCol = 5 ;
						paramScale = 7 ;
					}

					sqlType = tdsCommand.getColumnAt(paramCol, 3).valueHolder.getShort(exceptions);
					scale = tdsCommand.getColumnAt(paramScale, 4).valueHolder.getInt(exceptions);
					// Some types get a fixed maximum length on newer servers
					maxLength = 32767;
					// Example: VARCHAR at scale 0 sets -1, so the lookup below is skipped;
					// NVARCHAR at scale 0 gets -1 or -16 depending on the connection's
					// unbounded-length setting.
					if(((SQLServerImplConnection)owner.connection).tdsChannel.getTdsVersion() >= 3)
					{
						if (sqlType == -152)
							maxLength = ((SQLServerImplConnection)owner.connection).xmlSqlType;	
						else if (sqlType == Types.VARCHAR && scale == 0)
							maxLength = -1 ;
						else if (sqlType == Types.NVARCHAR && scale == 0)
						{
							if (owner.connection.connection.useUnboundedNVarcharLength())
								maxLength = -1 ;
							else
							maxLength = -16 ;
						}
						else if (sqlType == Types.VARBINARY && scale == 0)
							maxLength = -4 ;
					}

					// Otherwise derive the maximum length from the type name
					if(maxLength == 32767)
					{
						// Reached only when none of the rules above changed maxLength.
						String melValue =  tdsCommand.columns[paramCol].valueHolder.getString(-1, exceptions) ;
						maxLength = BaseVariantData.getMaxLength(sqlType, melValue, (SQLServerImplConnection)owner.connection) ;
					}
					break ;
			}
			return true;
		}
		
		// No more rows; close the result set to release resources
		closeInternal();
		
		return false;
	}

	/**
	 * On TDS 3 or later, VARCHAR, VARBINARY, NVARCHAR and type -152 at scale 0 report
	 * Integer.MAX_VALUE in a new int holder; every other case, including older TDS versions,
	 * returns the server's value unchanged.
	 */
	private final BaseData maxLengthFor(ColumnMetaResult result) throws SQLException
	{
		if(((SQLServerImplConnection)owner.connection).tdsChannel.getTdsVersion() >= 3)
		{
			int maxLength = -1;
			if (sqlType == Types.VARCHAR ||
					sqlType == Types.VARBINARY ||
					sqlType == Types.NVARCHAR ||
					sqlType == -152)
			{
				if (scale == 0)
					maxLength = Integer.MAX_VALUE;
				else
					return result.valueHolder;
			}
			else
				return result.valueHolder;

			BaseData newValueHolder = owner.connection.createIntValue();
			newValueHolder.setInt(maxLength);
			return newValueHolder;
		}
		else
			return result.valueHolder;
	}

	/**
	 * Computes column 7 of COLUMNS and column 8 of the procedure listings. Type -154 with
	 * maxLength 93 gives 19 plus the fractional scale plus one when that scale is positive, so
	 * scale 3 gives 23 and scale 0 gives 19.
	 */
	private final BaseData lengthOrMaxFor(ColumnMetaResult result,
			BaseData lengthValueHolder) throws SQLException
	{
		// precision derived from the fractional seconds scale
		if (sqlType == -154 
				&& maxLength == 93)
		{
			// This local shadows the field, so the row's stored scale stays as fetchRow() set it.
			int scale = lengthValueHolder.getScale() ;
			if (scale > 0)
				scale++ ;
			else
				scale = 0 ;
			scale += 19 ;
			BaseData newValueHolder = owner.connection.createIntValue();
			newValueHolder.setInt(scale);
			return newValueHolder;
		}

		// NVARCHAR and type -152 at scale 0 get 1024*1024*1024-1, which is 1073741823, while
		// VARCHAR and VARBINARY get Integer.MAX_VALUE.
		if(((SQLServerImplConnection)owner.connection).tdsChannel.getTdsVersion() >= 3)
		{
			int maxLength = -1;
			if (sqlType == Types.VARCHAR ||
					sqlType == Types.VARBINARY)
			{
				if (scale == 0)
					maxLength = Integer.MAX_VALUE;
				else
					return result.valueHolder;
			}
			else if (sqlType == Types.NVARCHAR ||
					  sqlType == -152)
			{
				if (scale == 0)
					maxLength = 1024*1024*1024-1;
				else
					return result.valueHolder;
			}
			else
				return result.valueHolder;

			BaseData newValueHolder = owner.connection.createIntValue();
			newValueHolder.setInt(maxLength);
			return newValueHolder;
		}
		else
			return result.valueHolder;
	}

	/**
	 * On TDS 3 or later a new string holder is always returned, with "(max)" names for the three
	 * varying types at scale 0; unlike the length helpers, type -152 keeps the server's name.
	 */
	private final BaseData getTypeName(ColumnMetaResult result, short sqlType, int scale) throws SQLException
	{
		if(((SQLServerImplConnection)owner.connection).tdsChannel.getTdsVersion() >= 3)
		{
			String typeName = null;
			if (sqlType == Types.VARCHAR && scale == 0)
				typeName = "varchar(max)";
			else if (sqlType == Types.NVARCHAR && scale == 0)
				typeName = "nvarchar(max)";
			else if (sqlType == Types.VARBINARY && scale == 0)
				typeName = "varbinary(max)";
			else
				typeName = result.valueHolder.getString(-1, exceptions);

			BaseData newValueHolder = owner.connection.createStringValue();
			newValueHolder.setString(typeName);
			return newValueHolder;
		}
		else
			return result.valueHolder;
	}

	@Override
	public BaseData getColumnValue(int columnIndex, int rowLocation) throws SQLException
	{
		BaseData newValueHolder = null;
		ColumnMetaResult columnMeta = null;

		// Get the column meta data for this column
		if (columnIndex <= tdsCommand.columns.length)
			columnMeta = tdsCommand.columns[columnIndex - 1];

		// See which column maps to the requested index (depends on the query)
		resolve:
		{
			// "break resolve" skips the shared ';' handling after the switch. A plain "break"
			// (PROCEDURES and FUNCTIONS) runs it.
			switch (owner.requestType)
			{
			case ImplDatabaseMetaData.TABLES:
				// TABLES returns a null string for every column after 5.
				if (columnIndex > 5)
				{
					newValueHolder = owner.connection.createStringValue() ;
					newValueHolder.setNull() ;
					return newValueHolder ;
				}
				break resolve;

			case ImplDatabaseMetaData.COLUMNS:
				// Columns 5 and 14 both report the maxLength computed by fetchRow().
				if (columnIndex == 5 ||
						columnIndex == 14)
				{
					newValueHolder = owner.connection.createShortValue() ;
					newValueHolder.setShort(maxLength) ;
					return newValueHolder ;
				}

				if (columnIndex == 6)
					return getTypeName(columnMeta, sqlType, scale);

				if (columnIndex == 7)
					return lengthOrMaxFor(columnMeta,tdsCommand.getColumnAt(9,rowLocation).valueHolder);

				if (columnIndex == 8 || columnIndex == 16)
					return maxLengthFor(columnMeta);

				// Columns computed on the client
				if (columnIndex > 18 && columnIndex <= 23)
				{
					newValueHolder = owner.connection.createStringValue() ;
					if(columnIndex == 23 )
					{
						// Column 23 is YES when server column 6 contains "identity" and NO
						// otherwise; columns 19 to 22 are null.
						if (tdsCommand.columns[5].valueHolder.getString(-1, exceptions).indexOf("identity") == -1)
							newValueHolder.setString("NO") ;
						else
							newValueHolder.setString("YES");
					}
					else
						newValueHolder.setNull() ;
					return newValueHolder ;
				}

				// Later indexes shift down by five, so 24 reads server column 19.
				if (columnIndex > 23)
					columnMeta = tdsCommand.getColumnAt(columnIndex - 5, rowLocation);
				break resolve;

			case ImplDatabaseMetaData.PROCEDURES:
				// A plain break sends PROCEDURES to the shared handling after the switch, where
				// column 3 loses its ";n" suffix and column 9 reads server column 3.
				break;

			case ImplDatabaseMetaData.FUNCTION_COLUMNS:
				if (columnIndex == 5)
				{
					// Remap the value reported by the server into a new holder, so the row's own
					// value stays as sent and each read remaps it once.
					BaseData valueHolder = columnMeta.valueHolder;
					// A server value of 3 becomes 5 and 5 becomes 4; any other value is returned
					// as sent.
					switch (valueHolder.getInt(exceptions))
					{
					case 3:
						valueHolder = owner.connection.createShortValue();
						valueHolder.setInt(5);
						break;
					case 5:
						valueHolder = owner.connection.createShortValue();
						valueHolder.setInt(4);
						break;
					default:
						break;
					}
					return valueHolder;
				}
				// Indexes above 13 skip three server columns, so 14 reads server column 17. After
				// the shift, only the column 20 rule in PROCEDURE_COLUMNS can still match.
				if (columnIndex > 13)
				{
					columnIndex += 3;
					columnMeta = tdsCommand.columns[columnIndex - 1];
				}
				// falls through
			case ImplDatabaseMetaData.PROCEDURE_COLUMNS:
				// Only the first ';' counts: "proc;1" becomes "proc" when the procedure number
				// mode is 0 and stays whole otherwise. A name without ';' is returned as the
				// server sent it.
				if (columnIndex == 3)
				{
					String colDef = columnMeta.valueHolder.getString(-1 , exceptions) ;
					int colonIndex = colDef.indexOf(';') ;
					if (colonIndex != -1)
					{
						// the part after ';' must be a number
						Integer.parseInt(colDef.substring(colonIndex + 1)) ; 
						if (owner.connection.connection.getProcedureNumberMode() == 0) {
							colDef =  colDef.substring(0, colonIndex) ;
						}
						
						newValueHolder = owner.connection.createStringValue() ;
						newValueHolder.setString(colDef) ;
						return newValueHolder ;
					}
					break resolve;
				}

				if (columnIndex == 6)
				{
					newValueHolder = owner.connection.createShortValue() ;
					newValueHolder.setShort(maxLength) ;
					return newValueHolder ;
				}

				if (columnIndex == 7)
					return getTypeName(columnMeta, sqlType, scale);

				if (columnIndex == 8)
					return lengthOrMaxFor(columnMeta,tdsCommand.getColumnAt(10,rowLocation).valueHolder);

				if (columnIndex == 9)
					return maxLengthFor(columnMeta);

				// Column 20 reports server column 3.
				if (columnIndex == 20)
					return tdsCommand.getColumnAt(3,rowLocation).valueHolder;
				break resolve;

			case ImplDatabaseMetaData.BEST_ROW_IDENTIFIER:
			case ImplDatabaseMetaData.VERSION_COLUMNS:
				if (columnIndex == 3)
				{
					// The length comes from the type code in this column and the string in server
					// column 4.
					short typeMaxLength = BaseVariantData.getMaxLength(columnMeta.valueHolder.getShort(exceptions),
							tdsCommand.getColumnAt(4, rowLocation).valueHolder.getString(-1, exceptions),
							(SQLServerImplConnection)owner.connection);
					newValueHolder = owner.connection.createShortValue() ;
					newValueHolder.setShort(typeMaxLength) ;
					return newValueHolder ;
				}
				break resolve;

			case ImplDatabaseMetaData.INDEX_INFO:
				if (columnIndex == 4)
				{
					// A null in column 4 is reported as false and a null in column 8 as 0; other
					// values pass through.
					if (columnMeta.valueHolder.isNull()) 
					{
						newValueHolder = owner.connection.createBooleanValue() ;
						newValueHolder.setBoolean(false);
						return newValueHolder ;
					}
					break resolve;
				}
				if (columnIndex == 8 && columnMeta.valueHolder.isNull())
				{
					newValueHolder = owner.connection.createIntValue();
					newValueHolder.setInt(0);
					return newValueHolder;
				}
				break resolve;

			case ImplDatabaseMetaData.SCHEMAS:
				// Table name supplied by the client
				if (columnIndex == 2)
				{
					String name = null;
					// A non-empty entry at position 2 of generatedKeyInfo replaces the server's
					// value for column 2.
					if (owner.generatedKeyInfo!=null)
					{
						name = (String)owner.generatedKeyInfo.get(2);
					}

					if ((name != null) && (name.length() != 0))
					{
						newValueHolder = owner.connection.createStringValue() ;
						newValueHolder.setString(name);
						return newValueHolder ;
					}
				}

				// Older servers return the columns in reverse order
				if (((SQLServerImplConnection)owner.connection).tdsChannel.getServerVersion() < 9)
					columnIndex = 3 - columnIndex;
				columnMeta = tdsCommand.getColumnAt(columnIndex,rowLocation);
				break resolve;

			case ImplDatabaseMetaData.FUNCTIONS:
				if (columnIndex > 3)
				{
					if (columnIndex == 5)
					{
						// On major version 8 or later, column 5 reads server column 8 and takes
						// the shared tail, where index 5 matches no rule; earlier versions report
						// 0.
						if (connection.connection.getMetaData().getDatabaseMajorVersion() > 7)
						{
							columnMeta = tdsCommand.getColumnAt(8, rowLocation);
							break;
						}
						newValueHolder = owner.connection.createIntValue() ;
						newValueHolder.setInt(0);
						return newValueHolder ;
					}
					// Other indexes above 3 shift up by three: 4 becomes 7 and reads server column
					// 7, and 6 becomes 9, which the shared tail answers with server column 3.
					columnIndex += 3 ;
					if (columnIndex == 7)
						columnMeta = tdsCommand.columns[columnIndex - 1];
				}
				break;

			default:
				// Any other request type returns the server's column unchanged.
				break resolve;
			}

			// Strip a trailing ";n" suffix from the name
			if (columnIndex == 3)
			{
				String colName = columnMeta.valueHolder.getString(-1, exceptions) ;
				// This uses the last ';', unlike PROCEDURE_COLUMNS, which uses the first.
				int suffixIndex = colName.lastIndexOf(';') ;
				// Example: "name;2;1" splits at its last ';' and becomes "name;2" in mode 0.
				if (suffixIndex != -1)
				{
					Integer.parseInt(colName.substring(suffixIndex + 1)) ;
					if (owner.connection.connection.getProcedureNumberMode() == 0)
						colName =  colName.substring(0, suffixIndex) ;
					newValueHolder = owner.connection.createStringValue() ;
					newValueHolder.setString(colName) ;
					return newValueHolder ;
				}
			}
			else if (columnIndex == 9)
				return tdsCommand.getColumnAt(3,rowLocation).valueHolder;
		}

		// The server's value for the mapped column, used for names without ';' and for indexes
		// that no rule matched.
		return columnMeta.valueHolder ;
	}
}
