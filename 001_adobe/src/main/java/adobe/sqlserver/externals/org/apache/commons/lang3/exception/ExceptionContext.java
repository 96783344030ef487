/*
 * Declares a store of context values keyed by string labels and attached to an exception. Values
 * can be added or set under a label, then read back as a list per label, as the first value, as
 * the label set or as label-value pairs. They can also be folded into a formatted message.
 */
package adobe.sqlserver.externals.org.apache.commons.lang3.exception;

import org.apache.commons.lang3.tuple.Pair;

import java.util.List;
import java.util.Set;

public abstract interface ExceptionContext
{
  public abstract ExceptionContext addContextValue(String paramString, Object paramObject);
  
  public abstract ExceptionContext setContextValue(String paramString, Object paramObject);
  
  public abstract List<Object> getContextValues(String paramString);
  
  public abstract Object getFirstContextValue(String paramString);
  
  public abstract Set<String> getContextLabels();
  
  public abstract List<Pair<String, Object>> getContextEntries();
  
  public abstract String getFormattedExceptionMessage(String paramString);
}
