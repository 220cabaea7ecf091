package kodo.jdbc.schema;

/**
 * <p>Base class for table constraints: primary keys, foreign keys and
 * indexes. Constraints count the mappings that reference them.</p>
 *
 * @nojavadoc
 */
public abstract class Constraint {

    private String _name = null;
    private Table _table = null;
    private int _refs = 0;

    public Constraint() {
    }

    public Constraint(String name, Table table) {
        _name = name;
        _table = table;
    }

    /**
     * Called when the constraint is removed from its table.
     */
    void remove() {
        // Only the table link is cleared. getSchemaName and getFullName then return no schema
        // prefix.
        _table = null;
    }

    public Table getTable() {
        return _table;
    }

    public String getSchemaName() {
        Table table = getTable();
        return (table == null) ? null : table.getSchemaName();
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    /**
     * The name prefixed by the schema name, if any; null when unnamed.
     */
    public String getFullName() {
        if (getName() == null)
            return null;
        if (getSchemaName() == null)
            return getName();
        return getSchemaName() + "." + getName();
    }

    /**
     * Whether the constraint exists only in the mapping, not in the database.
     */
    public abstract boolean isLogical();

    public void ref() {
        _refs++;
    }

    public void deref() {
        // Ignored at zero, so the count never goes negative.
        if (_refs > 0)
            _refs--;
    }

    public int getRefCount() {
        return _refs;
    }

    public String toString() {
        String name = getFullName();
        // Unnamed constraints fall back to the identity string of Object.
        return (name == null) ? super.toString() : name;
    }
}
