/*
 * Holds a decimal column value as a sign byte (0 for negative) followed by the bytes of the
 * unscaled integer in little-endian order. writeHeader, writeEnd, writeLength and writeBytes fill
 * that buffer from the TDS stream or from an array. setDecimal encodes a BigDecimal into the
 * buffer and allows at most 16 magnitude bytes. getString and decodeBigDecimal read the buffer
 * back as text or as a BigDecimal at the column scale.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.BaseData;
import adobe.jdbc.sqlserver.tds.TdsTokenReader;
import adobe.sqlserverutil.BufferException;
import adobe.sqlserverutil.CodecUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.sql.SQLException;

import adobe.jdbc.sqlserverbase.ExceptionGenerator;
import adobe.jdbc.sqlserverbase.BaseDecimalData;
public class DecimalData extends BaseDecimalData implements RowValueWriter {

	public DecimalData(BaseConnection connection, int capacity, int precision, int scale) {
		super(connection, 159, capacity, precision, scale);
		this.precision = precision;
		this.scale = scale;
	}

	@Override
	public BaseData copyData() throws SQLException {
		// The copy gets a buffer of the same capacity and only the first dataLength bytes; a null
		// source copies no bytes.
		DecimalData copy = new DecimalData(this.connection, this.data.length, this.precision, this.scale);
		if (this.isNull) {
			copy.isNull = true;
		} else {
			copy.isNull = false;
			copy.dataLength = this.dataLength;
			System.arraycopy(this.data, 0, copy.data, 0, this.dataLength);
		}

		return copy;
	}

	@Override
	public void writeHeader(TdsTokenReader reader) throws SQLException {
		TdsPacketReader packetReader = reader.tdsReader;

		try {
			// A one-byte length prefix comes first; zero marks NULL and leaves data untouched,
			// otherwise that many bytes (sign plus magnitude) are read into data.
			short dataLength = packetReader.readUnsignedByte();
			if (dataLength != 0) {
				packetReader.read2(this.data, 0, dataLength);
				this.dataLength = dataLength;
				this.isNull = false;
			} else {
				this.isNull = true;
			}

		} catch (BufferException e) {
			throw this.connection.getExceptions().translateException(e);
		}
	}

	@Override
	public void writeEnd(TdsTokenReader reader) throws SQLException {
		// Reads and stores the value exactly like writeHeader, consuming the length byte and the
		// bytes after it.
		this.writeHeader(reader);
	}

	@Override
	public void writeLength(TdsTokenReader reader, int dataLength) throws SQLException {
		try {
			// The caller supplies the length, so no prefix byte is read here, and the value is
			// marked non-null whatever the length.
			reader.tdsReader.read2(this.data, 0, dataLength);
			this.dataLength = dataLength;
			this.isNull = false;
		} catch (BufferException e) {
			throw this.connection.getExceptions().translateException(e);
		}
	}

	@Override
	public void setDecimal(BigDecimal value) throws SQLException {
		if (value == null) {
			this.isNull = true;
		} else {
			this.isNull = false;
			// Sign byte is 0 for negative and 1 for zero or positive; the bytes that follow always
			// hold the absolute value.
			this.data[0] = (byte) (value.signum() == -1 ? 0 : 1);
			// Rounded to the column scale, which the reads use. Shifting by it gives the
			// unscaled integer, e.g. 12.34 at scale 2 becomes 1234, bytes 04 D2, reversed to D2 04.
			BigDecimal magnitude = value.abs().setScale(this.scale, RoundingMode.HALF_UP);
			// toByteArray is big-endian two's complement, so a magnitude whose top bit is set
			// gains a leading zero byte, e.g. 200 gives 00 C8, stored as C8 00.
			byte[] unscaledBytes = magnitude.movePointRight(magnitude.scale()).toBigInteger().toByteArray();
			CodecUtil.reverseInPlace(unscaledBytes);
			// Sixteen magnitude bytes plus the sign byte is the largest value accepted; anything
			// longer raises error 7013 carrying the original value as text.
			if (unscaledBytes.length > 16) {
				String[] args = new String[]{value.toString()};
				throw this.connection
						.getExceptions()
						.createException(7013, args);
			}

			// Grows data when the capacity given to the constructor cannot hold the sign plus the
			// magnitude.
			if (this.data.length < unscaledBytes.length + 1) {
				this.data = java.util.Arrays.copyOf(this.data, unscaledBytes.length + 1);
			}
			System.arraycopy(unscaledBytes, 0, this.data, 1, unscaledBytes.length);
			this.dataLength = unscaledBytes.length + 1;
		}

		// Resets the inherited cache fields so that a value cached from the previous bytes is not
		// reused.
		super.cacheValid = false;
		super.cachedValue = null;
	}

	@Override
	public void setObject(int type, Object value) throws SQLException {
		if (value == null) {
			this.isNull = true;
		} else {
			// The value must be a BigDecimal, because the cast fails for any other type.
			this.setDecimal((BigDecimal) value);
			this.isNull = false;
		}

		super.cacheValid = false;
		super.cachedValue = null;
	}

	@Override
	public String getString(int maxLength, ExceptionGenerator context) throws SQLException {
		if (this.isNull) {
			return null;
		} else {
			byte sign = this.data[0];
			int byteCount = this.dataLength - 1;
			// Copies the magnitude into a scratch array that is shared by length, because
			// toDecimalString reads it in place.
			byte[] magnitude = this.allocateBytes(byteCount);
			System.arraycopy(this.data, 1, magnitude, 0, byteCount);
			return this.toDecimalString(magnitude, byteCount, sign, this.scale);
		}
	}

	@Override
	protected BigDecimal decodeBigDecimal() throws SQLException {
		BigInteger unscaled;
		int signum;
		// Below precision 19 there are at most 18 digits, which fit a long, so the bytes are
		// assembled without BigInteger.
		if (this.precision < 19) {
			long unscaledValue = 0L;

			// Walks from the highest byte down to index 1, e.g. data 01 D2 04 gives 0x04, then
			// 0x04D2 = 1234, which at scale 2 is 12.34.
			for (int i = this.dataLength - 1; i > 0; --i) {
				unscaledValue <<= 8;
				unscaledValue |= (long) (this.data[i] & 255);
			}

			if (this.data[0] == 0) {
				unscaledValue = -unscaledValue;
			}

			return BigDecimal.valueOf(unscaledValue, this.scale);
		} else {
			signum = this.data[0] == 0 ? -1 : 1;
			int byteCount = this.dataLength - 1;
			byte[] magnitude = this.allocateBytes(byteCount);

			// Stored little-endian; BigInteger needs big-endian
			for (int i = 0; i < byteCount; ++i) {
				// Index 0 takes the highest byte, data[byteCount].
				magnitude[i] = this.data[byteCount - i];
			}

			unscaled = new BigInteger(signum, magnitude);
			return new BigDecimal(unscaled, this.scale);
		}
	}

	// Reuses one scratch array per length
	private final byte[] allocateBytes(int size) {
		if (this.byteCache == null) {
			this.byteCache = new byte[17][];
		}

		// Slot size - 1 holds the array of that size, so size must lie in 1..17, and every caller
		// asking for the same size gets the same array back.
		byte[] buffer = this.byteCache[size - 1];
		if (buffer == null) {
			buffer = new byte[size];
			this.byteCache[size - 1] = buffer;
		}

		return buffer;
	}

	final String toDecimalString(byte[] magnitude, int byteCount, int sign, int fractionDigits) {
		// Characters are written right to left into a 42-char buffer ending at index 41, and pos
		// is always the next free slot.
		int pos = 41;
		int digitCount = 0;
		int groupCount = 0;
		int index = byteCount - 1;

		// Ignore high-order zero bytes
		while (index != 0 && magnitude[index] == 0) {
			--index;
			--byteCount;
		}

		index = 0;
		if (this.charBuffer == null) {
			this.charBuffer = new char[42];
		}

		if (this.intBuffer == null) {
			this.intBuffer = new int[6];
		}

		// Pack the little-endian bytes into 24-bit groups
		int low;
		int mid;
		// intBuffer[0] takes the lowest three bytes, so the number is held in base 2^24, and six
		// groups cover 18 bytes.
		for (; byteCount > 2; ++groupCount) {
			low = magnitude[index++] & 255;
			mid = magnitude[index++] & 255;
			int high = magnitude[index++] & 255;
			this.intBuffer[groupCount] = low | mid << 8 | high << 16;
			byteCount -= 3;
		}

		if (byteCount == 2) {
			low = magnitude[index++] & 255;
			mid = magnitude[index] & 255;
			this.intBuffer[groupCount] = low | mid << 8;
		} else if (byteCount == 1) {
			low = magnitude[index] & 255;
			this.intBuffer[groupCount] = low;
		} else {
			// With no bytes left over, the loop has already moved groupCount one past the last
			// filled group, so it steps back.
			--groupCount;
		}

		int topGroup = groupCount;

		// Divide by 100 on each pass, writing two digits from the right
		while (true) {
			int remainder = 0;

			for (int group = topGroup; group >= 0; --group) {
				int dividend = this.intBuffer[group];
				// The carried remainder is at most 99, and 99 << 24 plus a 24-bit group stays
				// below 2^31, so the int never overflows.
				dividend += remainder << 24;
				int quotient = dividend / 100;
				remainder = dividend - quotient * 100;
				this.intBuffer[group] = quotient;
			}

			// The top group is dropped once it reaches zero, and the loop ends when no groups
			// remain.
			if (this.intBuffer[topGroup] == 0) {
				--topGroup;
			}

			++digitCount;
			// E.g. 1234 at scale 2: the first pass leaves quotient 12 and remainder 34, writes the
			// two characters for 34, then the point, because digitCount reaches 2.
			this.charBuffer[pos--] = BaseData.UNITS_DIGITS[remainder];
			if (digitCount == fractionDigits) {
				this.charBuffer[pos--] = '.';
			}

			++digitCount;
			this.charBuffer[pos--] = BaseData.TENS_DIGITS[remainder];
			if (digitCount == fractionDigits) {
				this.charBuffer[pos--] = '.';
			}

			if (topGroup < 0) {
				// When there are fewer digits than the scale, the zeros are padded to the full
				// scale, then '.' and a leading '0' are written.
				if (fractionDigits > digitCount) {
					while (fractionDigits > digitCount) {
						++digitCount;
						this.charBuffer[pos--] = '0';
					}

					this.charBuffer[pos--] = '.';
					this.charBuffer[pos--] = '0';
				} else if (fractionDigits == digitCount) {
					// When the digits exactly fill the fraction, only a leading '0' is added
					// before the point.
					this.charBuffer[pos--] = '0';
				} else if (this.charBuffer[pos + 1] == '0'
						&& this.charBuffer[pos + 2] != '.') {
					// Each pass writes two characters, so an odd digit count leaves a leading
					// zero; it is dropped unless it sits just before the point, as in 0.5.
					++pos;
				}
				break;
			}
		}

		if (sign == 0) {
			this.charBuffer[pos--] = '-';
		}

		// Takes the characters from pos + 1 through index 41.
		return new String(this.charBuffer, pos + 1, 41 - pos);
	}

	@Override
	public void writeBytes(TdsTokenReader reader, byte[] data) throws SQLException {
		int dataLength = 0;
		if (null != data && (dataLength = data.length) != 0) {
			// Replaces data with a larger array only when needed; a null or empty array marks the
			// value NULL instead.
			if (dataLength > this.data.length) {
				this.data = new byte[dataLength];
			}

			System.arraycopy(data, 0, this.data, 0, dataLength);
			this.dataLength = dataLength;
			this.isNull = false;
		} else {
			this.isNull = true;
		}

	}
	
	/**
	 * Scratch arrays handed out by allocateBytes, indexed by length minus one and created on first
	 * use.
	 */
	byte[][] byteCache;

	/**
	 * Lazily created buffers that toDecimalString reuses on every call.
	 */
	private char[] charBuffer;

	private int[] intBuffer;
}
