package kodo.jdbc.sql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kodo.jdbc.schema.Table;
import kodo.runtime.KodoStateManager;

/**
 * {@link RowManager} keeping the rows of each kind in the order they were
 * made, for the update manager to order and write.
 *
 * @nojavadoc
 */
public class RowManagerImpl
    implements RowManager {

    /**
     * One map per action, indexed by the Row ACTION constants; insertion order is kept for
     * writing.
     */
    private final Map[] _rows = new Map[]{ new LinkedHashMap(),
        new LinkedHashMap(), new LinkedHashMap() };
    private final List _secondaryUpdates = new ArrayList();
    private final List _secondaryDeletes = new ArrayList();
    private final List _allRowUpdates = new ArrayList();
    private final List _allRowDeletes = new ArrayList();

    public Row getRow(Table table, int action, KodoStateManager sm,
        boolean create) {
        // Rows are keyed by identity of table and instance, so each instance has at most one row
        // per table and action.
        Key key = new Key(table, sm);
        Row row = (Row) _rows[action].get(key);
        if (row == null && create) {
            row = new PrimaryRow(table, action, sm);
            _rows[action].put(key, row);
        }
        return row;
    }

    public Row getSecondaryRow(Table table, int action) {
        // A fresh row each time; flushSecondaryRow copies it, so the caller may reuse it.
        return new RowImpl(table, action);
    }

    public void flushSecondaryRow(Row row) {
        // The copy takes values as well as conditions.
        RowImpl copy = new RowImpl(row.getTable(), row.getAction());
        ((RowImpl) row).copyInto(copy, false);
        // Inserts and updates share one list; only deletes are apart.
        if (row.getAction() == Row.ACTION_DELETE)
            _secondaryDeletes.add(copy);
        else
            _secondaryUpdates.add(copy);
    }

    public Row getAllRows(Table table, int action) {
        return new RowImpl(table, action);
    }

    public void flushAllRows(Row row) {
        if (row.getAction() == Row.ACTION_DELETE)
            _allRowDeletes.add(row);
        else
            _allRowUpdates.add(row);
    }

    /**
     * The instances' insert rows.
     */
    public Collection getInserts() {
        // A live view of the map, so rows made later show up in it.
        return _rows[Row.ACTION_INSERT].values();
    }

    public Collection getUpdates() {
        return _rows[Row.ACTION_UPDATE].values();
    }

    public Collection getDeletes() {
        return _rows[Row.ACTION_DELETE].values();
    }

    /**
     * Secondary inserts and updates.
     */
    public Collection getSecondaryUpdates() {
        return _secondaryUpdates;
    }

    public Collection getSecondaryDeletes() {
        return _secondaryDeletes;
    }

    public Collection getAllRowUpdates() {
        return _allRowUpdates;
    }

    public Collection getAllRowDeletes() {
        return _allRowDeletes;
    }

    /**
     * Whether a table of an inserted row has auto-increment columns, whose
     * values are only known once that row is written.
     */
    public boolean hasAutoIncrementConstraints() {
        for (Iterator itr = getInserts().iterator(); itr.hasNext();)
            if (((Row) itr.next()).getTable().getAutoIncrementColumns().
                length > 0)
                return true;
        return false;
    }

    /**
     * Key of an instance's row in a table.
     */
    private static class Key {

        private final Table _table;
        private final KodoStateManager _sm;

        public Key(Table table, KodoStateManager sm) {
            _table = table;
            _sm = sm;
        }

        public int hashCode() {
            // Identity hashing matches the == test in equals, so equals overrides of table or
            // instance play no part.
            return System.identityHashCode(_table)
                ^ System.identityHashCode(_sm);
        }

        public boolean equals(Object other) {
            return other instanceof Key && ((Key) other)._table == _table
                && ((Key) other)._sm == _sm;
        }
    }
}
