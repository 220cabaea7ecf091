/*
 * Shows files as a selectable tree. PathPickerModel makes the given root files the children of the
 * model root and asks a FileSystemView for the contents of each file below them. It uses a
 * JFileChooser for leaf tests, icons and names, and decides selectability from a directory flag
 * and a set of name suffixes. PathPicker turns string or File paths into model selections and tree
 * paths, expanding and scrolling so each is shown. main runs these together as a standalone
 * dialog.
 */
package com.belridex.ide.ui;

import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.TreePath;

public class PathPicker
    extends TreePicker
{
    public PathPicker(PathPickerModel model)
    {
        super(model);
    }

    /**
     * Select the file paths in the list.
     */
    public void setSelectedPaths(String[] paths)
    {
        // Paths are made absolute first so each file's parent chain reaches a filesystem root.
        setSelectedPaths(stringsToFiles(paths));
    }

    public void setSelectedPaths(File[] paths)
    {
        TreePickerModel model = getTreePickerModel ();
        // Earlier selections are dropped, so the given list replaces them rather than adding to
        // them.
        model.clearSelectedObjects();
        for (int i = 0; i < paths.length; i++)
            model.setSelected(paths[i], true);

        // Runs after every file is marked in the model; each setSelectionPath replaces the tree
        // selection, so the last path ends up selected in the tree.
        for (int i = 0; i < paths.length; i++)
        {
            TreePath path = getPathForFile(paths[i]);

            expandPath(path);
            //make sure we can get to the new selection
            makeVisible(path);
            scrollPathToVisible(path);
            setSelectionPath(path);
        }
    }

    /**
     * Build the tree path from the model root down to the given file.
     */
    private TreePath getPathForFile(File f)
    {
        List path = new ArrayList();
        // Collects the file and its ancestors, deepest first, until getParentFile returns null.
        for(; f != null; f = f.getParentFile())
        {
            path.add(f);
        }
        path.add(getModel().getRoot());
        // Example: /a/b.jar gives [/a/b.jar, /a, /, root], reversed to [root, /, /a, /a/b.jar],
        // the root-to-leaf order TreePath expects.
        Collections.reverse(path);
        return new TreePath(path.toArray());
    }

    private static File[] stringsToFiles(String names[])
    {
        File[] files = new File[names.length];
        for (int i = 0; i < files.length; i++)
            files[i] = new File(names[i]).getAbsoluteFile();
        return files;
    }

    /**
     * Tree model that wraps a FileSystemView.
     */
    public static class PathPickerModel
        extends AbstractTreePickerModel
    {
        private final File[] roots;
        private final FileSystemView fsv;
        private final JFileChooser chooser;
        /**
         * Passed to FileSystemView.getFiles when listing children.
         */
        private boolean useFileHiding = true;
        private boolean allowDirectories = true;
        /**
         * Holds suffixes such as ".jar"; being a set, adding one twice keeps one copy.
         */
        private Set allowedSuffixes = new TreeSet();

        public PathPickerModel ()
        {
            this(new JFileChooser ());
        }

        public PathPickerModel (JFileChooser chooser)
        {
            this(chooser, chooser.getFileSystemView ().getRoots ());
        }

        public PathPickerModel (File[] roots)
        {
            this(new JFileChooser (), roots);
        }

        public PathPickerModel (JFileChooser chooser, File[] roots)
        {
            this(chooser, chooser.getFileSystemView (), roots);
        }

        public PathPickerModel (JFileChooser chooser, FileSystemView fsv,
            File[] roots)
        {
            this.fsv = fsv;
            this.roots = roots;
            this.chooser = chooser;
        }

        public boolean isLeaf (Object node)
        {
            // Any node that is not a File is treated as a branch.
            if (!(node instanceof File))
                return false;
            // The chooser decides traversability, so a file it will not traverse is shown as a
            // leaf.
            return !chooser.isTraversable ((File) node);
        }

        public boolean isSelectionEnabled (Object node)
        {
            if (!(node instanceof File))
                return false;

            File f = (File) node;
            if (getAllowDirectories () && f.isDirectory ())
                return true;

            // The name is lower-cased but the suffixes are not, so a suffix added with upper-case
            // letters never matches.
            String name = f.getName ().toLowerCase ();
            for (Iterator i = allowedSuffixes.iterator (); i.hasNext ();)
                if (name.endsWith ((String) i.next ()))
                    return true;

            return false;
        }

        public Object[] getChildren (Object parent)
        {
            // Compared by identity; the root's children are the roots array from the constructor,
            // not a directory listing.
            if (parent == getRoot ())
                return roots;

            if (parent instanceof File)
            {
                // Listed again through the FileSystemView on each call, honouring the hiding flag.
                File[] children = fsv.getFiles ((File) parent,
                    getUseFileHiding ());
                return children;
            }

            return null;
        }

        public Icon getIcon (Object ob)
        {
            if (!(ob instanceof File))
                return null;

            File f = (File) ob;
            Icon icon = chooser.getIcon (f);
            return icon;
        }

        public String getDisplayName (Object ob)
        {
            if (ob instanceof File)
            {
                String name = chooser.getName ((File) ob);
                return name;
            }
            return null;
        }

        /**
         * @see FileSystemView#getFiles
         */
        public void setUseFileHiding (boolean useFileHiding)
        {
            this.useFileHiding = useFileHiding;
        }

        /**
         * @see FileSystemView#getFiles
         */
        public boolean getUseFileHiding ()
        {
            return useFileHiding;
        }

        /**
         * Set whether the default selection enabled function automatically
         * allows directories.
         */
        public void setAllowDirectories (boolean allow)
        {
            allowDirectories = allow;
        }

        public boolean getAllowDirectories ()
        {
            return allowDirectories;
        }

        public void addAllowedSuffix (String suffix)
        {
            allowedSuffixes.add (suffix);
        }

        public void removeAllowedSuffix (String suffix)
        {
            allowedSuffixes.remove (suffix);
        }

        public Collection getAllowedSuffixs ()
        {
            return Collections.unmodifiableSet (allowedSuffixes);
        }

        public void clearAllowedSuffix ()
        {
            allowedSuffixes.clear ();
        }
    }

    public static void main (String[] args)
        throws Exception
    {
        JFileChooser chooser = new JFileChooser ();
        FileSystemView fsv = chooser.getFileSystemView ();

        List rootList = new ArrayList ();
        // The demo roots are the view's roots, plus the home directory if it is not already among
        // them.
        rootList.addAll (Arrays.asList (fsv.getRoots ()));
        if (!rootList.contains (fsv.getHomeDirectory ()))
            rootList.add (fsv.getHomeDirectory ());

        File[] roots = (File[]) rootList.toArray (new File[0]);

        PathPickerModel model = new PathPickerModel (roots);
        model.setAllowDirectories (true);
        model.addAllowedSuffix (".jar");
        model.addAllowedSuffix (".zip");

        PathPicker picker = new PathPicker (model);
        // Command-line arguments become the initial selection.
        picker.setSelectedPaths (args);
        picker.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                System.out.println("### item selection: " + e);
            }
        });

        TreePickerDialog dialog = new TreePickerDialog (picker, (Frame) null,
            null, null);
        // Returns the chosen objects or null, and either is printed.
        Object[] selected = dialog.showPicker ();

        System.out.println ("Selected: "
            + (selected == null ? null : Arrays.asList (selected)));
    }
}
