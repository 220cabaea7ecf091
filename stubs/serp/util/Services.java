// Small working stand-in for the serp.util.Services utility (not served in any
// available serp version): reads META-INF/services entries.
package serp.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Service provider lookup.
 */
public class Services
{
    /**
     * Return the class names listed in
     * <code>META-INF/services/&lt;interface name&gt;</code> resources.
     */
    public static String[] getImplementors (Class intf)
    {
        Set names = new LinkedHashSet ();
        ClassLoader loader = Thread.currentThread ().getContextClassLoader ();
        if (loader == null)
            loader = Services.class.getClassLoader ();
        try
        {
            Enumeration urls = loader.getResources ("META-INF/services/"
                + intf.getName ());
            while (urls.hasMoreElements ())
            {
                BufferedReader in = new BufferedReader (new InputStreamReader
                    (((URL) urls.nextElement ()).openStream (), "UTF-8"));
                for (String line; (line = in.readLine ()) != null;)
                {
                    int hash = line.indexOf ('#');
                    if (hash != -1)
                        line = line.substring (0, hash);
                    if (line.trim ().length () > 0)
                        names.add (line.trim ());
                }
                in.close ();
            }
        }
        catch (IOException ioe)
        {
        }
        return (String[]) names.toArray (new String[names.size ()]);
    }
}
