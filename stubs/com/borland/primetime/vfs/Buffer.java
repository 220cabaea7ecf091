// Stand-in of the JBuilder OpenTools API (host IDE, not served): the editor buffer of a file.
package com.borland.primetime.vfs;

public class Buffer
{
    private boolean _modified;

    public void setModified (boolean modified)
    {
        _modified = modified;
    }
}
