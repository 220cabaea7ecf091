/*
 * Shows a collection of query results as a tree table whose rows can be expanded and dragged.
 * setResults wraps the results in a parentless CollectionNode root, and wrapObjectChildren turns
 * each element into either an InstanceNode or a ValuesNode row. InstanceNode builds FieldNode
 * children lazily, one per field accessor, and non-leaf FieldNodes expand again through the same
 * wrapObjectChildren path. TreeTableModelImpl answers cell values from these nodes,
 * JDOTreeCellRenderer picks each row's icon by node kind, and a drag on an instance node or a leaf
 * field node starts a PCTransferable. The node classes are inner classes, so they read the table's
 * _objects flag and _columns array directly.
 */
package kodo.ide.browser;

import com.belridex.ide.ui.swing.XDefaultTreeCellRenderer;
import com.belridex.ide.ui.treetable.AbstractTreeTableModel;
import com.belridex.ide.ui.treetable.JTreeTable;
import com.belridex.ide.ui.treetable.TreeTableModel;
import com.belridex.ide.util.ClassIconBuilder;
import com.belridex.ide.util.TreeNodeDragHelper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.jdo.JDOHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import kodo.beans.ClassAccessor;
import kodo.beans.ClassAccessorFactory;
import kodo.beans.FieldAccessor;
import kodo.beans.StateClassAccessorFactory;
import kodo.ide.util.PCTransferable;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;

import serp.util.Strings;

/**
 * Represents the results of a query as displayed in a tree table.
 * The table uses StateClassAccessors, not direct accessors.
 */
