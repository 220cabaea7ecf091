// Stand-in of the JBuilder OpenTools API (host IDE, not served): a location in the virtual file system; here always a local file.
package com.borland.primetime.vfs;

import java.io.File;

public class Url
{
    private final File _file;

    public Url (File file)
    {
        _file = file.getAbsoluteFile ();
    }

    public File getFileObject ()
    {
        return _file;
    }

    public Url getRelativeUrl (String path)
    {
        return new Url (new File (_file, path));
    }

    public boolean equals (Object other)
    {
        return other instanceof Url && _file.equals (((Url) other)._file);
    }

    public int hashCode ()
    {
        return _file.hashCode ();
    }

    public String toString ()
    {
        return _file.toString ();
    }
}
