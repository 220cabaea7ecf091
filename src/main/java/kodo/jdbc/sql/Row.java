package kodo.jdbc.sql;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Table;
import kodo.runtime.KodoStateManager;

/**
 * A row of a table to insert, update or delete: the values to set and the
 * conditions selecting the rows to change. Type codes are those of the
 * field metadata; values of related instances are read when the row is
 * written, so that keys assigned meanwhile are used.
 *
 * @nojavadoc
 */
public interface Row {

    /**
     * These values index RowManagerImpl's per-action row maps, so they must stay 0 to 2.
     */
    public static final int ACTION_UPDATE = 0;
    public static final int ACTION_INSERT = 1;
    public static final int ACTION_DELETE = 2;

    public Table getTable();

    /**
     * One of the ACTION constants.
     */
    public int getAction();

    /**
     * The instance whose row this is, or null.
     */
    public KodoStateManager getPrimaryKey();

    /**
     * The instance reported in an optimistic failure if no row changes.
     */
    public void setFailedObject(Object failed);

    public void setBoolean(Column col, boolean val);

    public void setByte(Column col, byte val);

    public void setChar(Column col, char val);

    public void setDouble(Column col, double val);

    public void setFloat(Column col, float val);

    public void setInt(Column col, int val);

    public void setLong(Column col, long val);

    public void setShort(Column col, short val);

    public void setString(Column col, String val);

    public void setBytes(Column col, byte[] val);

    /**
     * The column is written as NULL rather than left out.
     */
    public void setNull(Column col);

    /**
     * Set the value of the given field type code; <code>arg</code> is
     * unused by the standard types.
     */
    public void setObject(Column col, Object val, int typeCode, Object arg);

    /**
     * Set the primary key columns of the table to the key of the instance.
     */
    public void setPrimaryKey(KodoStateManager sm);

    /**
     * Set the foreign key columns to the key of the related instance, or
     * null.
     */
    public void setForeignKey(ForeignKey fk, KodoStateManager sm);

    /**
     * Key values are taken when the row is written, not when this is called.
     */
    public void wherePrimaryKey(KodoStateManager sm);

    public void whereForeignKey(ForeignKey fk, KodoStateManager sm);

    /**
     * Compared with IS NULL, not by a parameter.
     */
    public void whereNull(Column col);

    public void whereObject(Column col, Object val, int typeCode,
        Object arg);
}
