package adobe.jdbc.sqlserver.tds;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Writes one RPC parameter: name, status, TYPE_INFO and value.
 */
public class TdsParamWriter {
    private static String footprint = "$Revision: #1 $";

    /**
     * Encodes a decimal as an RPC value: the length byte, the sign byte (1 for positive, 0 for
     * negative), then the unscaled magnitude at the given scale, little-endian, in 4, 8, 12 or
     * 16 bytes. 12.34 at scale 2 gives 05 01 D2 04 00 00.
     */
    public static byte[] encodeDecimal(BigDecimal value, int scale) {
        BigInteger unscaled = value.setScale(scale, BigDecimal.ROUND_HALF_UP).unscaledValue();
        byte[] magnitude = unscaled.abs().toByteArray();
        int size;
        if (magnitude.length <= 4)
            size = 4;
        else if (magnitude.length <= 8)
            size = 8;
        else if (magnitude.length <= 12)
            size = 12;
        else
            size = 16;
        // toByteArray may add a leading zero byte for the sign bit.
        int significant = magnitude.length;
        int start = 0;
        while (significant > size && magnitude[start] == 0) {
            start++;
            significant--;
        }
        byte[] result = new byte[size + 2];
        result[0] = (byte) (size + 1);
        result[1] = (byte) (unscaled.signum() < 0 ? 0 : 1);
        for (int i = 0; i < significant; i++) {
            result[2 + i] = magnitude[magnitude.length - 1 - i];
        }
        return result;
    }
}
