package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.util.Base64;

/**
 * Turns text back into the bytes it stands for. With no encoding the text is the Base64 form
 * that ValueConverter.toEncodedString writes; otherwise it is the text in that Java encoding.
 */
final class ByteDecoder
{
    private static String footprint = "$Revision: #1 $";

    private ByteDecoder() {}

    static byte[] decode(String text, String encoding, ExceptionGenerator errors) throws SQLException
    {
        try
        {
            if (encoding == null)
                return Base64.getDecoder().decode(text);
            return text.getBytes(encoding);
        }
        catch (Exception e)
        {
            if (errors == null)
                throw new SQLException(e.getMessage(), "22018", e);
            throw errors.translateException(e, "22018");
        }
    }
}
