package adobe.sqlserverutil;

import java.util.ArrayList;

/**
 * A growable list addressed by index, as the driver's older code uses it: append/addItem add at
 * the end, itemAt/elementAt read by index, reset empties the list.
 */
public class IndexedList
  extends ArrayList<Object>
{
  private static final long serialVersionUID = 1L;
  private static String footprint = "$Revision: #1 $";
  
  public IndexedList() {}
  
  public IndexedList(int capacity)
  {
    super(capacity);
  }
  
  public void append(Object item)
  {
    add(item);
  }
  
  public void addItem(Object item)
  {
    add(item);
  }
  
  public Object itemAt(int index)
  {
    return get(index);
  }
  
  public Object elementAt(int index)
  {
    return get(index);
  }
  
  public void reset()
  {
    clear();
  }
}
