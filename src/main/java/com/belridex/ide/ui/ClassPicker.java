/*
 * Shows a tree of class files and package directories found under class path roots, and lets the
 * user pick one or several classes in a modal dialog. The static pickClass and pickClasses methods
 * work out root directories from a class loader or take them directly, build a ClassPicker, and
 * block on the dialog. When it closes, they resolve the chosen class files into Class objects.
 * Tree nodes list their directories lazily as they are expanded or searched. A search field
 * selects the first node whose dotted name contains the typed text.
 */
package com.belridex.ide.ui;

import com.belridex.ide.ui.swing.XButton;
import com.belridex.ide.ui.swing.XDefaultTreeCellRenderer;
import com.belridex.ide.ui.swing.XDialog;
import com.belridex.ide.ui.swing.XLabel;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XScrollPane;
import com.belridex.ide.ui.swing.XTextField;
import com.belridex.ide.ui.swing.XTree;
import com.belridex.ide.util.ClassIconBuilder;
import com.belridex.ide.util.IdeUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import serp.bytecode.BCClass;
import serp.bytecode.Project;
import serp.util.Localizer;
import serp.util.MultiClassLoader;

/**
 * Provides a tree view plus dialog for picking classes from a set of Java
 * class roots on the filesystem.
 */
public class ClassPicker
    extends XPanel {
    /**
     * Localized labels and titles are looked up by key from the bundle for this package.
     */
    private static final Localizer _loc = Localizer.forPackage(ClassPicker.class);
    private static final String CLASS = ".class";

    /**
     * Shared by the listeners, the search and getSelectedClasses; setPaths may replace its model,
     * and with it every node.
     */
    final ClassPickerTree tree;
    /**
     * Used only by getSelectedClasses, to turn class names read from the selected files into Class
     * objects.
     */
    private final ClassLoader loader;
    /**
     * Parses each selected class file so that its declared name comes from the bytecode rather
     * than from its path.
     */
    private final Project project = new Project();
    /**
     * Maps a lowercased search string to the first node that matched it. A miss is stored as null,
     * but get also returns null for it, so that string is searched again on the next call.
     */
    private final Map searchCache = new HashMap();
    /**
     * Stays null unless setDialog is called; select and cancel then only dispose it, so an
     * embedded picker just records the selected flag.
     */
    private JDialog dialog = null;
    /**
     * Read by pickClasses after the modal dialog returns; only selectClass sets it, and nothing
     * resets it.
     */
    private boolean selected = false;
    /**
     * Package-visible so that the static pickClasses can bind a button to it. It is enabled only
     * while the first selected path ends in a leaf node.
     */
    final Action selectAction;
    private final Action cancelAction;

    /**
     * With null files, setPaths leaves the tree built from the context class loader's roots.
     */
    public ClassPicker(ClassLoader loader, boolean allowMulti) {
        this(loader, (File[]) null, allowMulti);
    }

    public ClassPicker(ClassLoader loader, File[] files, boolean allowMulti) {
        super(new BorderLayout());
        this.loader = loader;

        // The no-argument tree fills itself from the context class loader's roots. The setPaths
        // call further down replaces that model only when files is not null.
        tree = new ClassPickerTree();

        selectAction = new AbstractAction((allowMulti) ? 
            _loc.get("select-classes") : _loc.get("select-class")) {
                public void actionPerformed(ActionEvent e) {
                    selectClass();
                }
            };
        // Starts disabled, because nothing is selected yet; the selection listener below switches
        // it.
        selectAction.setEnabled(false);
            
        cancelAction = new AbstractAction((allowMulti) ? 
            _loc.get("select-classes-cancel") : _loc.get("select-class-cancel")) {
            public void actionPerformed(ActionEvent e) {
                cancelClass();
            }
        };
            
        add(new InfoLabel((allowMulti) ?
            _loc.get("choose-classes") : _loc.get("choose-class"),
            (allowMulti) ? _loc.get("choose-classes-desc") :
                _loc.get("choose-class-desc")),
            BorderLayout.NORTH);
        add(new XScrollPane(tree), BorderLayout.CENTER);

        final JTextField search = new XTextField(20);
        JPanel searchPanel = new XPanel(new BorderLayout());
        searchPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        add(searchPanel, BorderLayout.SOUTH);
        searchPanel.add(search, BorderLayout.CENTER);

        JLabel label = new XLabel(_loc.get("choose-class-search"));
        label.setBorder(new EmptyBorder(0, 10, 0, 10));
        searchPanel.add(label, BorderLayout.WEST);

        // Every insert, removal or attribute change reruns the search on the whole text, so the
        // selection follows each keystroke.
        search.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent event) {
                search(search.getText());
            }

            public void removeUpdate(DocumentEvent event) {
                search(search.getText());
            }

            public void changedUpdate(DocumentEvent event) {
                search(search.getText());
            }
        });

        // Enter in the search field selects only when the current hit is a class leaf; otherwise
        // the key does nothing.
        search.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (selectAction.isEnabled()) {
                    selectAction.actionPerformed(e);
                }
            }
        });

        tree.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Only double clicks are handled here; single clicks are left to the tree's own
                // selection handling.
                if (e.getClickCount()<2)
                    return;
                TreePath selPath = tree.getPathForLocation(e.getX(), e.getY());
                // A double click on a directory node falls through, so only class files can
                // trigger selection this way.
                if (selPath != null &&
                    ((TreeNode)selPath.getLastPathComponent()).isLeaf()) {
                    if (selectAction.isEnabled()) {
                        selectAction.actionPerformed(new ActionEvent(e, 0, ""));
                    }
                    return;
                }
            }
        });

        // Replaces the default model with the given roots; a null array leaves it unchanged.
        tree.setPaths(files);
        // Must follow tree creation, since it changes the tree's selection model.
        setAllowMultipleSelection(allowMulti);
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent event) {
                TreePath[] paths = tree.getSelectionPaths();
                if (paths != null && paths.length != 0) {
                    // Only the first selected path decides. In multi-select mode, a selection that
                    // starts with a class leaf enables select even when directories are also
                    // selected.
                    Object last = paths[0].getLastPathComponent();
                    if (last instanceof ClassTreeNode &&
                        ((ClassTreeNode)last).isLeaf()) {
                        selectAction.setEnabled(true);
                    } else {
                        selectAction.setEnabled(false);
                    }
                } else {
                    selectAction.setEnabled(false);
                }
            }
        });
    }

    /**
     * The flag is set before dispose because dispose ends the modal show in pickClasses, which
     * reads the flag right after.
     */
    public void selectClass() {
        selected = true;
        if (dialog != null) {
            dialog.dispose();
        }
    }

    /**
     * Leaves selected false, so pickClasses returns null, the same result as closing the window.
     */
    public void cancelClass() {
        if (dialog != null) {
            dialog.dispose();
        }
    }

    public void setDialog(JDialog dialog) {
        this.dialog = dialog;
    }

    public void setAllowMultipleSelection(boolean allowMulti) {
        if (allowMulti) {
            tree.getSelectionModel().setSelectionMode
                (TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        } else {
            tree.getSelectionModel().setSelectionMode
                (TreeSelectionModel.SINGLE_TREE_SELECTION);
        }
    }

    /**
     * Returns true if the given directory should be treated as containing
     * package-level class names.
     */
    private static boolean isClassDirectory(File dir) {
        // Example: a directory holding only a subdirectory, or only Foo.class, counts. An empty
        // directory, or one holding only readme.txt, does not. A plain file never counts. Only one
        // level is inspected.
        if (!dir.isDirectory()) {
            return false;
        }

        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return false;
        }

        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                return true;
            } else if (files[i].getName().endsWith(CLASS)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes a real file system class file and returns the javaish name.
     */
    private static String getBaseClassName(File file) {
        // Example: Outer$Inner.class becomes Outer.Inner, and a directory named util stays util,
        // since the suffix is stripped only when present.
        String name = file.getName();
        String end = CLASS;
        if (name.endsWith(end)) {
            name = name.substring(0, name.length() - end.length());
        }

        name = name.replace('$', '.');
        return name;
    }

    /**
     * Select the first tree node whose full name contains the given text.
     */
    private void search(String searchString) {
        // Empty text keeps the current selection rather than clearing it.
        if (searchString == null || searchString.length() == 0) {
            return;
        }

        TreePath foundPath = null;
        // Lowercased here and compared against lowercased full names, so matching ignores case;
        // the cache key is the lowercased form.
        searchString = searchString.toLowerCase();
        TreeNode found = (TreeNode)searchCache.get(searchString);
        if (found == null) {
            searchCache.put(searchString,
                found = search(searchString, (TreeNode)tree.getModel().getRoot()));
        }

        if (found != null) {
            List path = new ArrayList();
            // Walks from the hit up through getParent to the hidden root, then reverses, giving
            // the root-first order TreePath expects.
            for (TreeNode node = found; node != null;
                node = node.getParent()) {
                path.add(node);
            }
            Collections.reverse(path);
            foundPath = new TreePath(path.toArray());
        }

        // Skips reselecting and scrolling when the hit is already the selected path, so retyping
        // the same match does not jump the view.
        if (foundPath != null && (tree.getSelectionPath() == null ||
                !tree.getSelectionPath().equals(foundPath))) {
            tree.makeVisible(foundPath);
            tree.setSelectionPath(foundPath);
            tree.scrollPathToVisible(foundPath);
            int row = tree.getRowForPath(foundPath);
            tree.scrollRowToVisible(row);
            // Also scrolls ten rows past the hit so that some of the following entries show below
            // it.
            tree.scrollRowToVisible(row + 10);
        }
    }

    /**
     * Checks all direct children of a node before descending, then searches each child's subtree
     * in order. Example: with top-level com and org, typing org matches org at once, while typing
     * util searches the whole com subtree before trying org. Each visited directory gets listed
     * through the lazy getChildren, so a deep search loads much of the file tree.
     */
    private TreeNode search(String searchString, TreeNode node) {
        int size = node.getChildCount();
        // A class file or an empty directory has no children, so nothing below it can match.
        if (size == 0) {
            return null;
        }

        for (Enumeration childs = node.children(); childs.hasMoreElements(); ) {
            ClassTreeNode child = (ClassTreeNode)childs.nextElement();
            if (child.getFullName().toLowerCase().indexOf(searchString) != -1) {
                return child;
            }
        }

        for (Enumeration childs = node.children(); childs.hasMoreElements();) {
            TreeNode child = (TreeNode)childs.nextElement();
            TreeNode found = search(searchString, child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Returns all classes that are currently selected.
     */
    public Class[] getSelectedClasses()
        throws ClassNotFoundException {
        List fileList = new ArrayList();
        TreePath[] paths = tree.getSelectionPaths();
        // A null selection gives an empty list, so the method then returns an empty array.
        for (int i = 0; paths != null && i < paths.length; i++) {
            Object last = paths[i].getLastPathComponent();
            if (last instanceof ClassTreeNode) {
                fileList.add(((ClassTreeNode)last).getFile());
            }
        }

        List classList = new ArrayList();
        for (Iterator i = fileList.iterator(); i.hasNext();) {
            File file = (File)i.next();
            // Directory nodes and anything not ending in .class are dropped, so selected packages
            // yield no classes.
            if (file.isFile() && file.getName().endsWith(".class")) {
                BCClass clazz = project.loadClass(file);
                String name = clazz.getName();
                if (name != null) {
                    // Loads without running static initializers. A name the loader cannot find
                    // throws ClassNotFoundException out of this method.
                    classList.add(Class.forName(name, false, loader));
                }
            }
        }
        return (Class[])classList.toArray(new Class[0]);
    }

    /**
     * Splits on the platform path separator. Example: "lib/a.jar:classes:missing" on Unix gives
     * lib/a.jar and classes when only those exist. Missing entries are dropped, but jar files are
     * kept here and only skipped later by setPaths.
     */
    private static File[] parseClassPath(String classPath) {
        List path = new ArrayList();
        StringTokenizer tok = new StringTokenizer(classPath,
            System.getProperty("path.separator"));
        while (tok.hasMoreTokens()) {
            String fileName = tok.nextToken();
            if (fileName == null || fileName.length() == 0)
                continue;
            File file = new File(fileName);
            if (!file.exists())
                continue;
            path.add(file);
        }

        return (File[])path.toArray(new File[path.size()]);
    }

    /**
     * Allow users to select a class and then return that class.
     *
     * @param parent the parent component
     * @param loader the class loader to determine root paths and search classes
     *   within.
     *
     * @return the class or null if no selection was made
     */
    public static Class pickClass(Component parent, ClassLoader loader)
        throws ClassNotFoundException {
        // Runs in single-selection mode, so at most one class comes back. Cancelling and an empty
        // selection both give null.
        Class[] c = pickClasses(parent, loader, false);
        if (c != null && c.length > 0) {
            return c[0];
        }
        return null;
    }

    /**
     * Allow users to select multiple classes and then return those classes.
     *
     * @param parent the parent component
     * @param loader the class loader to determine root paths and search classes
     *   within.
     *
     * @return the classes or null if no selection was made
     */
    public static Class[] pickClasses(Component parent, ClassLoader loader)
        throws ClassNotFoundException {
        return pickClasses(parent, loader, true);
    }

    /**
     * Allow users to select multiple classes and then return those classes.
     *
     * @param parent the parent component
     * @param loader the class loader to determine root paths and search classes
     *   within.
     *
     * @return the classes or null if no selection was made
     */
    public static Class[] pickClasses(Component parent,
        URLClassLoader loader) throws ClassNotFoundException {
        return pickClasses(parent, loader, true);
    }

    public static Class[] pickClasses(Component parent, ClassLoader loader,
        boolean allowMulti) throws ClassNotFoundException {
        // Roots are taken from the same loader that later resolves the selected names.
        return pickClasses(parent, extractRoots(loader), loader, allowMulti);
    }

    private static File[] extractRoots(ClassLoader loader) {
        File[] files;
        // Checks URLClassLoader first. A MultiClassLoader contributes only its URLClassLoader
        // members, and any other loader falls back to the system class path.
        if (loader instanceof URLClassLoader) {
            files = extractRoots((URLClassLoader)loader);
        } else if (loader instanceof MultiClassLoader) {
            files = extractRoots((MultiClassLoader)loader);
        } else {
            files = 
                parseClassPath(System.getProperty("java.class.path"));
        }
        return files;
    }

    private static File[] extractRoots(MultiClassLoader loader) {
        List fileList = new ArrayList();
        // Members that are not URLClassLoader instances add no roots; results keep member order
        // and may repeat a path.
        ClassLoader[] subs = loader.getClassLoaders();
        for (int i = 0; subs != null && i < subs.length; i++) {
            if (subs[i] instanceof URLClassLoader) {
                File[] files = extractRoots((URLClassLoader)subs[i]);
                if (files != null) {
                    fileList.addAll(Arrays.asList(files));
                }
            }
        }
        return (File[])fileList.toArray(new File[fileList.size()]);
    }

    private static File[] extractRoots(URLClassLoader loader) {
        URL[] urls = loader.getURLs();
        List files = new ArrayList();
        for (int i = 0; urls != null && i < urls.length; i++) {
            // Escaped characters such as /my%20file.jar are decoded through the URI; the raw
            // path is used when the URL cannot be converted.
            try {
                files.add(new File(urls[i].toURI()));
            } catch (Exception e) {
                files.add(new File(urls[i].getFile()));
            }
        }
        // Every URL yields one File, whether or not it exists or is a directory.
        return (File[])files.toArray(new File[0]);
    }

    /**
     * Allow users to select a class and then return that class.
     *
     * @param parent the parent component
     * @param paths the class path to use
     * @param loader the class loader to use to load classes
     *
     * @return the class or null if no selection was made
     */
    public static Class pickClass(Component parent, File[] paths,
        final ClassLoader loader) throws ClassNotFoundException {
        Class[] c = pickClasses(parent, paths, loader, false);
        if (c != null && c.length > 0) {
            return c[0];
        }
        return null;
    }

    /**
     * Allow users to select multiple classes and then return those classes.
     *
     * @param parent the parent component
     * @param paths the class path to use
     * @param loader the class loader to use to load classes
     *
     * @return the classes or null if no selection was made
     */
    public static Class[] pickClasses(Component parent, File[] paths,
        final ClassLoader loader) throws ClassNotFoundException {
        return pickClasses(parent, paths, loader, true);
    }

    /**
     * Allow users to select class(es) and then return those classes.
     *
     * @param parent the parent component
     * @param paths the class path to use
     * @param loader the class loader to use to load classes
     * @param allowMulti if true, multi selection is allowed; otherwise, 
     *        multi selection is disallowed
     *
     * @return the classes or null if no selection was made
     */
    public static Class[] pickClasses(Component parent, File[] paths,
        final ClassLoader loader, boolean allowMulti)
        throws ClassNotFoundException {
        // Passes paths through as given; with null paths the picker uses the context class
        // loader's roots instead.
        final ClassPicker picker =
            new ClassPicker(loader, paths, allowMulti);
        picker.setPreferredSize(new Dimension(400, 400));

        JButton select = new XButton(picker.selectAction);
        JButton cancel = new XButton(picker.cancelAction);
        Frame newparent = null;
        if (parent == null) {
            newparent = null;
        } else {
            // Only a Frame can own the dialog; if the parent's window is some other kind, or there
            // is no parent, the dialog has no owner.
            newparent = (SwingUtilities.getWindowAncestor(parent) instanceof Frame) ?
                (Frame)SwingUtilities.getWindowAncestor(parent) : null;
        }
        // Modal, so show below blocks until the dialog is disposed; the title uses the plural key
        // in both modes.
        JDialog dialog = new XDialog(newparent, _loc.get("choose-classes"), true);
        // Closing the window disposes the dialog without touching the selected flag, which counts
        // as a cancel.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        Container content = dialog.getContentPane();
        JPanel panel = new XPanel(new BorderLayout());
        content.add(panel);
        panel.add(picker, BorderLayout.CENTER);

        JPanel buttons = new XPanel(new FlowLayout());
        buttons.add(cancel);
        buttons.add(select);
        panel.add(buttons, BorderLayout.SOUTH);
        picker.setDialog(dialog);
        if (dialog.getRootPane() != null) {
            // Makes Enter in the dialog press the select button, which stays inert while its
            // action is disabled.
            dialog.getRootPane().setDefaultButton(select);
        }
        dialog.pack();
        // Overrides the packed size with a fixed 400 by 400.
        dialog.setSize(400,400);
        dialog.setResizable(true);
        IdeUtils.center(dialog, parent);
        // Returns only after select, cancel or the close button disposes the dialog.
        dialog.show();
        if (!picker.selected) {
            return null;
        }
        // The dialog is gone by now, but the tree still holds the selection the user made.
        return picker.getSelectedClasses();
    }

    //
    // MAIN
    //

    public static void main(String[] args)
        throws Exception {
        // A loader that is not a URLClassLoader (as on Java 9 and later) is
        // searched through java.class.path.
        Class c = ClassPicker.pickClass
            (null, Thread.currentThread().getContextClassLoader());
        // Prints null when the dialog was cancelled.
        System.out.println("Selected class: " + c);
    }

    private static class ClassPickerTreeModel
        extends DefaultTreeModel {

        public ClassPickerTreeModel(TreeNode root) {
            super(root);
        }
    }

    private static final class FileNameComparator
        implements Comparator {

        /**
         * Nulls sort last, directories before files, then base names in String order. Example:
         * directory util comes before A.class, and A.class before B.class.
         */
        public int compare(Object o1, Object o2) {
            if (o1 == o2) {
                return 0;
            }
            if (o1 == null) {
                return 1;
            }
            if (o2 == null) {
                return -1;
            }

            File f1 = (File)o1;
            File f2 = (File)o2;

            if (f1.isDirectory() && !f2.isDirectory()) {
                return -1;
            }
            if (f2.isDirectory() && !f1.isDirectory()) {
                return 1;
            }

            String n1 = getBaseClassName(f1);
            String n2 = getBaseClassName(f2);
            // Files with equal base names, such as Foo.class and a plain file Foo, compare as 0.
            return n1.compareTo(n2);
        }
    }

    /**
     * Tree node backed by a class file or package directory.
     */
    private static class ClassTreeNode implements TreeNode {
        /**
         * The root's parent is null; every other node's parent is set once at construction.
         */
        private final TreeNode parent;
        private final File file;
        private String fullName = null;
        /**
         * Filled once, by the root constructor or on the first getChildren call, and never
         * refreshed; later filesystem changes do not show.
         */
        private ClassTreeNode[] children = null;
        private Integer accessFlags = null;

        /**
         * Construct a root node.
         */
        public ClassTreeNode(File[] childFiles) {
            // Children are set eagerly here, so getChildren never lists the "." placeholder
            // directory for the root.
            parent = null;
            file = new File(".");
            List childs = new ArrayList();
            for (int i = 0; childFiles != null && i < childFiles.length; i++) {
                childs.add(new ClassTreeNode(this, childFiles[i]));
            }
            children =
                (ClassTreeNode[])childs.toArray(new ClassTreeNode[0]);
        }

        /**
         * Joins the names of all ClassTreeNode ancestors with dots, including the root named ".".
         * Example: com/foo/Bar.class gives "..com.foo.Bar". The result is cached on first use.
         */
        public String getFullName() {
            if (fullName != null) {
                return fullName;
            }

            String name = toString();
            for (TreeNode parent = getParent();
                parent instanceof ClassTreeNode;
                parent = parent.getParent()) {
                name = parent.toString() + "." + name;
            }

            fullName = name;
            return name;
        }

        public boolean isInterface() {
            return false;
        }

        public File getFile() {
            return file;
        }

        /**
         * Construct a child node for the given file.
         */
        public ClassTreeNode(TreeNode parent, File file) {
            this.parent = parent;
            this.file = file;
        }

        /**
         * Return whether is leaf.
         */
        public boolean isLeaf() {
            // Any non-directory is a leaf, including a class file and a root-level path that no
            // longer exists.
            return !file.isDirectory();
        }

        public boolean getAllowsChildren() {
            return true;
        }

        public ClassTreeNode[] getChildren() {
            if (children != null) {
                return children;
            }

            // A class file has no children; the empty array is cached like any other result.
            if (!file.isDirectory()) {
                return children = new ClassTreeNode[0];
            }

            File[] childFiles = file.listFiles();
            // The TreeSet sorts by FileNameComparator and keeps only one of any files that compare
            // equal.
            Set childSet = new TreeSet(new FileNameComparator());
            childSet.addAll(Arrays.asList(childFiles));
            List childList = new ArrayList();
            for (Iterator i = childSet.iterator(); i.hasNext();) {
                File f = (File) i.next();

                String name = f.getName();
                // Keeps directories that pass isClassDirectory and all .class files; everything
                // else is skipped.
                if (!isClassDirectory(f) && !name.endsWith(CLASS)) {
                    continue;
                }
                boolean isValid =true;
                // Example: Outer$1.class yields "1", which parses as a number, so the node is
                // dropped. Outer$Inner.class yields "Inner", which fails to parse, so it is kept.
                // A name with '$' but no '.' makes substring throw, and the catch keeps it.
                int index = name.lastIndexOf('$');
                if (index != -1) {
                    // not valid if numeric
                    try {
                        Integer.parseInt(
                            name.substring(index + 1, name.lastIndexOf('.')));
                        isValid = false;
                    } catch (Exception e) {}
                }
                if (isValid) {
                    childList.add(new ClassTreeNode(this, f));    
                }
            }

            return children = (ClassTreeNode[])
                childList.toArray(new ClassTreeNode[childList.size()]);
        }

        public TreeNode getParent() {
            return parent;
        }

        public int getChildCount() {
            return getChildren().length;
        }

        public Enumeration children() {
            // Copies the cached array into a Vector so that the TreeNode Enumeration contract can
            // be met.
            return new Vector(Arrays.asList(getChildren())).elements();
        }

        public TreeNode getChildAt(int index) {
            return getChildren()[index];
        }

        public int getIndex(TreeNode node) {
            // ClassTreeNode does not override equals, so this looks the node up by identity and
            // returns -1 for a node from another tree.
            return Arrays.asList(getChildren()).indexOf(node);
        }

        public String toString() {
            return getBaseClassName(file);
        }
    }

    public static class ClassPickerTree
        extends XTree {

        /**
         * Takes its roots from the context class loader through extractRoots.
         */
        public ClassPickerTree() {
            this(Thread.currentThread().getContextClassLoader());
        }

        public ClassPickerTree(ClassLoader loader) {
            this(extractRoots(loader));
        }

        /**
         * Construct a tree with the given class name roots.
         */
        public ClassPickerTree(File[] paths) {
            super();
            // The root only groups the top-level entries, so it is hidden and handles are drawn
            // for the top-level nodes instead.
            setRootVisible(false);
            setShowsRootHandles(true);
            setCellRenderer(new ClassRenderer());
            if (paths != null) {
                setPaths(paths);
            }
        }

        /**
         * Set the list of class name roots.
         */
        public void setPaths(File[] paths) {
            // Null leaves the current model in place, which the ClassPicker constructor relies on.
            if (paths == null) {
                return;
            }

            List pathList = new ArrayList();
            for (int i = 0; i < paths.length; i++) {
                // Only directory roots contribute; jar files and other plain files on the path are
                // ignored. Class files lying directly in a root are left out too, because
                // isClassDirectory rejects non-directories.
                if (paths[i].isDirectory()) {
                    File[] subs = paths[i].listFiles();
                    for (int j = 0; subs != null && j < subs.length; j++) {
                        // The tree's top level is the children of each root rather than the roots
                        // themselves. Children of different roots that share a base name are
                        // each kept as separate entries.
                        if (isClassDirectory(subs[j])) {
                            pathList.add(subs[j]);
                        }
                    }
                }
            }

            // The sort does not remove duplicates, so top-level entries from several roots
            // interleave by base name.
            Collections.sort(pathList, new FileNameComparator());
            ClassTreeNode root = new ClassTreeNode((File[])pathList.
                toArray(new File[0]));
            // A new model drops the previous tree and any selection in it.
            setModel(new ClassPickerTreeModel(root));
        }

        private static final class ClassRenderer
            extends XDefaultTreeCellRenderer {

            private static final Icon interfaceIcon =
                ClassIconBuilder.makeIcon
                ('I', new Color(0x5C4AA0), false);
            private static final Icon classIcon =
                ClassIconBuilder.makeIcon
                ('C', new Color(0x5D9D6E), false);

            public Component getTreeCellRendererComponent(JTree tree, Object value,
                boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                Component c = super.getTreeCellRendererComponent
                    (tree, value, sel, expanded, leaf, row, hasFocus);
                // Only class leaves get an icon from this renderer; directories keep the default
                // folder icon from the parent renderer.
                if (c instanceof JLabel && leaf && value instanceof ClassTreeNode) {
                    if (((ClassTreeNode)value).isInterface()) {
                        ((JLabel)c).setIcon(interfaceIcon);
                    } else {
                        ((JLabel)c).setIcon(classIcon);
                    }
                }
                return c;
            }
        }
    }
}
