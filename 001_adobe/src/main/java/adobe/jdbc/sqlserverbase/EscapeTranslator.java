/*
 * Translates one parsed escape token at a time into SQL text. translateToken switches on the
 * token's type, wraps the token in the matching escape node with the current exception generator,
 * and hands it to an overridable translate hook. It stores that hook's result, plus a WHERE clause
 * for one token type, in fields that getTranslatedSql and getWhereClause read back. setExceptions
 * should therefore run before translateToken, and each getter reflects only the latest call. The
 * default hooks return null, so a subclass supplies the real text.
 */
package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;

public class EscapeTranslator
{
    private static String footprint="$Revision: #5 $";
    protected EscapeNodeRef node;
    /**
     * Overwritten by every recognised translateToken call; holds null whenever the chosen hook
     * returns null.
     */
    private String translatedSql;
    /**
     * Only type 8208 fills this; every other recognised branch sets it back to null, so a clause
     * from an earlier token is never reported for a later one.
     */
    private String whereClause;
    protected WarningCollector context;
    protected ExceptionGenerator exceptions;

    public EscapeTranslator()
    {
    }

    public void reset()
    {
    }

    public void setContext(WarningCollector c)
    {
        context = c;
    }

    public void setExceptions(ExceptionGenerator e)
    {
        exceptions = e;
    }

    protected void setNode(EscapeNodeRef n)
    {
        node = n;
    }

    // Hooks for subclasses; by default they return null.

    public String translateParameter(ParameterEscape pe)
        throws SQLException
    {
        return null;
    }

    public String translateFunction(FunctionEscape fe)
        throws SQLException
    {
        return null;
    }

    public String translateLiteral(DateTimeLiteral dl)
        throws SQLException
    {
        return null;
    }

    public String translateCall(CallEscape ce)
        throws SQLException
    {
        return null;
    }

    public String translateDateTime(DateTimeEscape dt)
        throws SQLException
    {
        return null;
    }

    public String translateTimestamp(TimestampEscape ts)
        throws SQLException
    {
        return null;
    }

    /**
     * Returns the number of required args for a particular token type.
     * 
     * @param t
     *            The type of token.
     * @return The arity.
     */
    public int getArity(int t)
    {
        // Returns 2 for every token type; the method is not final, so a subclass can vary it per
        // type.
        return 2;
    }

    public String translateArguments(EscapeArguments args)
        throws SQLException
    {
        // By default, list the tables, each followed by its reference,
        // separated by commas.
        boolean first = true;
        // For tables T1 with reference a and T2 with none, the loop yields "T1 a, T2"; with no
        // table references the result is the empty string.
        StringBuilder buf = new StringBuilder("");

        while( args.nextTableReference() )
        {
            String table = args.getTableName();
            String ref = args.getReference();

            if( first )
            {
                first = false;
            }
            else
            {
                buf.append(", ");
            }
            buf.append(table);
            if( ref != null )
            {
                buf.append(" ");
                buf.append(ref);
            }
        }
        return buf.toString();
    }

    /**
     * buildWhere calls this once per condition with that condition's parameter position; the
     * default adds nothing, so the condition text is used as it stands.
     */
    public void appendParams(StringBuilder q, int position)
    {
    }

    private final String buildWhere(EscapeArguments args, String currentWhere)
    {
        boolean first = true;
        // Counts the AND joins made below; each one later gets an opening parenthesis after the
        // WHERE keyword to balance its " ) ".
        int nExtraParens = 0;
        final String whereStart = "WHERE ";
        StringBuilder newWhere;

        // With no current clause the text starts with "WHERE " and the first condition follows
        // directly; with an existing clause every new condition, including the first, is joined
        // with " ) AND ".
        if( null == currentWhere )
        {
            newWhere = new StringBuilder(whereStart);
            first = true;
        }
        else
        {
            newWhere = new StringBuilder(currentWhere);
            first = false;
        }

        while( args.nextCondition() )
        {
            // logic to create the part of the WHERE clause to
            // piggyback as a native condition
            StringBuilder condition = new StringBuilder(args.getCondition());

            // Add params if any for this condition.
            appendParams(condition, args.getParameterPosition());

            if( first )
            {
                first = false;
            }
            else
            {
                // Close the previous condition and join with AND.
                newWhere.append(" ) AND ");
                ++nExtraParens;
            }
            newWhere.append(condition.toString());
        }

        // open one paren per AND right after the WHERE keyword
        for( ; nExtraParens > 0; nExtraParens-- )
        {
            // Example with conditions A, B, C and no current clause: the loop gives "WHERE A ) AND
            // B ) AND C" with nExtraParens 2, and two inserts at index 6 give "WHERE  ( (A ) AND B
            // ) AND C".
            newWhere.insert(whereStart.length(), " (");
        }

        return newWhere.toString();
    }

    public final void translateToken(SqlNode token, String currentWhere)
        throws SQLException
    {
        switch( token.type )
        {
        case 8193:
        case 8194:
        case 8196:
            translatedSql = translateLiteral(new DateTimeLiteral(token, exceptions));
            whereClause = null;
            break;

        // The only type that builds a WHERE clause: translateArguments runs first, then buildWhere
        // walks the same args object's conditions and merges them into currentWhere.
        case 8208:
            {
                EscapeArguments args = new EscapeArguments(token, exceptions);

                translatedSql = translateArguments(args);
                whereClause = buildWhere(args, currentWhere);
            }
            break;
        case 8209:
        case 8210:
            translatedSql = translateParameter(new ParameterEscape(token, exceptions));
            whereClause = null;
            break;
        case 8200:
            translatedSql = translateFunction(new FunctionEscape(token, exceptions));
            whereClause = null;
            break;
        case 8212:
            translatedSql = translateCall(new CallEscape(token, exceptions));
            whereClause = null;
            break;
        case 8213:
            translatedSql = translateDateTime(new DateTimeEscape(token, exceptions));
            whereClause = null;
            break;
        case 8214:
            translatedSql = translateTimestamp(new TimestampEscape(token, exceptions));
            whereClause = null;
            break;
        default:
            // If the assertion check returns, translatedSql and whereClause keep the values from
            // the previous call.
            adobe.sqlserverutil.Assertions.check("Unknown escape type.",false);
        }
    }

    public final String getTranslatedSql()
    {
        return this.translatedSql;
    }

    public final String getWhereClause()
    {
        return this.whereClause;
    }

    public boolean supportsNested()
    {
        return false;
    }
}
