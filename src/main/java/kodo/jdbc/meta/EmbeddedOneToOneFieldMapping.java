/*
 * Maps a field whose value is an embedded object that is unrelated by assignment to its owner,
 * storing the object's state in columns reached through an EmbeddedClassMapping and recording
 * whether the object exists in a null-indicator column. Either map() builds the mapping from
 * defaults or fromMappingInfo() rebuilds it from saved mapping info. Both set _embed and _nullInd,
 * and the select, load and write methods depend on those fields. The indicator is either
 * synthetic, a generated column written as 1 or NULL, or the first column of a named embedded
 * field. Writes delegate the embedded columns to _embed, then fill the indicator and the reference
 * foreign key in the same owner-table row, and load() uses the indicator to choose between a null
 * field and a newly built embedded object.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Schemas;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoPersistenceManagerSPI;
import kodo.runtime.KodoStateManager;
import kodo.runtime.KodoStateManagerSPI;
import kodo.util.FatalInternalException;

/**
 * Handles one-to-one mappings to embedded types.
 *
 */
public class EmbeddedOneToOneFieldMapping extends ReferenceFieldMapping {

    /**
     * Extension key read by getNullIndicator; its value is either SYNTHETIC or the name of an
     * embedded field whose column serves as the indicator.
     */
    public static final String NULL_IND = "jdbc-null-ind";
    public static final String SYNTHETIC = "synthetic";

    public static final String TYPE = "embedded";
    /**
     * Attribute names written by toMappingInfo and read back by fromMappingInfo.
     */
    static final String ATTR_NULLCOL = "null-ind-column";
    static final String ATTR_SYNTHETIC = "synthetic";

    /**
     * Set only by map or fromMappingInfo, each of which builds a new instance; most other methods
     * dereference it without a null check, so one of those two must run first.
     */
    private EmbeddedClassMapping _embed = null;
    /**
     * A NULL value in this column means the field holds no embedded object.
     */
    private Column _nullInd = null;
    /**
     * True when _nullInd is a column this mapping adds to the table itself; only then do writes
     * store 1 or NULL in it and does refSchemaComponents reference it.
     */
    private boolean _synthetic = false;

    // cached class object used when reporting mapping problems
    static Class embeddedOneToOneClass;

    public EmbeddedOneToOneFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    /**
     * The null-indicator column for the embedded object.
     */
    public Column getNullIndicatorColumn() {
        return _nullInd;
    }

    /**
     * The null-indicator column for the embedded object.
     */
    public void setNullIndicatorColumn(Column nullInd) {
        _nullInd = nullInd;
    }

    /**
     * Whether the null-indicator column for the embedded relation
     * is synthetic.
     */
    public boolean isSynthetic() {
        return _synthetic;
    }

    /**
     * Whether the null-indicator column for the embedded relation
     * is synthetic.
     */
    public void setSynthetic(boolean synthetic) {
        _synthetic = synthetic;
    }

    /**
     * The mapping for the embedded class.
     */
    public EmbeddedClassMapping getEmbeddedMapping() {
        return _embed;
    }

    /**
     * The mapping for the embedded class.
     */
    public void setEmbeddedMapping(EmbeddedClassMapping mapping) {
        _embed = mapping;
    }

    /**
     * The null-indicator extension value: either "synthetic" or the name
     * of an embedded field whose column indicates a null relation.
     */
    public String getNullIndicator() {
        return getStringExtension(NULL_IND);
    }

    /**
     * The null-indicator extension value: either "synthetic" or the name
     * of an embedded field whose column indicates a null relation.
     */
    public void setNullIndicator(String nullInd) {
        // Removing first leaves at most one value for the key, and passing null simply clears it.
        removeExtension(NULL_IND);
        if (nullInd != null)
            addExtension(NULL_IND, nullInd);
    }

    /**
     * All four type accessors return the embedded mapping, so callers see it as both the declared
     * and the actual type of the field.
     */
    public ClassMetaData getTypeMetaData() {
        return _embed;
    }

    public ClassMapping getTypeMapping() {
        return _embed;
    }

    public ClassMetaData getDeclaredTypeMetaData() {
        return _embed;
    }

    public ClassMapping getDeclaredTypeMapping() {
        return _embed;
    }

