package kodo.jdbc.ide.meta;

/**
 * A {@link ValueSelector} of table names.
 */
public interface TableSelector
    extends ValueSelector
{
    /**
     * The full name of the table last selected.
     */
    public String getTableName ();
}
