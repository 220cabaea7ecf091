/*
 * Builds and keeps a Swing tree of persistent class metadata. It has a root, one node per package
 * in sorted name order, one node per class under its package, and one node per declared instance
 * field under each class. init fills the tree once at construction, and add and remove later keep
 * the tree and _pkgMap in step, firing nodeStructureChanged so views refresh. The remaining
 * methods read a selection of TreePaths back out by checking the kind of the last node on each
 * path. Classes are matched by fully qualified name, not by Class identity.
 */
package kodo.jdbc.ide.meta.explorer;

import com.belridex.ide.util.IconManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.jdo.spi.PersistenceCapable;
import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import kodo.jdbc.ide.meta.KodoWorkbench;
import kodo.meta.ClassMetaData;
import kodo.meta.Extensions;
import kodo.meta.JDOMetaDataRepository;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * Handles the tree structure of the meta data. Each package is a child
 * of the root. Under the package are the classes themselves.
 *
 */
class MetaDataTreeModel extends DefaultTreeModel {
    
    private static final Localizer _loc = Localizer.forPackage(MetaDataTreeModel.class);
    private static final IconManager _icon = IconManager.forClass(KodoWorkbench.class);

    /**
     * These are the kinds returned by getType; ROOT is also returned for any node that is not a
     * package, class or field node.
     */
    public static final int ROOT = 0;
    public static final int PACKAGE = 1;
    public static final int META = 2;
    public static final int FIELD = 3;
    
    /**
     * Read only by init; the tree does not follow later repository changes on its own, only
     * through add and remove.
     */
    private JDOMetaDataRepository _repos;
    
    // package name to package node
    private Map _pkgMap;

    public MetaDataTreeModel(JDOMetaDataRepository repos) {
        super(new DefaultMutableTreeNode(_loc.get("meta-tree-root")));
        _repos = repos;
        init();
    }
    
    DefaultMutableTreeNode root() {
        return (DefaultMutableTreeNode)this.getRoot();
    }
    
    /**
     * Works in two passes. The first gathers every class and puts its package name into a TreeSet,
     * which sorts and removes duplicates. The second creates one node per package and scans the
     * whole class list for its members. For example, classes a.B, c.D and a.E give packages a then
     * c, with B and E under a in repository order.
     */
    private void init() {
        _pkgMap = new HashMap();
        ClassMetaData[] metas = _repos.getMetaDatas();
        SortedSet pkgs = new TreeSet();
        Collection toProcess = new LinkedList();
        for (int i = 0; i < metas.length; i++) {
            toProcess.add(metas[i]);
            pkgs.add(Strings.getPackageName(metas[i].getDescribedType()));
        }
        
        // we have all of the packages now
        for (Iterator i = pkgs.iterator(); i.hasNext();) {
            Package pkg = new Package(this, i.next()+"");
            _pkgMap.put(pkg.getPackage(), pkg);
            root().add(pkg);
            // add each class in this package to it
            for (Iterator j = toProcess.iterator(); j.hasNext();) {
                ClassMetaData meta = (ClassMetaData)j.next();
                String name = Strings.getPackageName(meta.getDescribedType());
                if (pkg.getPackage().equals(name)) {
                    // Package.add drops any existing node with the same class name, so a repeated
                    // class ends up as a single node.
                    pkg.add(new MetaData(this, meta));
                }
            }
        }
    }

    public int getType(TreeNode node) {
        if (node instanceof Package) return PACKAGE;
        if (node instanceof MetaData) return META;
        if (node instanceof FieldNode) return FIELD;
        return ROOT;
    }

    /**
     * A class node gives its described class and a field node gives the field's declared Java
     * type, such as String for a String field. Anything else, including a node holding null, gives
     * Object.class.
     */
    public Class getDescribedType(TreeNode node) {
        if (node instanceof MetaData && ((MetaData)node)._meta != null) return ((MetaData)node)._meta.getDescribedType();
        if (node instanceof FieldNode && ((FieldNode)node)._field != null) return ((FieldNode)node)._field.getType();
        return Object.class;
    }
    
