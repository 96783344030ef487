package adobe.jdbc.sqlserverbase;

/**
 * One token of SqlTokenizer: its type and its text as written in the source.
 */
public class TextPosition
{
    private static String footprint = "$Revision: #1 $";
    
    public String  value;
    public int   type;
}
