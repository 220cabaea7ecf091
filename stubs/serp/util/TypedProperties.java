// Small working stand-in for the serp.util.TypedProperties utility (not served in
// any available serp version): Properties with typed getters and setters.
package serp.util;

import java.util.Properties;

/**
 * Properties with typed access to their values.
 */
public class TypedProperties
    extends Properties
{
    public TypedProperties ()
    {
    }

    /**
     * Use the given properties as defaults.
     */
    public TypedProperties (Properties defaults)
    {
        super (defaults);
    }

    public boolean getBooleanProperty (String key)
    {
        return getBooleanProperty (key, false);
    }

    public boolean getBooleanProperty (String key, boolean def)
    {
        String val = getProperty (key);
        return (val == null) ? def : "true".equalsIgnoreCase (val.trim ());
    }

    public int getIntProperty (String key)
    {
        return getIntProperty (key, 0);
    }

    /**
     * Return the int value of the key, or the default if it is unset.
     */
    public int getIntProperty (String key, int def)
    {
        String val = getProperty (key);
        return (val == null) ? def : Integer.parseInt (val.trim ());
    }

    /**
     * Set the key's value; a null value removes the key.
     */
    public Object setProperty (String key, String value)
    {
        if (value == null)
            return remove (key);
        return super.setProperty (key, value);
    }

    public Object setProperty (String key, int value)
    {
        return setProperty (key, String.valueOf (value));
    }

    public Object setProperty (String key, boolean value)
    {
        return setProperty (key, String.valueOf (value));
    }

    /**
     * Remove the key, returning its old value.
     */
    public String removeProperty (String key)
    {
        Object val = remove (key);
        return (val == null) ? null : val.toString ();
    }
}
