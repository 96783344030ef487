/*
 * Holds a fixed eight-byte floating-point column value that is never NULL: isNull always returns
 * false and getDouble returns the stored double. writeHeader and writeLength read eight bytes from
 * the TDS stream, and writeEnd skips them without decoding. writeBytes decodes an eight-byte array
 * through the inherited readLong.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.BaseFloatingData;
import adobe.jdbc.sqlserver.tds.TdsTokenReader;
import adobe.sqlserverutil.BufferException;

import java.sql.SQLException;

import adobe.jdbc.sqlserverbase.ExceptionGenerator;
public class DoubleData extends BaseFloatingData implements RowValueWriter {

	public DoubleData(BaseConnection baseconnection) {
		super(baseconnection, 63);
	}

	@Override
	public void writeHeader(TdsTokenReader reader) throws SQLException {
		try {
			this.value = reader.tdsReader.readDouble();
		} catch (BufferException buffer_exception) {
			throw this.connection.getExceptions().translateException(buffer_exception);
		}
	}

	@Override
	public void writeEnd(TdsTokenReader reader) throws SQLException {
		try {
			reader.tdsReader.skipBytes(8);
		} catch (BufferException buffer_exception) {
			throw this.connection.getExceptions().translateException(buffer_exception);
		}
	}

	@Override
	public void writeLength(TdsTokenReader reader, int i) throws SQLException {
		// The length argument is ignored, because the value always occupies eight bytes.
		writeHeader(reader);
	}

	@Override
	public boolean isNull() {
		return false;
	}

	@Override
	public double getDouble(ExceptionGenerator context) throws SQLException {
		return this.value;
	}

	@Override
	public void writeBytes(TdsTokenReader reader, byte data[]) throws SQLException {
		this.value = Double.longBitsToDouble(readLong(data));
	}
}
