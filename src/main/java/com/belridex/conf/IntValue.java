package com.belridex.conf;

/**
 * An int property; aliases map names to numbers.
 */
public class IntValue
    extends Value
{
    private int _value;

    public IntValue (String prop)
    {
        super (prop);
    }

    public int get ()
    {
        return _value;
    }

    public void set (int value)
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
        // Null or empty text means 0. Other non-numeric text throws NumberFormatException before
        // the old value is replaced.
        _value = (str == null || str.length () == 0) ? 0
            : Integer.parseInt (str);
    }
}
