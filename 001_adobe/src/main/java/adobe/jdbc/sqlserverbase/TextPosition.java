package adobe.jdbc.sqlserverbase;

public class TextPosition
{
    private static String footprint = "$Revision: #1 $";
    
    public String  text;
    public int   position;
}
