/*
 * Maps a persistent subclass onto its own table, which joins the table of the nearest non-virtual
 * superclass mapping through a foreign key whose columns also serve as the subclass table's
 * primary key. That key is set from mapping info by fromMappingInfo, built with a new table by
 * map(), or taken from an existing schema by reverseMap. Table, key columns, row writes and joins
 * all read it from _fk. Version and class indicators live on the superclass mapping. resolve()
 * must run before getJoinableMapping, because it fills the column-to-join map that method reads.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.PrimaryKey;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.Select;
import kodo.meta.ClassMetaData;
import kodo.runtime.KodoStateManager;

/**
 * Implementation of vertical mapping strategy.
 */
public class VerticalClassMapping
    extends AbstractClassMapping {

    public static final String TYPE = "vertical";

    static final String ATTR_TABLE = "table";
    static final String ATTR_REFCOL = "ref-column";
    static final String ATTR_REFCONST = "ref-constant";

    /**
     * Reference key from this class's table to the superclass table; getTable,
     * getPrimaryKeyColumns and the row operations dereference it, so it must be set before any of
     * them runs.
     */
    private ForeignKey _fk = null;
    private Column[] _pks = null;
    /**
     * Cached comparison of _fk against the superclass object id; -1 means not yet computed.
     */
    private int _fkOid = -1;
    /**
     * Column-to-join map built by resolve(); null until then.
     */
    private Map _fkJoins = null;

    public VerticalClassMapping(ClassMetaData meta) {
        super(meta);
    }

    public boolean isVirtualMapping() {
        return false;
    }

    public ForeignKey getRefForeignKey() {
        return _fk;
    }

    public void setRefForeignKey(ForeignKey fk) {
        _fk = fk;
    }

    /**
     * Returns null when there is no non-virtual superclass mapping, but the setter below has no
     * such guard and needs one to exist.
     */
    public VersionIndicator getVersionIndicator() {
        if (getNonVirtualPCSuperclassMapping() == null)
            return null;
        return getNonVirtualPCSuperclassMapping().getVersionIndicator();
    }

    public void setVersionIndicator(VersionIndicator version) {
        getNonVirtualPCSuperclassMapping().setVersionIndicator(version);
    }

    public ClassIndicator getClassIndicator() {
        if (getNonVirtualPCSuperclassMapping() == null)
            return null;
        return getNonVirtualPCSuperclassMapping().getClassIndicator();
    }

    public void setClassIndicator(ClassIndicator cls) {
        getNonVirtualPCSuperclassMapping().setClassIndicator(cls);
    }

    public JoinableMapping getJoinableMapping(Column col) {
        assertResolved();
        // Columns that resolve() did not register fall back to the inherited lookup.
        JoinableMapping join = (JoinableMapping) _fkJoins.get(col);
        return (join == null) ? super.getJoinableMapping(col) : join;
    }

    public Table getTable() {
        return _fk.getTable();
    }

    public Column[] getPrimaryKeyColumns() {
        return _fk.getColumns();
    }

    public synchronized boolean isPrimaryKeyObjectId(boolean hasAll) {
        // Computed on the first call and then reused; the method is synchronized so the cache is
        // filled under the instance lock.
        if (_fkOid == -1)
            _fkOid = Mappings.isForeignKeyObjectId(getPCSuperclassMapping(),
                _fk);
        // FKOID_ALL gives true for either argument; FKOID_TRUE gives true only when hasAll is
        // false; any other result gives false.
        return _fkOid == Mappings.FKOID_ALL
            || _fkOid == Mappings.FKOID_TRUE && !hasAll;
    }

    public String getMappingType() {
        return TYPE;
    }

    public void toMappingInfo(MappingInfo info) {
        DBDictionary dict = getDBDictionary();

        // Records the table name and the "ref" key so fromMappingInfo can later find the same
        // table and rebuild the key.
        info.addAttribute(ATTR_TABLE, dict.getFullName(getTable(), true));
        Mappings.setForeignKey(info, "ref", _fk);
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        super.fromMappingInfo(info, adapt);
        // Rejects the mapping unless there is both a persistent superclass and a non-virtual
        // mapping for it; the Class passed to the error is looked up by name once and kept in the
        // static field.
        if (getPCSuperclass() == null || getNonVirtualPCSuperclassMapping() == null)
            throw Mappings.invalidMapping("not-subclass", this, 
                verticalClassMappingClass 
                == null 
                ? (verticalClassMappingClass = classForName("kodo.jdbc.meta.VerticalClassMapping"))
                : verticalClassMappingClass);

        SchemaGroup schema = getMappingRepository().getSchemaGroup();
        Table table = schema.findTable(info.getAttribute(ATTR_TABLE));
        if (table == null)
            throw Mappings.invalidMapping("no-vert-table", this, 
                verticalClassMappingClass 
                == null 
                ? (verticalClassMappingClass = classForName("kodo.jdbc.meta.VerticalClassMapping"))
                : verticalClassMappingClass, 
                new Object[]{ info.getAttribute(ATTR_TABLE) });

        // The "ref" key runs from the named table to the superclass mapping's table.
        ForeignKey fk = Mappings.getForeignKey(this, info, "ref", table,
            getNonVirtualPCSuperclassMapping().getTable());
        // Delete action and deferral are copied onto the key only when adapting and a nonzero
        // action is configured.
        if (adapt && getRefDeleteAction() != 0) {
            fk.setDeleteAction(getRefDeleteAction());
            fk.setDeferred(isRefDeleteActionDeferred());
        }

        // A table without a primary key gets a logical one over the key columns;
        // refSchemaComponents later dereferences this table's primary key.
        if (table.getPrimaryKey() == null) {
            PrimaryKey pk = table.addPrimaryKey();
            pk.setLogical(true);
            pk.setColumns(fk.getColumns());
        }

        setRefForeignKey(fk);
    }

    public void addMappingInfoAttributes(Collection attrs) {
        super.addMappingInfoAttributes(attrs);
        attrs.add(ATTR_TABLE);
        attrs.add(ATTR_REFCOL);
        attrs.add(ATTR_REFCONST);
    }

    /**
     * Returns false, leaving _fk unset, when there is no non-virtual superclass table to join to.
     */
    public boolean map() {
        if (getNonVirtualPCSuperclassMapping() == null)
            return false;

        // create our table in the same schema as the superclass
        Table superTable = getNonVirtualPCSuperclassMapping().getTable();
        Table table = Mappings.createTable(this, superTable.getSchema());

        // copy the superclass' primary key
        Column[] superPKCols = getNonVirtualPCSuperclassMapping().
            getPrimaryKeyColumns();
        for (int i = 0; i < superPKCols.length; i++)
            table.importColumn(superPKCols[i]);
        PrimaryKey pk = table.addPrimaryKey();
        // At this point the table holds only the imported superclass key columns, so the primary
        // key covers exactly those.
        pk.setColumns(table.getColumns());

        // now add a foreign key from the new (sub) table to the super table
        ForeignKey fk;
        Column[] cols = table.getPrimaryKey().getColumns();
        DBDictionary dict = getDBDictionary();
        // The name is built from the superclass table name plus "_ref" and passed through the
        // dictionary to get a name it accepts.
        fk = table.addForeignKey(dict.getValidForeignKeyName(
            superTable.getName() + "_ref", table, superTable));
        // Columns pair by index, which holds because they were imported in the superclass key's
        // order.
        fk.setJoins(cols, superPKCols);
        int deleteAction = getRefDeleteAction();
        if (deleteAction != 0)
            fk.setDeleteAction(deleteAction);
        _fk = fk;
        return true;
    }

    public void reverseMap(SchemaGroup schema, ReverseMappingTool tool) {
        // Without a customizer nothing is mapped, since it decides which tables are subclass
        // tables.
        if (tool.getCustomizer() == null)
            return;

        Schema[] schemas = schema.getSchemas();
        Table[] tabs;
        PrimaryKey pk;
        ForeignKey[] fks;
        ClassMapping mapping;

        // look for subclass tables; these have pks that are also fks to other
        // tables that represent superclasses
        for (int i = 0; i < schemas.length; i++) {
            tabs = schemas[i].getTables();
            for (int j = 0; j < tabs.length; j++) {
                pk = tabs[j].getPrimaryKey();
                // Skips tables with no primary key, with a primary key that already has
                // references, or that the customizer does not accept.
                if (pk == null || pk.getRefCount() > 0
                    || !tool.getCustomizer().isSubclassTable(tabs[j]))
                    continue;

                fks = tabs[j].getForeignKeys();
                for (int k = 0; k < fks.length; k++) {
                    // A foreign key over the same columns as the primary key points at a candidate
                    // superclass table; it is used only if that table has a mapping with a class
                    // indicator, and the first such key ends the search.
                    if (pk.columnsMatch(fks[k].getColumns())) {
                        mapping = tool.getClassMapping
                            (fks[k].getPrimaryKeyTable());
                        if (mapping != null
                            && mapping.getClassIndicator() != null) {
                            reverseMap(tabs[j], fks[k], mapping, tool);
                            break;
                        }
                    }
                }
            }
        }
    }

    private void reverseMap(Table table, ForeignKey fk, ClassMapping parent,
        ReverseMappingTool tool) {
        // Generates a class named from the table, extending the parent's type with the parent's
        // identity type, and registers a vertical mapping that uses the given key.
        String name = tool.getClassName(table);
        Class cls = tool.generateClass(name, parent.getDescribedType());
        ClassMetaData meta = tool.newClassMetaData(cls,
            parent.getDescribedType(), parent.getIdentityType());
        VerticalClassMapping mapping = new VerticalClassMapping(meta);
        mapping.setRefForeignKey(fk);
        mapping.setPCSuperclassMapping(parent);
        tool.addClassMapping(mapping);
    }

    public void refSchemaComponents() {
        // Adds references to the key, this table's primary key and its columns; reverseMap skips
        // tables whose primary key already has references.
        _fk.ref();
        PrimaryKey pk = _fk.getTable().getPrimaryKey();
        pk.ref();
        pk.refColumns();
    }

    public Joins joinSuperclass(Joins joins, boolean toThis) {
        // Joining toward this class's table uses an outer join on _fk; joining toward the
        // superclass uses an inner join.
        if (toThis)
            return joins.outerJoin(_fk, true, false);
        return joins.join(_fk, false, false);
    }

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // Sets both the primary key and the foreign key from the same state manager, so the
        // subclass row carries the same identity values as the superclass row.
        Row row = rm.getRow(getTable(), Row.ACTION_INSERT, sm, true);
        row.setPrimaryKey(sm);
        row.setForeignKey(_fk, sm);
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // Unlike insert and delete, passes false here and may get no row, in which case nothing is
        // written.
        Row row = rm.getRow(getTable(), Row.ACTION_UPDATE, sm, false);
        if (row != null) {
            row.wherePrimaryKey(sm);
            row.whereForeignKey(_fk, sm);
        }
    }

    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // The row to delete is matched on both its primary key and its foreign key values.
        Row row = rm.getRow(getTable(), Row.ACTION_DELETE, sm, true);
        row.wherePrimaryKey(sm);
        row.whereForeignKey(_fk, sm);
    }

    public boolean supportsEagerSelect(Select sel, KodoStateManager sm,
        ClassMapping base, JDBCStoreManager store, JDBCFetchConfiguration fetch) {
        // make sure the join syntax supports outer joins
        if (!getDBDictionary().canOuterJoin(sel.getJoinSyntax(), _fk))
            return false;
        return super.supportsEagerSelect(sel, sm, base, store, fetch);
    }

    public void resolve() {
        // Resolving twice does nothing.
        if (isResolved())
            return;

        super.resolve();

        ClassMapping sup = getNonVirtualPCSuperclassMapping();
        Column[] cols = _fk.getColumns();
        JoinableMapping join;
        Column[] joinCols;
        _fkJoins = new HashMap();
        for (int i = 0; i < cols.length; i++) {
            // joins to superclass cols
            if (!_fkJoins.containsKey(cols[i])) {
                // For each key column, the superclass join mapping of the column it references is
                // wrapped to go through _fk; every column the wrapper reports is registered, and
                // columns already registered are skipped.
                join = sup.getJoinableMapping(_fk.getPrimaryKeyColumn(cols[i]));
                if (join != null) {
                    join = new DelegatingJoinableMapping(join, _fk);
                    joinCols = join.getColumns();
                    for (int j = 0; j < joinCols.length; j++)
                        _fkJoins.put(joinCols[j], join);
                }
            }
        }
    }
    
    /**
     * Utility method to get the class for the given name.
     */
    static Class classForName(String className) {
        // Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError so field
        // initializers and expressions can call it.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

	/**
	 * Filled with the looked-up Class on first use; stays null until then.
	 */
	static Class verticalClassMappingClass;
}
