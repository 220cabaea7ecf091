package kodo.jdbc.ide.schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedList;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;

import serp.util.Localizer;

/**
 * Adapter implementation for Swing to display schemas in a tree.
 */
public class SchemaGroupTreeModel
    extends DefaultTreeModel implements SchemaChangeListener {

    private static final Localizer _loc = Localizer.forPackage
        (SchemaGroupTreeModel.class);

    /**
     * Constant for all types.
     */
    public static final int ALL = -1000;
    /**
     * Constant for group-level schema objects.
     */
    public static final int GROUP = 0;
    /**
     * Constant for {@link Schema}-level schema objects.
     */
    public static final int SCHEMA = 1;
    /**
     * Constant for {@link Table}-level schema objects.
     */
    public static final int TABLE = 2;
    /**
     * Constant for {@link Column}-level schema objects.
     */
    public static final int COLUMN = 3;
    /**
     * Constant for {@link ForeignKey}-level schema objects.
     */
    public static final int FK = 4;

    private final SchemaGroup _group;

    /**
     * Construct a model wrapping the given schema and using the
     * given name plus full column lists. 
     */
    public SchemaGroupTreeModel (SchemaGroup group, String name) {
        this(group, name, COLUMN);
    }

    /**
     * Construct a model wrapping the given schema and using the
     * given name up to the specified number of levels deep, using
     * {@link #GROUP}, {@link #SCHEMA}, {@link #TABLE}, {@link #COLUMN},
     * {@link #FK} as meaningful levels.
     */
    public SchemaGroupTreeModel (SchemaGroup group, String name, int maxDepth) {
        // The root wraps the group itself. A null name makes the node use the localized default
        // label, while any other node type rejects a name.
        super(new SchemaNode(group, name));
        _group = group;
        // Only an EventSchemaGroup reports later changes. For any other group the tree is a
        // snapshot taken by init.
        if (_group instanceof EventSchemaGroup)
            ((EventSchemaGroup) _group).addSchemaListener(this);
        init(maxDepth);
    }

    /**
     * Init nodes.
     */
    private void init(int maxDepth) {
        // Schema nodes are always built, even when maxDepth is GROUP; maxDepth only limits tables
        // and below. Foreign keys are nested inside the COLUMN check, so they appear only when
        // columns are also shown, and they always follow the columns under each table.
        Schema[] schemas = _group.getSchemas();
        for (int i = 0; i < schemas.length; i++) {
            SchemaNode schema = new SchemaNode(schemas[i]);
            ((SchemaNode) this.getRoot()).add(schema);
            if (TABLE <= maxDepth) {
                Table[] tabs = schemas[i].getTables();
                for (int j = 0; j < tabs.length; j++) {
                    SchemaNode table = new SchemaNode(tabs[j]);
                    schema.add(table);
                    if (COLUMN <= maxDepth) {
                        Column[] cols = tabs[j].getColumns();
                        for (int k = 0; k < cols.length; k++) {
                            SchemaNode col = new SchemaNode(cols[k]);
                            table.add(col);
                        }
                        if (FK <= maxDepth) {
                            ForeignKey[] fks = tabs[j].getForeignKeys();
                            for (int k = 0; k < fks.length; k++) {
                                SchemaNode fk = new SchemaNode(fks[k]);
                                table.add(fk);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Return the node for the last object of the path.
     */
    private SchemaNode getNode(TreePath path) {
        // The last component must be a SchemaNode; a node from another model fails the cast.
        SchemaNode node = (SchemaNode) path.getPathComponent
            (path.getPathCount() - 1);
        return node;
    }

    /**
     * Return one of the the type constants of this class based on
     * the object of the tree node.
     *
     * @throws IllegalArgumentException if the node is not a wrapper for
     * one of the standard schema-type objects.
     */
    public int getType(TreeNode value) {
        if (!(value instanceof SchemaNode))
            throw new IllegalArgumentException(value.getClass().getName());
        return ((SchemaNode) value).getType();
    }

    /**
     * Return one of the the type constants of this class based on
     * the object of the tree node that is the last object of the tree path
     * specified.
     */
    public int getType(TreePath path) {
        return getNode(path).getType();
    }

    /**
     * Return whether these paths are a single root path.
     */
    public boolean isRoot(TreePath[] paths) {
        // Null or more than one path gives false. An empty array gets past this check but yields
        // no GROUP objects, so it is also false.
        if (paths == null || paths.length > 1)
            return false;
        // The root is the only GROUP node, so finding a GROUP object means the single path is the
        // root.
        return getSchemaObjects(SchemaGroupTreeModel.GROUP, paths)
            .length > 0;
    }

    /**
     * Return whether this type constant matches the type of the last
     * component of the given path.
     */
    public boolean isValidType(int type, TreePath path) {
        if (path == null)
            return false;
        // ALL accepts any path without looking at its node.
        if (type == SchemaGroupTreeModel.ALL)
            return true;
        SchemaNode node = getNode(path);
        return node.getType() == type;
    }

    /**
     * Return the simple name of the last node in this path.
     */
    public String getName(TreePath path) {
        return getNode(path).getName();
    }

    /**
     * Return the simple names of the last nodes in these paths.
     */
    public String[] getNames(TreePath[] paths) {
        return getNames(SchemaGroupTreeModel.ALL, paths);
    }

    /**
     * Return the simple names of the last nodes in these paths that
     * match the given type.
     */
    public String[] getNames(int type, TreePath[] paths) {
        if (paths == null)
            return new String[0];

        // Names keep the order of the given paths; non-matching nodes are dropped, so the result
        // can be shorter than the input.
        Collection names = new LinkedList();
        for (int i = 0; i < paths.length; i++) {
            SchemaNode node = getNode(paths[i]);
            if (type == SchemaGroupTreeModel.ALL || node.getType() == type)
                names.add(node.getName());
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    /**
     * Return the fully qualified name of the last node in this path.
     */
    public String getFullName(TreePath path) {
        return getNode(path).getFullName();
    }

    /**
     * Return the fully qualified names of the last nodes in these paths.
     */
    public String[] getFullNames(TreePath[] paths) {
        return getFullNames(SchemaGroupTreeModel.ALL, paths);
    }

    /**
     * Return the fully qualified names of the last nodes in these paths
     * that match the given type.
     */
    public String[] getFullNames(int type, TreePath[] paths) {
        if (paths == null)
            return new String[0];

        Collection names = new LinkedList();
        for (int i = 0; i < paths.length; i++) {
            SchemaNode node = getNode(paths[i]);
            if (type == SchemaGroupTreeModel.ALL || node.getType() == type)
                names.add(node.getFullName());
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    /**
     * Return the schema object or objects of the specified type
     * represented by the last object of the tree paths specified.
     * If the type filtered by is {@link #ALL}, the returned array
     * will be untyped, containing just {@link Object}s.
     * If a path specified is null, filter it out.
     * If possible given the constant passed in, the
     * array returned is of the same type as schema objects that it
     * contains.
     */
    public Object[] getSchemaObjects(int type, TreePath[] paths) {
        if (paths == null)
            return new Object[0];

        Collection selected = new ArrayList();
        for (int i = 0; i < paths.length; i++) {
            // Null entries are skipped here, so a selection array holding nulls is tolerated.
            if (paths[i] == null)
                continue;

            SchemaNode node = getNode(paths[i]);
            if (type == SchemaGroupTreeModel.ALL || node.getType() == type)
                selected.add(node.getSchemaObject());
        }
        // A typed array lets callers cast the result, for example TABLE gives a Table[] that can
        // be cast to Table[]. ALL and unknown constants give a plain Object[], which such a cast
        // would reject.
        switch (type) {
            case GROUP:
                return selected.toArray(new SchemaGroup[selected.size()]);
            case SCHEMA:
                return selected.toArray(new Schema[selected.size()]);
            case TABLE:
                return selected.toArray(new Table[selected.size()]);
            case COLUMN:
                return selected.toArray(new Column[selected.size()]);
            case FK:
                return selected.toArray(new ForeignKey[selected.size()]);
            default:
                return selected.toArray();
        }
    }

    /**
     * Return the schema object represented by the last object of the
     * tree path specified.
     */
    public Object getSchemaObject(TreePath path) {
        return getNode(path).getSchemaObject();
    }

    /**
     * Return the schema object of the specified type represented by the
     * last object of the tree path specified. Returns null if the
     * tree path is of a different type.
     */
    public Object getSchemaObject(int type, TreePath path) {
        SchemaNode node = getNode(path);
        if (node == null)
            return null;
        if (type != SchemaGroupTreeModel.ALL && node.getType() != type)
            return null;
        return node.getSchemaObject();
    }

    /**
     * Return the schema object or objects represented by the last
     * Objects of the given tree paths.
     */
    public Object[] getSchemaObjects(TreePath[] paths) {
        return getSchemaObjects(SchemaGroupTreeModel.ALL, paths);
    }

    /**
     * Lookup the node in the tree matching the given schema object.
     */
    public TreeNode findForSchema(Schema schema) {
        return findForSchemaObject(SCHEMA,
            schema, false);
    }

    /**
     * Find the treenode for the table object.
     */
    public TreeNode findForTable(Table table) {
        return findForSchemaObject(TABLE,
            table, false);
    }

    /**
     * Find the treenode for the column object.
     */
    public TreeNode findForSchema(Column column) {
        return findForSchemaObject(COLUMN,
            column, false);
    }

    /**
     * Find the treenode for the fk object.
     */
    public TreeNode findForSchema(ForeignKey fk) {
        return findForSchemaObject(FK,
            fk, false);
    }

    /**
     * Lookup the node in the tree matching the given schema object,
     * optionally creating it and its missing parents.
     */
    private SchemaNode findForSchemaObject(int type, Object find,
        boolean create) {
        // Breadth-first order visits the root, then all schemas, then all tables, then columns and
        // foreign keys together. Matching is by identity, not equals.
        Enumeration e =  ((SchemaNode) this.getRoot())
            .breadthFirstEnumeration();
        while (e.hasMoreElements()) {
            SchemaNode node = (SchemaNode) e.nextElement();
            if (node.getType() < type)
                continue;
            // Once a deeper level starts, a schema or table cannot appear later, so the scan
            // stops. Columns and foreign keys share one depth and are interleaved, so a COLUMN
            // search cannot stop on an FK node.
            if (type < COLUMN && node.getType() > type)
                break; 
            if (node.getType() == type && node.getSchemaObject() == find)
                return node;
        }
        // In create mode, missing parents are created first by recursion, and each created node
        // fires its own insertion event.
        if (!create)
            return null;

        SchemaNode newNode;
        switch (type) {
            case SCHEMA: {
                SchemaNode schema = new SchemaNode(find);
                ((SchemaNode) getRoot()).add(schema);
                newNode = schema;
                break;
            }
            case TABLE: {
                SchemaNode schema = findForSchemaObject(SCHEMA,
                    ((Table) find).getSchema(), true);
                SchemaNode table = new SchemaNode(find);
                schema.add(table);
                newNode = table;
                break;
            }
            case COLUMN: {
                SchemaNode table = findForSchemaObject(TABLE,
                    ((Column) find).getTable(), true);
                SchemaNode col = new SchemaNode(find);
                // A new column goes to index 0, ahead of existing columns. Foreign keys are
                // appended, so they stay after the columns.
                table.insert(col, 0);
                newNode = col;
                break;
            }
            case FK: {
                SchemaNode table = findForSchemaObject(TABLE,
                    ((ForeignKey) find).getTable(), true);
                SchemaNode fk = new SchemaNode(find);
                table.insert(fk, table.getChildCount());
                newNode = fk;
                break;
            }
            default:
                // GROUP, ALL or an unknown constant cannot be created.
                throw new IllegalStateException();
        }
        // The index is read after insertion so the event names the node's real position and open
        // views refresh.
        int index = newNode.getParent().getIndex(newNode);
        nodesWereInserted(newNode.getParent(),
            new int[] { index });
        return newNode;
    }

    /**
     * Add events ignore the maxDepth the model was built with; a table added to a schema-only tree
     * still gets a node.
     */
    public void schemaAdded(Schema schema) {
        findForSchemaObject(SCHEMA, schema, true);
    }

    public void schemaRemoved(Schema schema) {
        // Removing an object that has no node, for example one below maxDepth, does nothing.
        SchemaNode node = findForSchemaObject(SCHEMA, schema, false);
        if (node != null)
            removeNodeFromParent(node);
    }

    public void tableAdded(Table table) {
        findForSchemaObject(TABLE, table, true);
    }

    public void tableRemoved(Table table) {
        SchemaNode node = findForSchemaObject(TABLE, table, false);
        if (node != null)
            removeNodeFromParent(node);
    }

    public void columnAdded(Column column) {
        findForSchemaObject(COLUMN, column, true);
    }

    public void columnRemoved(Column column) {
        SchemaNode node = findForSchemaObject(COLUMN, column, false);
        if (node != null)
            removeNodeFromParent(node);
    }

    public void fkAdded(ForeignKey fk) {
        findForSchemaObject(FK, fk, true);
    }

    public void fkRemoved(ForeignKey fk) {
        SchemaNode node = findForSchemaObject(FK, fk, false);
        if (node != null)
            removeNodeFromParent(node);
    }

    /**
     * Inner class for containing schema-related nodes. This class
     * handles both group-, schema-, table-, column-, fk-type nodes.
     */
    private static class SchemaNode extends DefaultMutableTreeNode {

        private final int _type;
        private Object _object;
        private String _name;

        SchemaNode(Object object) {
            this(object, null);
        }

        /**
         * Only a SchemaGroup may carry a name. A name on any other object, or an unsupported
         * object type, throws IllegalArgumentException. The type is fixed here and never changes.
         */
        SchemaNode(Object object, String name) {
            _object = object;
            _name = name;

            if (_object instanceof SchemaGroup) { 
                _type = GROUP;
                _name = name;
                if (_name == null)
                    _name = _loc.get("schematree-name");
            } else if (name != null) {
                throw new IllegalArgumentException();
            } else if (_object instanceof Schema) {
                _type = SCHEMA;
            } else if (_object instanceof Table) {
                _type = TABLE;
            } else if (_object instanceof Column) {
                _type = COLUMN;
            } else if (_object instanceof ForeignKey) {
                _type = FK;
            } else {
                throw new IllegalArgumentException();
            }
        }

        /**
         * An explicit name, which only group nodes have, wins over the wrapped object's name.
         */
        String getName() {
            if (_name != null)
                return _name;
            if (_type == SCHEMA)
                return ((Schema) _object).getName();
            else if (_type == TABLE)
                return ((Table) _object).getName();
            else if (_type == COLUMN)
                return ((Column) _object).getName();
            else {
                ForeignKey fk = (ForeignKey) _object;
                if (fk.getName() != null)
                    return fk.getName();

                // An unnamed foreign key is labelled by its primary key table, or by its own table
                // when that is null.
                if (fk.getPrimaryKeyTable() != null)
                    return _loc.get("schematree-fknonepk",
                        fk.getPrimaryKeyTable());
                else
                    return _loc.get("schematree-fknone", fk.getTable().getName());
            }
        }

        int getType() {
            return _type;
        }

        /**
         * A schema has no separate qualified form, so its plain name is used.
         */
        String getFullName() {
            if (_name != null)
                return _name;
            else if (_type == SCHEMA)
                return ((Schema) _object).getName();
            else if (_type == TABLE)
                return ((Table) _object).getFullName();
            else if (_type == COLUMN)
                return ((Column) _object).getFullName();
            else
                return ((ForeignKey) _object).getFullName();
        }

        Object getSchemaObject() {
            return _object;
        }

        public String toString() {
            // An unnamed schema would give a null label, so the localized default is shown
            // instead.
            if (_object instanceof Schema && ((Schema) _object).getName()
                == null)
                return _loc.get("schematree-default");
            return getName();
        }
    }
}
