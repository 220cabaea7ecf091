package kodo.jdbc.schema;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>A foreign key: local columns joined to primary key columns of another
 * table, plus local or target columns joined to constant values.</p>
 *
 * @nojavadoc
 */
public class ForeignKey
    extends Constraint {

    /**
     * Delete actions: none means the key exists only in the mapping.
     */
    public static final int ACTION_NONE = 1;
    public static final int ACTION_EXCEPTION = 2;
    public static final int ACTION_CASCADE = 3;
    public static final int ACTION_NULL = 4;
    public static final int ACTION_DEFAULT = 5;

    /**
     * Local column to primary key column, in the order joined.
     */
    private final Map _joins = new LinkedHashMap();
    /**
     * Local column to constant value.
     */
    private final Map _consts = new LinkedHashMap();
    /**
     * Primary key column to constant value.
     */
    private final Map _constsPK = new LinkedHashMap();
    private int _action = ACTION_NONE;
    private boolean _deferred = false;

    public ForeignKey() {
    }

    public ForeignKey(String name, Table table) {
        super(name, table);
    }

    /**
     * A key whose delete action is none is only logical.
     */
    public boolean isLogical() {
        return getDeleteAction() == ACTION_NONE;
    }

    public int getDeleteAction() {
        return _action;
    }

    public void setDeleteAction(int action) {
        _action = action;
    }

    public boolean isDeferred() {
        return _deferred;
    }

    public void setDeferred(boolean deferred) {
        _deferred = deferred;
    }

    /**
     * The position of this key among its table's foreign keys, or -1.
     */
    public int getIndex() {
        return (getTable() == null) ? -1 : getTable().indexOf(this);
    }

    /**
     * The table the key refers to, or null if nothing is joined yet.
     */
    public Table getPrimaryKeyTable() {
        // The target table comes from the first column join. Without one, it comes from the first
        // constant joined to a primary key column.
        Column col = first(_joins.values());
        if (col == null)
            col = first(_constsPK.keySet());
        return (col == null) ? null : col.getTable();
    }

    private static Column first(Collection cols) {
        Iterator itr = cols.iterator();
        return itr.hasNext() ? (Column) itr.next() : null;
    }

    public Column[] getColumns() {
        return toArray(_joins.keySet());
    }

    public Column[] getPrimaryKeyColumns() {
        return toArray(_joins.values());
    }

    public Column[] getConstantColumns() {
        return toArray(_consts.keySet());
    }

    public Column[] getConstantPrimaryKeyColumns() {
        return toArray(_constsPK.keySet());
    }

    private static Column[] toArray(Collection cols) {
        return (Column[]) cols.toArray(new Column[cols.size()]);
    }

    /**
     * The primary key column joined to the given local column.
     */
    public Column getPrimaryKeyColumn(Column local) {
        return (Column) _joins.get(local);
    }

    /**
     * The local column joined to the given primary key column.
     */
    public Column getColumn(Column pk) {
        for (Iterator itr = _joins.entrySet().iterator(); itr.hasNext();) {
            Map.Entry entry = (Map.Entry) itr.next();
            // A linear scan using equals. The first match in join order wins.
            if (entry.getValue().equals(pk))
                return (Column) entry.getKey();
        }
        return null;
    }

    /**
     * The constant joined to the given local column.
     */
    public Object getConstant(Column local) {
        return _consts.get(local);
    }

    /**
     * The constant joined to the given primary key column.
     */
    public Object getPrimaryKeyConstant(Column pk) {
        return _constsPK.get(pk);
    }

    public boolean containsColumn(Column col) {
        return _joins.containsKey(col);
    }

    public boolean containsPrimaryKeyColumn(Column col) {
        return _joins.containsValue(col);
    }

    public boolean containsConstantColumn(Column col) {
        return _consts.containsKey(col);
    }

    public boolean containsConstantPrimaryKeyColumn(Column col) {
        return _constsPK.containsKey(col);
    }

    public void join(Column local, Column toPK) {
        if (local == null || toPK == null)
            throw new IllegalArgumentException(local + " -> " + toPK);
        // Rejoining a local column replaces its target but keeps its original position in the join
        // order.
        _joins.put(local, toPK);
    }

    public void joinConstant(Object val, Column toPK) {
        _constsPK.put(toPK, val);
    }

    public void joinConstant(Column col, Object val) {
        _consts.put(col, val);
    }

    /**
     * Replace the column joins; the arrays pair up by position.
     */
    public void setJoins(Column[] cols, Column[] pkCols) {
        _joins.clear();
        // pkCols must be at least as long as cols. A null cols only clears the joins.
        for (int i = 0; cols != null && i < cols.length; i++)
            join(cols[i], pkCols[i]);
    }

    /**
     * Replace the joins of local columns to constants.
     */
    public void setConstantJoins(Column[] cols, Object[] vals) {
        _consts.clear();
        for (int i = 0; cols != null && i < cols.length; i++)
            joinConstant(cols[i], vals[i]);
    }

    /**
     * Replace the joins of constants to primary key columns.
     */
    public void setConstantJoins(Object[] vals, Column[] pkCols) {
        _constsPK.clear();
        // The loop runs over pkCols, so vals must be at least as long.
        for (int i = 0; pkCols != null && i < pkCols.length; i++)
            joinConstant(vals[i], pkCols[i]);
    }

    /**
     * Remove every join of the given column.
     */
    boolean removeColumn(Column col) {
        // The non-short-circuit | makes all three maps get cleaned, even after an earlier removal
        // succeeds.
        boolean removed = _joins.remove(col) != null
            | _consts.keySet().remove(col) | _constsPK.keySet().remove(col);
        // Also removes a join whose target is the column.
        return _joins.values().remove(col) || removed;
    }

    boolean isEmpty() {
        return _joins.isEmpty() && _consts.isEmpty() && _constsPK.isEmpty();
    }

    /**
     * Only local columns of column joins and of constant joins are counted. derefColumns releases
     * the same sets, so calls must be paired.
     */
    public void refColumns() {
        Column[] cols = getColumns();
        for (int i = 0; i < cols.length; i++)
            cols[i].ref();
        cols = getConstantColumns();
        for (int i = 0; i < cols.length; i++)
            cols[i].ref();
    }

    public void derefColumns() {
        Column[] cols = getColumns();
        for (int i = 0; i < cols.length; i++)
            cols[i].deref();
        cols = getConstantColumns();
        for (int i = 0; i < cols.length; i++)
            cols[i].deref();
    }

    /**
     * Whether the column joins are exactly the given pairs, matching
     * columns by full name ignoring case, in any order.
     */
    public boolean columnsMatch(Column[] fkCols, Column[] fkPKCols) {
        // The sizes must agree, and every given pair must find a join with both full names equal.
        if (fkCols.length != _joins.size())
            return false;
        outer:
        for (int i = 0; i < fkCols.length; i++) {
            for (Iterator itr = _joins.entrySet().iterator(); itr.hasNext();) {
                Map.Entry entry = (Map.Entry) itr.next();
                if (sameName((Column) entry.getKey(), fkCols[i])
                    && sameName((Column) entry.getValue(), fkPKCols[i]))
                    continue outer;
            }
            return false;
        }
        return true;
    }

    private static boolean sameName(Column c1, Column c2) {
        // getFullName falls back to the bare column name when the table has no full name.
        return c1.getFullName().equalsIgnoreCase(c2.getFullName());
    }

    /**
     * Whether the given key has the same column joins and delete action.
     */
    public boolean equalsForeignKey(ForeignKey fk) {
        if (fk == this)
            return true;
        // Names, not identities, are compared, so keys from separate schema reads can be equal.
        // Constant joins and deferral are not compared.
        return fk != null && getDeleteAction() == fk.getDeleteAction()
            && columnsMatch(fk.getColumns(), fk.getPrimaryKeyColumns());
    }
}
