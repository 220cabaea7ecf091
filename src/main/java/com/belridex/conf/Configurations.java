package com.belridex.conf;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import serp.util.Localizer;
import serp.util.Options;

/**
 * Helpers for plugin strings of the form
 * <code>class.Name(Prop1=val1, Prop2=val2)</code>: parsing them, creating
 * and configuring their instances, and filling configurations.
 */
public class Configurations
{
    private static final Localizer _loc = Localizer.forPackage
        (Configurations.class);

    /**
     * Return the class part of a plugin string, or null if it has none.
     */
    public static String getClassName (String plugin)
    {
        if (plugin == null)
            return null;
        // Only text before the first '(' counts: "a.B(x=1)" gives "a.B", and "(x=1)" gives null.
        int paren = plugin.indexOf ('(');
        String cls = (paren == -1) ? plugin : plugin.substring (0, paren);
        cls = cls.trim ();
        return (cls.length () == 0) ? null : cls;
    }

    /**
     * Return the properties part of a plugin string, without parentheses,
     * or null if it has none.
     */
    public static String getProperties (String plugin)
    {
        if (plugin == null)
            return null;
        int open = plugin.indexOf ('(');
        if (open == -1)
            return null;
        // With no ')' after the '(', the rest of the string is used: "a.B(x=1" gives "x=1".
        int close = plugin.lastIndexOf (')');
        if (close < open)
            close = plugin.length ();
        String props = plugin.substring (open + 1, close).trim ();
        return (props.length () == 0) ? null : props;
    }

    /**
     * Join a class name and a properties string into a plugin string.
     */
    public static String getPlugin (String cls, String props)
    {
        // Blank properties drop the parentheses. A null class with properties gives "(x=1)".
        if (props == null || props.trim ().length () == 0)
            return cls;
        return ((cls == null) ? "" : cls) + "(" + props + ")";
    }

    /**
     * Split a comma-separated list of plugin strings, keeping the commas
     * inside parentheses.
     */
    public static String[] splitPlugins (String str)
    {
        List plugins = new ArrayList ();
        if (str != null)
        {
            int depth = 0;
            int start = 0;
            // Runs one step past the end and treats that position as a comma, so the last plugin
            // is flushed.
            for (int i = 0; i <= str.length (); i++)
            {
                char c = (i == str.length ()) ? ',' : str.charAt (i);
                if (c == '(')
                    depth++;
                else if (c == ')')
                    depth--;
                else if (c == ',' && depth <= 0)
                {
                    String plugin = str.substring (start, i).trim ();
                    if (plugin.length () > 0)
                        plugins.add (plugin);
                    start = i + 1;
                }
            }
        }
        return (String[]) plugins.toArray (new String[plugins.size ()]);
    }

    /**
     * Parse a properties string <code>a=b, c="d, e"</code> into options.
     */
    public static Options parseProperties (String props)
    {
        Options opts = new Options ();
        if (props == null)
            return opts;
        List parts = new ArrayList ();
        StringBuffer part = new StringBuffer ();
        boolean quoted = false;
        for (int i = 0; i < props.length (); i++)
        {
            char c = props.charAt (i);
            // Quotes are removed and only protect commas: a=b, c="d, e" gives a=b and c=d, e. An
            // unclosed quote keeps the rest as one part.
            if (c == '"')
                quoted = !quoted;
            else if (c == ',' && !quoted)
            {
                parts.add (part.toString ());
                part.setLength (0);
            }
            else
                part.append (c);
        }
        // The text after the last comma is added here.
        parts.add (part.toString ());

        for (Iterator itr = parts.iterator (); itr.hasNext ();)
        {
            String prop = ((String) itr.next ()).trim ();
            // Parts left empty by ",," or a trailing comma are skipped.
            if (prop.length () == 0)
                continue;
            // Splits at the first '=', so a value may itself contain '='. A part without '='
            // rejects the whole string.
            int eq = prop.indexOf ('=');
            if (eq == -1)
                throw new IllegalArgumentException (_loc.get ("bad-props",
                    props));
            opts.setProperty (prop.substring (0, eq).trim (),
                prop.substring (eq + 1).trim ());
        }
        return opts;
    }

    /**
     * Create an instance of the named class with the given loader, or
     * return null if no class is named.
     */
    public static Object createInstance (String cls, ClassLoader loader)
    {
        if (cls == null)
            return null;
        try
        {
            // Initializes the class and needs a public no-argument constructor. Any failure
            // becomes IllegalArgumentException.
            return Class.forName (cls, true, loader).newInstance ();
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException (_loc.get ("bad-class", cls,
                e.toString ()), e);
        }
    }