    public String getMappingType() {
        return TYPE;
    }

    public void toMappingInfo(MappingInfo info) {
        super.toMappingInfo(info);
        // _nullInd is read without a null check, so the mapping must already be resolved before it
        // is written out.
        info.addAttribute(ATTR_NULLCOL, _nullInd.getName());

        // only write out the synthetic information if there is 
        // a possibility that the attribute should be true
        if (_synthetic)
            info.addAttribute(ATTR_SYNTHETIC, "true");

        // map the embedded class onto this field
        _embed.toMappingInfo(info);
    }

    /**
     * Rebuilds the mapping from stored info; with adapt true, a disagreement between the
     * null-indicator extension and the stored attributes is logged and resolved in favour of the
     * extension, and otherwise it throws.
     */
    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        if (!isEmbeddedOneToOne())
            throw Mappings.invalidMapping("not-embedded", this, embeddedOneToOneClass == null ? (embeddedOneToOneClass = classForName("kodo.jdbc.meta.EmbeddedOneToOneFieldMapping")) : embeddedOneToOneClass);

        super.fromMappingInfo(info, adapt, false);
        _embed = new EmbeddedClassMapping(getDelegate().getTypeMetaData(), this);
        _embed.setRepository(getMappingRepository());
        _embed.fromMappingInfo(info, adapt);

        Table table = getTable();
        String nullColName = info.getAttribute(ATTR_NULLCOL);
        // This may leave _nullInd null; the adapt branch or the check after it deals with that
        // case.
        _nullInd = table.getColumn(nullColName);
        _synthetic = "true".equals(info.getAttribute(ATTR_SYNTHETIC));

