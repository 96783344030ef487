package adobe.jdbc.sqlserverbase;

/**
 * datetime2 and datetimeoffset: a temporal value whose time is counted in units of its scale.
 */
public class BaseScaledTemporalData extends BaseTemporalData
{
    private static String footprint = "$Revision: #1 $";

    public int scale;

    public BaseScaledTemporalData(BaseConnection connection, int typeCode, int scale, int length)
    {
        super(connection, typeCode, length);
        this.scale = scale;
    }

    @Override
    public int getScale()
    {
        return scale;
    }
}
