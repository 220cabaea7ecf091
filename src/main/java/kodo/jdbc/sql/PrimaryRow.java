package kodo.jdbc.sql;

import kodo.jdbc.schema.Table;
import kodo.runtime.KodoStateManager;

/**
 * The row of an instance in one of its tables.
 *
 * @nojavadoc
 */
public class PrimaryRow
    extends RowImpl {

    private final KodoStateManager _sm;

    public PrimaryRow(Table table, int action, KodoStateManager sm) {
        super(table, action);
        _sm = sm;
    }

    /**
     * The state manager given when the row was made stands as this row's key, and never changes.
     */
    public KodoStateManager getPrimaryKey() {
        return _sm;
    }
}