    /**
     * Create an instance of the given plugin class, check its type and
     * configure it; null if no class is named.
     */
    public static Object newInstance (String cls, Class type,
        Configuration conf, String props)
    {
        if (cls == null)
            return null;
        Object obj;
        try
        {
            // Types loaded by the bootstrap loader report a null loader, so this class's loader is
            // used for them.
            ClassLoader loader = (type.getClassLoader () == null)
                ? Configurations.class.getClassLoader ()
                : type.getClassLoader ();
            Class c;
            try
            {
                c = Class.forName (cls, true, loader);
            }
            catch (ClassNotFoundException cnfe)
            {
                // The context loader is tried only when the type's loader cannot find the class.
                c = Class.forName (cls, true,
                    Thread.currentThread ().getContextClassLoader ());
            }
            obj = c.newInstance ();
        }
        catch (Throwable t)
        {
            // Catching Throwable also wraps linkage and initializer errors raised while loading
            // the class.
            throw configurationException (conf, _loc.get ("bad-class", cls,
                t.toString ()), t);
        }
        // The type is checked only after construction; a mismatched instance is discarded.
        if (!type.isInstance (obj))
            throw configurationException (conf, _loc.get ("bad-type", cls,
                type.getName ()), null);
        configureInstance (obj, conf, props);
        return obj;
    }

    public static void configureInstance (Object obj, Configuration conf,
        String props)
    {
        configureInstance (obj, conf, props, null);
    }

    /**
     * Configure the given object: give a {@link Configurable} its
     * configuration and set each property of the properties string through
     * the object's bean setter.
     *
     * @param name the name of the configuration property for messages
     */
    public static void configureInstance (Object obj, Configuration conf,
        String props, String name)
    {
        if (obj == null)
            return;
        Configurable configurable = (obj instanceof Configurable)
            ? (Configurable) obj : null;
        if (configurable != null)
        {
            // This order follows the Configurable contract: configuration, start, each setter,
            // end.
            configurable.setConfiguration (conf);
            configurable.startConfiguration ();
        }
        Options opts = parseProperties (props);
        for (Iterator itr = opts.keySet ().iterator (); itr.hasNext ();)
        {
            String key = (String) itr.next ();
            setProperty (obj, key, opts.getProperty (key), conf,
                (name == null) ? obj.getClass ().getName () : name);
        }
        if (configurable != null)
            configurable.endConfiguration ();
    }

    private static void setProperty (Object obj, String key, String val,
        Configuration conf, String name)
    {
        Method setter = null;
        try
        {
            BeanInfo info = Introspector.getBeanInfo (obj.getClass ());
            PropertyDescriptor[] pds = info.getPropertyDescriptors ();
            // Bean properties come first, matched ignoring case, and the first match wins. After
            // that comes any matching one-argument set method, then a public field.
            for (int i = 0; setter == null && i < pds.length; i++)
                if (pds[i].getName ().equalsIgnoreCase (key)
                    && pds[i].getWriteMethod () != null)
                    setter = pds[i].getWriteMethod ();
            if (setter == null)
                setter = findSetter (obj.getClass (), key);
        }
        catch (IntrospectionException ie)
        {
            setter = findSetter (obj.getClass (), key);
        }
        Field field = (setter == null) ? findField (obj.getClass (), key)
            : null;
        if (setter == null && field == null)
            throw configurationException (conf, _loc.get ("bad-prop", key,
                name), null);
        try
        {
            if (setter != null)
                setter.invoke (obj, new Object[] {
                    convert (val, setter.getParameterTypes ()[0]) });
            else
                field.set (obj, convert (val, field.getType ()));
        }
        catch (InvocationTargetException ite)
        {
            // Unwrapped, so the cause is the exception the setter itself threw.
            throw configurationException (conf, _loc.get ("bad-prop-val",
                key, val, name), ite.getTargetException ());
        }
        catch (Exception e)
        {
            throw configurationException (conf, _loc.get ("bad-prop-val",
                key, val, name), e);
        }
    }

    /**
     * Find a one-argument setter whose property matches the key.
     */
    private static Method findSetter (Class cls, String key)
    {
        Method[] methods = cls.getMethods ();
        for (int i = 0; i < methods.length; i++)
            if (methods[i].getName ().equalsIgnoreCase ("set" + key)
                && methods[i].getParameterTypes ().length == 1
                && isConvertible (methods[i].getParameterTypes ()[0]))
                return methods[i];
        return null;
    }

    /**
     * Find a public, non-final field whose name matches the key.
     */
    private static Field findField (Class cls, String key)
    {
        Field[] fields = cls.getFields ();
        for (int i = 0; i < fields.length; i++)
            if (fields[i].getName ().equalsIgnoreCase (key)
                && !Modifier.isFinal (fields[i].getModifiers ())
                && !Modifier.isStatic (fields[i].getModifiers ())
                && isConvertible (fields[i].getType ()))
                return fields[i];
        return null;
    }

