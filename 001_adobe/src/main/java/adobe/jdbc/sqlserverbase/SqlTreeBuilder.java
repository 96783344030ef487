package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * Builds the SqlNode tree of an SQL text from the tokens of SqlTokenizer.
 *
 * Every token becomes a node holding its text, and the white space and comments after a token
 * hang below it as nodes of type 1020, so that the tree writes out the text it came from. Nodes
 * without text group the tokens:
 *
 *  1000 the text, 1001 one statement (statements are separated by ;),
 *  1003 a query (query terms joined by UNION, EXCEPT or INTERSECT, then ORDER BY, FOR, OPTION),
 *  1005 a query term: the SELECT token (holding ALL, DISTINCT, TOP), the select list 1014,
 *       the FROM clause 1010, the WHERE clause 1009, GROUP BY and HAVING,
 *  1012 a table name, 1026 the column list and 1027 a VALUES list of an INSERT,
 *  1042 a predicate of a search condition, with one child: 1043 comparison, 1044 BETWEEN,
 *       1045 IN (its list is 1048), 1046 LIKE, 1049 IS NULL; their operands are 1047, and an
 *       operand that is a column name holds 1007, which holds 1021, which holds the name 1022,
 *  escapes: 8193 {t}, 8194 {d}, 8196 {ts}, 8200 {fn}, 8208 {oj}, 8209 {call}, 8210 {? = call},
 *       8212 {escape}. The children of an escape are the { token, the keyword token, the body and
 *       the } token. The body of {fn} is the name token, whose type is the name's index in
 *       FunctionEscape.functionNames, and the argument list 1023 with the arguments 1024 separated
 *       by commas; {call} has the procedure name 1025 and an optional argument list.
 *
 * Tokens have the types 1016 (text), 1018 (parameter marker ?) and 1019 (comma).
 */
final class SqlTreeBuilder
{
    private static String footprint = "$Revision: #1 $";

    // Words that end a clause of a query
    private static final String[] clauseEnds =
    {
        "FROM", "INTO", "WHERE", "GROUP", "HAVING", "ORDER", "UNION", "EXCEPT", "INTERSECT",
        "FOR", "OPTION"
    };

    // Words that end a search condition
    private static final String[] conditionEnds =
    {
        "WHERE", "GROUP", "HAVING", "ORDER", "UNION", "EXCEPT", "INTERSECT", "FOR", "OPTION",
        "JOIN", "INNER", "LEFT", "RIGHT", "FULL", "CROSS", "OUTER", "ON"
    };

    // Words of joins, within a FROM clause
    private static final String[] joins =
    {
        "JOIN", "INNER", "LEFT", "RIGHT", "FULL", "CROSS", "OUTER", "ON"
    };

    // Words that end an operand of a predicate
    private static final String[] operandEnds =
    {
        "AND", "OR", "NOT", "BETWEEN", "IN", "LIKE", "IS", "ESCAPE"
    };

    private TextPosition[] tokens;
    private int count;
    private int pos;
    private boolean escapes;
    private ExceptionGenerator exceptions;

    /**
     * @param escapes whether { starts a JDBC escape; if not, braces are plain tokens
     * @param exceptions source of the exception for a malformed escape
     */
    SqlTreeBuilder( boolean escapes, ExceptionGenerator exceptions )
    {
        this.escapes = escapes;
        this.exceptions = exceptions;
    }

    /**
     * Builds the tree of a whole SQL text.
     */
    SqlNode parse( String sql ) throws SQLException
    {
        tokenize( sql );
        SqlNode root = new SqlNode( 1000, null );
        space( root );
        while ( !atEnd() )
        {
            if ( is( 15 ) )
            {
                token( root );
                continue;
            }
            SqlNode statement = root.add( new SqlNode( 1001, null ) );
            statement( statement );
        }
        return root;
    }

    /**
     * Builds a flat node of type 1016 holding the tokens of a text, with no escapes.
     */
    SqlNode parseText( String sql ) throws SQLException
    {
        tokenize( sql );
        SqlNode text = new SqlNode( 1016, null );
        space( text );
        while ( !atEnd() )  token( text );
        return text;
    }

