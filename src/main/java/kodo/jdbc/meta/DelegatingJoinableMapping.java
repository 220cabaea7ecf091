package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.runtime.KodoStateManager;

/**
 * A joinable mapping of a superclass, seen through a foreign key from a
 * subclass table: its columns are the local columns of the key.
 */
public class DelegatingJoinableMapping
    implements JoinableMapping {

    private final JoinableMapping _join;
    private final ForeignKey _fk;
    private final Column[] _cols;

    public DelegatingJoinableMapping(JoinableMapping join, ForeignKey fk) {
        _join = join;
        _fk = fk;
        Column[] cols = join.getColumns();
        _cols = new Column[cols.length];
        // Each delegate column is swapped for the local column the foreign key joins to it,
        // keeping order, so _cols[i] pairs with join.getColumns()[i].
        for (int i = 0; i < cols.length; i++)
            _cols[i] = fk.getColumn(cols[i]);
    }

    public FieldMapping getFieldMapping() {
        return _join.getFieldMapping();
    }

    public Column[] getColumns() {
        return _cols;
    }

    /**
     * The local columns hold the same values as the delegate's, so they
     * are read in its place.
     */
    public Object getJoinValue(Result res, Column[] cols, ForeignKey fk,
        Joins joins)
        throws SQLException {
        return _join.getJoinValue(res, cols, fk, joins);
    }

    public Object getJoinValue(Object val, Column col) {
        // Local columns are translated back to the primary key columns the delegate knows before
        // it is asked.
        return _join.getJoinValue(val, _fk.getPrimaryKeyColumn(col));
    }

    public int getJoinTypeCode(Column col) {
        return _join.getJoinTypeCode(_fk.getPrimaryKeyColumn(col));
    }

    public void setAutoIncrementValue(KodoStateManager sm, Column col,
        long increment) {
        // Same translation: the delegate only knows its own columns.
        _join.setAutoIncrementValue(sm, _fk.getPrimaryKeyColumn(col),
            increment);
    }
}
