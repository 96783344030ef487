package adobe.jdbc.sqlserverbase;

import adobe.sqlserverutil.IndexedList;

import java.sql.SQLException;

/**
 * The SQL of a statement, parsed. The JDBC escapes are rewritten by the connection's escape
 * translator when the statement is parsed; the native SQL is the text that goes to the server.
 */
public class ParsedStatement
{
    private static String footprint = "$Revision: #1 $";

    // Table hints that take or skip locks
    private static final String[] lockHints =
    {
        "HOLDLOCK", "NOLOCK", "PAGLOCK", "READCOMMITTED", "READCOMMITTEDLOCK", "READPAST",
        "READUNCOMMITTED", "REPEATABLEREAD", "ROWLOCK", "SERIALIZABLE", "TABLOCK", "TABLOCKX",
        "UPDLOCK", "XLOCK"
    };

    private String sql;
    private String nativeSql;
    private SqlNode tree;
    private ExceptionGenerator exceptions;
    private EscapeTranslator translator;

    private IndexedList parameters;     // the parameter markers (nodes of type 1018)
    private String firstKeyword;
    private int statementType;
    private int statementCount;
    private boolean forUpdate;
    private boolean lockHint;
    private SqlNode forClause;          // the FOR token of FOR UPDATE
    private ArgumentCounter values;     // the items of the VALUES list of an INSERT

    /**
     * Parses the SQL and rewrites its escapes.
     * @param sql the SQL as the application gave it
     * @param translator rewrites the escapes, or null to leave the text, braces and all, as it is
     * @param exceptions source of exceptions; a malformed escape gives an SQLException
     */
    public ParsedStatement( String sql, EscapeTranslator translator, ExceptionGenerator exceptions )
        throws SQLException
    {
        this.sql = sql;
        this.translator = translator;
        this.exceptions = exceptions;

        tree = new SqlTreeBuilder( translator != null, exceptions ).parse( sql );

        if ( translator != null )
        {
            translator.setExceptions( exceptions );
            translateEscapes( tree );
        }

        parameters = new ParameterCollector().collectParameters( tree, exceptions );
        nativeSql = new SqlUnparser().toSql( tree, false, exceptions );

        firstKeyword = "";
        if ( nativeSql.trim().length() != 0 )
            firstKeyword = new SqlUnparser().toSql( tree, true, exceptions );

        String word = firstKeyword.toLowerCase();
        if ( word.equals( "select" )  ||  word.equals( "with" ) )  statementType = 1;
        else if ( word.equals( "insert" ) )  statementType = 4;
        else if ( word.equals( "update" ) )  statementType = 5;
        else if ( word.equals( "delete" ) )  statementType = 6;

        for ( SqlNode statement = tree.child;  statement != null;  statement = statement.next )
        {
            if ( statement.type != 1001 )  continue;
            statementCount++;
            for ( SqlNode p = statement.child;  p != null;  p = p.next )
            {
                if ( p.type == 1003 )  findForUpdate( p );
            }
        }
        lockHint = findLockHint( tree, false );
    }

    // ---- escapes ----

    // Rewrites the escapes below a node. An escape inside another one is rewritten first when
    // the translator supports nested escapes; else it stays as written within the outer one.
    private void translateEscapes( SqlNode node ) throws SQLException
    {
        SqlNode p = node.child;
        while ( p != null )
        {
            SqlNode next = p.next;
            if ( p.type > 8192 )
            {
                if ( translator.supportsNested() )  translateEscapes( p );
                translateEscape( p );
            }
            else
            {
                translateEscapes( p );
            }
            p = next;
        }
    }

    // An escape whose arity is 0 is left as written: the server reads it.
    private void translateEscape( SqlNode escape ) throws SQLException
    {
        if ( translator.getArity( escape.type ) == 0 )  return;

        // An outer join adds its conditions to the WHERE clause of its query.
        SqlNode term = escape.parent;
        while ( term != null  &&  term.type != 1005 )  term = term.parent;
        SqlNode where = null;
        if ( term != null )
        {
            for ( SqlNode p = term.child;  p != null;  p = p.next )
            {
                if ( p.type == 1009 )  where = p;
            }
        }
        String currentWhere = null;
        if ( where != null )
            currentWhere = new SqlUnparser().toSql( where, false, exceptions ).trim();

        translator.translateToken( escape, currentWhere );

        String translated = translator.getTranslatedSql();
        if ( translated != null )
        {
            // The white space after the closing brace stays.
            SqlNode text = new SqlTreeBuilder( false, exceptions ).parseText( translated );
            SqlNode close = escape.child;
            while ( close.next != null )  close = close.next;
            for ( SqlNode p = close.child;  p != null; )
            {
                SqlNode next = p.next;
                text.add( p );
                p = next;
            }
            close.child = null;
            escape.replaceWith( text );
        }

        String whereClause = translator.getWhereClause();
        if ( escape.type == 8208  &&  whereClause != null  &&  term != null )
        {
            SqlNode newWhere = new SqlNode( 1009, null );
            newWhere.add( new SqlTreeBuilder( false, exceptions ).parseText( " " + whereClause + " " ) );
            if ( where != null )
            {
                where.replaceWith( newWhere );
            }
            else
            {
                // After the FROM clause
                SqlNode from = term.child;
                while ( from.next != null  &&  from.type != 1010 )  from = from.next;
                newWhere.parent = term;
                newWhere.next = from.next;
                from.next = newWhere;
            }
        }
    }

    // ---- the statement ----

    public String getSql()
    {
        return sql;
    }

    public String getNativeSql()
    {
        return nativeSql;
    }

    /**
     * @return 1 SELECT (also WITH), 4 INSERT, 5 UPDATE, 6 DELETE, 0 any other statement
     */
    public int getStatementType()
    {
        return statementType;
    }