    private void tokenize( String sql )
    {
        SqlTokenizer tokenizer = new SqlTokenizer();
        tokenizer.setInput( sql, '\'', '\"' );
        tokens = new TextPosition[16];
        count = 0;
        pos = 0;
        TextPosition t = tokenizer.nextToken();
        while ( t.type != 6 )
        {
            if ( count == tokens.length )
            {
                TextPosition[] grown = new TextPosition[count * 2];
                System.arraycopy( tokens, 0, grown, 0, count );
                tokens = grown;
            }
            tokens[count++] = t;
            t = tokenizer.nextToken();
        }
    }

    // ---- statements ----

    private void statement( SqlNode statement ) throws SQLException
    {
        if ( isWord( "SELECT" )  ||  startsSubquery() )
        {
            query( statement );
        }
        else if ( isWord( "WITH" ) )
        {
            // Common table expressions come before the query.
            tokens( statement, new String[] { "SELECT" }, false );
            if ( isWord( "SELECT" ) )  query( statement );
        }
        else if ( isWord( "INSERT" ) )
        {
            insert( statement );
        }
        else if ( isWord( "UPDATE" ) )
        {
            update( statement );
        }
        else if ( isWord( "DELETE" ) )
        {
            delete( statement );
        }
        rest( statement );
    }

    // Takes the tokens up to the end of the statement.
    private void rest( SqlNode parent ) throws SQLException
    {
        while ( !atEnd()  &&  !is( 15 ) )
        {
            tokens( parent, null, false );
            // A closing parenthesis without its opening one
            if ( is( 11 ) )  token( parent );
        }
    }

    private void insert( SqlNode statement ) throws SQLException
    {
        token( statement );
        if ( isWord( "INTO" ) )  token( statement );
        if ( isName() )  name( statement.add( new SqlNode( 1012, null ) ) );
        if ( is( 10 )  &&  !startsSubquery() )
        {
            SqlNode columns = statement.add( new SqlNode( 1026, null ) );
            parenthesized( columns );
        }
        tokens( statement, new String[] { "VALUES", "SELECT" }, false );
        if ( isWord( "VALUES" ) )
        {
            token( statement );
            while ( is( 10 ) )
            {
                parenthesized( statement.add( new SqlNode( 1027, null ) ) );
                if ( !is( 1 ) )  break;
                token( statement );
            }
        }
        else if ( isWord( "SELECT" ) )
        {
            query( statement );
        }
    }

    private void update( SqlNode statement ) throws SQLException
    {
        token( statement );
        tokens( statement, new String[] { "SET" }, true );
        if ( isWord( "SET" ) )
        {
            token( statement );
            tokens( statement, new String[] { "FROM", "WHERE", "OPTION" }, false );
        }
        if ( isWord( "FROM" ) )  from( statement.add( new SqlNode( 1010, null ) ) );
        if ( isWord( "WHERE" ) )  where( statement );
    }

    private void delete( SqlNode statement ) throws SQLException
    {
        token( statement );
        tokens( statement, new String[] { "FROM", "WHERE", "OPTION" }, true );
        while ( isWord( "FROM" ) )  from( statement.add( new SqlNode( 1010, null ) ) );
        if ( isWord( "WHERE" ) )  where( statement );
    }

    // ---- queries ----

    private void query( SqlNode parent ) throws SQLException
    {
        SqlNode query = parent.add( new SqlNode( 1003, null ) );
        while ( true )
        {
            SqlNode term = query.add( new SqlNode( 1005, null ) );
            if ( is( 10 ) )
            {
                token( term );
                query( term );
                if ( is( 11 ) )  token( term );
            }
            else if ( isWord( "SELECT" ) )
            {
                queryTerm( term );
            }
            if ( !isWord( "UNION" )  &&  !isWord( "EXCEPT" )  &&  !isWord( "INTERSECT" ) )  break;
            token( query );
            if ( isWord( "ALL" ) )  token( query );
        }
        // ORDER BY, FOR, OPTION
        tokens( query, null, false );
    }

    private void queryTerm( SqlNode term ) throws SQLException
    {
        SqlNode select = token( term );
        while ( isWord( "ALL" )  ||  isWord( "DISTINCT" ) )  token( select );
        if ( isWord( "TOP" ) )
        {
            token( select );
            if ( is( 10 ) )
                parenthesized( select );
            else if ( !atEnd() )
                token( select );
            if ( isWord( "PERCENT" ) )  token( select );
            if ( isWord( "WITH" ) )
            {
                token( select );
                if ( isWord( "TIES" ) )  token( select );
            }
        }

        tokens( term.add( new SqlNode( 1014, null ) ), clauseEnds, false );

        if ( isWord( "INTO" ) )
        {
            token( term );
            tokens( term, clauseEnds, false );
        }
        if ( isWord( "FROM" ) )  from( term.add( new SqlNode( 1010, null ) ) );
        if ( isWord( "WHERE" ) )  where( term );
        if ( isWord( "GROUP" ) )
        {
            token( term );
            tokens( term, clauseEnds, false );
        }
        if ( isWord( "HAVING" ) )
        {
            token( term );
            condition( term );
        }
    }

