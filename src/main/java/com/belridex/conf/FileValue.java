package com.belridex.conf;

import java.io.File;

/**
 * A file property.
 */
public class FileValue
    extends Value
{
    private File _value;

    public FileValue (String prop)
    {
        super (prop);
    }

    public File get ()
    {
        return _value;
    }

    public void set (File value)
    {
        _value = value;
        valueChanged ();
    }

    protected String getInternalString ()
    {
        return (_value == null) ? null : _value.getPath ();
    }

    protected void setInternalString (String str)
    {
        // Null or empty text clears the file. getInternalString then returns null rather than an
        // empty path.
        _value = (str == null || str.length () == 0) ? null : new File (str);
    }
}
