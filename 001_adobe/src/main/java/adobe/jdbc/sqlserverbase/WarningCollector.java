package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.sql.SQLWarning;

/**
  Collects warnings and builds chains of SQLWarning objects from them.
*/
public final class WarningCollector {
  private static String footprint = "$Revision: #1 $";

  private BaseMessages messages;
  private WarningEntry  head;
  private WarningEntry  tail;
  
  /**
     @param messages
  */
  public WarningCollector (BaseMessages messages) throws SQLException {
    this.messages = messages;
    this.head = null;
    this.tail = null;
  }

  /**
     Adds a warning with message parameters, SQLSTATE and native error code.
     
     @param warningCode of warning
     @param params array of message substitution parameters
     @param sqlState
     @param nativeErrorCode
   */
  public void addWarningWithCode (
    int       warningCode,
    String[]  params,
    String    sqlState,
    int       nativeErrorCode) {
    // The native code is always boxed, so these entries always carry an error code, even 0.
    append (new WarningEntry (warningCode, params, sqlState, new Integer (nativeErrorCode), false));
  }

  /**
     Adds SQLException warning.
     
     @param e
  */
  public void addSqlException (SQLException e) {
    // The exception message becomes the only parameter. fromException makes buildChain use it
    // verbatim instead of looking up code 6001.
    String[] params = new String[1];
    params [0] = e.getMessage();
    append (
      new WarningEntry (6001,
        params, 
        e.getSQLState(), 
        new Integer (e.getErrorCode ()), 
        true));
  }

  /**
     Adds a warning of given code with no parameters.
     
     @param warningCode of warning
   */
  public void addWarningByKey (int warningCode) {
    append (new WarningEntry (warningCode, null, null, null, false));
  }

  /**
     Adds a warning with only parameters.
     
     @param warningCode
     @param messageParams
   */
  public void addWarningWithParams (int warningCode, String[] messageParams) {
    append (new WarningEntry (warningCode, messageParams, null, null, false));
  }

  /**
     Adds a warning with message parameters and the SQLSTATE
     
     @param warningCode
     @param messageParams
     @param sqlState
   */
  public void addWarningWithState (int warningCode, String[] messageParams, String sqlState) {
    append (new WarningEntry (warningCode, messageParams, sqlState, null, false));
  }

  /**
     Adds a warning with only the SQLSTATE and no message parameters.
     
     @param warningCode
     @param sqlState
   */
  public void addWarningWithReason (int warningCode, String sqlState) {
    append (new WarningEntry (warningCode, null, sqlState, null, false));
  }

  /**
     Adds a warning entry to the end of the list of warnings.
     
     @param we Warning entry
   */
  private final void append (WarningEntry we)
  {
    // head and tail are both null or both set; head changes only on the first append after clear.
    if (null == head)
      head = we;
    if (null != tail)
      tail.setNext (we);
    tail = we;
  }

  /**
     Builds chain of warnings from the chain of entries in we and all its
     descendants.
     
     @param we warning entry representing the first link of warning entries
   */
  public SQLWarning buildChain (WarningEntry we)
  {
    // Converts each entry from we onward into one SQLWarning, in order. Returns null when we is
    // null.
    SQLWarning first = null;
    SQLWarning last = null;
    SQLWarning swarn;  // new warning we're creating
    boolean first_record = true;
    
    while (null != we) {
      swarn = null;
      
      // If the state hasn't been set indicate that by an empty string
      String sqlState = "";
      if (null != we.sqlState)
        sqlState = we.sqlState;

      // Create a new SQLWarning object based on the warning entry.
      if (null != we.errorCode) {
        // Entries from exceptions use params[0] directly; all others take their text from messages
        // by code.
        if (we.fromException)
          swarn = new SQLWarning (we.params[0], sqlState, we.errorCode.intValue());
        else
          swarn = new SQLWarning (
            messages.getMessage (we.code, we.params, true),
            sqlState, 
            we.errorCode.intValue());
      } else {
        if (we.fromException)
          swarn = new SQLWarning (we.params[0], sqlState);
        else
          swarn = new SQLWarning (messages.getMessage (we.code, we.params, false), sqlState);
      }
      
      // The first warning heads the returned chain. Each later one is linked to the previous with
      // setNextWarning.
      if (first_record) {
        first_record = false;
        first = swarn;
        last = swarn;
      } else {
        // Append to the warning chain.
        last.setNextWarning (swarn);
        last = swarn;
      }
      we = we.next;
    }
    return first;
  }

  /**
     Returns properly-chained series of the SQLWarning items representing
     warnings beyond the last call to clear (if any happened).
     
     @return SQLWarning if warnings to report, null otherwise.
   */
  public SQLWarning getWarnings ()
  {
    // Entries persist until clear, so each call builds a fresh chain of new SQLWarning objects.
    return buildChain (head);
  }
  

  /**
     Returns the warning built from the last collected entry.
     
     @return SQLWarning if warnings to report, null otherwise.
   */
  public SQLWarning getLastWarnings ()
  {
    // Walks from head to the last entry, so the result holds one warning, or null when nothing is
    // collected.
    WarningEntry we = head;
    while (we != null && we.next != null)
      we = we.next;
    
    return buildChain (we);
  }

  /**
     Resets warning collection to empty--presumably after giving caller all the
     warnings accumulated between beginning of interface function call and end.
   */
  public void clear ()
  {
    // Drops the entries. Warnings already built are separate objects and stay with their callers.
    head = null;
    tail = null;
  }
  
  /*------------------------------------------------------------------------*/
  
  /**
     Linked list entry so warnings can be stored until they are reported.
   */
  private class WarningEntry
  {
    int code;                   /* Warning message code */
    String[] params;            /* Warning message parameters */
    String sqlState;            /* If null "" to be substituted. */
    Integer errorCode;          /* Native error code, may be null */
    /**
     * A null next ends the chain.
     */
    WarningEntry next = null;   /* Next warning warning link */
    /**
     * When true, params must hold at least one element.
     */
    boolean fromException;        /* if true use params[0] only */

    /**
       Constructs warning entry.
       
       @param code warning number
       @param params warning message parameters
       @param sqlState SQLSTATE of warning
       @param errorCode native error code (will only be "set" if a non-null value
         passed here.
       @param fromException true if created from a SQLException
     */
    public WarningEntry (
      int         code,
      String[]    params,
      String      sqlState,
      Integer     errorCode,
      boolean     fromException)
    {
      this.code         = code;
      this.params       = params;
      this.sqlState     = sqlState;
      this.errorCode    = errorCode;
      this.fromException = fromException;
    }

    /**
       
       @param we new link in the chain.
     */
    public void setNext (WarningEntry we) {
      this.next = we;
    }
  }
}