    // The FROM clause: the table names that follow FROM, a comma or a join are nodes 1012.
    private void from( SqlNode from ) throws SQLException
    {
        token( from );
        fromBody( from );
    }

    private void fromBody( SqlNode parent ) throws SQLException
    {
        boolean table = true;
        while ( !atEnd()  &&  !is( 15 )  &&  !is( 11 ) )
        {
            if ( is( 13 )  ||  isWord( "FROM" )  ||  ( isWordIn( conditionEnds )  &&  !isWordIn( joins ) ) )
                break;
            if ( is( 12 )  &&  escapes )
            {
                escape( parent );
                table = false;
            }
            else if ( startsSubquery() )
            {
                token( parent );
                query( parent );
                if ( is( 11 ) )  token( parent );
                table = false;
            }
            else if ( is( 10 ) )
            {
                parenthesized( parent );
            }
            else if ( isWord( "ON" ) )
            {
                token( parent );
                condition( parent );
            }
            else if ( table  &&  isName() )
            {
                name( parent.add( new SqlNode( 1012, null ) ) );
                table = false;
            }
            else
            {
                table = is( 1 )  ||  isWord( "JOIN" )  ||  isWord( "APPLY" );
                token( parent );
            }
        }
    }

    private void where( SqlNode parent ) throws SQLException
    {
        SqlNode where = parent.add( new SqlNode( 1009, null ) );
        token( where );
        condition( where );
    }

    // ---- search conditions ----

    private void condition( SqlNode parent ) throws SQLException
    {
        while ( !endsCondition() )
        {
            int start = pos;
            if ( isWord( "NOT" ) )
            {
                token( parent );
                continue;
            }
            if ( is( 10 )  &&  groups() )
            {
                token( parent );
                condition( parent );
                if ( is( 11 ) )  token( parent );
            }
            else
            {
                predicate( parent );
            }

            if ( isWord( "AND" )  ||  isWord( "OR" ) )
            {
                token( parent );
            }
            else if ( pos == start )
            {
                // Nothing of a predicate here; keep the token as it is.
                if ( is( 11 ) )  break;
                token( parent );
            }
        }
    }

    private boolean endsCondition()
    {
        if ( atEnd()  ||  is( 15 )  ||  is( 11 )  ||  is( 1 )  ||  is( 13 ) )  return true;
        // LEFT( and RIGHT( are functions.
        return isWordIn( conditionEnds )  &&  !( ( isWord( "LEFT" )  ||  isWord( "RIGHT" ) )  &&  peekIs( 10 ) );
    }

    // Whether the parenthesis at pos groups conditions, rather than opening an operand.
    private boolean groups()
    {
        if ( startsSubquery() )  return false;
        int depth = 0;
        int i = pos;
        for ( ;  i < count;  i++ )
        {
            int t = tokens[i].type;
            if ( t == 10 )  depth++;
            else if ( t == 11  &&  --depth == 0 )  break;
        }
        int after = significant( i + 1 );
        if ( after >= count )  return true;
        TextPosition t = tokens[after];
        return !( isComparison( t )  ||  ( t.type == 3  &&  "+-*/%&|^".indexOf( t.value.charAt( 0 ) ) >= 0 )
                  ||  ( t.type == 9  &&  in( t.value, operandEnds )  &&  !t.value.equalsIgnoreCase( "AND" )
                        &&  !t.value.equalsIgnoreCase( "OR" ) ) );
    }

