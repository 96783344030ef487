/*
 * Decodes a money value from the inherited data array into a BigDecimal with scale 4, so the
 * stored integer counts ten-thousandths. When dataLength is 4, the bytes are read as one
 * little-endian int. Otherwise eight bytes form two little-endian 32-bit halves that are combined
 * into a long.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.BaseDecimalData;

import java.math.BigDecimal;
import java.sql.SQLException;

public abstract class MoneyData extends BaseDecimalData
{
	public MoneyData(BaseConnection connection, int typeCode) {
		super(connection, typeCode, 8, 19, 4);
	}

	protected BigDecimal decodeBigDecimal() throws SQLException
	{
		if (dataLength == 4)
		{
			return BigDecimal.valueOf(data[0] & 0xff |
					(int) ((data[1] & 0xff) << 8) |
					(int) ((data[2] & 0xff) << 16) |
					(int) ((data[3] << 24)),
					4);
		}

		// high 32 bits come first, then the low 32 bits
		return BigDecimal.valueOf(((long) (data[0] & 0xff |
				( data[1] & 0xff) << 8 |
				( data[2] & 0xff) << 16 |
				( data[3] << 24)) << 32) | (data[4] & 0xff |
						( data[5] & 0xff) << 8 |
						( data[6] & 0xff) << 16 |
						( data[7] << 24)) & 0xffffffffL,
						4);
	}
}