public class JDOResultTreeTable
    extends JTreeTable
    implements DragGestureListener, DragSourceListener
{
    /**
     * The model built in the constructor's super call, fetched back from the tree so that
     * setResults can swap in a new root.
     */
    private final TreeTableModelImpl _model;
    /**
     * The same array the model holds; wrapObjectChildren also uses the column names as keys when
     * it turns a Map result into a row.
     */
    private final Column[] _columns;
    /**
     * True only when the table is built from class metadata. In that mode PersistenceCapable
     * results become expandable InstanceNodes, and column 0 reports the tree-table column class.
     */
    private final boolean _objects;

    /**
     * Constructs a JDOResultTreeTable.
     */
    public static JDOResultTreeTable newInstance (ClassMetaData meta,
        Collection results)
    {
        // Builds a leading tree column plus one column per field in metadata order, skipping the
        // listed type codes.
        FieldMetaData[] fmds = meta.getFields ();
        List cols = new ArrayList (fmds.length);
        // The tree column has null data, so getValueAt gives it the node itself rather than a
        // field value.
        cols.add (new Column (" ", null));
        for (int i = 0; i < fmds.length; i++)
        {
            // these field type codes get no column of their own
            switch (fmds[i].getTypeCode ())
            {
                case 10:
                case 11:
                case 12:
                case 13:
                case 15:
                case 27:
                    continue;
            }
            // The FieldMetaData stored as column data is what getValueAt later uses to pick the
            // field accessor by index.
            cols.add (new Column (fmds[i].getName (), fmds[i]));
        }
        Column[] colArray = (Column[]) cols.toArray (new Column[cols.size ()]);
        // Metadata-built tables always run in object mode.
        return newInstance (colArray, results, true);
    }

    /**
     * Constructs a JDOResultTreeTable with custom columns.
     */
    public static JDOResultTreeTable newInstance (Column[] cols,
        Collection results)
    {
        // With custom columns, object mode is off, so every result, persistent or not, becomes a
        // ValuesNode row. A column whose data is an Integer then selects that element of a List or
        // array row.
        return newInstance (cols, results, false);
    }

    private static JDOResultTreeTable newInstance (Column[] cols,
        Collection results, boolean pcs)
    {
        // The table must exist before setResults runs, because setResults works through _model,
        // which is assigned in the constructor.
        JDOResultTreeTable table = new JDOResultTreeTable (cols, pcs);
        table.setResults (results);
        return table;
    }

    private JDOResultTreeTable (Column[] cols, boolean pcs)
    {
        // The model gets its own copy of the columns and flag here, because the outer fields can
        // only be assigned after the superclass constructor returns.
        super (new TreeTableModelImpl (cols, pcs));
        // Registers this table as the listener for copy or move drag gestures started on it.
        DragSource.getDefaultDragSource ()
            .createDefaultDragGestureRecognizer (this,
            DnDConstants.ACTION_COPY_OR_MOVE, (DragGestureListener) this);
        // The tree is created by the superclass from the model passed to it, so the model is read
        // back from the tree.
        _model = (TreeTableModelImpl) tree.getModel ();
        _columns = cols;
        _objects = pcs;
        this.setShowVerticalLines (true);
        this.setShowHorizontalLines (false);
        this.setGridColor (Color.lightGray);
        tree.setCellRenderer (new JDOTreeCellRenderer ());
        // The hidden root is the CollectionNode, whose label is empty, so the top-level rows are
        // the results themselves; root handles let those rows be expanded.
        tree.setRootVisible (false);
        tree.setShowsRootHandles (true);
    }

    /**
     * Finds the node under the drag origin. An instance node yields its class and object id text
     * with no field name; a leaf field node with a non-null value yields the declared type, the
     * value text and the field name. Every other case ends without starting a drag.
     */
    public void dragGestureRecognized (DragGestureEvent event)
    {
        Point origin = event.getDragOrigin();
        TreePath path = tree.getPathForLocation (origin.x, origin.y);
        if (path == null) return;
        Object last = path.getLastPathComponent ();
        Class type;
        String value;
        String fieldName;
        if (last instanceof InstanceNode)
        {
            Object pc = ((InstanceNode) last).instance;
            type = pc.getClass ();
            // The object id's toString is the value carried in the transfer for a whole instance.
            value = JDOHelper.getObjectId (pc).toString ();
            fieldName = null;
        }
        else if (last instanceof FieldNode)
        {
            FieldNode node = (FieldNode) last;
            // Fields declared as collections, arrays or persistent references are not leaves and
            // cannot be dragged.
            if (!node.isLeaf ()) return;
            type = node.accessor.getType ();
            Object val = node.getValue ();
            // A null field value gives nothing to transfer, so the drag is not started.
            if (val == null) return;
            value = val.toString ();
            fieldName = node.getFieldName ();
        }
        else
        {
            return;
        }
        // The dragged row is selected first, so the selection matches what is being dragged.
        tree.setSelectionPath (path);
        Transferable transferable = new PCTransferable (type, value,
            fieldName);
        TreeNodeDragHelper.dragGestureRecognized (event, tree, this,
            transferable);
    }

    /**
     * The DragSourceListener callbacks from here to the end of the drag do nothing; only gesture
     * recognition has behavior.
     */
    public void dragEnter (DragSourceDragEvent evt)
    {
    }

    public void dragOver (DragSourceDragEvent evt)
    {
    }

    public void dragExit (DragSourceEvent evt)
    {
    }

    public void dropActionChanged (DragSourceDragEvent evt)
    {
    }

    public void dragDropEnd (DragSourceDropEvent evt)
    {
    }

    /**
     * Stretches the table to the viewport only when the viewport is wider than the table wants.
     * For example, a viewport of 800 with a preferred width of 600 gives true, so the table fills
     * 800. A viewport of 500 gives false, so the table keeps its width and scrolls horizontally.
     */
    public boolean getScrollableTracksViewportWidth ()
    {
        if (getParent () instanceof JViewport)
        {
            Dimension viewDimension = getParent ().getSize ();
            return viewDimension.width > getPreferredSize ().width;
        }
        return false;
    }

    /**
     * The new root reads instance fields through state accessors and builds its children only when
     * the tree first asks for them. Column widths are then set again for the new structure.
     */
    private void setResults (Collection results)
    {
        _model.setResults (new CollectionNode (results, null,
            new StateClassAccessorFactory ()));
        configureColumns ();
    }

    /**
     * Keeps the default label text, which comes from each node's toString, and replaces only the
     * icon according to the node kind.
     */
    private static class JDOTreeCellRenderer
        extends XDefaultTreeCellRenderer
    {
        /**
         * The icons are loaded from resources next to this class when each renderer is created.
         */
        private final Icon classIcon = new ImageIcon (
            JDOTreeCellRenderer.class.getResource ("jdotree_class.gif"));
        private final Icon collectionIcon = new ImageIcon (
            JDOTreeCellRenderer.class.getResource ("jdotree_collection.gif"));
        private final Icon fieldIcon = new ImageIcon (
            JDOTreeCellRenderer.class.getResource ("jdotree_field.gif"));

        public JDOTreeCellRenderer ()
        {
            super ();
        }

        public Component getTreeCellRendererComponent (JTree tree,
            Object value, boolean sel, boolean expanded, boolean leaf,
            int row, boolean hasFocus)
        {
            // The base renderer configures the label first, so only the icon has to be overridden
            // below; ValuesNode rows keep the base icon.
            JLabel comp = (JLabel) super.getTreeCellRendererComponent (tree,
                value, sel, expanded, leaf, row, hasFocus);
            if (value instanceof CollectionNode)
            {
                comp.setIcon (collectionIcon);
            }
            else if (value instanceof FieldNode)
            {
                // The icon is chosen from the field's declared type, so a field whose value is
                // null still gets a type icon.
                comp.setIcon (ClassIconBuilder.getIconForClass
                    (((FieldNode) value).getFieldType ()));
            }
            else if (value instanceof InstanceNode)
            {
                Class cls = ((InstanceNode) value).instance.getClass ();
                comp.setIcon (ClassIconBuilder.getIconForClass (cls));
            }
            return comp;
        }
    }

    /**
     * Widens the tree column to a preferred 150 and puts a one-pixel margin between columns.
     */
    private void configureColumns ()
    {
        getColumnModel ().getColumn (0).setPreferredWidth (150);
        getColumnModel ().setColumnMargin (1);
    }

    /**
     * A column for a JDOResultTreeTable.
     */
    public static class Column
    {
        /**
         * Shown as the column header, and also used as the key when a Map result is turned into a
         * row.
         */
        private String _name;
        /**
         * Holds FieldMetaData for metadata-built columns or an Integer index for custom columns.
         * Any other value, including null, leaves the cell empty, except in column 0.
         */
        private Object _data;

        public Column (String name, Object data)
        {
            _name = name;
            _data = data;
        }

        public String getName ()
        {
            return _name;
        }

        public Object getData ()
        {
            return _data;
        }
    }

    private static class TreeTableModelImpl
        extends AbstractTreeTableModel
    {
        private final Column[] _columns;
        private final boolean _objects;

        public TreeTableModelImpl (Column[] cols, boolean objects)
        {
            // A placeholder root, used only until setResults installs the real CollectionNode.
            super (new Object ());
            _columns = cols;
            _objects = objects;
        }

        public void setResults (TreeNode root)
        {
            // Replaces the root and fires a structure change whose path is just the new root, so
            // the tree rebuilds from the top.
            this.root = root;
            fireTreeStructureChanged (root, new Object[]{ root }, null, null);
        }

        public int getColumnCount ()
        {
            return _columns.length;
        }

        public String getColumnName (int col)
        {
            return _columns[col].getName ();
        }

        /**
         * Handles three cases. ValuesNode rows are indexed by Integer column data. Instances
         * contained in the root's result collection are read through their field accessors.
         * Anything else shows only in column 0.
         */
        public Object getValueAt (Object node, int col)
        {
            Column column = _columns[col];
            if (node instanceof ValuesNode)
            {
                Object val = ((ValuesNode) node).getValue();
                // The index is -1 unless the column data is an Integer.
                int colIndex = (column == null) ? -1 :
                    (!(column.getData() instanceof Integer)) ? -1 :
                    ((Integer) column.getData()).intValue();
                if (val instanceof List && colIndex != -1)
                {
                    // For example, column data 2 on the row [a, b, c] gives c.
                    return ((List) val).get ((Integer) column.getData ());
                }
                else if (val.getClass().isArray() && colIndex != -1)
                {
                    // Object arrays are viewed as a list so they can be indexed the same way as a
                    // List row.
                    return Arrays.asList((Object[]) val)
                        .get((Integer) column.getData());
                }
                // Rows that cannot be indexed show the whole value in the tree column and nothing
                // elsewhere.
                return (col == 0) ? val : null;
            }
            // This cast holds only after setResults has replaced the placeholder root.
            CollectionNode root = (CollectionNode) this.root;
            // Only instances found in the original result collection fill the field columns;
            // instances reached by expanding a field show only their tree label.
            if (node instanceof InstanceNode &&
                root.objects.contains (((InstanceNode) node).instance))
            {
                // Column 0 has null data, and custom columns do not carry FieldMetaData, so both
                // give an empty cell here.
                if (!(column.getData () instanceof FieldMetaData) ||
                    !(node instanceof InstanceNode))
                    return null;
                FieldMetaData fmd = (FieldMetaData) column.getData ();
                // This relies on the accessor array being ordered by each field's metadata index.
                FieldAccessor accessor = ((InstanceNode) node).accessor
                    .getFieldAccessors ()[fmd.getIndex ()];
                return accessor.getValue (((InstanceNode) node).instance);
            }
            if (col > 0)
                return null;
            // Column 0 returns the node itself, which the renderer draws using its toString.
            return node;
        }

        /**
         * Objects that are not ResultNodes, such as the placeholder root, have no children.
         */
        public Object getChild (Object parent, int index)
        {
            if (!(parent instanceof ResultNode))
                return null;
            ResultNode node = (ResultNode) parent;
            return node.getChildAt (index);
        }

        public int getChildCount (Object parent)
        {
            if (!(parent instanceof ResultNode))
                return 0;
            ResultNode node = (ResultNode) parent;
            return node.getChildCount ();
        }

        public Class getColumnClass (int col)
        {
            // Only in object mode is column 0 typed as the tree column; with custom columns every
            // column, including the first, reports Object.
            if (col == 0 && _objects)
                return TreeTableModel.class;
            return Object.class;
        }

        public boolean isLeaf (Object node)
        {
            if (node instanceof ResultNode)
                return ((ResultNode) node).isLeaf ();
            return getChildCount (node) == 0;
        }
    }

    /**
     * Base class for every row node. Subclasses supply isLeaf and getChildren, and the TreeNode
     * methods here answer from those two. Leaves and nodes whose children are null behave as
     * having no children.
     */
    private abstract class ResultNode
        implements TreeNode
    {
        final TreeNode parent;
        final ClassAccessorFactory factory;

        public ResultNode (TreeNode parent, ClassAccessorFactory factory)
        {
            this.parent = parent;
            this.factory = factory;
        }

        public abstract boolean isLeaf ();

        protected abstract List getChildren ();

        public Enumeration children ()
        {
            // Gives null rather than an empty enumeration when there are no children.
            if (isLeaf ()) return null;
            List children = getChildren ();
            if (children == null) return null;
            // The enumeration is taken from a Vector copy, not from the cached child list itself.
            return new Vector (children).elements ();
        }

        public boolean getAllowsChildren ()
        {
            return !isLeaf ();
        }

        public TreeNode getChildAt (int index)
        {
            // An index past the end gives null instead of an exception.
            if (isLeaf () || getChildren () == null ||
                index >= getChildren ().size ())
                return null;
            return (TreeNode) getChildren ().get (index);
        }

        public int getChildCount ()
        {
            if (isLeaf () || getChildren () == null)
                return 0;
            return getChildren ().size ();
        }

        public int getIndex (TreeNode node)
        {
            if (isLeaf () || getChildren () == null)
                return -1;
            return getChildren ().indexOf (node);
        }

        public TreeNode getParent ()
        {
            return this.parent;
        }

        /**
         * Turns a collection of results into child nodes in iteration order and skips null
         * elements, so [a, null, b] yields two rows.
         */
        public List wrapObjectChildren (Collection objects)
        {
            List children = new ArrayList ();
            Iterator i = objects.iterator ();
            while (i.hasNext ())
            {
                Object inst = i.next ();
                if (inst == null)
                    continue;
                Object node;
                // In object mode, persistent instances become expandable nodes; everything else
                // becomes a single-row ValuesNode.
                if (_objects && inst instanceof PersistenceCapable)
                {
                    node = new InstanceNode (inst, this, factory);
                }
                else
                {
                    List l;
                    // A List is used as the row directly, any other Collection is copied in
                    // iteration order, and an object array is viewed as a list.
                    if (inst instanceof List)
                    {
                        l = (List) inst;
                    }
                    else if (inst instanceof Collection)
                    {
                        l = new LinkedList ((Collection) inst);
                    }
                    else if (inst.getClass ().isArray ())
                    {
                        l = Arrays.asList ((Object[]) inst);
                    }
                    else if (inst instanceof Map)
                    {
                        // A Map becomes a row taken from its values in column order, using column
                        // names as keys; a missing key gives null. For example, columns name and
                        // age with the map {name=x} give [x, null].
                        l = new ArrayList ();
                        Map m = (Map) inst;
                        for (int j = 0; j < _columns.length; j++)
                        {
                            l.add (m.get (_columns[j].getName ()));
                        }
                    }
                    else
                    {
                        // Any other single value becomes a one-element row, so it appears in
                        // column 0.
                        l = new ArrayList ();
                        l.add (inst);
                    }
                    node = new ValuesNode (l, this);
                }
                children.add (node);
            }
            return children;
        }
    }

    /**
     * Serves as the root. Its children are the wrapped result collection.
     */
    private class CollectionNode
        extends ResultNode
        implements TreeNode
    {
        private List children = null;
        private final Collection objects;

        public CollectionNode (Collection objects, TreeNode parent,
            ClassAccessorFactory factory)
        {
            super (parent, factory);
            this.objects = objects;
        }

        /**
         * Children are built once and cached, so later changes to the result collection are not
         * reflected in the tree.
         */
        public List getChildren ()
        {
            List children;
            if (this.children != null)
                children = this.children;
            else
                this.children = children = wrapObjectChildren (objects);
            return children;
        }

        public boolean isLeaf ()
        {
            return false;
        }

        /**
         * The empty label keeps the root row blank.
         */
        public String toString ()
        {
            return "";
        }
    }

    /**
     * A persistent instance row. Its children are one FieldNode for each of its field accessors.
     */
    private class InstanceNode
        extends ResultNode
        implements TreeNode
    {
        private final Object instance;
        private final ClassAccessor accessor;
        private List children = null;

        public InstanceNode (Object instance, TreeNode parent,
            ClassAccessorFactory factory)
        {
            super (parent, factory);
            this.instance = instance;
            // The class accessor is resolved once from the factory and reused for the child fields
            // and the cell values.
            this.accessor = factory.getClassAccessor (instance);
        }

        public boolean isLeaf ()
        {
            return false;
        }

        /**
         * Labels the row as the class name, a colon, then the id text from getIDString.
         */
        public String toString ()
        {
            return
                Strings.getClassName (instance.getClass ()) + ": " +
                getIDString (instance);
        }

        /**
         * Joins the id object's public, non-static, non-final fields that are primitive, Number,
         * array, String or Date typed, separated by commas, in the order getFields returns them.
         * For example, fields 1 and "x" give "1,x". It returns an empty string when there is no id
         * or no field qualifies.
         */
        private String getIDString (Object ob)
        {
            Object id = JDOHelper.getObjectId (ob);
            if (id == null)
                return "";
            try
            {
                StringBuffer idStr = new StringBuffer ();
                Field[] fields = id.getClass ().getFields ();
                for (int i = 0; i < fields.length; i++)
                {
                    int modifiers = fields[i].getModifiers ();
                    if (!Modifier.isPublic (modifiers) ||
                        Modifier.isStatic (modifiers) ||
                        Modifier.isFinal (modifiers))
                        continue;
                    Class type = fields[i].getType ();
                    if (!type.isPrimitive () &&
                        !Number.class.isAssignableFrom (type) &&
                        !type.isArray () &&
                        type != String.class &&
                        type != Date.class)
                        continue;
                    if (idStr.length () > 0)
                        idStr.append (',');
                    // Field values are read by reflection and appended using their string form.
                    idStr.append (fields[i].get (id));
                }
                return idStr.toString ();
            }
            catch (Exception e)
            {
            }
            // Reached only when reading the id's fields throws; the id's own text is used instead.
            return "" + id;
        }

        /**
         * Built once and cached under the node's lock. Leaf fields come first, then expandable
         * ones, each group kept in accessor order.
         */
        public synchronized List getChildren ()
        {
            if (this.children != null)
                return this.children;
            FieldAccessor[] accessors = accessor.getFieldAccessors ();
            List children = new ArrayList (accessors.length);
            List collectionChildren = new ArrayList ();
            for (int i = 0; i < accessors.length; i++)
            {
                FieldAccessor fa = accessors[i];
                FieldNode node = new FieldNode (instance, fa, this, factory);
                if (node.isLeaf ())
                    children.add (node);
                else
                    collectionChildren.add (node);
            }
            children.addAll (collectionChildren);
            return this.children = children;
        }
    }

    /**
     * A row for one field of an instance. It is a leaf or expandable according to the field's
     * declared type.
     */
    private class FieldNode
        extends ResultNode
        implements TreeNode
    {
        private final FieldAccessor accessor;
        private final Object instance;
        private List children;

        public FieldNode (Object instance, FieldAccessor accessor,
            InstanceNode parent, ClassAccessorFactory factory)
        {
            super (parent, factory);
            this.accessor = accessor;
            this.instance = instance;
        }

        /**
         * The declared type decides leafness, so a collection field holding null still shows as
         * expandable.
         */
        public boolean isLeaf ()
        {
            Class type = accessor.getType ();
            if (Collection.class.isAssignableFrom (type) ||
                PersistenceCapable.class.isAssignableFrom (type) ||
                type.isArray ())
                return false;
            return true;
        }

        public List getChildren ()
        {
            if (isLeaf ())
                return null;
            if (this.children != null)
                return this.children;
            // Only a Collection or a persistent value is cached. Any other value, including null,
            // leaves the children null, so the node reports no children and the value is read
            // again on the next call.
            Object val = getValue ();
            if (val instanceof Collection)
            {
                this.children = wrapObjectChildren ((Collection) val);
            }
            else if (val instanceof PersistenceCapable)
            {
                // A single persistent reference is wrapped in a one-element collection so it
                // becomes one child row.
                this.children = wrapObjectChildren
                    (Collections.singleton (val));
            }
            return this.children;
        }

        public String toString ()
        {
            // Produces labels such as (Type)name=value for leaves; expandable fields omit the
            // value.
            String str = "(" + Strings.getClassName (accessor.getType ()) +
                ")" + accessor.getName ();
            if (isLeaf ())
                str += "=" + getValue ();
            return str;
        }

        /**
         * Reads the live field value on each call; nothing is cached.
         */
        public Object getValue ()
        {
            return accessor.getValue (instance);
        }

        public String getFieldName ()
        {
            return accessor.getName ();
        }

        public Class getFieldType ()
        {
            return accessor.getType ();
        }
    }

    /**
     * A leaf row holding a whole result value or a row list. It needs no accessor factory.
     */
    private class ValuesNode
        extends ResultNode
        implements TreeNode
    {
        private final Object _value;

        public ValuesNode (Object val, TreeNode parent)
        {
            super (parent, null);
            _value = val;
        }

        public boolean isLeaf ()
        {
            return true;
        }

        public List getChildren ()
        {
            return null;
        }

        public String toString ()
        {
            // The label is the value's own string form; for a row list this is the list's text.
            return _value.toString ();
        }

        public Object getValue ()
        {
            return _value;
        }
    }
}