    /**
     * The package node is looked up or created and mapped before the class goes in. The event
     * fires on the root only when a package was created, since only then did the root's children
     * change; otherwise only that package's subtree is refreshed.
     */
    public synchronized void add(ClassMetaData meta) {
        boolean newPackage = false;

        String name = Strings.getPackageName(meta.getDescribedType());
        Package pkg = (Package)_pkgMap.get(name);
        if (pkg == null) {
            // need to add package!
            newPackage = true;
            pkg = new Package(this, name);
            _pkgMap.put(pkg.getPackage(), pkg);
            root().add(pkg);
        }
        pkg.add(new MetaData(this, meta));
        if (newPackage) {
            nodeStructureChanged(root());
        } else {
            nodeStructureChanged(pkg);
        }
    }
    
    /**
     * Returns null when either the package or the class is not in the tree. A Class from another
     * loader with the same name also matches.
     */
    public synchronized MetaData findMetaData(ClassMetaData meta) {
        String name = Strings.getPackageName(meta.getDescribedType());

        Package pkg = (Package)_pkgMap.get(name);
        if (pkg == null) return null;

        MetaData m = null;
        boolean removed = false;
        for (Enumeration e = pkg.children(); e.hasMoreElements();) {
            m = (MetaData)e.nextElement();
            if (meta.getDescribedType().getName().equals(m._meta.getDescribedType().getName())) return m;
        }
        return null;
    }

    /**
     * Once the package has no children left, it is dropped from both the tree and _pkgMap and the
     * event fires on the root. If the class was not found and the package still has children, no
     * event fires.
     */
    public synchronized void remove(ClassMetaData meta) {

        String name = Strings.getPackageName(meta.getDescribedType());

        Package pkg = (Package)_pkgMap.get(name);
        if (pkg == null) return;

        boolean removed = false;
        
        MetaData m = findMetaData(meta);
        
        if (m != null) {
            pkg.remove(m);
            removed = true;
        }
        
        if (pkg.getChildCount() <= 0) {
            root().remove(pkg);
            _pkgMap.remove(name);
            nodeStructureChanged(root());
        } else if (removed) {
            nodeStructureChanged(pkg);
        }
    }
    
    /**
     * Returns true only for a single selected path whose last node is none of the package, class
     * or field kinds. Null, empty or multiple selections give false.
     */
    public boolean isRoot(TreePath[] paths) {
        if (paths != null && paths.length == 1) {
            TreeNode node = (TreeNode)paths[0].getPathComponent(paths[0].getPathCount() - 1);
            return node instanceof Package  || node instanceof MetaData ||
                node instanceof FieldNode ? false : true;
        } 
        return false;
    }
    
    /**
     * Collects the metadata of each selected class node. With only set to true, any other kind of
     * node in the selection makes the result null; with only false, such nodes are skipped. For
     * example, a package plus one class gives null or a one-element array. Null paths give null,
     * and an empty array gives an empty array.
     */
    public ClassMetaData[] getMetaData(TreePath[] paths, boolean only) {
        if (paths == null) return null;
        Collection metas = new LinkedList();
        for (int i = 0; i < paths.length; i++) {
            TreeNode node = (TreeNode)paths[i].getPathComponent(paths[i].getPathCount() - 1);
            if (node instanceof MetaData) {
                metas.add(((MetaData)node)._meta);
            } else if (only) {
                return null;
            }
        }
        
        return (ClassMetaData[])metas.toArray(new ClassMetaData[metas.size()]);
    }
    
    /**
     * Follows the same rules as getMetaData, but for field nodes, returning their reflected Field
     * objects.
     */
    public Field[] getFields(TreePath[] paths, boolean only) {
        if (paths == null) return null;
        Collection fields = new LinkedList();
        for (int i = 0; i < paths.length; i++) {
            TreeNode node = (TreeNode)paths[i].getPathComponent(paths[i].getPathCount() - 1);
            if (node instanceof FieldNode) {
                fields.add(((FieldNode)node)._field);
            } else if (only) {
                return null;
            }
        }
        
        return (Field[])fields.toArray(new Field[fields.size()]);
    }
    
    /**
     * A node that shows an icon of its own.
     */
    interface MetaDataNode {
        Icon getIcon();
    }

    /**
     * A node of a class.
     */
    interface ClassNode {
        ClassMetaData getClassMetaData();
    }

    /**
     * A node that may be marked as invalid.
     */
    interface ValidationNode {
        boolean isInvalid();
    }

    /**
     * A node with a metadata of its own (or null) and metadata below it.
     */
    interface MetaDataParentNode {
        Extensions getMetaData();
        Extensions[] getMetaDataChildren();
    }

