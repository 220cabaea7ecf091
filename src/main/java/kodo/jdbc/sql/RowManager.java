package kodo.jdbc.sql;

import kodo.jdbc.schema.Table;
import kodo.runtime.KodoStateManager;

/**
 * Collects the rows written by a flush.
 *
 * @nojavadoc
 */
public interface RowManager {

    /**
     * The row of the instance in the table for the action (one of the
     * {@link Row} ACTION constants), made if <code>create</code>, else
     * null when there is none yet.
     */
    public Row getRow(Table table, int action, KodoStateManager sm,
        boolean create);

    /**
     * A row not tied to an instance, such as a join table row. It is
     * recorded by {@link #flushSecondaryRow}, after which it can be filled
     * again for the next one.
     */
    public Row getSecondaryRow(Table table, int action);

    /**
     * The row is copied, so the caller may refill the same row for the next one.
     */
    public void flushSecondaryRow(Row row);

    /**
     * A row changing all rows its conditions select, recorded by
     * {@link #flushAllRows}.
     */
    public Row getAllRows(Table table, int action);

    /**
     * The row itself is kept, not a copy, so it must not be filled again afterwards.
     */
    public void flushAllRows(Row row);
}
