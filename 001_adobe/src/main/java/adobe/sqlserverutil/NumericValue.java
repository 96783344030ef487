package adobe.sqlserverutil;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * A decimal or money value as read from the wire, turned into a BigDecimal on first use.
 */
public final class NumericValue
{
    private static String footprint = "$Revision: #1 $";

    private BigInteger unscaled;
    private long unscaledLong;
    private int scale;
    private BigDecimal value;

    /**
     * Money: the high 32 bits, then the low 32 bits of a signed 64-bit count.
     */
    public NumericValue(int high, int low, int scale)
    {
        this.unscaledLong = ((long) high << 32) | (low & 0xFFFFFFFFL);
        this.scale = scale;
    }

    /**
     * Decimal: a big-endian magnitude and its sign (-1 or 1).
     */
    public NumericValue(byte[] magnitude, int signum, int scale)
    {
        set(magnitude, signum, scale);
    }

    /**
     * Small money: a signed little-endian 32-bit count.
     */
    public NumericValue(byte[] littleEndian, int scale)
    {
        this.unscaledLong = (littleEndian[0] & 0xFF) | (littleEndian[1] & 0xFF) << 8
            | (littleEndian[2] & 0xFF) << 16 | littleEndian[3] << 24;
        this.scale = scale;
    }

    /**
     * Refills this value with a big-endian magnitude, its sign and scale.
     */
    public void set(byte[] magnitude, int signum, int scale)
    {
        this.unscaled = new BigInteger(signum, magnitude);
        this.scale = scale;
        this.value = null;
    }

    public BigDecimal getBigDecimal()
    {
        if (value == null)
            value = (unscaled != null) ? new BigDecimal(unscaled, scale) : BigDecimal.valueOf(unscaledLong, scale);
        return value;
    }

    public String toString()
    {
        return getBigDecimal().toPlainString();
    }
}
