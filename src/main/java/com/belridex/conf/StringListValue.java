package com.belridex.conf;

import java.util.ArrayList;
import java.util.List;

/**
 * A property holding a comma-separated list of strings.
 */
public class StringListValue
    extends Value
{
    private String[] _values = new String[0];

    public StringListValue (String prop)
    {
        super (prop);
    }

    /**
     * The list; empty, never null.
     */
    public String[] get ()
    {
        return _values;
    }

    public void set (String[] values)
    {
        // Null becomes an empty array so get never returns null; a given array is kept, not
        // copied.
        _values = (values == null) ? new String[0] : values;
        valueChanged ();
    }

    protected String getInternalString ()
    {
        // An empty list reads as null, not as an empty string; setInternalString turns null back
        // into an empty list.
        if (_values.length == 0)
            return null;
        StringBuffer buf = new StringBuffer ();
        for (int i = 0; i < _values.length; i++)
        {
            if (i > 0)
                buf.append (',');
            buf.append (_values[i]);
        }
        return buf.toString ();
    }

    protected void setInternalString (String str)
    {
        List values = new ArrayList ();
        // Entries are trimmed and blank ones dropped, so " a, ,b " gives {"a", "b"}.
        String[] parts = (str == null) ? new String[0] : str.split (",");
        for (int i = 0; i < parts.length; i++)
            if (parts[i].trim ().length () > 0)
                values.add (parts[i].trim ());
        _values = (String[]) values.toArray (new String[values.size ()]);
    }
}