    public int getStatementCount()
    {
        return statementCount;
    }

    /**
     * @return the first word: "select", "create" with the next word, or the word as written
     */
    public String getFirstKeyword()
    {
        return firstKeyword;
    }

    public int getParameterCount()
    {
        return ( parameters == null ) ? 0 : parameters.size();
    }

    /**
     * @param index 0-based number of a parameter marker
     * @return the native SQL before the marker
     */
    public String getTextBefore( int index )
    {
        StringBuilder buf = new StringBuilder();
        append( tree, (SqlNode)parameters.get( index ), buf );
        return buf.toString();
    }

    /**
     * Replaces a parameter marker in the native SQL, e.g. with " @P1 ".
     * @param index 0-based number of the marker
     */
    public void setParameterText( int index, String text ) throws SQLException
    {
        ((SqlNode)parameters.get( index )).text = text;
        nativeSql = new SqlUnparser().toSql( tree, false, exceptions );
    }

    public boolean isForUpdate()
    {
        return forUpdate;
    }

    public boolean hasLockHint()
    {
        return lockHint;
    }

    /**
     * The SQL for a server cursor: the native SQL without its FOR UPDATE clause, since the cursor
     * does the locking.
     */
    public String buildCursorStatement( Object options ) throws SQLException
    {
        if ( forClause == null )  return nativeSql;

        // The clause runs from FOR to OPTION or the end of the query.
        SqlNode end = forClause.next;
        while ( end != null  &&  !( end.text != null  &&  end.text.equalsIgnoreCase( "OPTION" ) ) )
            end = end.next;

        StringBuilder buf = new StringBuilder();
        appendWithout( tree, forClause, end, buf );
        return buf.toString();
    }

    // ---- INSERT ----

    /**
     * @return the table of an INSERT as written, or null
     */
    public String getTableName() throws SQLException
    {
        SqlNode name = insertPart( 1012 );
        return ( name == null ) ? null : new SqlUnparser().toSql( name, false, exceptions ).trim();
    }

    /**
     * @return the column list of an INSERT without the parentheses ("a, b"), or null
     */
    public String getColumnList() throws SQLException
    {
        SqlNode list = insertPart( 1026 );
        if ( list == null )  return null;

        String columns = new SqlUnparser().toSql( list, false, exceptions ).trim();
        columns = columns.substring( 1 );
        if ( columns.endsWith( ")" ) )  columns = columns.substring( 0, columns.length() - 1 );
        return columns.trim();
    }

    /**
     * @return the number of items in the VALUES list of an INSERT
     */
    public int getValueCount() throws SQLException
    {
        SqlNode list = insertPart( 1027 );
        if ( list == null )  return 0;

        values = new ArgumentCounter();
        return values.countArguments( list, exceptions );
    }

    /**
     * @param index 1-based number of an item of the VALUES list; getValueCount comes first
     * @return the text of the item
     */
    public String getValue( int index ) throws SQLException
    {
        StringBuilder buf = new StringBuilder();
        IndexedList texts = values.textsAt( index - 1 );
        int n = ( texts == null ) ? 0 : texts.size();
        for ( int i = 0;  i < n;  i++ )  buf.append( (String)texts.get( i ) );
        return buf.toString();
    }

    // A part of the first statement when it is an INSERT
    private SqlNode insertPart( int type )
    {
        if ( statementType != 4 )  return null;
        SqlNode statement = tree.child;
        while ( statement != null  &&  statement.type != 1001 )  statement = statement.next;
        for ( SqlNode p = statement.child;  p != null;  p = p.next )
        {
            if ( p.type == type )  return p;
        }
        return null;
    }

    // ---- helpers ----

    // FOR UPDATE at the end of a query
    private void findForUpdate( SqlNode query )
    {
        for ( SqlNode p = query.child;  p != null;  p = p.next )
        {
            if ( p.text != null  &&  p.text.equalsIgnoreCase( "FOR" )  &&  p.next != null
                 &&  p.next.text != null  &&  p.next.text.equalsIgnoreCase( "UPDATE" ) )
            {
                forUpdate = true;
                if ( forClause == null )  forClause = p;
            }
        }
    }

    // A lock hint among the tokens of a FROM clause
    private static boolean findLockHint( SqlNode node, boolean inFrom )
    {
        inFrom = inFrom  ||  node.type == 1010;
        if ( inFrom  &&  node.text != null )
        {
            for ( int i = 0;  i < lockHints.length;  i++ )
            {
                if ( node.text.equalsIgnoreCase( lockHints[i] ) )  return true;
            }
        }
        for ( SqlNode p = node.child;  p != null;  p = p.next )
        {
            if ( findLockHint( p, inFrom ) )  return true;
        }
        return false;
    }

    // Appends the text of a subtree in pre-order up to the node stop; returns false where it
    // stopped.
    private static boolean append( SqlNode node, SqlNode stop, StringBuilder buf )
    {
        if ( node == stop )  return false;
        if ( node.text != null )  buf.append( node.text );
        for ( SqlNode p = node.child;  p != null;  p = p.next )
        {
            if ( !append( p, stop, buf ) )  return false;
        }
        return true;
    }

    // Appends the text of a subtree, leaving out the siblings from first up to end (exclusive).
    private static void appendWithout( SqlNode node, SqlNode first, SqlNode end, StringBuilder buf )
    {
        if ( node.text != null )  buf.append( node.text );
        SqlNode p = node.child;
        while ( p != null )
        {
            if ( p == first )
            {
                while ( p != null  &&  p != end )  p = p.next;
                buf.append( ' ' );
                continue;
            }
            appendWithout( p, first, end, buf );
            p = p.next;
        }
    }
} // end of class ParsedStatement
