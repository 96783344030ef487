package adobe.jdbc.extensions;

import adobe.jdbc.base.BaseConnectionInternal;
import adobe.jdbc.sqlserverbase.BaseMessages;

import java.sql.Connection;
import java.sql.SQLException;

// Creates the DDBulkLoad object of a driver connection.
public final class DDBulkLoadFactory
{
	/**
	 * The checks run null first, then closed, then driver type. isClosed cannot be called on null,
	 * so the order matters.
	 */
	public static final DDBulkLoad getInstance(java.sql.Connection con) throws SQLException
		{
			int errorNum = 0;
			
			
			if(con == null)
				{
					errorNum = 6164;	// The connection is null
				}
				else if(con.isClosed())
				{
					errorNum = 6166; 	// The connection is closed - no DDBulkLoad object available
				}
				else if(!(con instanceof adobe.jdbc.base.BaseConnectionInternal))
				{
					errorNum = 6165;	// This is not a connection of this driver
				}
				
			if(errorNum == 0)
				return ((adobe.jdbc.base.BaseConnectionInternal)con).getBulkLoad();
				else
				{
					// BaseMessages turns the error number into message text. HY000 is the
					// general-error SQLSTATE.
					BaseMessages bm = new BaseMessages("SQLServer");
					throw new SQLException(bm.getMessage(errorNum, null, false), "HY000");
				}
		}

}
