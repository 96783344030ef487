package adobe.jdbc.sqlserverbase;

import adobe.sqlserverutil.IndexedList;

import java.sql.SQLException;

/**
 * Outer join escape, {oj table [alias] LEFT OUTER JOIN table [alias] ON condition ...}: steps
 * through its table references and through its ON conditions.
 */
public class EscapeArguments extends EscapeNode
{
    private static String footprint = "$Revision: #1 $";

    private IndexedList tables = new IndexedList();      // table names
    private IndexedList references = new IndexedList();  // their aliases, or null
    private IndexedList conditions = new IndexedList();  // ON conditions
    private IndexedList positions = new IndexedList();   // markers before each condition
    private int table = -1;
    private int condition = -1;

    /**
     * @param t SqlNode generated for this escape.
     * @param g exception generator.
     */
    public EscapeArguments(SqlNode t, ExceptionGenerator g)
        throws SQLException
    {
        super(t, g);

        // Skip the { and oj tokens; the body ends with the } token.
        SqlNode p = token.firstChild().nextSibling().nextSibling();
        int markers = 0;
        while( p != null && p.nextSibling() != null )
        {
            if( p.type == 1012 )
            {
                String reference = null;
                tables.add(cache.toSql(p, false, generator).trim());
                p = p.nextSibling();

                // An alias may follow, with or without AS.
                if( p.text != null && p.text.equalsIgnoreCase("AS") )
                {
                    p = p.nextSibling();
                }
                if( p.nextSibling() != null && p.type == 1016 && p.text != null && !isKeyword(p.text) )
                {
                    reference = cache.toSql(p, false, generator).trim();
                    p = p.nextSibling();
                }
                references.add(reference);
            }
            else if( p.text != null && p.text.equalsIgnoreCase("ON") )
            {
                StringBuilder buf = new StringBuilder();
                positions.add(Integer.valueOf(markers));
                p = p.nextSibling();
                while( p.nextSibling() != null && p.type != 1012
                       && !( p.text != null && isKeyword(p.text) ) )
                {
                    markers += countMarkers(p);
                    buf.append(cache.toSql(p, false, generator));
                    p = p.nextSibling();
                }
                conditions.add(buf.toString().trim());
            }
            else
            {
                markers += countMarkers(p);
                p = p.nextSibling();
            }
        }
    }

    private int countMarkers(SqlNode p)
        throws SQLException
    {
        IndexedList found = new ParameterCollector().collectParameters(p, generator);
        return (found == null) ? 0 : found.size();
    }

    // Words of a join, which end a condition or stand where an alias could
    private static boolean isKeyword(String s)
    {
        return s.equalsIgnoreCase("LEFT") || s.equalsIgnoreCase("RIGHT") || s.equalsIgnoreCase("FULL")
            || s.equalsIgnoreCase("INNER") || s.equalsIgnoreCase("OUTER") || s.equalsIgnoreCase("JOIN")
            || s.equalsIgnoreCase("CROSS") || s.equalsIgnoreCase("ON");
    }

    public final boolean nextTableReference()
    {
        return ++table < tables.size();
    }

    public final String getTableName()
    {
        return (String)tables.get(table);
    }

    /**
     * @return The alias of the current table, or null.
     */
    public final String getReference()
    {
        return (String)references.get(table);
    }

    public final boolean nextCondition()
    {
        return ++condition < conditions.size();
    }

    public final String getCondition()
    {
        return (String)conditions.get(condition);
    }

    /**
     * @return The number of parameter markers in the escape before the current condition.
     */
    public final int getParameterPosition()
    {
        return ((Integer)positions.get(condition)).intValue();
    }
}