    private static boolean isConvertible (Class type)
    {
        return type.isPrimitive () || type == String.class
            || type == File.class || Number.class.isAssignableFrom (type)
            || type == Boolean.class;
    }

    /**
     * Convert a string to the given setter parameter type.
     */
    private static Object convert (String val, Class type)
    {
        // Object parameters get the raw string.
        if (type == String.class || type == Object.class)
            return val;
        if (type == boolean.class || type == Boolean.class)
            return Boolean.valueOf (val);
        if (type == int.class || type == Integer.class)
            return Integer.valueOf (val);
        if (type == long.class || type == Long.class)
            return Long.valueOf (val);
        if (type == short.class || type == Short.class)
            return Short.valueOf (val);
        if (type == double.class || type == Double.class)
            return Double.valueOf (val);
        if (type == float.class || type == Float.class)
            return Float.valueOf (val);
        if (type == byte.class || type == Byte.class)
            return Byte.valueOf (val);
        // Only the first character is used.
        if (type == char.class || type == Character.class)
            return new Character (val.charAt (0));
        if (type == File.class)
            return new File (val);
        throw new IllegalArgumentException (type.getName ());
    }

    private static RuntimeException configurationException
        (Configuration conf, String msg, Throwable nested)
    {
        // Uses the configuration's own exception type when it has one.
        if (conf instanceof ConfigurationImpl)
            return ((ConfigurationImpl) conf).getConfigurationException
                (msg, nested);
        return new IllegalArgumentException (msg, nested);
    }

    /**
     * Fill the configuration from command line options: the properties
     * file named by <code>-properties</code> or <code>-p</code> (or else a
     * <code>kodo.properties</code> resource, if any), then each option that
     * names a value, by full or short property name. Other options are
     * left alone.
     */
    public static void populateConfiguration (Configuration conf,
        Options opts)
    {
        String file = opts.getProperty ("properties", "p", null);
        try
        {
            InputStream in = null;
            if (file != null)
                in = new FileInputStream (getFile (file, null));
            else
            {
                ClassLoader loader = Thread.currentThread ().
                    getContextClassLoader ();
                if (loader != null)
                    in = loader.getResourceAsStream ("kodo.properties");
            }
            if (in != null)
            {
                Properties props = new Properties ();
                try
                {
                    props.load (in);
                }
                finally
                {
                    // Closed even if loading fails.
                    in.close ();
                }
                // Loaded before the options below, so command line values override the file.
                conf.fromProperties (props);
            }
        }
        catch (IOException ioe)
        {
            // The message names the file option, which is null when the resource was read.
            throw configurationException (conf, _loc.get ("bad-file", file),
                ioe);
        }

        Value[] values = conf.getValues ();
        for (Iterator itr = opts.keySet ().iterator (); itr.hasNext ();)
        {
            String key = (String) itr.next ();
            for (int i = 0; i < values.length; i++)
            {
                String prop = values[i].getProperty ();
                String name = prop.substring (prop.lastIndexOf ('.') + 1);
                // The full name must match exactly, while the short name ignores case. Only the
                // first matching value is set.
                if (prop.equals (key) || name.equalsIgnoreCase (key))
                {
                    values[i].setString (opts.getProperty (key));
                    break;
                }
            }
        }
    }

    /**
     * Return the file of the given name: the file itself if it exists, else
     * a file resource of that name found with the loader, else the name as
     * a file.
     */
    public static File getFile (String name, ClassLoader loader)
    {
        File file = new File (name);
        // An existing path wins over the class path.
        if (file.exists ())
            return file;
        if (loader == null)
            loader = Thread.currentThread ().getContextClassLoader ();
        URL url = (loader == null) ? null : loader.getResource (name);
        // Only file URLs can become a File. Other resources, such as jar entries, fall back to the
        // plain name.
        if (url != null && "file".equals (url.getProtocol ()))
        {
            try
            {
                return new File (url.toURI ());
            }
            catch (Exception e)
            {
            }
        }
        // Returned even if it does not exist, so opening it raises FileNotFoundException.
        return file;
    }

    /**
     * Look up the given JNDI name.
     */
    public static Object lookup (String name)
    {
        try
        {
            InitialContext ctx = new InitialContext ();
            try
            {
                return ctx.lookup (name);
            }
            finally
            {
                // Closed even when the lookup fails.
                ctx.close ();
            }
        }
        catch (NamingException ne)
        {
            throw new IllegalArgumentException (_loc.get ("bad-jndi", name,
                ne.toString ()), ne);
        }
    }
}