    private void predicate( SqlNode parent ) throws SQLException
    {
        SqlNode predicate = new SqlNode( 1042, null );
        SqlNode left = new SqlNode( 1047, null );

        if ( isWord( "EXISTS" ) )
        {
            token( parent );
            SqlNode subquery = new SqlNode( 1047, null );
            operand( subquery );
            parent.add( subquery );
            return;
        }

        operand( left );

        if ( !atEnd()  &&  isComparison( current() ) )
        {
            SqlNode comparison = predicate.add( new SqlNode( 1043, null ) );
            comparison.add( left );
            token( comparison );
            operand( comparison.add( new SqlNode( 1047, null ) ) );
        }
        else if ( isWord( "BETWEEN" )  ||  isWord( "IN" )  ||  isWord( "LIKE" )
                  ||  ( isWord( "NOT" )  &&  ( peekWord( "BETWEEN" )  ||  peekWord( "IN" )  ||  peekWord( "LIKE" ) ) ) )
        {
            int kind;
            String word = isWord( "NOT" ) ? tokens[significant( pos + 1 )].value : current().value;
            kind = word.equalsIgnoreCase( "BETWEEN" ) ? 1044 : word.equalsIgnoreCase( "IN" ) ? 1045 : 1046;

            SqlNode node = predicate.add( new SqlNode( kind, null ) );
            node.add( left );
            if ( isWord( "NOT" ) )  token( node );
            token( node );

            if ( kind == 1044 )
            {
                operand( node.add( new SqlNode( 1047, null ) ) );
                if ( isWord( "AND" ) )
                {
                    token( node );
                    operand( node.add( new SqlNode( 1047, null ) ) );
                }
            }
            else if ( kind == 1045 )
            {
                SqlNode list = node.add( new SqlNode( 1048, null ) );
                if ( is( 10 ) )
                {
                    boolean subquery = startsSubquery();
                    token( list );
                    if ( subquery )
                    {
                        query( list );
                    }
                    else
                    {
                        while ( !atEnd()  &&  !is( 11 )  &&  !is( 15 ) )
                        {
                            int start = pos;
                            operand( list.add( new SqlNode( 1047, null ) ) );
                            if ( is( 1 )  ||  pos == start )  token( list );
                        }
                    }
                    if ( is( 11 ) )  token( list );
                }
            }
            else
            {
                operand( node.add( new SqlNode( 1047, null ) ) );
                if ( isWord( "ESCAPE" ) )
                {
                    token( node );
                    operand( node.add( new SqlNode( 1047, null ) ) );
                }
            }
        }
        else if ( isWord( "IS" ) )
        {
            SqlNode node = predicate.add( new SqlNode( 1049, null ) );
            node.add( left );
            token( node );
            if ( isWord( "NOT" ) )  token( node );
            if ( !endsCondition() )  token( node );
        }
        else
        {
            // No operator: the operand stands alone.
            if ( left.child != null )  parent.add( left );
            return;
        }
        parent.add( predicate );
    }

    // An operand of a predicate; one made of a name only becomes a column reference.
    private void operand( SqlNode operand ) throws SQLException
    {
        int depth = 0;
        int cases = 0;

        while ( !atEnd()  &&  !is( 15 ) )
        {
            TextPosition t = current();
            if ( depth == 0  &&  cases == 0 )
            {
                if ( isComparison( t )  ||  isWordIn( operandEnds )  ||  endsCondition() )
                    break;
            }
            if ( is( 12 )  &&  escapes )
            {
                escape( operand );
                continue;
            }
            if ( startsSubquery() )
            {
                token( operand );
                query( operand );
                if ( is( 11 ) )  token( operand );
                continue;
            }
            if ( is( 10 ) )  depth++;
            else if ( is( 11 ) )  depth--;
            else if ( isWord( "CASE" ) )  cases++;
            else if ( isWord( "END" )  &&  cases > 0 )  cases--;
            token( operand );
        }

        // a, t.a, [t].[a], dbo.t.a
        boolean name = operand.child != null;
        boolean part = true;
        for ( SqlNode p = operand.child;  p != null  &&  name;  p = p.next )
        {
            if ( part )
                name = ( p.type == 1016 )  &&  isNameToken( p.text );
            else
                name = ".".equals( p.text );
            part = !part;
        }
        if ( name  &&  !part )
        {
            SqlNode column = new SqlNode( 1022, null );
            SqlNode last = null;
            column.child = operand.child;
            for ( SqlNode p = column.child;  p != null;  p = p.next )
            {
                p.parent = column;
                last = p;
            }
            operand.child = null;
            operand.add( new SqlNode( 1007, null ) ).add( new SqlNode( 1021, null ) ).add( column );

            // The white space after the name stays outside it.
            SqlNode space = last.child;
            last.child = null;
            while ( space != null )
            {
                SqlNode next = space.next;
                operand.add( space );
                space = next;
            }
        }
    }

