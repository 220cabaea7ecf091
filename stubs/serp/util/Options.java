// Small working stand-in for the serp.util.Options utility (not served in any
// available serp version): command line flags as typed properties.
package serp.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Command line options. Each <code>-flag value</code> pair becomes a
 * property named <code>flag</code>; a flag followed by another flag or by
 * nothing gets the value <code>true</code>.
 */
public class Options
    extends TypedProperties
{
    /**
     * Parse the given arguments into this instance, returning the
     * arguments that are not flags or flag values.
     */
    public String[] setFromCmdLine (String[] args)
    {
        List rest = new ArrayList ();
        for (int i = 0; args != null && i < args.length; i++)
        {
            if (!args[i].startsWith ("-") || args[i].length () == 1)
            {
                rest.add (args[i]);
                continue;
            }
            String key = args[i].substring (1);
            String val = "true";
            if (i + 1 < args.length && !args[i + 1].startsWith ("-"))
                val = args[++i];
            String old = getProperty (key);
            setProperty (key, (old == null) ? val : old + "," + val);
        }
        return (String[]) rest.toArray (new String[rest.size ()]);
    }

    /**
     * Return the value of the key or its alternate, or the default.
     */
    public String getProperty (String key, String alt, String def)
    {
        String val = getProperty (key);
        if (val == null)
            val = getProperty (alt);
        return (val == null) ? def : val;
    }

    public String removeProperty (String key, String alt, String def)
    {
        String val = removeProperty (key);
        String altVal = removeProperty (alt);
        if (val == null)
            val = altVal;
        return (val == null) ? def : val;
    }

    public boolean removeBooleanProperty (String key, String alt,
        boolean def)
    {
        String val = removeProperty (key, alt, null);
        return (val == null) ? def : "true".equalsIgnoreCase (val.trim ());
    }
}
