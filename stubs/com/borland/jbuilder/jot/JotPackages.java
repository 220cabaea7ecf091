// Stand-in of the JBuilder OpenTools API (host IDE, not served): the parsed Java files of a project.
package com.borland.jbuilder.jot;

import com.borland.primetime.vfs.Url;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class JotPackages
{
    private final Map _files = new HashMap ();

    public JotSourceFile getSourceFile (Url url)
    {
        JotSourceFile file = (JotSourceFile) _files.get (url);
        if (file == null)
        {
            file = new JotSourceFile (url.getFileObject ());
            _files.put (url, file);
        }
        return file;
    }

    /**
     * Read the file again from disk.
     */
    public void checkReread (JotSourceFile file)
    {
        try
        {
            file.read ();
        }
        catch (IOException ioe)
        {
            throw new IllegalStateException (ioe.toString (), ioe);
        }
    }
}
