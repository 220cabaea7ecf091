// Stand-in of the JBuilder OpenTools API (host IDE, not served): a node for a file, of the class registered for its extension.
package com.borland.primetime.node;

import com.borland.primetime.vfs.Buffer;
import com.borland.primetime.vfs.InvalidUrlException;
import com.borland.primetime.vfs.Url;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

public class FileNode
    extends Node
{
    private static final Map _classes = new HashMap ();

    private final Buffer _buffer = new Buffer ();
    private Url _url;

    public FileNode (Project project, Node parent, Url url)
        throws DuplicateNodeException
    {
        super (project, parent);
        project.putNode (this, null, url);
        _url = url;
    }

    /**
     * Files with the given extension get nodes of the given class.
     */
    public static void registerFileNodeClass (String ext, String description,
        Class cls, Icon icon)
    {
        _classes.put (ext, cls);
    }

    static FileNode newNode (Project project, Url url)
    {
        String name = url.getFileObject ().getName ();
        Class cls = (Class) _classes.get (name.substring
            (name.lastIndexOf ('.') + 1));
        try
        {
            if (cls == null)
                return new FileNode (project, null, url);
            return (FileNode) cls.getConstructor (Project.class, Node.class,
                Url.class).newInstance (project, null, url);
        }
        catch (Exception e)
        {
            throw new IllegalStateException (e.toString (), e);
        }
    }

    public Url getUrl ()
    {
        return _url;
    }

    public Buffer getBuffer ()
    {
        return _buffer;
    }

    public OutputStream getOutputStream ()
        throws IOException
    {
        File file = _url.getFileObject ();
        file.getParentFile ().mkdirs ();
        return new FileOutputStream (file);
    }

    /**
     * Save the buffer; the plug-in writes its files itself, so this only
     * marks the buffer saved.
     */
    public void save ()
        throws InvalidUrlException, IOException
    {
        _buffer.setModified (false);
    }

    /**
     * Copy the file to the given place, which the node then stands for.
     */
    public void saveAs (Url url)
        throws InvalidUrlException, IOException, DuplicateNodeException
    {
        getProject ().putNode (this, _url, url);
        url.getFileObject ().getParentFile ().mkdirs ();
        Files.copy (_url.getFileObject ().toPath (),
            url.getFileObject ().toPath (),
            StandardCopyOption.REPLACE_EXISTING);
        _url = url;
        save ();
    }
}
