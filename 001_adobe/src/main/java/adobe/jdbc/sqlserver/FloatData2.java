/*
 * Holds a nullable floating-point column value whose stream form is a one-byte length followed by
 * that many bytes. A length of zero marks NULL and resets value to 0.0. A length of 4 is read as a
 * float and widened to double, and any other length is read as a double. writeBytes applies the
 * same rule to the length of an array, and writeEnd skips the bytes without decoding them.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.BaseFloatingData;
import adobe.sqlserverutil.BufferException;
import adobe.jdbc.sqlserver.tds.TdsTokenReader;

import java.sql.SQLException;

public class FloatData2 extends BaseFloatingData implements RowValueWriter {

	public FloatData2(BaseConnection connection) {
		super(connection, 64);
	}

	@Override
	public void writeHeader(TdsTokenReader reader) throws SQLException {
		try {
			short dataLength = reader.tdsReader.readUnsignedByte();
			if (dataLength == 0) {
				this.isNull = true;
				this.value = 0.0D;
			} else {
				this.isNull = false;
				if (dataLength == 4) {
					this.value = reader.tdsReader.readFloat();
				} else {
					this.value = reader.tdsReader.readDouble();
				}
			}

		} catch (BufferException e) {
			throw this.connection.getExceptions().translateException(e);
		}
	}

	@Override
	public void writeEnd(TdsTokenReader reader) throws SQLException {
		try {
			TdsPacketReader packetReader = reader.tdsReader;
			short dataLength = packetReader.readUnsignedByte();
			if (dataLength != 0) {
				packetReader.skipBytes(dataLength);
			}

		} catch (BufferException e) {
			throw this.connection.getExceptions().translateException(e);
		}
	}

	@Override
	public void writeLength(TdsTokenReader reader, int dataLength) throws SQLException {
		// Always throws, so values of this type must come through writeHeader, writeEnd or
		// writeBytes.
		throw new SQLException(
				"It is a development-time error to call 'readVariantData' on this BaseData object.",
				"HY000");
	}

	@Override
	public void writeBytes(TdsTokenReader reader, byte[] data) throws SQLException {
		int dataLength = 0;
		if (null != data && (dataLength = data.length) != 0) {
			this.isNull = false;
			if (dataLength == 4) {
				// The four bytes are decoded as float bits and widened to double for storage.
				this.value = Float.intBitsToFloat(readInt(data));
			} else {
				this.value = Double.longBitsToDouble(readLong(data));
			}
		} else {
			this.isNull = true;
			this.value = 0.0D;
		}

	}
}
