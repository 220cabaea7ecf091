package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.runtime.KodoStateManager;

/**
 * Interface for any mapping that can be joined to.
 *
 */
public interface JoinableMapping {

    /**
     * Return the field mapping this represents.
     */
    public FieldMapping getFieldMapping();

    /**
     * Return the columns for this mapping.
     */
    public Column[] getColumns();

    /**
     * Return the join value loaded from the given result.
     */
    public Object getJoinValue(Result res, Column[] cols, ForeignKey fk,
        Joins joins)
        throws SQLException;

    /**
     * Convert a join value to its data store equivalent value.
     */
    public Object getJoinValue(Object val, Column col);

    /**
     * Return the join type for the given column.
     */
    public int getJoinTypeCode(Column col);

    /**
     * Set the auto increment value for the given column on this object.
     */
    public void setAutoIncrementValue(KodoStateManager sm, Column col,
        long increment);
}
