package adobe.jdbc.sqlserverbase;

/**
 * Function escape; its argument list is the fourth child of the escape token.
 */
public class FunctionEscape extends ArgumentListBuilder
{
    private static String footprint="$Revision: #3 $";
    /**
     * @param t SqlNode generated for this escape.
     * @param g exception generator.
     */
    public FunctionEscape(SqlNode t, ExceptionGenerator g)
    {
        super(t, g);
    }

    /**
     * The set of scalar function names to scan for.
     */
    public static final String[] functionNames =
    {
        "ABS", "ACOS", "ASCII", "ASIN", "ATAN", "ATAN2", "BIT_LENGTH",
        "CEILING", "CHAR", "CHAR_LENGTH", "CHARACTER_LENGTH", "CONCAT",
        "CONVERT", "COS", "COT", "CURDATE", "CURRENT_DATE", "CURRENT_TIME",
        "CURRENT_TIMESTAMP", "CURTIME", "DATABASE", "DAYNAME", "DAYOFMONTH",
        "DAYOFWEEK", "DAYOFYEAR", "DEGREES", "DIFFERENCE", "EXP", "EXTRACT",
        "FLOOR", "HOUR", "IFNULL", "INSERT", "LCASE", "LEFT", "LENGTH",
        "LOCATE", "LOG", "LOG10", "LTRIM", "MINUTE", "MOD", "MONTH",
        "MONTHNAME", "NOW", "OCTET_LENGTH", "PI", "POSITION", "POWER",
        "QUARTER", "RADIANS", "RAND", "REPEAT", "REPLACE", "RIGHT","ROUND", "RTRIM",
        "SECOND", "SIGN", "SIN", "SOUNDEX", "SPACE", "SQRT", "SUBSTRING",
        "TAN", "TIMESTAMPADD", "TIMESTAMPDIFF", "TRUNCATE", "UCASE", "USER",
        "WEEK", "YEAR",

        "ATANH", "COSH", "SINH", "TANH"
    };

    /**
     * Case-insensitive index into functionNames, or -1 if absent; "sqrt" matches "SQRT". A null
     * str throws NullPointerException.
     */
    protected static int indexOfFunction(String str)
    {
        int fnIndex = -1;

        // Find the index of the name in the function names (case-insensitive).
        for (int i = 0; i < functionNames.length; i++)
        {
            if (str.equalsIgnoreCase(functionNames[i]))
            {
                fnIndex = i;
                break;
            }
        }
        return fnIndex;
    }

    /**
     * Accessor to the type of function.
     *
     * @return The type of the third child token of the function escape.
     */
    public final int getTokenType()
    {
        // Reads the third child's type, so the token needs at least three children.
        return (token.firstChild().nextSibling().nextSibling().type);
    }

    // Sets 'head' to the first token of the function's argument list.
    @Override
    final void init()
    {
        // Skips three children to reach the argument list, the fourth child, and takes that list's
        // first child as head; the token needs at least four children.
        head = token.firstChild();
        head = head.nextSibling();
        head = head.nextSibling();
        head = head.nextSibling();  // argument list token
        head = head.firstChild();  // Set 'head' to the first token in the list.
    }

}
