package adobe.jdbc.extensions;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * ExtStatementPoolMonitor class <p>
 */
public abstract class ExtStatementPoolMonitor implements ExtStatementPoolMonitorMBean {
    /**
     * Adds File and stream forms of export and import. The String forms come from
     * ExtStatementPoolMonitorMBean.
     */
    public static String footprint = "$Revision: #1 $";
    /**
     * Type codes passed to poolEntries: 1 selects prepared statements and 2 selects callable
     * statements.
     */
    static public final int TYPE_PREPARED_STATEMENT = 1;
    static public final int TYPE_CALLABLE_STATEMENT = 2;

    /**
     *Export all the statements cached to the specified file
     *@param file
     * the file to contain the exported statements
     *@throws java.sql.SQLException
     * if an error occurs exporting statements
     */
    public abstract void exportStatements(File file) throws SQLException;
    /**
     *Export all the statements cached to the specified output stream
     *@param out
     * the stream to receive the exported statements
     *@throws java.sql.SQLException
     * if an error occurs exporting statements
     */
    public abstract void exportStatements(OutputStream out)
        throws SQLException;
    /**
     *Import statements from the specified file
     *@param file
     * the file to import statements from
     *@throws java.sql.SQLException
     * if an error occurs importing statements
     */
    public abstract void importStatements(File file) throws SQLException;
    /**
     *Import statements from the specified input stream
     *@param in
     * the stream to import statements from
     *@throws java.sql.SQLException
     * if an error occurs importing statements
     */
    public abstract void importStatements(InputStream in) throws SQLException;
    /**
     *Import statements from the specified file
     *@param fileName
     * the name of the file to import statements from
     *@throws java.sql.SQLException
     * if an error occurs importing statements
     */
    @Override
    public abstract void importStatements(String fileName)
        throws SQLException;
}
