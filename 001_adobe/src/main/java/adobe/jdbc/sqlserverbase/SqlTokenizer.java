package adobe.jdbc.sqlserverbase;

/**
 * Splits SQL text into tokens. Every character of the input belongs to exactly one token, so
 * joining the values of the tokens gives the text back. After the last token, every call returns
 * an end token (type 6) with an empty value.
 *
 * Token types:
 *  1 comma, 2 comment, 3 other operator or character, 4 quoted identifier ("a" or [a]),
 *  5 period, 6 end, 7 equals sign, 8 parameter marker (?), 9 word, 10 (, 11 ), 12 {, 13 },
 *  14 string literal ('a', N'a'), 15 semicolon, 16 number, 17 white space.
 */
public class SqlTokenizer
{
    private static String footprint = "$Revision: #1 $";

    private String sql;
    private int pos;
    private char stringQuote;
    private char identifierQuote;

    public SqlTokenizer()
    {
    }

    /**
     * @param sql the text to split
     * @param stringQuote the quote of string literals
     * @param identifierQuote the quote of identifiers; [ ] always quote identifiers too
     */
    public void setInput( String sql, char stringQuote, char identifierQuote )
    {
        this.sql = sql;
        this.pos = 0;
        this.stringQuote = stringQuote;
        this.identifierQuote = identifierQuote;
    }

    public TextPosition next()
    {
        return nextToken();
    }

    public TextPosition nextToken()
    {
        TextPosition token = new TextPosition();
        int length = sql.length();
        int start = pos;

        if ( pos >= length )
        {
            token.type = 6;
            token.value = "";
            return token;
        }

        char c = sql.charAt( pos );
        char c2 = ( pos + 1 < length ) ? sql.charAt( pos + 1 ) : '\0';

        if ( Character.isWhitespace( c ) )
        {
            while ( pos < length  &&  Character.isWhitespace( sql.charAt( pos ) ) )  pos++;
            token.type = 17;
        }
        else if ( c == '-'  &&  c2 == '-' )
        {
            while ( pos < length  &&  sql.charAt( pos ) != '\n'  &&  sql.charAt( pos ) != '\r' )  pos++;
            token.type = 2;
        }
        else if ( c == '/'  &&  c2 == '*' )
        {
            // Block comments may nest.
            int depth = 0;
            while ( pos < length )
            {
                if ( sql.startsWith( "/*", pos ) )
                {
                    depth++;
                    pos += 2;
                }
                else if ( sql.startsWith( "*/", pos ) )
                {
                    depth--;
                    pos += 2;
                    if ( depth == 0 )  break;
                }
                else
                {
                    pos++;
                }
            }
            token.type = 2;
        }
        else if ( c == stringQuote  ||  ( ( c == 'N'  ||  c == 'n' )  &&  c2 == stringQuote ) )
        {
            if ( c != stringQuote )  pos++;
            pos = skipQuoted( pos, stringQuote );
            token.type = 14;
        }
        else if ( c == identifierQuote )
        {
            pos = skipQuoted( pos, identifierQuote );
            token.type = 4;
        }
        else if ( c == '[' )
        {
            pos = skipQuoted( pos, ']' );
            token.type = 4;
        }
        else if ( Character.isDigit( c )  ||  ( c == '.'  &&  Character.isDigit( c2 ) ) )
        {
            if ( c == '0'  &&  ( c2 == 'x'  ||  c2 == 'X' ) )
            {
                pos += 2;
                while ( pos < length  &&  Character.isLetterOrDigit( sql.charAt( pos ) ) )  pos++;
            }
            else
            {
                while ( pos < length  &&  Character.isDigit( sql.charAt( pos ) ) )  pos++;
                if ( pos < length  &&  sql.charAt( pos ) == '.' )
                {
                    pos++;
                    while ( pos < length  &&  Character.isDigit( sql.charAt( pos ) ) )  pos++;
                }
                if ( pos + 1 < length  &&  ( sql.charAt( pos ) == 'e'  ||  sql.charAt( pos ) == 'E' ) )
                {
                    int e = pos + 1;
                    if ( sql.charAt( e ) == '+'  ||  sql.charAt( e ) == '-' )  e++;
                    if ( e < length  &&  Character.isDigit( sql.charAt( e ) ) )
                    {
                        pos = e;
                        while ( pos < length  &&  Character.isDigit( sql.charAt( pos ) ) )  pos++;
                    }
                }
            }
            token.type = 16;
        }
        else if ( isWordStart( c ) )
        {
            pos++;
            while ( pos < length  &&  isWordPart( sql.charAt( pos ) ) )  pos++;
            token.type = 9;
        }
        else
        {
            pos++;
            switch ( c )
            {
            case ',':  token.type = 1;  break;
            case '.':  token.type = 5;  break;
            case '?':  token.type = 8;  break;
            case '(':  token.type = 10;  break;
            case ')':  token.type = 11;  break;
            case '{':  token.type = 12;  break;
            case '}':  token.type = 13;  break;
            case ';':  token.type = 15;  break;
            case '=':  token.type = 7;  break;
            case '<':
            case '>':
            case '!':
                // <=, >=, <>, !=, !<, !>
                if ( c2 == '='  ||  ( c == '<'  &&  c2 == '>' )  ||  ( c == '!'  &&  ( c2 == '<'  ||  c2 == '>' ) ) )
                    pos++;
                token.type = 3;
                break;
            default:
                token.type = 3;
            }
        }

        token.value = sql.substring( start, pos );
        return token;
    }

    // Returns the position after a quoted token starting at i; a doubled closing quote stands for
    // one quote character. An unclosed token runs to the end.
    private int skipQuoted( int i, char close )
    {
        int length = sql.length();
        i++;
        while ( i < length )
        {
            if ( sql.charAt( i ) == close )
            {
                if ( i + 1 < length  &&  sql.charAt( i + 1 ) == close )
                {
                    i += 2;
                    continue;
                }
                return i + 1;
            }
            i++;
        }
        return length;
    }

    private static boolean isWordStart( char c )
    {
        return Character.isLetter( c )  ||  c == '_'  ||  c == '@'  ||  c == '#';
    }

    private static boolean isWordPart( char c )
    {
        return Character.isLetterOrDigit( c )  ||  c == '_'  ||  c == '@'  ||  c == '#'  ||  c == '$';
    }
} // end of class SqlTokenizer
