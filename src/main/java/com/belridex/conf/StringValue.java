package com.belridex.conf;

/**
 * A string property.
 */
public class StringValue
    extends Value
{
    private String _value;

    public StringValue (String prop)
    {
        super (prop);
    }

    /**
     * The full value, never an alias.
     */
    public String get ()
    {
        return _value;
    }

    public void set (String value)
    {
        _value = value;
        valueChanged ();
    }

    protected String getInternalString ()
    {
        return _value;
    }

    protected void setInternalString (String str)
    {
        // Value.setString calls this with the string already trimmed and unaliased, so the full
        // value is stored.
        _value = str;
    }
}
