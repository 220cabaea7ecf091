package com.belridex.ide.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import serp.util.Localizer;

/**
 * An extension of the FileFilter interface that uses simple matching
 * to determine if a file can be shown.
 */
public class SFileFilter extends FileFilter
{
    private final String _ext;
    private final String _desc;
    /**
     * Directories are accepted by default so the user can navigate a file chooser.
     */
    private boolean _dir = true;

    /**
     * Create a new filter from the extension and description stored
     * under the given key.
     *
     * @param loc the localizer to retrieve per-extension properties from
     * @param key the key prefix of the extension and description
     */
    public SFileFilter (Localizer loc, String key)
    {
        // Reads key-extension and key-desc; loc.get is used for both, so both must be defined.
        this(loc.get(new StringBuffer()
            .append(key)
            .append("-extension")
            .toString()),
            loc.get(new StringBuffer()
            .append(key)
            .append("-desc")
            .toString()));
    }

    /**
     * Create a new filter from the given file extension and
     * description.
     *
     * @param ext the extension to screen for
     * @param description the description to show to the user
     */
    public SFileFilter (String ext, String description)
    {
        // A leading dot is added, so "xml" and ".xml" give the same filter; ext must not be null.
        if (!ext.startsWith("."))
            ext = new StringBuffer().append(".").append(ext).toString();

        _ext = ext;
        _desc = description;
    }

    /**
     * Returns true if this filter will accept directories.
     */
    public boolean getAcceptsDir ()
    {
        return _dir;
    }

    /**
     * Set true if this filter will accept directories.
     */
    public void setAcceptsDir (boolean accept)
    {
        _dir = accept;
    }

    /**
     * Return a strict match to the given extension.
     */
    public boolean accept (File f)
    {
        if (_dir && f != null && f.isDirectory())
            return true;

        // The file name is lowercased but the extension is not, so an extension with capitals
        // never matches.
        return (f != null) ? f.getName().toLowerCase().endsWith(_ext) : false;
    }

    /**
     * Return the description associated with this filter.
     */
    public String getDescription ()
    {
        return _desc;
    }

    /**
     * Return a FileFilter for the given key.
     *
     * @param loc the localizer to retrieve per-extension properties
     * from
     * @param key the key prefix of the extension and description
     */
    public static FileFilter getFileFilter (Localizer loc, String key)
    {
        return new SFileFilter (loc, key);
    }

    /**
     * Return a FileFilter for the given extension.
     *
     * @param ext the extension to accept files for
     * @param desc the description to show to the user
     */
    public static FileFilter getFileFilter (String ext, String desc)
    {
        return new SFileFilter (ext, desc);
    }
}
