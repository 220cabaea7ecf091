package com.belridex.conf;

/**
 * A boolean property.
 */
public class BooleanValue
    extends Value
{
    private boolean _value;

    public BooleanValue (String prop)
    {
        super (prop);
    }

    public boolean get ()
    {
        return _value;
    }

    public void set (boolean value)
    {
        _value = value;
        valueChanged ();
    }

    protected String getInternalString ()
    {
        return String.valueOf (_value);
    }

    protected void setInternalString (String str)
    {
        // Any text but "true" in any letter case gives false, null included; no text is rejected.
        _value = str != null && "true".equalsIgnoreCase (str);
    }
}