    // ---- JDBC escapes ----

    private void escape( SqlNode parent ) throws SQLException
    {
        int keyword = significant( pos + 1 );
        if ( keyword >= count )  throw malformed();
        TextPosition k = tokens[keyword];
        int type;

        if ( k.type == 8 )  type = 8210;
        else if ( k.type != 9 )  throw malformed();
        else if ( k.value.equalsIgnoreCase( "d" ) )  type = 8194;
        else if ( k.value.equalsIgnoreCase( "t" ) )  type = 8193;
        else if ( k.value.equalsIgnoreCase( "ts" ) )  type = 8196;
        else if ( k.value.equalsIgnoreCase( "fn" ) )  type = 8200;
        else if ( k.value.equalsIgnoreCase( "oj" ) )  type = 8208;
        else if ( k.value.equalsIgnoreCase( "call" ) )  type = 8209;
        else if ( k.value.equalsIgnoreCase( "escape" ) )  type = 8212;
        else throw malformed();

        SqlNode escape = parent.add( new SqlNode( type, null ) );
        token( escape );  // {
        token( escape );  // keyword or ?

        switch ( type )
        {
        case 8193:
        case 8194:
        case 8196:
            // 'hh:mm:ss', 'yyyy-mm-dd', 'yyyy-mm-dd hh:mm:ss[.f...]'
            if ( !is( 14 )  ||  !current().value.matches( ( type == 8193 ) ? "'\\d\\d:\\d\\d:\\d\\d(\\.\\d{1,9})?'"
                                                        : ( type == 8194 ) ? "'\\d{4}-\\d\\d-\\d\\d'"
                                                        : "'\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d(\\.\\d{1,9})?'" ) )
                throw malformed();
            token( escape );
            break;

        case 8212:
            if ( !is( 14 ) )  throw malformed();
            token( escape );
            break;

        case 8200:
            {
                if ( !isName() )  throw malformed();
                SqlNode name = token( escape );
                name.type = FunctionEscape.indexOfFunction( name.text );
                if ( name.type == -1 )  name.type = 1016;
                arguments( escape.add( new SqlNode( 1023, null ) ) );
            }
            break;

        case 8210:
            if ( !is( 7 ) )  throw malformed();
            token( escape );
            if ( !isWord( "call" ) )  throw malformed();
            token( escape );
            // fall through
        case 8209:
            {
                SqlNode name = escape.add( new SqlNode( 1025, null ) );
                while ( isName()  ||  is( 5 )  ||  is( 15 )  ||  is( 16 ) )  token( name );
                if ( name.child == null )  throw malformed();
                if ( is( 10 ) )  arguments( escape.add( new SqlNode( 1023, null ) ) );
            }
            break;

        case 8208:
            fromBody( escape );
            break;
        }

        if ( !is( 13 ) )  throw malformed();
        token( escape );
    }

    // ( argument, argument ... ); an escape without the parentheses has an empty list.
    private void arguments( SqlNode list ) throws SQLException
    {
        if ( !is( 10 ) )  return;
        token( list );
        while ( !is( 11 ) )
        {
            if ( atEnd()  ||  is( 13 )  ||  is( 15 ) )  throw malformed();
            if ( is( 1 ) )
            {
                token( list );
                continue;
            }
            SqlNode argument = list.add( new SqlNode( 1024, null ) );
            int depth = 0;
            while ( !atEnd()  &&  !is( 13 )  &&  !is( 15 )  &&  !( depth == 0  &&  ( is( 1 )  ||  is( 11 ) ) ) )
            {
                if ( is( 12 )  &&  escapes )
                {
                    escape( argument );
                    continue;
                }
                if ( is( 10 ) )  depth++;
                else if ( is( 11 ) )  depth--;
                token( argument );
            }
        }
        token( list );
    }

    private SQLException malformed()
    {
        return exceptions.createException( 6018 );
    }

    // ---- token helpers ----

