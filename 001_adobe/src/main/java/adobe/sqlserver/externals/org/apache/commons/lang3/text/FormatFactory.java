/*
 * Declares a factory that returns a java.text.Format built from two string arguments and a Locale.
 */
package adobe.sqlserver.externals.org.apache.commons.lang3.text;

import java.text.Format;
import java.util.Locale;

public abstract interface FormatFactory
{
  public abstract Format getFormat(String paramString1, String paramString2, Locale paramLocale);
}
