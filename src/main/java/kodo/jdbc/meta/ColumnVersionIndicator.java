/*
 * Stores an object's optimistic-lock version in one table column per lock group, and keeps those
 * columns in step with the state manager's version through load, insert, update and delete. The
 * group names are collected once from the class's fields and its "lock-groups" extension; map()
 * then creates a column per group, or fromMappingInfo resolves one from mapping attributes. Either
 * call must run before any data access, since every other method reads the column array. A class
 * with a single column keeps its version as a plain value; with several it keeps an Object[] in
 * column-array order, the default group first. Updates touch only the columns whose groups have
 * dirty fields, and each touched column is checked against its current value in the WHERE clause.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.Select;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;
import kodo.runtime.StoreManager;
import kodo.util.UserException;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * A base class for version indicators that store their version in
 * columns, one column per lock group.
 *
 */
public abstract class ColumnVersionIndicator
    extends VersionIndicator {

    /**
     * Base mapping attribute name; the default group uses it as is, and every other group uses
     * "<group>-column".
     */
    static final String ATTR_COL = "column";

    private static final Localizer _loc = Localizer.forPackage
        (ColumnVersionIndicator.class);

    /**
     * Columns in version-element order: the default group's column first if present, then the
     * others in the map's iteration order. Stays null until setColumn, map or fromMappingInfo
     * runs.
     */
    private Column[] _versionCols = null;
    /**
     * Lock group name to its column. Keys are filled with null values by gatherLockGroupNames, and
     * the values are set when the columns are resolved.
     */
    private final Map _lockNamesMap = new HashMap();
    /**
     * Guards gatherLockGroupNames so the metadata is scanned only once per instance, even though
     * three methods call it.
     */
    private boolean _gathered = false;

    /**
     * As part of satisfying the contract for <code>VersionIndicator</code>,
     * subclasses must expose how their individual versions
     * should be serialized to and deserialized from the dataStore.<br />
     * The DBDictionary that is in use
     * can be acquired using <code>super.getDBDictionary()</code>.
     *
     * @return the storage type code, used as a parameterization for the
     * schema column type
     * @see DBDictionary#getJDBCType(int,boolean)
     */
    protected abstract int getDataStoreTypeCode ();

    /**
     * Converts the subclass's storage type code into the JDBC type that is used both to create and
     * to validate version columns.
     */
    protected int getJDBCType() {
        DBDictionary dict = getDBDictionary();
        return dict.getJDBCType(getDataStoreTypeCode(), false);
    }

    /**
     * Based on the current version, get the next one.
     *
     * @param currentVersion a value previously obtained from
     *                       {@link KodoStateManager#getVersion()}
     *                       or {@link #getNextVersion(Object)}
     * @return a unique value that is distinct from all values in this
     * version sequence
     */
    protected abstract Object getNextVersion(Object currentVersion);

    /**
     * Based on two unique version elements, return true if one
     * is newer than the other - in other words, the first value was
     * likely derived from
     * <code>getNextVersion(next)</code>.
     *
     * @param current the current database value
     * @param next    the value previously in memory
     * @return true if a reload is suggested
     */
    protected abstract boolean needsRefresh(Object current, Object next);

    /**
     * Needs _versionCols to be set, because the column count decides whether the versions are
     * arrays or single Comparable values.
     */
    public int compareVersion(Object v1, Object v2) {
        // same or both null
        if (v1 == v2)
            return StoreManager.VERSION_SAME;

        // only one of them null
        if (v1 == null || v2 == null)
            return StoreManager.VERSION_DIFFERENT;

        boolean older = false;
        boolean diff = false;
        // Several columns: elements are compared in order, and the first smaller element decides
        // EARLIER right away. For example, {2,9} vs {3,1} gives EARLIER at element 0, and {3,5} vs
        // {3,4} gives LATER.
        if (_versionCols.length != 1) {
            Object[] versions1 = (Object[]) v1;
            Object[] versions2 = (Object[]) v2;
            for (int i = 0; i < _versionCols.length; i++) {
                int ret = ((Comparable) versions1[i]).compareTo(versions2[i]);
                if (ret < 0) {
                    older = true;
                    break;
                } else if (ret > 0)
                    diff = true;
            }
        } else {
            // One column: a plain Comparable comparison, where negative means EARLIER and positive
            // means LATER.
            int ret = ((Comparable) v1).compareTo(v2);
            if (ret < 0)
                older = true;
            else if (ret != 0)
                diff = true;
        }
        if (older)
            return StoreManager.VERSION_EARLIER;
        if (diff)
            return StoreManager.VERSION_LATER;

        return StoreManager.VERSION_SAME;
    }


    /////////////////////////
    // Configuration
    /////////////////////////

    public Column getColumn() {
        // Returns the first column, which is the default group's column whenever that group
        // exists.
        if (_versionCols != null && _versionCols.length > 0)
            return _versionCols[0];
        return null;
    }

    public Column[] getColumns() {
        return _versionCols;
    }

    /**
     * Replaces any gathered groups with a single default group, so the version becomes a plain
     * value.
     */
    public void setColumn(Column col) {
        _lockNamesMap.clear();
        _lockNamesMap.put("default", col);
        _versionCols = new Column[]{col};
    }

    /**
     * Writes one attribute per lock group, which is the inverse of the lookup in fromMappingInfo.
     */
    public void toMappingInfo(MappingInfo info) {
        if (_versionCols.length == 0)
            return;

        Map.Entry entry;
        String colName;
        for (Iterator itr = _lockNamesMap.entrySet().iterator();
             itr.hasNext();) {
            entry = (Map.Entry) itr.next();
            colName = ((Column) entry.getValue()).getName();

            if ("default".equals(entry.getKey()))
                info.addAttribute(ATTR_COL, colName);
            else
                info.addAttribute(entry.getKey() + "-" + ATTR_COL, colName);
        }
    }

    /**
     * Super runs first, then the group names are gathered so each group's attribute can be looked
     * up by name.
     */
    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        super.fromMappingInfo(info, adapt);
        gatherLockGroupNames();

        // map col
        Table table = getOwnerMapping().getTable();
        LinkedList cols = new LinkedList();
        boolean def;
        String attr, cname;
        Map.Entry entry;
        Column col;
        for (Iterator itr = _lockNamesMap.entrySet().iterator(); itr.hasNext();) {
            entry = (Map.Entry) itr.next();
            def = "default".equals(entry.getKey());
            attr = (def) ? ATTR_COL : entry.getKey() + "-" + ATTR_COL;
            cname = info.getAttribute(attr);

            // get column from table
            col = (table == null) ? null : table.getColumn(cname);
            // The mapping is rejected when there is no table or the named column does not exist in
            // it.
            if (col == null) {
                throw Mappings.invalidMapping("no-vers-col",
                    this, ColumnVersionIndicator.class, new Object[]{
                    attr, cname});
            }

            if (!col.isCompatible(getJDBCType(), 0)) {
                throw Mappings.invalidMapping("bad-vers-col",
                    this, ColumnVersionIndicator.class, new Object[]{
                    attr, cname});
            }

            // Two groups may not share a column, because each version element must be written and
            // checked on its own.
            if (cols.contains(col)) {
                throw Mappings.invalidMapping("dup-vers-col",
                    this, ColumnVersionIndicator.class, new Object[]{
                    attr, cname});
            }

            // Records the resolved column so that change() can find it by the field's lock group
            // name.
            entry.setValue(col);
            if (def) {
                cols.addFirst(col);
            } else {
                cols.add(col);
            }
        }
        _versionCols = (Column[]) cols.toArray(new Column[ cols.size()]);

        // A single column is index-checked on its own; with several columns each one gets its own
        // index check rather than one composite index.
        if (adapt && _versionCols.length == 1)
            Mappings.checkIndex(this, "jdoVersion",
                getOwnerMapping().getVersionIndicatorIndexed(), _versionCols, Mappings.TRUE);
        else if (adapt) {
            for (int i = 0; i < _versionCols.length; i++)
                Mappings.checkIndex(this, "jdoVersion",
                    getOwnerMapping().getVersionIndicatorIndexed(),
                    new Column[]{_versionCols[i]}, Mappings.TRUE);
        }
    }

    /**
     * Lists the default "column" attribute unconditionally, plus "<group>-column" for every
     * gathered group other than the default.
     */
    public void addMappingInfoAttributes(Collection attrs) {
        super.addMappingInfoAttributes(attrs);
        attrs.add(ATTR_COL);
        gatherLockGroupNames();
        String prefix;
        for (Iterator itr = _lockNamesMap.keySet().iterator(); itr.hasNext();) {
            prefix = (String) itr.next();
            if (!"default".equals(prefix))
                attrs.add(prefix + "-" + ATTR_COL);
        }
    }

    /**
     * Creates columns named "jdoVersion" for the default group and "<group>Version" for the
     * others, e.g. group "price" gives "priceVersion".
     */
    public boolean map() {
        gatherLockGroupNames();

        Table table = getOwnerMapping().getTable();
        LinkedList cols = new LinkedList();
        boolean def;
        String colName;
        Column col;
        Map.Entry entry;
        for (Iterator itr = _lockNamesMap.entrySet().iterator(); itr.hasNext();) {
            entry = (Map.Entry) itr.next();
            def = "default".equals(entry.getKey());
            colName = (def) ? "jdoVersion" : entry.getKey() + "Version";
            col = Mappings.createColumn(this, colName, getJDBCType(), 0,
                table);
            entry.setValue(col);
            if (def) {
                cols.addFirst(col);
            } else {
                cols.add(col);
            }
        }
        _versionCols = (Column[]) cols.toArray(new Column[ cols.size()]);

        if (_versionCols.length != 1) {
            for (int i = 0; i < _versionCols.length; i++)
                Mappings.checkIndex(this, "jdoVersion",
                    getOwnerMapping().getVersionIndicatorIndexed(),
                    new Column[]{_versionCols[i]}, Mappings.TRUE);
            return true;
        }
        Mappings.checkIndex(this, "jdoVersion",
            getOwnerMapping().getVersionIndicatorIndexed(), _versionCols, Mappings.TRUE);
        return true;
    }

    /**
     * Field groups equal to "none" are skipped, and "default" is added only when no field names a
     * group. Groups from the class's comma-separated "lock-groups" extension are added after that
     * test, so they can sit alongside "default".
     */
    private void gatherLockGroupNames() {
        if (_gathered)
            return;

        // gather names of all lock groups from the fields and the class
        _gathered = true;
        ClassMapping owner = getOwnerMapping();
        FieldMetaData[] fmds = owner.getMetaData().getFields();
        String lg;
        for (int i = 0; i < fmds.length; i++) {
            lg = fmds[i].getLockGroup();
            if (!"none".equals(lg))
                _lockNamesMap.put(lg, null);
        }

        if (_lockNamesMap.size() == 0)
            _lockNamesMap.put("default", null);

        String[] groups = Strings.split
            (owner.getMetaData().getStringExtension("lock-groups"), ",",
                Integer.MAX_VALUE);
        for (int i = 0; i < groups.length; i++) {
            if (!"none".equals(groups[i]))
                _lockNamesMap.put(groups[i], null);
        }
    }

    ///////////////////
    // Data Access
    ///////////////////

    public boolean synchVersion(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        // Selects only the version columns of this object's row, found by its primary key.
        Select sel = new Select(store.getConfiguration());
        for (int i = 0; i < _versionCols.length; i++)
            sel.select(_versionCols[i]);
        sel.wherePrimaryKey(sm.getObjectId(), getOwnerMapping());

        Result res = sel.execute(store, null);
        try {
            if (res.next()) {
                Object[] mem = getVersion(sm);
                Object[] db = new Object[_versionCols.length];
                boolean needsRefresh = false;
                // Calls needsRefresh for every column with the in-memory element and the database
                // value. The call sits before the || so it runs even after a refresh is already
                // needed.
                for (int i = 0; i < _versionCols.length; i++) {
                    db[i] = res.getObject(_versionCols[i],
                        getDataStoreTypeCode(), null);
                    needsRefresh = needsRefresh(versionElement(mem, i), db[i])
                        || needsRefresh;
                }
                // The in-memory version is replaced with the database values whatever the
                // comparison result. The method returns true only when no column needed a refresh,
                // and false when the row is missing.
                setVersion(sm, db);
                return !needsRefresh;
            }
        }
        finally {
            res.close();
        }
        return false;
    }

    /**
     * Adds every version column to the select so that load() can later read all of them from the
     * same result.
     */
    public boolean select(Select sel, ClassMapping mapping) {
        for (int i = 0; i < _versionCols.length; i++)
            sel.select(_versionCols[i]);
        return true;
    }

    public void load(KodoStateManager sm, JDBCStoreManager store, 
        Result res)
        throws SQLException {
        // Leaves the version untouched if the result lacks any version column, so a partial
        // version is never stored.
        if (!res.contains(_versionCols[0]))
            return;
        boolean contains = true;
        Object[] version = new Object[_versionCols.length];
        for (int i = 0; i < _versionCols.length; i++) {
            if (!res.contains(_versionCols[i]))
                return;
            version[i] = res.getObject(_versionCols[i],
                getDataStoreTypeCode(), null);
        }
        setVersion(sm, version);
    }

    /**
     * Each column gets the successor of its current element. When the object has no version yet,
     * versionElement passes null to getNextVersion.
     */
    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // 1 is the insert row action
        Row row = rm.getRow(getOwnerMapping().getTable(), Row.ACTION_INSERT,
            sm, true);
        Object[] version = getVersion(sm);
        Object[] next = new Object[_versionCols.length];
        for (int i = 0; i < _versionCols.length; i++) {
            next[i] = getNextVersion(versionElement(version, i));
            row.setObject(_versionCols[i], next[i], getDataStoreTypeCode(),
                null);
        }
        // The values written are stored as the next version, not the current one.
        setNextVersion(sm, next);
    }

    /**
     * Passes 0 as the row action, which change() treats as an update.
     */
    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // 0 is the update row action
        change(sm, rm, 0);
    }

    /**
     * Passes 2 as the row action, which change() treats as a delete.
     */
    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // 2 is the delete row action
        change(sm, rm, 2);
    }

    /**
     * The BitSet is keyed by each column's getIndex(), not by its position in _versionCols. A
     * delete marks every version column, while an update marks only the columns of groups that
     * have dirty fields.
     */
    private void change(KodoStateManager sm, RowManager rm, int action)
        throws SQLException {
        // need to determine which of the columns we have to change
        BitSet cols = null;
        if (action == 2) {
            cols = new BitSet();
            for (int i = 0; i < _versionCols.length; i++)
                cols.set(_versionCols[i].getIndex());
        } else {
            // Dirty bit i is matched to field i of the metadata array.
            FieldMetaData[] fmds = sm.getMetaData().getFields();
            BitSet dirty = sm.getDirty();
            for (int i = 0; i < fmds.length; i++) {
                if (dirty.get(i)) {
                    if (!"none".equals(
                        fmds[i].getLockGroup())) {
                        Column col = (Column) _lockNamesMap.get(fmds[i].
                            getLockGroup());
                        // A dirty field whose lock group has no resolved column in this mapping is
                        // a user error.
                        if (col == null) {
                            ClassMetaData meta = fmds[i].getOwner();
                            throw new UserException(_loc.get("new-lock-group",
                                new Object[]{fmds[i], meta.getDescribedType().
                                getName(), fmds[i].getLockGroup(),
                                getOwnerMapping().getDescribedType().getName()
                                }));
                        }
                        if (cols == null)
                            cols = new BitSet();
                        cols.set(col.getIndex());
                    }
                }
            }

            // no changes to lock groups?  set version of object to itself
            if (cols == null) {
                sm.setNextVersion(sm.getVersion());
                return;
            }
        }

        Object[] cur = getVersion(sm);
        Object[] next = (action == 2) ? null : new Object[
            _versionCols.length];
        Row row = rm.getRow(getOwnerMapping().getTable(), action, sm, true);
        // Records the object so that a failed row, such as a version mismatch, can be reported
        // against it.
        row.setFailedObject(sm.getPersistenceCapable());
        for (int i = 0; i < _versionCols.length; i++) {
            // Each marked column gets a WHERE test on its current value, which is skipped when
            // that value is null. On update it is also set to the next value.
            if (cols.get(_versionCols[i].getIndex())) {
                if (versionElement(cur, i) != null)
                    row.whereObject(_versionCols[i], versionElement(cur, i),
                        getDataStoreTypeCode(), null);
                if (action != 2) {
                    next[i] = getNextVersion(versionElement(cur, i));
                    row.setObject(_versionCols[i], next[i],
                        getDataStoreTypeCode(), null);
                }
            } else
            if (action != 2)
                next[i] = versionElement(cur, i);
        }
        if (action != 2)
            setNextVersion(sm, next);
    }

    /**
     * A null version yields null for every element, which covers objects that have no version yet.
     */
    private Object versionElement(Object[] version, int i) {
        return (version == null) ? null : version[i];
    }

    /**
     * Wraps a single-column version in a one-element array so that callers can index elements the
     * same way in both layouts.
     */
    private Object[] getVersion(KodoStateManager sm) {
        Object v = sm.getVersion();
        if (_versionCols.length > 1)
            return (Object[]) v;

        return new Object[]{v};
    }

    /**
     * Unwraps to a plain value for a single column, matching the layout getVersion expects.
     */
    private void setNextVersion(KodoStateManager sm, Object[] version) {
        if (_versionCols.length > 1)
            sm.setNextVersion(version);
        else
            sm.setNextVersion(version[0]);
    }

    /**
     * Same unwrapping as setNextVersion, but this sets the current version.
     */
    private void setVersion(KodoStateManager sm, Object[] version) {
        if (_versionCols.length > 1)
            sm.setVersion(version);
        else
            sm.setVersion(version[0]);
    }
}
