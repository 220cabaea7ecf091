package kodo.jdbc.ide.meta;

/**
 * A {@link ValueSelector} of column names.
 */
public interface ColumnSelector
    extends ValueSelector
{
    /**
     * The name of the column last selected.
     */
    public String getColumnName ();
}
