package adobe.jdbc.sqlserverbase;

/**
 * A value handed to the driver, with the exception factory that reports a failed conversion
 * (made by the class creator's createValueConverter).
 */
public class ValueConverter
{
    private static String footprint = "$Revision: #1 $";

    protected Object value;

    protected ExceptionGenerator exceptions;

    public ValueConverter(Object value, ExceptionGenerator exceptions)
    {
        this.value = value;
        this.exceptions = exceptions;
    }
}
