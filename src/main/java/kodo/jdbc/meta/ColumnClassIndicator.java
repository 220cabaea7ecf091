package kodo.jdbc.meta;

import java.sql.SQLException;
import java.util.Collection;

import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Schemas;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoStateManager;

/**
 * Class indicator that keeps a value standing for the class in a column
 * of the base table (mapping data attribute <code>column</code>).
 */
public abstract class ColumnClassIndicator
    extends ClassIndicator {

    static final String ATTR_COL = "column";

    /**
     * A one-element array, so getColumns() and Mappings.checkIndex can take it as is. Slot 0 stays
     * null until fromMappingInfo or map sets it.
     */
    private final Column[] _col = new Column[1];

    public Column getColumn() {
        return _col[0];
    }

    public Column[] getColumns() {
        // Returns an empty array, not an array holding null, before the column is set.
        return (_col[0] == null) ? Schemas.EMPTY_COLUMNS : _col;
    }

    /**
     * The type code the indicator values are read and written with.
     */
    protected abstract int getDataStoreTypeCode();

    /**
     * The value standing for the given mapping.
     */
    protected abstract Object getClassIndicator(ClassMapping mapping);

    /**
     * The class of the given indicator value.
     */
    protected abstract Class getClass(Object indicator, ClassLoader loader)
        throws ClassNotFoundException;

    private int getJDBCType() {
        return getDBDictionary().getJDBCType(getDataStoreTypeCode(), false);
    }

    public void toMappingInfo(MappingInfo info) {
        // _col[0] must already be set by map or fromMappingInfo.
        info.addAttribute(ATTR_COL, _col[0].getName());
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        super.fromMappingInfo(info, adapt);
        Table table = getOwnerMapping().getTable();
        String name = info.getAttribute(ATTR_COL);
        // A missing owner table is reported the same way as a missing column.
        Column col = (table == null) ? null : table.getColumn(name);
        if (col == null)
            throw Mappings.invalidMapping("no-class-col", this,
                ColumnClassIndicator.class, new Object[]{ name });
        _col[0] = col;
        // An existing column whose type does not fit the dictionary's JDBC type for this indicator
        // fails with bad-class-col.
        if (!col.isCompatible(getJDBCType(), 0))
            throw Mappings.invalidMapping("bad-class-col", this,
                ColumnClassIndicator.class, new Object[]{ name });
        // Index checks run here only when adapting; map() always runs them.
        if (adapt)
            Mappings.checkIndex(this, "jdoClass", getOwnerMapping().
                getClassIndicatorIndexed(), _col, Mappings.TRUE);
    }

    public void addMappingInfoAttributes(Collection attrs) {
        super.addMappingInfoAttributes(attrs);
        attrs.add(ATTR_COL);
    }

    public boolean map() {
        _col[0] = Mappings.createColumn(this, "jdoClass", getJDBCType(), 0,
            getOwnerMapping().getTable());
        Mappings.checkIndex(this, "jdoClass", getOwnerMapping().
            getClassIndicatorIndexed(), _col, Mappings.TRUE);
        return true;
    }

    public boolean select(Select sel, ClassMapping mapping) {
        sel.select(_col[0]);
        return true;
    }

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        Row row = rm.getRow(getTable(), Row.ACTION_INSERT, sm, true);
        // The value comes from the instance's own mapping, so each subclass writes its own
        // indicator.
        row.setObject(_col[0], getClassIndicator((ClassMapping)
            sm.getMetaData()), getDataStoreTypeCode(), null);
    }

    public Class getClass(JDBCStoreManager store, ClassMapping base,
        Result res)
        throws SQLException, ClassNotFoundException {
        // When the select did not include the column, the base type is assumed instead of failing.
        if (!res.contains(_col[0]))
            return base.getDescribedType();
        Object ind = res.getObject(_col[0], getDataStoreTypeCode(), null);
        ClassLoader loader = store.getPersistenceManager().getClassLoader();
        // The persistence manager's class loader is preferred. The base type's loader is used when
        // it has none.
        return getClass(ind, (loader == null)
            ? base.getDescribedType().getClassLoader() : loader);
    }
}
