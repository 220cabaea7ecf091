// Small working stand-in for the serp.util.Localizer utility (not served in any
// available serp version): messages from localizer.properties in a class's package.
package serp.util;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;

/**
 * Localized messages of one package, read from the resource
 * <code>localizer.properties</code> in that package.
 */
public class Localizer
{
    private static final Map _cache = new HashMap ();

    private final String _resource;
    private final Properties _messages;

    private Localizer (String resource, Properties messages)
    {
        _resource = resource;
        _messages = messages;
    }

    /**
     * Return the localizer for the package of the given class.
     */
    public static synchronized Localizer forPackage (Class cls)
    {
        String pkg = cls.getName ();
        int dot = pkg.lastIndexOf ('.');
        pkg = (dot == -1) ? "" : pkg.substring (0, dot);
        Localizer loc = (Localizer) _cache.get (pkg);
        if (loc != null)
            return loc;

        String resource = (pkg.length () == 0) ? "localizer.properties"
            : pkg.replace ('.', '/') + "/localizer.properties";
        Properties messages = new Properties ();
        ClassLoader loader = cls.getClassLoader ();
        InputStream in = (loader == null)
            ? ClassLoader.getSystemResourceAsStream (resource)
            : loader.getResourceAsStream (resource);
        if (in != null)
        {
            try
            {
                messages.load (in);
                in.close ();
            }
            catch (IOException ioe)
            {
                throw new MissingResourceException (ioe.toString (),
                    cls.getName (), resource);
            }
        }
        loc = new Localizer (resource, messages);
        _cache.put (pkg, loc);
        return loc;
    }

    /**
     * Return the message for the given key formatted with the given
     * arguments, or the key itself if there is no such message.
     */
    public String get (String key, Object... args)
    {
        String msg = _messages.getProperty (key);
        if (msg == null)
            return key;
        return format (msg, args);
    }

    /**
     * Like {@link #get}, but throws {@link MissingResourceException} if
     * there is no message for the key.
     */
    public String getFatal (String key, Object... args)
    {
        String msg = _messages.getProperty (key);
        if (msg == null)
            throw new MissingResourceException (key, _resource, key);
        return format (msg, args);
    }

    private static String format (String msg, Object[] args)
    {
        if (args == null || args.length == 0)
            return msg;
        return MessageFormat.format (msg, args);
    }
}
