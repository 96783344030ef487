package adobe.jdbc.sqlserverbase;

import adobe.sqlserverutil.IndexedList;

public final class TableName
{
    private static String footprint = "$Revision: #1 $";

    IndexedList parts;
    private int dotCount;
    String alias;

    /**
     * Constructs an empty TableName.
     */
    public TableName()
    {
        parts = new IndexedList();
        dotCount = 0;
        alias = "";
    }

    /**
     * Adds a period (.) separated table name part. The name part should be passed in with
     * any quoting.
     * @param part
     */
    final void addPart( String part )
    {
        if ( part.equalsIgnoreCase( "." ) )
            dotCount++;
        parts.add( part );
    }


    /**
     * Sets the label for the table name assuming it is correct. No normalization happens here.
     * @param alias
     */
    final void setAlias( String alias )
    {
        this.alias = alias;
    }


    /**
     * getAlias returns the alias part of table, or an empty string if there isn't one.
     * The alias should include any needed quotes.
     */
    public String getAlias()
    {
        return alias;
    }


    /**
     * getServerName returns the server name part of table, or an empty string if there isn't
     * one. The server name includes any needed quotes.
     */
    public String getServerName()
    {
        String serverName = "";
        if ( parts.size() >= 7 )
            serverName = (String)parts.itemAt( 0 );
        return serverName;
    }


    /**
     * getTableName returns the table name part of table, or an empty string. The name
     * includes any needed quotes.
     */
    public String getTableName()
    {
        String table = "";

        int nparts = parts.size();
        if ( nparts > 0 )
            table = (String)parts.itemAt( nparts - 1 );

        return table;
    }


    /**
     * getNormalizedName returns the normalized name of an identifier, such as table or column.
     * The last part is taken, the quotes are stripped if present, and possible normalizes the
     * characters based on connection characteristics. This often means converting to lowercase.
     * @param connection
     */
    public String getNormalizedName( BaseConnection connection )
    {
        String name = (String)parts.itemAt( parts.size() - 1 );
        if ( connection.identifierCaseMode == 1 )
            name = normalizeCase( name, connection );
        return name;
    }


    /**
     * Strips the quotes from a quoted identifier and changes the case of the
     * identifier according to the connection's flags.
     * @param str
     * @param connection
     */
    static String normalizeCase( String str, BaseConnection connection )
    {
        if ( str == null )
            return str;

        boolean q = ( str.length() > 2 && str.charAt( 0 ) == '"' && str.charAt( str.length() - 1 ) == '"' );
        boolean flags[] = connection.getIdentifierCaseFlags();
        if ( q )
        {
            // A quoted identifier is considered case sensitive
            str = str.substring( 1, str.length() - 1 );
            if ( flags[1] )
                str = str.toLowerCase();
            else if ( flags[3] )
                str = str.toUpperCase();
        }
        else
        {
            // An identifier uses the behavior set by the server
            if ( flags[0] )
                str = str.toLowerCase();
            else if ( flags[2] )
                str = str.toUpperCase();
        }
        return str;
    }


    /**
     * Return the entire name, all parts concatenated.
     */
    final String toFullName()
    {
        int nparts = parts.size();
        int i = 0;
        StringBuilder sb = new StringBuilder( parts.size() );
        while( i < nparts )
            sb.append( (String)parts.itemAt( i++ ) );
        return sb.toString();
    }
} // end of class TableName
