package kodo.jdbc.meta;

import com.belridex.log.Log;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;

import javax.jdo.JDOHelper;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoPersistenceManagerSPI;
import kodo.runtime.KodoStateManager;
import kodo.util.ChangeTracker;
import kodo.util.Proxies;
import kodo.util.Proxy;

import serp.util.Localizer;

/**
 * <p>Mapping for one-to-many relation fields that are stored through a
 * foreign key in the related class' table.
 * Columns will come from the related instances class mapping through
 * {@link ClassMapping#getPrimaryKeyColumns}.</p>
 */
public class OneToManyFieldMapping
    extends AbstractCollectionFieldMapping {

    public static final String TYPE = "one-many";

    static final String ATTR_CLASSCRIT = "class-criteria";

    private static final Localizer _loc = Localizer.forPackage
        ((OneToManyFieldMapping.oneToManyFieldMappingClass == null) ? (oneToManyFieldMappingClass =
            loadClass("kodo.jdbc.meta.OneToManyFieldMapping")) :
            OneToManyFieldMapping.oneToManyFieldMappingClass);

    private boolean _clsCriteria = false;

    public OneToManyFieldMapping(FieldMetaData owner) {
        super(owner);
    }

    public String getMappingType() {
        return TYPE;
    }

    /**
     * Returns true if the related instances of the related fk will be
     * reflected upon when deleting classes of the owning type.
     */
    public boolean getClassCriteria() {
        return _clsCriteria;
    }

    /**
     * Set to true if the related instances of the related fk will be
     * reflected upon when deleting classes of the owning type.
     */
    public void setClassCriteria(boolean clsCriteria) {
        _clsCriteria = clsCriteria;
    }

    public void toMappingInfo(MappingInfo info) {
        super.toMappingInfo(info);
        if (_clsCriteria)
            info.addAttribute(ATTR_CLASSCRIT, "true");
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // Only collections whose elements are first class objects (element code 15) can be stored
        // through a foreign key in the element table.
        if (getElementTypeCode() != 15)
            throw Mappings.invalidMapping("not-fco-coll", this,
                (oneToManyFieldMappingClass == null) ?
                (oneToManyFieldMappingClass =
                    loadClass("kodo.jdbc.meta.OneToManyFieldMapping")) :
                oneToManyFieldMappingClass);

        super.fromMappingInfo(info, adapt, true);

        Table refTable = getRefForeignKey().getTable();
        // The reference foreign key must live in the element class's own table; otherwise the
        // element rows could not carry it.
        if (!refTable.equals(getElementTypeMapping().getTable()))
            throw Mappings.invalidMapping("bad-ref-fk", this,
                (oneToManyFieldMappingClass == null) ?
                (oneToManyFieldMappingClass =
                    loadClass("kodo.jdbc.meta.OneToManyFieldMapping")) :
                oneToManyFieldMappingClass);

        _clsCriteria = "true".equals(info.getAttribute(ATTR_CLASSCRIT));
        // Class criteria relies on an inverse field, so without one only a warning is logged and
        // the setting is still kept.
        if (_clsCriteria && getInverseOwnerMapping() == null) {
            Log log = getMappingRepository().getLog();
            if (log.isWarnEnabled())
                log.warn(_loc.get("cls-criteria-noinverse", this));
        }
    }

    public void addMappingInfoAttributes(Collection attrs) {
        super.addMappingInfoAttributes(attrs);
        attrs.add(ATTR_CLASSCRIT);
    }

    public boolean map() {
        // this can only work for arrays and collections
        if (getTypeCode() != 11
            && getTypeCode() != 12)
            return false;
        // check for: 1-M
        if (getElementTypeCode() != 15)
            return false;

        // is relation field that will control this field?
        FieldMapping relField = getInverseOwnerMapping();
        // Automatic mapping applies only when an inverse one-to-one field exists; it reuses that
        // field's table and foreign key.
        if (relField != null && relField.getTypeCode() == 15) {
            // can only be controlled by a one-to-one field
            if (!(relField instanceof OneToOneFieldMapping))
                throw Mappings.invalidMapping("invalid-rel-class", this,
                    (oneToManyFieldMappingClass == null) ?
                    (oneToManyFieldMappingClass =
                        loadClass("kodo.jdbc.meta.OneToManyFieldMapping")) :
                    oneToManyFieldMappingClass,
                    new Object[]{ relField.getClass() });

            OneToOneFieldMapping oom = (OneToOneFieldMapping) relField;
            Table table = oom.getTable();

            // is this list index elements?
            boolean order = getTypeCode() == 11
                || (listClass == null ?
                (listClass = loadClass("java.util.List")) : listClass)
                    .isAssignableFrom(getType());
            if (!super.map(table, order))
                return false;

            setRefForeignKey(oom.getForeignKey());
            return true;
        }

        return false;
    }

    public void reverseMap(SchemaGroup schema, ReverseMappingTool tool) {
        // only map relations if true 1-* (not *-*)
        if (!tool.getOneToManyRelations())
            return;

        Schema[] schemas = schema.getSchemas();
        Table[] tabs;
        ClassMapping relMapping;
        FieldMapping[] fields;
        for (int i = 0; i < schemas.length; i++) {
            tabs = schemas[i].getTables();
            for (int j = 0; j < tabs.length; j++) {
                relMapping = tool.getClassMapping(tabs[j]);
                if (relMapping == null)
                    continue;

                // find the fk in this table that is from one of the pks;
                // if found, create one-many from other table
                fields = relMapping.getDeclaredFieldMappings();
                OneToOneFieldMapping oom;
                ClassMapping mapping;
                // Each one-to-one field whose foreign key points at a mapped table produces a Set
                // field on the referenced class, with that one-to-one field as its inverse.
                for (int k = 0; k < fields.length; k++) {
                    if (fields[k] instanceof OneToOneFieldMapping) {
                        oom = (OneToOneFieldMapping) fields[k];
                        mapping = tool.getClassMapping(oom.
                            getForeignKey().getPrimaryKeyTable());
                        reverseMap((OneToOneFieldMapping) fields[k], mapping,
                            tool);
                    }
                }
            }
        }
    }

    /**
     * Map a meta data for the collection that owns the given inverse field.
     */
    private void reverseMap(OneToOneFieldMapping inverse,
        ClassMapping parent, ReverseMappingTool tool) {
        Class cls = inverse.getOwner().getDescribedType();
        String name = tool.getRelationName(cls, true,
            inverse.getForeignKey(), true, parent);
        FieldMetaData meta = tool.newFieldMetaData(name,
            (setClass == null) ? (setClass = 
            loadClass("java.util.Set")) : setClass, parent);
        meta.setDeclaredElementType(cls);
        meta.setDeclaredElementTypeCode(15);
        meta.setInverseOwner(inverse.getName());
        OneToManyFieldMapping mapping = new OneToManyFieldMapping(meta);
        mapping.setRefForeignKey(inverse.getForeignKey());
        tool.addFieldMapping(mapping, parent);
    }

    public Column[] getColumns() {
        // The columns are the element class's primary key columns, not the foreign key columns.
        return getElementTypeMapping().getPrimaryKeyColumns();
    }

    public Object getDataStoreValue(Object val) {
        ClassMapping typeMapping = getElementTypeMapping();
        return typeMapping.getDataStoreValue(val, typeMapping.
            getPrimaryKeyColumns());
    }

    public Joins join(Joins joins) {
        return joins.joinRelation(getName(), getRefForeignKey(), true, true);
    }

    protected void selectProjection(Select sel, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, int eagerMode, Joins joins) {
        // Class criteria narrows the element select to subclass mode 1 instead of 3, so elements
        // are selected only by the declared class of the foreign key relation.
        int subs = (_clsCriteria) ? 1 : 3;
        sel.select(getElementTypeMapping(), subs, store, fetch, eagerMode, 
            joins);
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException {
        return res.load(getElementTypeMapping(), store, fetch, joins);
    }

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.insert(sm, rm);
        // Rows are written here only when this side manages the foreign key or an order column
        // must be set; an inverse-owned field with no order column leaves everything to the owning
        // one-to-one field.
        if (getInverseOwner() == null || getOrderColumn() != null)
            insert(sm, rm, sm.fetchObject(getIndex()));
    }

    /**
     * Insert the given value.
     */
    private void insert(KodoStateManager sm, RowManager rm, Object vals)
        throws SQLException {
        // Arrays (type code 11) are turned into a collection first so that both arrays and
        // collections go through the same loop.
        Collection coll;
        if (getTypeCode() == 11)
            coll = toCollection(vals);
        else
            coll = (Collection) vals;

        // A null or empty value writes nothing, so a new owner with no elements adds no rows.
        if (coll == null || coll.size() == 0)
            return;

        ClassMapping relMapping = getElementTypeMapping();
        KodoPersistenceManagerSPI pm = (KodoPersistenceManagerSPI)
            sm.getPersistenceManager();

        // The index increments once per element in iteration order, so for three elements the
        // order column gets 0, 1 and 2.
        int idx = 0;
        for (Iterator itr = coll.iterator(); itr.hasNext(); idx++)
            updateInverse(pm, itr.next(), relMapping, rm, sm, idx);
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.update(sm, rm);

        // nothing to do if the inverse owns the relation and there is
        // no order column
        if (getInverseOwner() == null || getOrderColumn() != null) {
            Object obj = sm.fetchObject(getIndex());
            ChangeTracker ct = null;
            if (obj instanceof Proxy) {
                Proxy proxy = (Proxy) obj;
                if (Proxies.isOwner(proxy, sm, getIndex()))
                    ct = proxy.getChangeTracker();
            }

            // compare the updated value to the old value
            if (ct != null && ct.isTracking()) {
                ClassMapping relMapping = getElementTypeMapping();
                KodoPersistenceManagerSPI pm = (KodoPersistenceManagerSPI)
                    sm.getPersistenceManager();

                // remove from the old coll
                if (canNullInverseColumns()) {
                    Collection rem = ct.getRemoved();
                    for (Iterator itr = rem.iterator(); itr.hasNext();)
                        updateInverse(pm, itr.next(), relMapping, rm, null, 0);
                }

                // add to the new coll
                Collection add = ct.getAdded();
                // New elements continue numbering from the tracker's next sequence, so if it is 5
                // and two elements are added, they get 5 and 6.
                int seq = ct.getNextSequence();
                for (Iterator itr = add.iterator(); itr.hasNext(); seq++) {
                    Object add2 = itr.next();
                    updateInverse(pm, add2, relMapping, rm, sm, seq);
                }

                // The advanced sequence is stored only when an order column exists, so later
                // additions follow the ones written here.
                if (getOrderColumn() != null)
                    ct.setNextSequence(seq);
            }
            else {
                // Delete then insert: the first step nulls the foreign key on all related rows
                // when allowed, and the second writes the current elements again.
                delete(sm, rm);
                insert(sm, rm, obj);
            }
        }
    }

    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // if managing relation locally and our fk columns allow nulls,
        // null them instead of performing actual deletes
        if (canNullInverseColumns() && !_clsCriteria) {
            ClassMapping relMapping = getElementTypeMapping();
            // action 0: update
            Row row = rm.getAllRows(relMapping.getTable(), Row.ACTION_UPDATE);
            super.setRefForeignKey(null, row);
            super.whereRefForeignKey(sm, row);
            rm.flushAllRows(row);
        }
    }

    public void nullEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.nullEmbedded(sm, rm);
        delete(sm, rm);
    }

    public void deleteEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.deleteEmbedded(sm, rm);
        delete(sm, rm);
    }

    /**
     * Indicate that the inverse member should be updated when the
     * given field is updated.
     *
     * @param idx the sequence position of the inverse update; this is
     *      only used when managing from the many side and we want
     *      to update some order column on the related class
     */
    private void updateInverse(KodoPersistenceManagerSPI pm, Object inverse,
        ClassMapping relMapping, RowManager rm, KodoStateManager sm, int idx)
        throws SQLException {
        // Null elements and elements already marked deleted are skipped, so no row is written for
        // them.
        if (inverse == null || JDOHelper.isDeleted(inverse))
            return;

        KodoStateManager inverseState = pm.getStateManager(inverse);

        // external object, not managed by this pm
        if (inverseState == null)
            return;

        // insert the related row (action 1) if the object is new and not
        // yet flushed; otherwise update it (action 0)
        int action = 0;
        // An element that is new and not yet flushed gets its foreign key and order values inside
        // its own insert row. Every other element gets an update that is keyed by its primary key.
        if (inverseState.isNew() && !inverseState.isFlushed())
            action = 1;

        Row row = rm.getRow(relMapping.getTable(), action, inverseState, true);
        if (action == 0)
            row.wherePrimaryKey(inverseState);

        // The foreign key is set only when this side owns the relation; when sm is null, the
        // reference is set from a null owner, which is how removal from the collection is written.
        if (getInverseOwner() == null)
            super.setRefForeignKey(sm, row);
        if (getOrderColumn() != null)
            row.setInt(getOrderColumn(), idx);
    }

    /**
     * Return true if all columns comprising the fk of this field 
     * allow nulls.
     */
    private boolean canNullInverseColumns() {
        // this method assumes the only use of the array returned by
        // getRefForeignKey is readonly operations.  If that ever changes,
        // it should be cloned first
        if (getInverseOwner() != null)
            return false;

        // Any column that is not null, has a default, or has a priority above 20 makes nulling
        // unavailable, so rows are never detached by writing null.
        Column[] cols = getRefForeignKey().getColumns();
        for (int i = 0; i < cols.length; i++)
            if (cols[i].isNotNull() || cols[i].getDefault() != null
                || cols[i].getPriority() > 20)
                return false;
        return true;
    }

    static Class oneToManyFieldMappingClass;
    static Class listClass;
    static Class setClass;

    /**
     * A missing class is rethrown as NoClassDefFoundError, so the lazy class lookups above never
     * return null.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
