package adobe.jdbc.sqlserverbase;

import java.sql.DriverPropertyInfo;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Properties;

/**
 * Table of DriverPropertyInfo entries keyed by upper-cased name, so every lookup and update is
 * case-insensitive.
 */
public class DriverProperties
{
    private static String footprint="$Revision: #1 $";

    /** table containing all the properties */
    private Hashtable properties;

    /**
     * Constructs a driver properties object.
     */
    public DriverProperties()
    {
        this.properties = new Hashtable();
    }

    /**
     * Returns the number of properties.
     *
     * @return The number of properties.
     */
    public int size()
    {
        return properties.size();
    }

    /**
     * Adds a single property to the table.
     *
     * @param name The name of the property.  This key is case-insensitive.
     * @param description The description of the property.
     * @param defaultValue The default value of the property.
     * @param choices The possible values of the property.  This value can be
     * <b>null</b>.
     * @param required <b>true</b> if the property is required; <b>false</b>
     * otherwise.
     */
    public void addProperty(String name, String description,
            String defaultValue, String[] choices, boolean required)
    {
        // create the property object
        DriverPropertyInfo property = new DriverPropertyInfo(name,
                defaultValue);
        property.description = description;
        property.choices = choices;
        property.required = required;

        // put the property into the table (upper case because it is a
        // case insensitive table)
        name = name.toUpperCase();
        // A NullPointerException from the put is swallowed, so the property is just not stored.
        try
        {
            // An existing entry with the same upper-cased name is replaced; "user" and "USER"
            // share one entry.
            properties.put(name, property);
        }
        catch (NullPointerException e)
        {
        }
    }

    /**
     * Gets a property from the table.
     *
     * @param name The name (case-insensitive) of the property.
     * @return A driver property information object.
     */
    public DriverPropertyInfo getProperty(String name)
    {
        // Must upper-case like addProperty or mixed-case names would never match.
        return (DriverPropertyInfo)properties.get(name.toUpperCase());
    }

    /**
     * Gets a property from the table.
     *
     * @param index The position of the property in the table's key
     * enumeration.
     * @return A driver property information object, or <b>null</b> if the
     * index is out of range.
     */
    public DriverPropertyInfo getPropertyAt(int index)
    {
        DriverPropertyInfo property = null;
        String name = null;

        // get the key value at the specified index
        Enumeration elements = properties.keys();
        try
        {
            // Hashtable key order is not insertion order and may shift after a put, so an index
            // holds only while the table is unchanged. A negative index leaves name null, and
            // getProperty then throws NullPointerException.
            for (int i = 0; i < index + 1; i++)
            {
                name = (String)elements.nextElement();
            }

            // get the property with that key value
            property = getProperty(name);

        }
        catch (NoSuchElementException e)
        {
        }

        // Null when the index reaches past the last key.
        return property;
    }

    /**
     * Iterates through every property in the table and adds it to an
     * array.
     *
     * @return An array of all the properties.
     */
    public DriverPropertyInfo[] getAllProperties()
    {
        // get the size of the table
        int length = properties.size();

        // create a property info array
        DriverPropertyInfo[] allProperties = new DriverPropertyInfo[length];

        // iterate through each of the properties and add them to the array
        for (int i = 0; i < length; i++)
        {
            // Each call restarts the key enumeration, so filling n entries takes about n²/2 steps.
            allProperties[i] = getPropertyAt(i);
        }

        return allProperties;
    }

    /**
     * Load the properties from the specified properties object.
     *
     * @param props Contains the new values for the properties.
     */
    public void loadProperties(Properties props)
    {
        // if the properties object is not defined then return
        if (props == null)
            return;

        Enumeration elements = props.keys();
        for (int i = 0; i < props.size(); i++)
        {
            // Every key must be a String or the cast throws ClassCastException.
            String key = (String)elements.nextElement();
            String value = props.getProperty(key);

            // get the property with that name from the table
            DriverPropertyInfo property =
                (DriverPropertyInfo)properties.get(key.toUpperCase());

            // Null or empty values are ignored: known names keep their value, and unknown names
            // are added only with a non-empty value, as optional entries with an empty description
            // and no choices.
            if (property != null)
            {
                // if the value is a valid value
                if (value != null && value.length() > 0)
                {
                    // then load the new value
                    property.value = value;
                }
            }
            else
            // otherwise this property is not previously defined
            {
                // if the value is a valid value
                if (value != null && value.length() > 0)
                {
                    // then add a new property
                    addProperty(key, "", value, null, false);
                }
            }
        }
    }

} // class DriverProperties