        // verify synthetic
        String nullIndStr = getNullIndicator();
        // Example: the extension is "synthetic" but the stored synthetic attribute is absent, so
        // the mismatch is logged, a fresh column such as "address_null" is created, and _synthetic
        // becomes true.
        if (adapt) {
            if (SYNTHETIC.equals(nullIndStr) && !_synthetic) {
                Mappings.log("syn-mismatch", this, embeddedOneToOneClass == null ? (embeddedOneToOneClass = classForName("kodo.jdbc.meta.EmbeddedOneToOneFieldMapping")) : embeddedOneToOneClass);
                _nullInd = createNullIndicatorColumn(null);
                _synthetic = true;
            } else if (nullIndStr != null && !SYNTHETIC.equals(nullIndStr) && _synthetic) {
                Mappings.log("syn-mismatch", this, embeddedOneToOneClass == null ? (embeddedOneToOneClass = classForName("kodo.jdbc.meta.EmbeddedOneToOneFieldMapping")) : embeddedOneToOneClass);
                _nullInd = getNullIndicatorColumn(nullIndStr);
                _synthetic = false;
            } else if (_nullInd == null) {
                Mappings.log("no-null-col", this, embeddedOneToOneClass == null ? (embeddedOneToOneClass = classForName("kodo.jdbc.meta.EmbeddedOneToOneFieldMapping")) : embeddedOneToOneClass);
                if (_synthetic)
                    _nullInd = createNullIndicatorColumn(nullColName);
            }
        } else if (nullIndStr != null && SYNTHETIC.equals(nullIndStr) != _synthetic) {
            throw Mappings.invalidMapping("syn-mismatch", this, embeddedOneToOneClass == null ? (embeddedOneToOneClass = classForName("kodo.jdbc.meta.EmbeddedOneToOneFieldMapping")) : embeddedOneToOneClass);
        }
        if (_nullInd == null)
            throw Mappings.invalidMapping("no-null-ind", this, embeddedOneToOneClass == null ? (embeddedOneToOneClass = classForName("kodo.jdbc.meta.EmbeddedOneToOneFieldMapping")) : embeddedOneToOneClass);
        // A synthetic indicator only ever receives 1 or NULL, so its column has to accept a
        // TINYINT value.
        if (_synthetic && !_nullInd.isCompatible(Types.TINYINT, 0))
            throw Mappings.invalidMapping("bad-null-col", this, embeddedOneToOneClass == null ? (embeddedOneToOneClass = classForName("kodo.jdbc.meta.EmbeddedOneToOneFieldMapping")) : embeddedOneToOneClass);
    }

    public void addMappingInfoAttributes(Collection attrs) {
        super.addMappingInfoAttributes(attrs);
        attrs.add(ATTR_NULLCOL);
        attrs.add(ATTR_SYNTHETIC);
    }

    public void addExtensionKeys(Collection attrs) {
        super.addExtensionKeys(attrs);
        attrs.add(NULL_IND);
        attrs.add(SYNTHETIC);
    }

    /**
     * Returns false when the field is not an embedded one-to-one or the embedded class cannot be
     * mapped. A missing extension defaults to a synthetic indicator. Example: with the extension
     * "street", the first column of the embedded field street is used; if that field is absent,
     * the lookup returns null and map returns false.
     */
    public boolean map() {
        if (!isEmbeddedOneToOne())
            return false;

        // map the embedded class
        ClassMetaData relMeta = getDelegate().getTypeMetaData();
        _embed = new EmbeddedClassMapping(relMeta, this);
        _embed.setRepository(getMappingRepository());
        if (!_embed.map())
            return false;

        // should we generate the column, or use user-specified one?
        String nullIndStr = getNullIndicator();
        _synthetic = nullIndStr == null || SYNTHETIC.equals(nullIndStr);
        if (_synthetic)
            _nullInd = createNullIndicatorColumn(null);
        else
            _nullInd = getNullIndicatorColumn(nullIndStr);
        return _nullInd != null;
    }

    /**
     * Create a column to track whether the embedded object exists.
     */
    private Column createNullIndicatorColumn(String name) {
        // Example: for a field named address the requested name is "address_null", which the
        // dictionary may adjust so it is valid in the table.
        if (name == null)
            name = getName() + "_null";

        DBDictionary dict = getDBDictionary();
        // Adds the new column to the owning field's table, so the indicator sits in the same row
        // as the embedded columns.
        Column nullCol = getTable().addColumn(dict.getValidColumnName(name, getTable()));
        nullCol.setType(dict.getJDBCType(1, false));
        return nullCol;
    }

    /**
     * Return the column of the embedded field with the given name, for use
     * as the null indicator.
     */
    private Column getNullIndicatorColumn(String name) {
        // Returns null when no embedded field has this name, or when that field has no column in
        // this field's table. That null makes map return false and makes fromMappingInfo throw
        // no-null-ind.
        FieldMapping field = _embed.getFieldMapping(name);
        if (field == null) {
            Mappings.invalidMapping("no-null-field", this, embeddedOneToOneClass == null ? (embeddedOneToOneClass = classForName("kodo.jdbc.meta.EmbeddedOneToOneFieldMapping")) : embeddedOneToOneClass);
            return null;
        }

        Column[] cols = field.getColumns();
        // Only the first column of the field is used, and it must live in this field's own table,
        // so it can be read from the same row.
        if (cols.length == 0 || cols[0].getTable() != getTable()) {
            Mappings.invalidMapping("bad-null-field", this, embeddedOneToOneClass == null ? (embeddedOneToOneClass = classForName("kodo.jdbc.meta.EmbeddedOneToOneFieldMapping")) : embeddedOneToOneClass);
            return null;
        }
        return cols[0];
    }

    private boolean isEmbeddedOneToOne() {
        Class owner = getOwner().getDescribedType();
        // Besides the type-code and embedded checks, the field type and the owner type must be
        // unrelated in both directions, so a class cannot embed itself, a subclass or a superclass
        // this way.
        return getTypeCode() == 15 && isEmbedded()
            && !getType().isAssignableFrom(owner)
            && !owner.isAssignableFrom(getType());
    }

    public void refSchemaComponents() {
        super.refSchemaComponents();
        // A field-based indicator is a column of an embedded field, so only a synthetic indicator
        // is referenced here.
        if (_nullInd != null && _synthetic)
            _nullInd.ref();
        _embed.refSchemaComponents();
    }

    /**
     * Callers that collect a field's columns therefore get none from this mapping itself.
     */
    public Column[] getColumns() {
        // our embedded mapping has columns; not us.
        return Schemas.EMPTY_COLUMNS;
    }

    public void appendIsNull(SQLBuffer sql, Select sel, Joins joins) {
        // Queries test for an absent embedded object by testing the indicator column, using the
        // same joins this mapping uses to reach its columns.
        sql.appendClause(_nullInd, " IS ", null, sel, join(joins));
    }

    public void appendIsNotNull(SQLBuffer sql, Select sel, Joins joins) {
        sql.appendClause(_nullInd, " IS NOT ", null, sel, join(joins));
    }

    public Joins join(Joins joins) {
        // we don't really join to the embedded type, we just allow access
        // to its columns
        return super.join(joins, false);
    }

    public Object getDataStoreValue(Object val) {
        ClassMapping typeMapping = getTypeMapping();
        // The embedded object's datastore value is derived from the type mapping's primary key
        // columns.
        return typeMapping.getDataStoreValue(val, typeMapping.
            getPrimaryKeyColumns());
    }

    public int select(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch, int eagerMode) {
        // select null indicator column
        Joins joins = super.getRefJoins(sel);
        // The indicator is selected with the same reference joins as the embedded columns, which
        // load relies on when it reads both from one result.
        sel.select(_nullInd, joins);

        // if this field is not being loaded then we only care if there
        // exist an embedded object w/data
        eagerMode = Math.min(eagerMode, 1);

        // select all embedded object columns
        sel.select(_embed, 4, store, fetch, eagerMode, joins);
        // The value returned is the same whatever eagerMode is passed in.
        return 1;
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        // If the indicator was not part of this result, the field is left as it is rather than
        // being set to null.
        if (!res.contains(_nullInd))
            return;

        // load the embedded object into the field value if the
        // null indicator tells us there is data; if no data, null the field
        if (res.getObject(_nullInd, JDBCTypes.OBJECT, 
            null) == null) {
            sm.storeObject(getIndex(), null);
        } else {
            KodoPersistenceManagerSPI pm = (KodoPersistenceManagerSPI)
                sm.getPersistenceManager();
            // A new embedded state manager is attached to the owner at this field's index; its
            // fields are filled from the same result before its object is stored into the owner.
            KodoStateManagerSPI embed = (KodoStateManagerSPI) pm.makeEmbedded
                (null, null, sm, getIndex());
            _embed.loadEmbeddedFields(embed, store, fetch, res);
            sm.storeObject(getIndex(), embed.getPersistenceCapable());
            embed.load(fetch, 0, null, null, false);
        }
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        // always will be selected
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException {
        throw new FatalInternalException();
    }

    public Object loadKeyProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException {
        throw new FatalInternalException();
    }

    /**
     * With no embedded value the answer is FALSE. If the embedded mapping answers TRUE while a
     * synthetic indicator exists, this returns null instead, because insert(sm, rm) still writes
     * the indicator into the owner row.
     */
    public Boolean isCustomInsert(KodoStateManager sm) {
        KodoPersistenceManagerSPI pm = (KodoPersistenceManagerSPI)
            sm.getPersistenceManager();
        KodoStateManager em = pm.getStateManager(sm.fetchObject(getIndex()));
        if (em == null)
            return Boolean.FALSE;

        Boolean custom = _embed.isCustomInsert(em);
        if (custom == Boolean.TRUE && _nullInd != null && _synthetic)
            return null;
        return custom;
    }

    /**
     * Writes the embedded columns first, then the synthetic indicator, then the reference foreign
     * key. Both getRow calls use the same table, action and state manager, so they share one row.
     */
    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        KodoPersistenceManagerSPI pm = (KodoPersistenceManagerSPI)
            sm.getPersistenceManager();
        KodoStateManager em = pm.getStateManager(sm.fetchObject(getIndex()));
        if (em != null)
            _embed.insert(em, rm);

        Row row = null;
        // Example: an owner whose field is null gets NULL here, and a later load of that row
        // stores null back into the field.
        if (_synthetic) {
            row = rm.getRow(getTable(), Row.ACTION_INSERT, sm, true);
            if (em == null)
                row.setNull(_nullInd);
            else
                row.setInt(_nullInd, 1);
        }

        // A row is fetched here only when no synthetic indicator has already fetched one.
        if (getRefForeignKey() != null) {
            if (row == null)
                row = rm.getRow(getTable(), Row.ACTION_INSERT, sm, true);
            super.setRefForeignKey(sm, row);
        }
    }

    /**
     * The custom-insert path hands the embedded state manager straight to the embedded mapping and
     * writes no indicator.
     */
    public void insert(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        KodoPersistenceManagerSPI pm = (KodoPersistenceManagerSPI)
            sm.getPersistenceManager();
        KodoStateManager em = pm.getStateManager(sm.fetchObject(getIndex()));
        _embed.insert(em, store);
    }

    /**
     * A null embedded value means update will null the embedded columns, so the decision is left
     * to isCustomNullEmbedded.
     */
    public Boolean isCustomUpdate(KodoStateManager sm) {
        KodoPersistenceManagerSPI pm = (KodoPersistenceManagerSPI)
            sm.getPersistenceManager();
        KodoStateManager em = pm.getStateManager(sm.fetchObject(getIndex()));
        if (em == null)
            return isCustomNullEmbedded(sm);

        Boolean custom = _embed.isCustomUpdate(em);
        if (custom == Boolean.TRUE && _nullInd != null && _synthetic)
            return null;
        return custom;
    }

    /**
     * Mirrors the row-based insert, but uses update rows and sets the reference foreign key as a
     * where condition rather than as a value.
     */
    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        KodoPersistenceManagerSPI pm = (KodoPersistenceManagerSPI)
            sm.getPersistenceManager();
        KodoStateManager em = pm.getStateManager(sm.fetchObject(getIndex()));
        if (em == null)
            _embed.nullEmbedded(sm, rm);
        else
            _embed.update(em, rm);

        Row row = null;
        if (_synthetic) {
            row = rm.getRow(getTable(), Row.ACTION_UPDATE, sm, true);
            if (em == null)
                row.setNull(_nullInd);
            else
                row.setInt(_nullInd, 1);
        }

        if (getRefForeignKey() != null) {
            if (row == null)
                row = rm.getRow(getTable(), Row.ACTION_UPDATE, sm, true);
            super.whereRefForeignKey(sm, row);
        }
    }

    public void update(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        KodoPersistenceManagerSPI pm = (KodoPersistenceManagerSPI)
            sm.getPersistenceManager();
        KodoStateManager em = pm.getStateManager(sm.fetchObject(getIndex()));
        // A missing embedded value nulls the embedded columns through the store instead of
        // updating them.
        if (em != null)
            _embed.update(em, store);
        else
            _embed.nullEmbedded(sm, store);
    }

    public Boolean isCustomDelete(KodoStateManager sm) {
        return isCustomDeleteEmbedded(sm);
    }

    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        deleteEmbedded(sm, rm);
    }

    public void delete(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        deleteEmbedded(sm, store);
    }

    public Boolean isCustomNullEmbedded(KodoStateManager sm) {
        Boolean custom = _embed.isCustomNullEmbedded(sm);
        if (custom == Boolean.TRUE && _nullInd != null && _synthetic)
            return null;
        return custom;
    }

    /**
     * Nulls the embedded columns and, when the indicator is synthetic, sets it to NULL in the same
     * update row, so a later load yields a null field.
     */
    public void nullEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        _embed.nullEmbedded(sm, rm);

        Row row = null;
        if (_synthetic) {
            row = rm.getRow(getTable(), Row.ACTION_UPDATE, sm, true);
            row.setNull(_nullInd);
        }

        if (getRefForeignKey() != null) {
            if (row == null)
                row = rm.getRow(getTable(), Row.ACTION_UPDATE, sm, true);
            super.whereRefForeignKey(sm, row);
        }
    }

    public void nullEmbedded(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        _embed.nullEmbedded(sm, store);
    }

    public Boolean isCustomDeleteEmbedded(KodoStateManager sm) {
        Boolean custom = _embed.isCustomDeleteEmbedded(sm);
        if (custom == Boolean.TRUE && _nullInd != null && _synthetic)
            return null;
        return custom;
    }

    public void deleteEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // Embedded rows are handled before the superclass deletes this field's own reference data.
        _embed.deleteEmbedded(sm, rm);
        super.delete(sm, rm);
    }

    public void deleteEmbedded(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        _embed.deleteEmbedded(sm, store);
    }

    /**
     * Turns the checked ClassNotFoundException into an error, so the inline lookups in the
     * invalidMapping and log calls need no try block.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
