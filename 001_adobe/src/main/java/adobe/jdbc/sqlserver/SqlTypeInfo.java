package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserverbase.ColumnDescriptor;
import adobe.sqlserverutil.Codec;

/**
 * The TDS description of a value's type: the type byte with precision, scale and maximum length,
 * and the codec of character types. An encrypted column carries one for its plain-text type.
 */
public class SqlTypeInfo extends ColumnDescriptor
{
    private static String footprint = "$Revision: #1 $";

    /** the TDS type byte, e.g. -25 for NVARCHAR */
    public int type;

    public Codec codec;

    public int getType()
    {
        return type;
    }

    public int getMaxLength()
    {
        return maxLength;
    }
}
