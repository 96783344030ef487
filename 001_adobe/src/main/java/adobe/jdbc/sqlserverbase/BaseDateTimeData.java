package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.util.Calendar;

/**
 * datetime and smalldatetime values kept as wire bytes. Subclasses decode them in
 * getDateTimeValue and build their getters on it.
 */
public class BaseDateTimeData extends BaseBytesData
{
    private static String footprint = "$Revision: #1 $";

    public int scale;

    public BaseDateTimeData(BaseConnection connection, int typeCode, int scale, int length)
    {
        super(connection, typeCode, length);
        this.scale = scale;
    }

    /**
     * The decoded value; with a calendar, its fields are taken as wall-clock time in that zone.
     */
    protected DateTimeValue getDateTimeValue(Calendar cal) throws SQLException
    {
        throw new SQLException("It is a development-time error to call 'getDateTimeValue' on this BaseData object.", "HY000");
    }

    @Override
    public Object getObject() throws SQLException
    {
        return isNull ? null : getTimestamp(null);
    }

    @Override
    public int getScale()
    {
        return scale;
    }
}
