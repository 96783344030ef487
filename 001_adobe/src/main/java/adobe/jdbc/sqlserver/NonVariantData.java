/*
 * Holds a length-prefixed value from a TDS stream, which the inherited DateData code decodes.
 * writeHeader and writeBytes fill data, dataLength and isNull, and writeEnd skips a value in the
 * stream. writeLength always throws, so this class can be filled only through writeHeader or
 * writeBytes.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.BaseData;
import adobe.sqlserverutil.BufferException;
import adobe.jdbc.sqlserver.tds.TdsTokenReader;

import java.sql.SQLException;

public class NonVariantData extends DateData implements RowValueWriter {
	public NonVariantData(BaseConnection jdbc) {
		super(jdbc, 158);
		isNull = false;
	}

	@Override
	public BaseData copyData() throws SQLException {
		NonVariantData copy = new NonVariantData(connection);

		// A null source gives a null copy; otherwise only the dataLength bytes in use are copied.
		if (isNull) {
			copy.isNull = true;
		} else {
			copy.isNull = false;
			copy.dataLength = dataLength;
			System.arraycopy(data, 0, copy.data, 0, dataLength);
		}

		return copy;
	}
	
	
	//
	// RowValueWriter members
	//
	@Override
	public void writeHeader( TdsTokenReader in ) throws SQLException
	{
		try
		{
			TdsPacketReader tdsReader = in.tdsReader;
			// A zero length byte means null and leaves the earlier bytes in data untouched.
			short actualLength = tdsReader.readUnsignedByte();
			if ( actualLength != 0 )
			{
				tdsReader.read2( data, 0, actualLength );
				this.dataLength = actualLength;
				isNull = false;
			}
			else
			{
				isNull = true;
			}
		}
		catch (BufferException ex)
		{
			throw connection.getExceptions().translateException(ex);
		}
	}

	@Override
	public void writeEnd( TdsTokenReader in ) throws SQLException
	{
		try
		{
			TdsPacketReader tdsReader = in.tdsReader;
			// This local dataLength hides the field, so skipping never changes the stored value.
			short dataLength = tdsReader.readUnsignedByte();
			if ( dataLength != 0 )
			{
				tdsReader.skipBytes(dataLength);
			}
		}
		catch (BufferException ex)
		{
			throw connection.getExceptions().translateException(ex);
		}
	}

	@Override
	public void writeLength( TdsTokenReader in, int length ) throws SQLException
	{
		// Always fails with SQL state HY000; no bytes are read from the stream.
		SQLException ex = new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
        throw ex;		
	}

	@Override
	public void writeBytes( TdsTokenReader in, byte bytes[] ) throws SQLException
	{
		// A null or empty array marks the value null instead of storing zero bytes.
		if (null != bytes && 0 != bytes.length)
		{
			int length = bytes.length;
			System.arraycopy( bytes, 0 , data, 0, length );
			this.dataLength = length;
			isNull = false;
		}
		else
		{
			isNull = true;
		}		
	}

}
