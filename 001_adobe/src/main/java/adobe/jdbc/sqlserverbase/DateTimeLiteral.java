package adobe.jdbc.sqlserverbase;

/*
  Representation of the JDBC escape format for date/time/timestamp values
*/

public class DateTimeLiteral extends EscapeNode {
  private static String footprint = "$Revision: #4 $";

  private String  literal = "";

  /**
     Creates the literal from its syntax tree node and strips the
     surrounding braces.

     @param literal  syntax tree node of the literal
     @param exceptionFactory  Used to generate exceptions
  */
  public DateTimeLiteral (SqlNode literal, ExceptionGenerator exceptionFactory) {
    super (literal, exceptionFactory);

    // Get the actual text: the string after the { and keyword tokens
    this.literal = literal.firstChild().nextSibling().nextSibling().text;

    stripBraces();
    }

  /*
     Handle the removal of the date braces around the literal.
  */
  public final void stripBraces() {
    // Drops the first and last characters, whatever they are. Text shorter than 2 characters makes
    // substring throw.
    this.literal = this.literal.substring (1 /* open */, this.literal.length() - 1 /* close */);
    }

  /**
     Extract the Year portion of the string representation of a
     Date/Timestamp literal. If the node type is 8194 (Date) or
     8196 (Timestamp) the year field is at literal String index 0 to 3.

     @return Year portion of the string rep of a literal or null
     for any other node type
  */
  public final String getYear() {
    // The fixed offsets assume the yyyy-mm-dd hh:mm:ss layout, e.g. "2008-01-05 23:01:02.45" gives
    // "2008". Shorter text makes substring throw.
    String result;
    if (8194 == this.getType()) {
      result = this.literal.substring (0, 4);
    } else if (8196 == this.getType()) {
      result = this.literal.substring (0, 4);
    } else {
      result = null;
    }
    return result;
  }

  /**
     Extract the Month portion of the string representation of a
     Date/Timestamp literal. If the node type is 8194 (Date) or
     8196 (Timestamp) the month field is at literal String index 5 to 6.

     @return Month portion of the string rep of a literal or null
     for any other node type
  */
  public final String getMonth() {
    String result = null;
    if (8194 == this.getType()) {
      // Returned as text and still 1-based, e.g. "01", unlike the 0-based month in DateTimeValue.
      result = this.literal.substring (5, 7);
    } else if (8196 == this.getType()) {
      result = this.literal.substring (5, 7);
    }
    return result;
  }

  /**
     Extract the Day portion of the string representation of a
     Date/Timestamp literal. If the node type is 8194 (Date) or
     8196 (Timestamp) the day of month field is at literal String
     index 8 to 9.

     @return Day portion of the string rep of a literal or null
     for any other node type
  */
  public final String getDay() {
    String result = null;
    if (8194 == this.getType()) {
      result = this.literal.substring (8, 10);
    } else if (8196 == this.getType()) {
      result = this.literal.substring (8, 10);
    }
    return result;
  }

  /**
     Extract the Hour portion of the string representation of a
     Time/Timestamp literal. If the node type is 8193 (Time) the hour
     field is at literal String index 0 to 1; if it is 8196 (Timestamp)
     the hour field is at index 11 to 12.

     @return Hour portion of the string rep of a Literal or null
     if the node type is neither 8193 nor 8196
  */
  public final String getHour() {
    String result;
    if (8193 == this.getType()) {
      result = this.literal.substring (0, 2);
    } else if (8196 == this.getType()) {
      // In a timestamp the time starts after "yyyy-mm-dd ", so the hour sits at 11..12.
      result = this.literal.substring (11, 13);
    } else {
      result = null;
    }
    return result;
  }

  /**
     Extract the Minute portion of the string representation of a
     Time/Timestamp literal. If the node type is 8193 (Time) the minute
     field is at literal String index 3 to 4; if it is 8196 (Timestamp)
     the minute field is at index 14 to 15.

     @return Minutes portion of the string rep of a Literal or null
     if the node type is neither 8193 nor 8196
  */
  public final String getMinute() {
    String result = null;
    if (8193 == this.getType()) {
      result = this.literal.substring (3, 5);
    } else if (8196 == this.getType()) {
      result = this.literal.substring (14, 16);
    }
    return result;
  }

  /**
     Extract the Second portion of the string representation of a
     Time/Timestamp literal. If the node type is 8193 (Time) the second
     field is at literal String index 6 to 7; if it is 8196 (Timestamp)
     the second field is at index 17 to 18.

     @return Seconds portion of the string rep of a Literal or null
     if the node type is neither 8193 nor 8196
  */
  public final String getSecond() {
    String result = null;
    if (8193 == this.getType()) {
      result = this.literal.substring (6, 8);
    } else if (8196 == this.getType()) {
      result = this.literal.substring (17, 19);
    }
    return result;
  }

  /**
     Extract the Fraction portion of the string representation of a
     Time/Timestamp literal: everything from the first .(dot) char to
     the end of the literal, dot included.

     @return Fraction portion of the string rep of a Literal or null
     if there is no dot after the first char
  */
  public final String getFraction() {
    String result = null;

    // index > 0 means a dot in position 0 returns null; e.g. "23:01:02.45" gives ".45".
    int index = this.literal.indexOf ('.');
    if (index > 0) {
      result = this.literal.substring (index, this.literal.length());
    }
    return result;
  }

  /**
     Method returns the string representation of the Timestamp/Time literal
     without the bounding curly braces.

     @return String containing only the inner portion of the passed
     in Timestamp/Time literal.
  */
  public final String getText() {
    return this.literal;
  }
}