    // simple node that takes a package descriptor
    private static class Package extends DefaultMutableTreeNode
        implements MetaDataParentNode {
        /**
         * The package name is the label, the _pkgMap key and the only basis of equality; the
         * constructor never leaves it null.
         */
        String pkg;
        private final MetaDataTreeModel model;
        
        public Package(final MetaDataTreeModel model, String name) {
            this.model = model;
            if (name == null) name = "";
            pkg = name;
        }
        
        public String getPackage() {
            return pkg;
        }
        
        public String toString() {
            return pkg;
        }

        public Extensions getMetaData() {
            return null;
        }

        /**
         * Every child is cast to MetaData, so this relies on the package holding only class nodes.
         */
        public Extensions[] getMetaDataChildren() {
            Extensions[] metas = new Extensions[getChildCount()];
            for (int i = 0; i < metas.length; i++)
                metas[i] = ((MetaData) getChildAt(i))._meta;
            return metas;
        }
        
        // needed to make sure classes are not duplicated
        public void add(MutableTreeNode node) {
            if (!(node instanceof MetaData)) {
                super.add(node);
                return;
            }
            
            MetaData toAdd = (MetaData)node;
            
            // At most the first child with the same class name is removed, and then the new node
            // is appended, so a replaced class moves to the end. The break also stops the
            // enumeration right after the child list changes.
            for (Enumeration e = this.children(); e.hasMoreElements();) {
                MetaData meta = (MetaData)e.nextElement();
                if (toAdd._meta.getDescribedType().getName().equals(meta._meta.getDescribedType().getName())) {
                    remove(meta);
                    break;
                }
            }
            super.add(toAdd);
        }
        
        /**
         * hashCode and equals use only the package name, so two package nodes with the same name
         * are equal wherever equals is used.
         */
        public int hashCode() {
            return pkg.hashCode();
        }
        
        public boolean equals(Object o) {
            if (!(o instanceof Package)) return false;
            return pkg.equals(((Package)o).pkg);
        }
    }
    
    /**
     * Leaf node for one reflected field of a class. Its metadata is read from its parent, so it
     * must sit under a MetaData node, and it never has metadata children.
     */
    private static class FieldNode extends DefaultMutableTreeNode
        implements MetaDataNode, MetaDataParentNode {
        Field _field;
        private final MetaDataTreeModel model;

        FieldNode(final MetaDataTreeModel model, Field field) {
            this.model = model;
            _field = field;
        }
        
        public String toString() {
            return _field.getName();
        }

        public Icon getIcon() {
            return _icon.getIcon("field.gif");
        }

        /**
         * The field's metadata in its class, or null if the field has none.
         */
        public Extensions getMetaData() {
            return ((MetaData) getParent())._meta.getDeclaredField
                (_field.getName());
        }

        public Extensions[] getMetaDataChildren() {
            return null;
        }
    }
    
    /**
     * Class node whose children are FieldNodes, built from reflection once, when the node is
     * created.
     */
    static class MetaData extends DefaultMutableTreeNode
        implements MetaDataNode, ClassNode, ValidationNode, MetaDataParentNode {
        ClassMetaData _meta;
        private final MetaDataTreeModel model;

        MetaData(final MetaDataTreeModel model, ClassMetaData meta) {
            this.model = model;
            _meta = meta;
            // getDeclaredFields lists only this class's own fields, not inherited ones. For
            // example, static int count, String name and a jdo-prefixed field yield a single
            // child, for name.
            Field[] fields = meta.getDescribedType().getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                // skip static, final and enhancer-added jdo fields
                if (!Modifier.isStatic(fields[i].getModifiers()) &&
                    !Modifier.isFinal(fields[i].getModifiers()) &&
                    !fields[i].getName().startsWith("jdo")) {

                    add(new FieldNode(model, fields[i]));
                }
            }

            _meta.invalidateResolve();
        }
        
        public String toString() {
            return Strings.getClassName(_meta.getDescribedType());
        }

        public Icon getIcon() {
            return _icon.getIcon("class.gif");
        }

        public ClassMetaData getClassMetaData() {
            return _meta;
        }

        /**
         * A class that is not enhanced cannot be persisted yet.
         */
        public boolean isInvalid() {
            return !PersistenceCapable.class.isAssignableFrom
                (_meta.getDescribedType());
        }

        public Extensions getMetaData() {
            return _meta;
        }

        /**
         * These come from the class metadata, not from the FieldNode children built in the
         * constructor.
         */
        public Extensions[] getMetaDataChildren() {
            return _meta.getDeclaredFields();
        }
    }
}
