/*
 * Rewrites JDBC escape sequences into SQL Server text. Procedure-call escapes become EXEC
 * statements, and CONVERT function escapes get their target type names normalized to the SQL_ or
 * SQL_TYPE_ form. Timestamp and date literals are written either as JDBC escapes or as plain
 * quoted strings. For literals, the choice depends on the server version and driver settings read
 * from the connection's implementation object. The text is built in one reused per-instance
 * buffer, so literal translations on one instance must not overlap.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.DateTimeCodec;
import adobe.jdbc.sqlserver.tds.TdsChannel;
import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.DateTimeLiteral;
import adobe.jdbc.sqlserverbase.DateTimeValue;
import adobe.jdbc.sqlserverbase.EscapeTranslator;
import adobe.jdbc.sqlserverbase.FunctionEscape;
import adobe.jdbc.sqlserverbase.ParameterEscape;

import java.sql.Date;
import java.sql.SQLException;

import adobe.sqlserverutil.Assertions;
public final class EscapeFormatter extends EscapeTranslator
{
    private static String footprint = "$Revision: #3 $";

    /**
     * Reused by every translateLiteral call, which clears it first and returns a new String built
     * from it.
     */
    private StringBuilder buffer = new StringBuilder(29); // Pre-allocate

    /**
     * The parent connection with the server.
     */
    BaseConnection connection = null;

    //  Constructor

    /**
     * Creates a new EscapeFormatter
     */
    EscapeFormatter(BaseConnection connection)
	{
	    this.connection = connection;
	}

    // EscapeTranslator overrides

    /**
     * Determines the arity of a given escape type
     */
    @Override
    public int getArity(int type)
	{
	    // Known codes map to 2, 0 or 1 arguments. An unknown code trips the assertion check and,
	    // if that returns, yields 0.
	    int arity = 0;

	    switch (type)
		{
		case 8193:
		case 8194:
		case 8196:
		case 8200:
		case 8209:
		case 8210:
		    arity = 2;
		    break;

		case 8208:
		    arity = 0;
		    break;

		case 8212:
		    arity = 1;
		    break;

		default:
		    Assertions.check("Unknown escape type.", false);
		    break;
		}

	    return arity;
	}

    /**
     * Converts a parameter scalar function to an EXEC statement.
     */
    @Override
    public String translateParameter(ParameterEscape p) throws SQLException
	{
	    // Type 8210 inserts '? = ' after EXEC, so name p and value v give 'EXEC ? = p v', and any
	    // other type gives 'EXEC p v'.
	    String result = "EXEC ";

	    if (p.getType() == 8210)
		{
		    result = result + "? = ";
		}

	    return result + p.getName() + " " + p.getValue();
	}

    /**
     * Converts a JDBC CONVERT scalar function escape.
     */
    @Override
    public String translateFunction(FunctionEscape f) throws SQLException
	{
	    String result = null;

	    // Only token type 12 is rewritten; every other token type returns null.
	    switch (f.getTokenType())
		{
                case 12:
		    // Argument 1 is copied as given, and argument 2 is the target type name that is
		    // normalized below: 'varchar' becomes 'SQL_varchar', 'SQL_DATE' becomes
		    // 'SQL_TYPE_DATE' and 'time' becomes 'SQL_TYPE_time'.
		    String prefix = "{fn CONVERT(" + f.getArgument(1);
		    String ct = f.getArgument(2).toString();

		    // All prefix checks ignore case, while the type text keeps its original case in the
		    // output, so 'sql_integer' is passed through as 'sql_integer'.
		    if (ct.regionMatches(true, 0, "SQL_", 0, 4))
			{
			    // The type already has the SQL_ prefix; date and
			    // time types get SQL_TYPE_ instead.

			    if (ct.regionMatches(true, 4, "TIME", 0, 4) ||
				ct.regionMatches(true, 4, "DATE", 0, 4) ||
				ct.regionMatches(true, 4, "TIMESTAMP", 0, 9))
				{
				    result = prefix + ", SQL_TYPE_" +
					ct.substring(4) + ")}";
				}
			    else
				{
				    result = prefix + ", " + ct + ")}";
				}
			}
		    else // Prefix the type with SQL_
			{
			    if (ct.regionMatches(true, 0, "TIME", 0, 4) ||
				ct.regionMatches(true, 0, "DATE", 0, 4) ||
				ct.regionMatches(true, 0, "TIMESTAMP", 0, 9))
				{
				    result = prefix + ", SQL_TYPE_" + ct + ")}";
				}
			    else
				{
				    result = prefix + ", SQL_" + ct + ")}";
				}
			}
		    break;

                default:
		    break;
		}

	    return result;
	}

    /**
     * Converts a JDBC data-literal to a SQL Server one.
     *
     * @param d The date/time value to be converted.
     * @return A SQL Server data literal.
     */
    @Override
    public String translateLiteral(DateTimeLiteral d)
	{
            buffer.setLength(0); // Clear buffer for reuse.

            // Determine if the jdbc timestamp literal should be sent as a
            // plain string literal.
            SQLServerImplConnection spcon = (SQLServerImplConnection) connection.implConnection;
            TdsChannel channel = spcon.tdsChannel;
            // Versions below 10 never reach string form: both passes keep the escape form, and
            // long fractions are truncated.
            int serverVersion = channel.getServerVersion();
            // When true, the timestamp is written as a plain quoted string with a 'T' between date
            // and time, instead of a {ts ...} escape.
            boolean convertToDatetime = false;

            switch(d.getType())
            {
			    case 8193:
			    case 8196:
			    {
					// On version 10 and later, sendTimestampAsString forces string form for both
					// literal types; otherwise only a dated literal out of range is switched.
					if (serverVersion >= 10)
                    {
                        // Send the literal as a string if it is so configured,
                        // or if the value lies outside the supported datetime range.
                        if (spcon.sendTimestampAsString)
                        {
                            convertToDatetime = true;
                        }
                        else if (d.getType() == 8196)
                        {
						    // A year before 1753 forces string form at once; later years go on to
						    // the range check against the codec's maximum.
						    if (Integer.parseInt(d.getYear()) < 1753)
                            {
                                convertToDatetime = true;
                            }
						    else
                            {
                                // The month is made zero-based for DateTimeValue. A part that is
                                // not numeric makes parseInt throw NumberFormatException.
                                int year = Integer.parseInt(d.getYear());
                                int month = Integer.parseInt(d.getMonth()) - 1;
                                int day = Integer.parseInt(d.getDay());
                                int hour = Integer.parseInt(d.getHour());
                                int minute = Integer.parseInt(d.getMinute());
                                int second = Integer.parseInt(d.getSecond());
							    int ms = 0;
							    String fraction = d.getFraction();
                                if (fraction != null)
                                {
                                    // Reduce the fraction digits to milliseconds.
                                    String ffraction = fraction.substring(1);
                                    // The first character of the fraction is dropped before
                                    // parsing. The remaining digits are scaled down to
                                    // milliseconds, so '.1234567' gives seven digits, 1234567 /
                                    // 10000 = 123 ms.
                                    if (ffraction.length() <= 3)
                                    {
                                        ms = Integer.parseInt(ffraction);
                                    }
								    else if (ffraction.length() == 4)
                                    {
                                        ms = Integer.parseInt(ffraction) / 10;
                                    }
								    else if (ffraction.length() == 5)
                                    {
                                        ms = Integer.parseInt(ffraction) / 100;
                                    }
								    else if (ffraction.length() == 6)
                                    {
                                        ms = Integer.parseInt(ffraction) / 1000;
                                    }
								    else if (ffraction.length() == 7)
                                    {
                                        ms = Integer.parseInt(ffraction) / 10000;
                                    }
								    else if (ffraction.length() == 8)
                                    {
                                        ms = Integer.parseInt(ffraction) / 100000;
                                    }
                                    else
                                    {
                                        ms = Integer.parseInt(ffraction) / 1000000;
                                    }
                                }

                                // The value is built with zero milliseconds and the parsed
                                // milliseconds are added afterwards. A total above
                                // MAX_DATETIME_TICKS sends the literal as a string.
                                long millis = (new DateTimeValue(year, month, day, hour, minute, second, 0, null)).getMillis() + ms;
	    					    if (millis > DateTimeCodec.MAX_DATETIME_TICKS)
                                {
                                    convertToDatetime = true;
                                }
							}
                        }
                    }
                }
                break;

            default:
                break;
            }

            switch (d.getType())
		{
		case 8193:
		case 8196:
		    String fraction = d.getFraction();

		    // The fraction text includes its leading character, so a length over four means more
		    // than three digits.
		    if (fraction != null && fraction.length() > 4)
                    {
						// Truncation keeps the leading character and three digits, so '.1234567'
						// becomes '.123', and adds warning 7008. Otherwise the full fraction is
						// kept and string form is chosen.
						if (serverVersion < 10 ||
							(spcon.hasDefaultProtocolVersion() &&
							 spcon.truncateFractionalSeconds))
                        {
                            fraction = fraction.substring(0, 4);
                            context.addWarningByKey(7008);
                        }
                        else
                        {
                            if (fraction.length() > 4)
                            {
                                convertToDatetime = true;
                            }
                        }
                    }

                    // The opening here must match the closing chosen later from the same flag:
                    // '{ts '' pairs with ''}' and a bare quote pairs with a bare quote.
                    if (!convertToDatetime)
                    {
                        buffer.append("{ts '");
                    }
                    else
                    {
                        buffer.append("'");
                    }

                    if (d.getType() == 8196)
                    {
                        buffer.append(d.getYear()).append("-").append(d.getMonth()).append("-").append(
                            d.getDay());
                    }
                    else // literal without a date part
                    {
                        // Modes 0 and 2 supply today's local date as zero-padded year-month-day,
                        // since java.sql.Date counts years from 1900 and months from 0. Mode 1
                        // supplies 1970-01-01. Any other mode writes no date, so only the
                        // separator precedes the time.
                        switch (connection.getDatelessTimestampMode())
                        {
                        case 0:
                        case 2:
                            Date td = new Date(System.currentTimeMillis());
                            buffer.append(String.valueOf(td.getYear() + 1900)).append("-");
                            if ((td.getMonth() + 1) < 10)
                            {
                                buffer.append("0");
                            }
                            buffer.append(String.valueOf(td.getMonth() + 1)).append("-");
                            if (td.getDate() < 10)
                            {
                                buffer.append("0");
                            }
                            buffer.append(String.valueOf(td.getDate()));
                            break;

                        case 1:
                            buffer.append("1970-01-01");
                            break;

                        default:
                            ;
                        }
                    }

                    if (!convertToDatetime)
                    {
                        buffer.append(" ");
                    }
                    else
                    {
                        buffer.append("T"); // Date and time separator for the string literal.
                    }

                    buffer.append(d.getHour()).append(":").append(d.getMinute()).append(":").append(
                        d.getSecond());

                    // The fraction follows the seconds directly, either in full or as truncated
                    // above, with its own leading character serving as the separator.
                    if (fraction != null)
                    {
                        buffer.append(fraction);
                    }

                    if (!convertToDatetime)
                    {
                        buffer.append("'}");
                    }
                    else
                    {
                        buffer.append("'");
                    }

                    break;

                case 8194:
			    {
					// Date literals use the same cutoff on version 10 and later: years before 1753
					// are quoted as raw text, and all others go into a {d ...} escape.
					if (serverVersion >= 10 &&
                        Integer.parseInt(d.getYear()) < 1753)
                    {
                        buffer.append("'");
                        buffer.append(d.getText());
                        buffer.append("'");
                    }
                    else
                    {
                        buffer.append("{d '");
                        buffer.append(d.getText());
                        buffer.append("'}");
                    }
                }
                break;

                default:
                    ;
                }

            // Types other than 8193, 8194 and 8196 append nothing and return an empty string.
            return  buffer.toString();
	}
}
