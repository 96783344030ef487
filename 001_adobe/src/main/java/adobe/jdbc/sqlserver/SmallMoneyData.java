/*
 * Decodes a four-byte money value from the inherited data array as a little-endian signed int and
 * returns it as a BigDecimal with scale 4. For example, the int 12345 becomes 1.2345.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.BaseDecimalData;

import java.math.BigDecimal;
import java.sql.SQLException;

public abstract class SmallMoneyData extends BaseDecimalData
{
	public SmallMoneyData(BaseConnection c, int jdbcType)
	{
		super(c, jdbcType, 4, 10, 4);
	}

	protected BigDecimal decodeBigDecimal() throws SQLException
	{
		return BigDecimal.valueOf(data[0] & 0xff |
				(int) ((data[1] & 0xff) << 8) |
				(int) ((data[2] & 0xff) << 16) |
				(int) ((data[3] << 24)),
				4);
	}
}
