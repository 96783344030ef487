package adobe.jdbc.sqlserverbase;

import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The login values of one connection: the URL's properties, then the caller's Properties, then the
 * driver's defaults. Keys are case-insensitive, so "LOGINTIMEOUT" and "loginTimeout" name the same
 * value. The user is kept as the "user" value; the passwords are kept as characters apart from the
 * other values.
 */
public class LoginProperties
{
    private static String footprint = "$Revision: #1 $";

    /** values keyed case-insensitively; the key keeps the spelling it was first set with */
    private TreeMap values;

    private char[] password;

    private char[] newPassword;

    public LoginProperties()
    {
        values = new TreeMap(String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * Returns the value of a property, or null when it is not set.
     *
     * @param key The name (case-insensitive) of the property.
     */
    public String getProperty(String key)
    {
        if (key == null)
            return null;
        return (String)values.get(key);
    }

    /**
     * Sets the value of a property. A null value removes it.
     *
     * @param key The name (case-insensitive) of the property.
     * @param value The new value.
     */
    public void setProperty(String key, String value)
    {
        if (key == null)
            return;
        if (value == null)
        {
            values.remove(key);
            return;
        }
        if (values.containsKey(key))
        {
            // keep the spelling the key was first set with
            key = (String)values.ceilingKey(key);
        }
        values.put(key, value);
    }

    /**
     * Removes a property.
     *
     * @param key The name (case-insensitive) of the property.
     */
    public void remove(String key)
    {
        if (key != null)
            values.remove(key);
    }

    public void setUser(char[] user)
    {
        setProperty("user", (user == null) ? null : new String(user));
    }

    public void setPassword(char[] password)
    {
        this.password = password;
    }

    public void setNewPassword(char[] newPassword)
    {
        this.newPassword = newPassword;
    }

    public boolean hasPassword()
    {
        return password != null;
    }

    /**
     * Returns a copy of the password, or an empty array when none is set. Callers wipe what they
     * get, and the login may need the password again (a federated token request, a routed login).
     */
    public char[] getPassword()
    {
        return (password == null) ? new char[0] : password.clone();
    }

    /**
     * Copies the caller's connection properties over these values, so that they override the
     * ones of the URL. The keys "user", "password" and "newPassword" go to their own setters.
     *
     * @param info The caller's properties.
     */
    public void mergeProperties(Properties info)
    {
        for (Enumeration e = info.propertyNames(); e.hasMoreElements(); )
        {
            String key = (String)e.nextElement();
            String value = info.getProperty(key);
            if (value == null)
                continue;
            String name = key.trim();
            if (name.equalsIgnoreCase("user"))
                setUser(value.toCharArray());
            else if (name.equalsIgnoreCase("password"))
                setPassword(value.toCharArray());
            else if (name.equalsIgnoreCase("newPassword"))
                setNewPassword(value.toCharArray());
            else
                setProperty(name, value);
        }
    }

    /**
     * Gives every driver property that is not set its default value, the empty default included.
     *
     * @param defaults The driver's properties.
     */
    public void mergeDefaults(DriverProperties defaults)
    {
        DriverPropertyInfo[] all = defaults.getAllProperties();
        for (int i = 0; i < all.length; i++)
        {
            DriverPropertyInfo property = all[i];
            if (property == null || property.value == null)
                continue;
            if (property.name.equalsIgnoreCase("password"))
            {
                if (password == null && property.value.length() > 0)
                    setPassword(property.value.toCharArray());
                continue;
            }
            if (getProperty(property.name) == null)
                setProperty(property.name, property.value);
        }
    }

    /**
     * Checks the values against the driver's properties: a required property must have a value,
     * and a property with a list of choices must hold one of them (case-insensitive).
     *
     * @param driverProperties The driver's properties.
     * @param errorFactory Makes the exception for a bad value.
     * @exception SQLException when a required property is missing (6010) or a value is not one of
     * its choices (6011).
     */
    public void validate(DriverProperties driverProperties, ExceptionGenerator errorFactory)
            throws SQLException
    {
        DriverPropertyInfo[] all = driverProperties.getAllProperties();
        for (int i = 0; i < all.length; i++)
        {
            DriverPropertyInfo property = all[i];
            if (property == null)
                continue;
            String value = getProperty(property.name);
            if (property.required && (value == null || value.length() == 0))
            {
                throw errorFactory.createException(6010, new String[] { property.name });
            }
            if (value != null && property.choices != null)
            {
                boolean found = false;
                for (int j = 0; j < property.choices.length && !found; j++)
                {
                    found = value.equalsIgnoreCase(property.choices[j]);
                }
                if (!found)
                {
                    throw errorFactory.createException(6011,
                            new String[] { value, property.name });
                }
            }
        }
    }

    /**
     * Returns the values as a plain Properties object, the password included when it is set.
     */
    public Properties asProperties()
    {
        Properties result = new Properties();
        for (Iterator it = values.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)it.next();
            result.setProperty((String)entry.getKey(), (String)entry.getValue());
        }
        if (password != null)
            result.setProperty("password", new String(password));
        return result;
    }
}
