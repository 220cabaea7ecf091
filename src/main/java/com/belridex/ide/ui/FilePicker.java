package com.belridex.ide.ui;

import com.belridex.ide.ui.swing.XFileChooser;
import com.belridex.ide.util.SFileFilter;

import java.awt.KeyboardFocusManager;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Static helpers that ask the user for a file to load or save. Each
 * dialog starts in the directory of the last chosen file.
 */
public class FilePicker
{
    /**
     * The directory the next dialog starts in, or null for the default.
     */
    public static File lastDirectory = null;

    public static File loadFile (String title)
    {
        return loadFile (title, null, null);
    }

    /**
     * Ask for an existing file with the given suffix, described by
     * <code>desc</code>; returns null if cancelled.
     */
    public static File loadFile (String title, String desc, String suffix)
    {
        return loadFile (title, desc, suffix, false);
    }

    /**
     * @param allowDirectories whether a directory may be chosen too
     */
    public static File loadFile (String title, String desc, String suffix,
        boolean allowDirectories)
    {
        JFileChooser chooser = newChooser (title, desc, suffix);
        // Otherwise the chooser keeps its default of files only.
        if (allowDirectories)
            chooser.setFileSelectionMode (JFileChooser.FILES_AND_DIRECTORIES);
        // Parented to the active window, which is null when the application has no focused window.
        if (chooser.showOpenDialog (KeyboardFocusManager
            .getCurrentKeyboardFocusManager ().getActiveWindow ())
            != JFileChooser.APPROVE_OPTION)
            return null;
        return chosen (chooser);
    }

    /**
     * Ask for a file to save to; the suffix is appended to a name that
     * lacks it. Returns null if cancelled.
     */
    public static File saveFile (String title, String desc, String suffix)
    {
        JFileChooser chooser = newChooser (title, desc, suffix);
        if (chooser.showSaveDialog (KeyboardFocusManager
            .getCurrentKeyboardFocusManager ().getActiveWindow ())
            != JFileChooser.APPROVE_OPTION)
            return null;
        File file = chosen (chooser);
        // Only the name is lowercased, so the suffix must be lowercase to match: "out" with ".xml"
        // gives "out.xml", and "OUT.XML" is kept.
        if (suffix != null && suffix.length () > 0
            && !file.getName ().toLowerCase ().endsWith (suffix))
            file = new File (file.getPath () + suffix);
        return file;
    }

    private static JFileChooser newChooser (String title, String desc,
        String suffix)
    {
        JFileChooser chooser = new XFileChooser (lastDirectory);
        chooser.setDialogTitle (title);
        // Without a suffix no filter is set and all files are listed.
        if (suffix != null && suffix.length () > 0)
            chooser.setFileFilter (new SFileFilter (suffix, desc));
        return chooser;
    }

    private static File chosen (JFileChooser chooser)
    {
        File file = chooser.getSelectedFile ();
        // A chosen directory is itself the next start; for a file, its parent is.
        lastDirectory = file.isDirectory () ? file : file.getParentFile ();
        return file;
    }
}
