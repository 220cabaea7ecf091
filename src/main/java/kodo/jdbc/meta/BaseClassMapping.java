/*
 * Maps a class with no non-virtual persistent superclass mapping to one primary table, holding
 * that table, its primary key columns and optional version and class indicators. The table and key
 * columns are set in one of three ways: fromMappingInfo reads them from named attributes, map
 * creates a new table (with a generated key column under datastore identity), and reverseMap
 * builds mappings for existing tables. toMappingInfo writes the same attributes back. Under
 * application identity the key columns are derived lazily from the primary key field mappings,
 * cleared by invalidateResolve and rebuilt by resolve. Insert, update and delete each get a row
 * for the primary table from the row manager.
 */
package kodo.jdbc.meta;

import com.belridex.log.Log;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.PrimaryKey;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.meta.ClassMetaData;
import kodo.runtime.KodoStateManager;

import serp.util.Localizer;

/**
 * Represents a mapping from a {@link ClassMetaData} class to a relational
 * database table.
 *
 */
public class BaseClassMapping
    extends AbstractClassMapping {

    /**
     * Mapping type name returned by getMappingType.
     */
    public static final String TYPE = "base";

    /**
     * Attribute names read by fromMappingInfo, written by toMappingInfo and reported by
     * addMappingInfoAttributes.
     */
    static final String ATTR_TABLE = "table";
    static final String ATTR_PKCOL = "pk-column";

    /**
     * Message localizer for this package, found through the lazily cached class object filled by
     * loadClass.
     */
    private static final Localizer _loc = Localizer.forPackage((BaseClassMapping.baseClassMappingClass
        == null ? BaseClassMapping.baseClassMappingClass = loadClass("kodo.jdbc.meta.BaseClassMapping") : BaseClassMapping.baseClassMappingClass));

    /**
     * Primary table; null until setTable, fromMappingInfo or map assigns it.
     */
    private Table _table = null;
    /**
     * Cached primary key columns; under application identity null means not yet derived from the
     * key fields.
     */
    private Column[] _pkCols = null;
    private VersionIndicator _versionInd = null;
    private ClassIndicator _classInd = null;

    public BaseClassMapping(ClassMetaData meta) {
        super(meta);
    }

    public boolean isVirtualMapping() {
        return false;
    }

    public void setTable(Table table) {
        _table = table;
    }

    public void setPrimaryKeyColumns(Column[] pkCols) {
        _pkCols = pkCols;
    }

    public VersionIndicator getVersionIndicator() {
        return _versionInd;
    }

    public void setVersionIndicator(VersionIndicator version) {
        // The indicator is told its owning mapping before it is stored; passing null just clears
        // the field.
        if (version != null)
            version.setOwnerMapping(this);
        _versionInd = version;
    }

    public ClassIndicator getClassIndicator() {
        return _classInd;
    }

    public void setClassIndicator(ClassIndicator cls) {
        // Same ownership step as setVersionIndicator.
        if (cls != null)
            cls.setOwnerMapping(this);
        _classInd = cls;
    }

    /**
     * The primary table for this mapping.
     */
    public Table getTable() {
        return _table;
    }

    /**
     * The primary key columns declared by this mapping or <code>null</code>
     * if unknown.
     */
    public Column[] getPrimaryKeyColumns() {
        // identity type 2: application identity
        if (_pkCols == null && getIdentityType() == ClassMetaData.ID_APPLICATION) {
            // build up the pk columns from the primary key fields contained
            // in this class
            FieldMapping[] pks = getPrimaryKeyFieldMappings();
            // Columns of every primary key field are concatenated in field order; for example, key
            // fields mapped to one and two columns give a three-element array.
            Collection cols = new ArrayList(pks.length);
            for (int i = 0; i < pks.length; i++) {
                Column[] fieldCols = pks[i].getColumns();
                for (int j = 0; j < fieldCols.length; j++)
                    cols.add(fieldCols[j]);
            }
            // The derived array is cached, so later calls return it until invalidateResolve sets
            // it back to null.
            _pkCols = (Column[]) cols.toArray(new Column[cols.size()]);
        }
        return _pkCols;
    }

    public boolean isPrimaryKeyObjectId(boolean hasAll) {
        // Returns true whatever hasAll is.
        return true;
    }

    public String getMappingType() {
        return TYPE;
    }

    public void toMappingInfo(MappingInfo info) {
        // Writes the table's full name from the dictionary; under datastore identity it also
        // records the name of the first key column so fromMappingInfo can find it again.
        DBDictionary dict = getDBDictionary();
        info.addAttribute(ATTR_TABLE, dict.getFullName(_table, true));
        // identity type 1: datastore identity
        if (getIdentityType() == ClassMetaData.ID_DATASTORE)
            info.addAttribute(ATTR_PKCOL, getPrimaryKeyColumns()[0].getName());
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // preconditions and setup
        super.fromMappingInfo(info, adapt);
        // The mapping is rejected with not-base when a non-virtual persistent superclass mapping
        // exists.
        if (getNonVirtualPCSuperclassMapping() != null)
            throw Mappings.invalidMapping("not-base", this, baseClassMappingClass
                == null ? baseClassMappingClass = loadClass("kodo.jdbc.meta.BaseClassMapping") : baseClassMappingClass);
        SchemaGroup schema = getMappingRepository().getSchemaGroup();

        // table
        String tableName = info.getAttribute(ATTR_TABLE);
        // The table must already exist in the repository's schema group; an unknown name fails
        // with bad-prim-table and the name as argument.
        Table table = schema.findTable(tableName);
        if (table == null)
            throw Mappings.invalidMapping("bad-prim-table", this, baseClassMappingClass == null ? (baseClassMappingClass
                = loadClass("kodo.jdbc.meta.BaseClassMapping")) : baseClassMappingClass, new Object[]{tableName});

        Column pkCol = null;
        // A table without a primary key gets a new logical one, so later getPrimaryKey calls on
        // this table find a key.
        if (table.getPrimaryKey() == null)
            table.addPrimaryKey().setLogical(true);

        // datastore id: primary key column
        if (getIdentityType() == ClassMetaData.ID_DATASTORE) {
            // Under datastore identity the named column must exist (else no-pk) and be compatible
            // with BIGINT (else bad-pk).
            String pkColname = info.getAttribute(ATTR_PKCOL);
            pkCol = table.getColumn(pkColname);
            if (pkCol == null)
                throw Mappings.invalidMapping("no-pk", this, baseClassMappingClass == null ? (baseClassMappingClass
                    = loadClass("kodo.jdbc.meta.BaseClassMapping")) : baseClassMappingClass, new Object[]{pkColname});
            if (!pkCol.isCompatible(Types.BIGINT, 0))
                throw Mappings.invalidMapping("bad-pk", this, baseClassMappingClass == null ? (baseClassMappingClass
                    = loadClass("kodo.jdbc.meta.BaseClassMapping")) : baseClassMappingClass, new Object[]{pkColname});
            
            // Only a logical key gains the column; a key that is not logical is left unchanged.
            if (table.getPrimaryKey().isLogical())
                table.getPrimaryKey().addColumn(pkCol);
            
            // The column is marked auto-increment when the mapping asks for it.
            if (isAutoIncrement())
                pkCol.setAutoIncrement(true);
                
            _pkCols = new Column[]{pkCol};
        }

        // The table is stored only after every check passes, so a thrown mapping error leaves the
        // old value of _table in place.
        _table = table;
    }

    public void addMappingInfoAttributes(Collection attrs) {
        super.addMappingInfoAttributes(attrs);
        attrs.add(ATTR_TABLE);
        attrs.add(ATTR_PKCOL);
    }

    /**
     * Returns false and creates nothing when a non-virtual persistent superclass mapping exists;
     * otherwise creates the table and returns true.
     */
    public boolean map() {
        // needs mapping?
        if (getNonVirtualPCSuperclassMapping() != null)
            return false;
        Table table = Mappings.createTable(this, null);

        // datastore id: new primary key column
        if (getIdentityType() == ClassMetaData.ID_DATASTORE) {
            DBDictionary dict = getDBDictionary();
            // Adds a not-null key column named from jdoId, made valid for the table by the
            // dictionary, and puts it in the table's primary key.
            Column pkCol = table.addColumn(dict.getValidColumnName("jdoId", table));
            pkCol.setType(dict.getJDBCType(6, false));
            pkCol.setNotNull(true);
            table.getPrimaryKey().addColumn(pkCol);

            if (isAutoIncrement())
                pkCol.setAutoIncrement(true);
            
            _pkCols = new Column[]{pkCol};
        }

        _table = table;
        return true;
    }

    public void reverseMap(SchemaGroup schema, ReverseMappingTool tool) {
        Schema[] schemas = schema.getSchemas();
        Table[] tabs;
        // Every table in every schema is tried, except tables with no primary key, with an already
        // referenced key, that look like collection or join tables, or that the customizer marks
        // as subclass tables.
        for (int i = 0; i < schemas.length; i++) {
            tabs = schemas[i].getTables();
            for (int j = 0; j < tabs.length; j++) {
                // if a table has no primary key, or if it seems to be a collection table,
                // skip it
                if (tabs[j].getPrimaryKey() == null || tabs[j].getPrimaryKey().getRefCount() != 0
                    || CollectionFieldMapping.isCollectionTable(tabs[j], tool)
                    || ManyToManyFieldMapping.isJoinTable(tabs[j], tool)
                    || (tool.getCustomizer() != null && tool.getCustomizer().isSubclassTable(tabs[j])))
                    continue;

                reverseMap(tabs[j], tool);
            }
        }
    }

    /**
     * Reverse map for a single table.
     */
    protected void reverseMap(Table table, ReverseMappingTool tool) {
        // use datastore identity if requested and the table has a single
        // numeric primary key column; otherwise use application identity
        String name = tool.getClassName(table);
        Class cls = tool.generateClass(name, null);
        // idType starts at 2 and becomes 1 only when the tool asks for datastore identity and the
        // key has exactly one BIGINT-compatible column; a two-column key keeps 2 and logs
        // cant-use-datastore-id at info level.
        int idType = 2;
        PrimaryKey pk = table.getPrimaryKey();
        if (tool.getUseDataStoreIdentity()) {
            if (pk.getColumns().length != 1 || !pk.getColumns()[0].isCompatible(Types.BIGINT, 0)) {
                Log log = tool.getLog();
                if (log.isInfoEnabled())
                    log.info(_loc.get("cant-use-datastore-id", table));
            } else
                idType = 1;
        }
        ClassMetaData meta = tool.newClassMetaData(cls, null, idType);

        BaseClassMapping mapping = newReverseMappedInstance(meta);
        mapping.setTable(table);
        // All of the table's key columns are set directly, so getPrimaryKeyColumns returns them as
        // they are instead of deriving them from fields.
        mapping.setPrimaryKeyColumns(pk.getColumns());
        tool.addClassMapping(mapping);
    }

    /**
     * Install a new instance of this mapping type to use during reverse mapping.
     * Provided so that subclasses of this mapping can easily accomodate
     * reverse mapping functionality if desired.
     */
    protected BaseClassMapping newReverseMappedInstance(ClassMetaData meta) {
        // Subclasses override this so reverseMap creates their own mapping type.
        return new BaseClassMapping(meta);
    }

    public void refSchemaComponents() {
        // Marks the key as referenced, which is what makes reverseMap skip a table; under
        // datastore identity the key columns are referenced as well.
        _table.getPrimaryKey().ref();
        if (getIdentityType() == ClassMetaData.ID_DATASTORE)
            _table.getPrimaryKey().refColumns();
    }

    public Joins joinSuperclass(Joins joins, boolean toThis) {
        // There is no superclass table to join, so the joins are returned unchanged.
        return joins;
    }

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // Only under datastore identity does this method fill the new row's primary key from the
        // state manager.
        Row row = rm.getRow(_table, Row.ACTION_INSERT, sm, true);
        if (getIdentityType() == ClassMetaData.ID_DATASTORE)
            row.setPrimaryKey(sm);
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // Unlike insert and delete, the row is requested with false and may be null, in which case
        // no where clause is added.
        Row row = rm.getRow(_table, Row.ACTION_UPDATE, sm, false);
        if (row != null)
            row.wherePrimaryKey(sm);
    }

    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        Row row = rm.getRow(_table, Row.ACTION_DELETE, sm, true);
        // The delete row is constrained by the instance's primary key.
        row.wherePrimaryKey(sm);
    }

    public void invalidateResolve() {
        // Only application-identity key columns are cleared, since only those were derived from
        // fields; datastore key columns set by fromMappingInfo or map are kept.
        super.invalidateResolve();

        // invalidate cached pk columns if automatically set
        if (getIdentityType() == ClassMetaData.ID_APPLICATION)
            _pkCols = null;
    }

    public void resolve() {
        // The getPrimaryKeyColumns call that follows rebuilds the key column cache after
        // invalidateResolve has cleared it.
        super.resolve();

        // resolve pk columns
        getPrimaryKeyColumns();
    }

    /**
     * Loads a class by name, rethrowing ClassNotFoundException as NoClassDefFoundError; used to
     * fill the cached class field on first use.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException nfe) {
            throw new NoClassDefFoundError(nfe.getMessage());
        }
    }

    /**
     * Lazily cached Class object for BaseClassMapping.
     */
    static Class baseClassMappingClass;
}
