package adobe.jdbc.extensions;

/* 
*
* Interface for enabling/disabling logging dynamically
*
*/
public interface ExtLogControl {

    /**
     * Turns logging on or off.
     * 
     * @param enable               An on/off switch for logging
     */
    public void setEnableLogging(boolean enable);
    
    /**
     * Tells whether logging is enabled or disabled.
     * 
     * @return                     True, if logging is on. Otherwise, false.
     */
    public boolean getEnableLogging();
}
