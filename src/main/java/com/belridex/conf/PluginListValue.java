package com.belridex.conf;

import java.lang.reflect.Array;

/**
 * A comma-separated list of plugins, each a class name or alias with
 * optional properties in parentheses.
 */
public class PluginListValue
    extends Value
{
    /**
     * One entry per plugin, matched by index; a properties entry is null when that plugin has
     * none.
     */
    private String[] _classNames = new String[0];
    private String[] _props = new String[0];

    public PluginListValue (String prop)
    {
        super (prop);
    }

    public String[] getClassNames ()
    {
        return _classNames;
    }

    /**
     * The properties string of each plugin, in the order of the classes.
     */
    public String[] getProperties ()
    {
        return _props;
    }

    public void setProperties (String[] props)
    {
        _props = (props == null) ? new String[0] : props;
        valueChanged ();
    }

    public String getString ()
    {
        // Shows aliases where they exist, while getInternalString shows full class names.
        return toString (true);
    }

    public void setString (String str)
    {
        setInternalString (str);
        valueChanged ();
    }

    protected String getInternalString ()
    {
        return toString (false);
    }

    protected void setInternalString (String str)
    {
        // A null or blank string gives empty arrays, not null.
        String[] plugins = Configurations.splitPlugins (str);
        _classNames = new String[plugins.length];
        _props = new String[plugins.length];
        for (int i = 0; i < plugins.length; i++)
        {
            // Names are stored after unalias, so aliases are resolved at parse time.
            _classNames[i] = unalias (Configurations.getClassName (plugins[i]));
            _props[i] = Configurations.getProperties (plugins[i]);
        }
    }

    private String toString (boolean aliased)
    {
        // An empty list is null, not "".
        if (_classNames.length == 0)
            return null;
        StringBuffer buf = new StringBuffer ();
        for (int i = 0; i < _classNames.length; i++)
        {
            if (i > 0)
                buf.append (", ");
            String cls = aliased ? alias (_classNames[i]) : _classNames[i];
            // setProperties may supply fewer entries than there are classes. A missing entry means
            // no properties.
            buf.append (Configurations.getPlugin (cls,
                (i < _props.length) ? _props[i] : null));
        }
        return buf.toString ();
    }

    /**
     * Create and configure an instance of each plugin, returning an array
     * of the given element type; plugins without a class give null.
     */
    public Object instantiate (Class type, Configuration conf)
    {
        // An array of the given element type. newInstance rejects any plugin that is not an
        // instance of that type.
        Object array = Array.newInstance (type, _classNames.length);
        for (int i = 0; i < _classNames.length; i++)
            Array.set (array, i, Configurations.newInstance (_classNames[i],
                type, conf, (i < _props.length) ? _props[i] : null));
        return array;
    }
}
