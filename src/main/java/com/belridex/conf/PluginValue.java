package com.belridex.conf;

/**
 * A plugin property: a class name, or an alias for one, with optional
 * bean properties, as in <code>class.Name(Prop1=val1, Prop2=val2)</code>.
 */
public class PluginValue
    extends Value
{
    private String _className;
    private String _props;

    public PluginValue (String prop)
    {
        super (prop);
    }

    public String getClassName ()
    {
        return _className;
    }

    public void setClassName (String className)
    {
        _className = className;
        valueChanged ();
    }

    /**
     * The plugin's properties string, without parentheses.
     */
    public String getProperties ()
    {
        return _props;
    }

    public void setProperties (String props)
    {
        _props = props;
        valueChanged ();
    }

    /**
     * Return the plugin as a string, naming its class by alias.
     */
    public String getString ()
    {
        return Configurations.getPlugin (alias (_className), _props);
    }

    public void setString (String str)
    {
        // Unlike Value.setString, this does not unalias the whole string, since an alias stands
        // only for the class name; setInternalString unaliases just that part.
        setInternalString (str);
        valueChanged ();
    }

    protected String getInternalString ()
    {
        // Keeps the full class name, where getString shows its alias.
        return Configurations.getPlugin (_className, _props);
    }

    protected void setInternalString (String str)
    {
        // Only the class name is trimmed and unaliased; the properties text is stored as parsed.
        _className = unalias (Configurations.getClassName (str));
        _props = Configurations.getProperties (str);
    }

    /**
     * Create and configure an instance of the plugin, or return null if no
     * class is set.
     *
     * @param type the type the instance must have
     */
    public Object instantiate (Class type, Configuration conf)
    {
        return Configurations.newInstance (_className, type, conf, _props);
    }
}
