package com.belridex.conf;

/**
 * A configuration property: its name, default, aliases and current value,
 * settable as a string. Aliases are pairs of alias and full value in one
 * array; the value is kept in its full form and shown by its alias.
 */
public abstract class Value
{
    private static final String[] EMPTY = new String[0];

    private String _prop;
    private String _def;
    private String[] _aliases = EMPTY;
    private ConfigurationImpl _owner;

    public Value (String prop)
    {
        _prop = prop;
    }

    /**
     * The full property name, such as <code>kodo.LicenseKey</code>.
     */
    public String getProperty ()
    {
        return _prop;
    }

    public void setProperty (String prop)
    {
        _prop = prop;
    }

    /**
     * The default as a string, possibly an alias.
     */
    public String getDefault ()
    {
        return _def;
    }

    public void setDefault (String def)
    {
        _def = def;
    }

    public String[] getAliases ()
    {
        return _aliases;
    }

    /**
     * Set the aliases: alias at even indexes, full value after each.
     */
    public void setAliases (String[] aliases)
    {
        // Null becomes the shared empty array, so the loops below need no null check.
        _aliases = (aliases == null) ? EMPTY : aliases;
    }

    public void addAlias (String alias, String value)
    {
        // Builds a new array two longer instead of writing in place, since the current one may be
        // the shared EMPTY or an array handed to setAliases.
        String[] aliases = new String[_aliases.length + 2];
        System.arraycopy (_aliases, 0, aliases, 0, _aliases.length);
        aliases[_aliases.length] = alias;
        aliases[_aliases.length + 1] = value;
        _aliases = aliases;
    }

    /**
     * Return the alias of the given full value, or the value itself.
     */
    public String alias (String str)
    {
        // Full values sit at odd indexes; the first match wins, and the i + 1 bound skips a
        // trailing alias with no value.
        for (int i = 0; i + 1 < _aliases.length; i += 2)
            if (str == null ? _aliases[i + 1] == null
                : str.equals (_aliases[i + 1]))
                return _aliases[i];
        return str;
    }

    /**
     * Return the full value of the given alias, or the string itself.
     */
    public String unalias (String str)
    {
        // Trimmed before lookup, so " x " matches alias "x", and comes back trimmed when nothing
        // matches.
        if (str != null)
            str = str.trim ();
        for (int i = 0; i + 1 < _aliases.length; i += 2)
            if (_aliases[i].equals (str))
                return _aliases[i + 1];
        return str;
    }

    /**
     * Return the value as a string, by its alias if it has one.
     */
    public String getString ()
    {
        return alias (getInternalString ());
    }

    /**
     * Set the value from a string, which may be an alias.
     */
    public void setString (String str)
    {
        // Unaliased before storing, so the internal form is always the full value.
        setInternalString (unalias (str));
        valueChanged ();
    }

    /**
     * The value in its full string form.
     */
    protected abstract String getInternalString ();

    protected abstract void setInternalString (String str);

    /**
     * Tell the owning configuration that the value changed.
     */
    protected void valueChanged ()
    {
        // A value not yet given an owner notifies no one.
        if (_owner != null)
            _owner.valueChanged (this);
    }

    void setOwner (ConfigurationImpl owner)
    {
        _owner = owner;
    }

    public String toString ()
    {
        return _prop + "=" + getString ();
    }
}