    // Takes tokens, with their subqueries and escapes, up to one of the words (or up to ; or an
    // unmatched closing parenthesis). With names, a name at the start becomes a table name.
    private void tokens( SqlNode parent, String[] ends, boolean names ) throws SQLException
    {
        int depth = 0;
        while ( !atEnd()  &&  !is( 15 ) )
        {
            if ( depth == 0  &&  ( is( 11 )  ||  ( ends != null  &&  isWordIn( ends ) ) ) )  break;
            if ( is( 12 )  &&  escapes )
            {
                escape( parent );
            }
            else if ( startsSubquery() )
            {
                token( parent );
                query( parent );
                if ( is( 11 ) )  token( parent );
            }
            else if ( names  &&  isName()  &&  !isWord( "TOP" )  &&  !isWord( "FROM" ) )
            {
                name( parent.add( new SqlNode( 1012, null ) ) );
                names = false;
            }
            else
            {
                if ( is( 10 ) )  depth++;
                else if ( is( 11 ) )  depth--;
                token( parent );
            }
        }
    }

    // ( ... ) with everything inside.
    private void parenthesized( SqlNode parent ) throws SQLException
    {
        token( parent );
        tokens( parent, null, false );
        if ( is( 11 ) )  token( parent );
    }

    // A name of up to four parts: a, a.b, a..b, [a].b
    private void name( SqlNode name ) throws SQLException
    {
        token( name );
        while ( is( 5 ) )
        {
            token( name );
            if ( isName() )  token( name );
        }
    }

    // Makes the token at pos a node under parent, with the white space after it below it.
    private SqlNode token( SqlNode parent )
    {
        TextPosition t = tokens[pos++];
        int type = ( t.type == 8 ) ? 1018 : ( t.type == 1 ) ? 1019 : 1016;
        SqlNode node = parent.add( new SqlNode( type, t.value ) );
        space( node );
        return node;
    }

    private void space( SqlNode node )
    {
        while ( pos < count  &&  ( tokens[pos].type == 17  ||  tokens[pos].type == 2 ) )
        {
            node.add( new SqlNode( 1020, tokens[pos++].value ) );
        }
    }

    private boolean atEnd()
    {
        return pos >= count;
    }

    private TextPosition current()
    {
        return tokens[pos];
    }

    private boolean is( int type )
    {
        return pos < count  &&  tokens[pos].type == type;
    }

    private boolean isWord( String word )
    {
        return is( 9 )  &&  tokens[pos].value.equalsIgnoreCase( word );
    }

    private boolean isWordIn( String[] words )
    {
        return is( 9 )  &&  in( tokens[pos].value, words );
    }

    private boolean isName()
    {
        return ( is( 9 )  &&  tokens[pos].value.charAt( 0 ) != '@' )  ||  is( 4 );
    }

    private boolean peekIs( int type )
    {
        int i = significant( pos + 1 );
        return i < count  &&  tokens[i].type == type;
    }

    private boolean peekWord( String word )
    {
        int i = significant( pos + 1 );
        return i < count  &&  tokens[i].type == 9  &&  tokens[i].value.equalsIgnoreCase( word );
    }

    // ( SELECT
    private boolean startsSubquery()
    {
        return is( 10 )  &&  ( peekWord( "SELECT" )  ||  peekWord( "WITH" ) );
    }

    // The index of the first token from i that is not white space or a comment.
    private int significant( int i )
    {
        while ( i < count  &&  ( tokens[i].type == 17  ||  tokens[i].type == 2 ) )  i++;
        return i;
    }

    private static boolean isComparison( TextPosition t )
    {
        if ( t.type == 7 )  return true;
        if ( t.type != 3 )  return false;
        String v = t.value;
        return v.equals( "<" )  ||  v.equals( ">" )  ||  v.equals( "<=" )  ||  v.equals( ">=" )
            ||  v.equals( "<>" )  ||  v.equals( "!=" )  ||  v.equals( "!<" )  ||  v.equals( "!>" );
    }

    // A word that can name a column, or a quoted identifier.
    private static boolean isNameToken( String text )
    {
        char c = text.charAt( 0 );
        if ( c == '"'  ||  c == '[' )  return true;
        if ( !Character.isLetter( c )  &&  c != '_'  &&  c != '#' )  return false;
        return !text.equalsIgnoreCase( "NULL" )  &&  !text.equalsIgnoreCase( "CASE" )
            &&  !text.equalsIgnoreCase( "EXISTS" )  &&  !text.equalsIgnoreCase( "SELECT" );
    }

    private static boolean in( String word, String[] words )
    {
        for ( int i = 0;  i < words.length;  i++ )
        {
            if ( word.equalsIgnoreCase( words[i] ) )  return true;
        }
        return false;
    }
} // end of class SqlTreeBuilder
