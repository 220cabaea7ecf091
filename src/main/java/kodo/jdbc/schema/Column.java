package kodo.jdbc.schema;

import java.sql.Types;

/**
 * <p>A table column. Columns count the mappings that reference them and
 * remember the highest priority of those references.</p>
 *
 * @nojavadoc
 */
public class Column
    implements Comparable {

    private String _name = null;
    private Table _table = null;
    private int _type = Types.OTHER;
    private String _typeName = null;
    private int _size = 0;
    private int _decimals = 0;
    private String _default = null;
    private boolean _notNull = false;
    private boolean _autoIncrement = false;
    private boolean _pk = false;
    private int _index = -1;
    private int _refs = 0;
    private int _priority = 0;

    public Column() {
    }

    public Column(String name, Table table) {
        _name = name;
        _table = table;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public Table getTable() {
        return _table;
    }

    /**
     * The table's full name followed by the column name.
     */
    public String getFullName() {
        Table table = getTable();
        if (table == null || table.getFullName() == null)
            return getName();
        return table.getFullName() + "." + getName();
    }

    /**
     * The {@link Types} constant of the column.
     */
    public int getType() {
        return _type;
    }

    public void setType(int type) {
        _type = type;
    }

    /**
     * The database type name to use instead of the dictionary's, or null.
     */
    public String getTypeName() {
        return _typeName;
    }

    public void setTypeName(String typeName) {
        _typeName = typeName;
    }

    public int getSize() {
        return _size;
    }

    public void setSize(int size) {
        _size = size;
    }

    public int getDecimalDigits() {
        return _decimals;
    }

    public void setDecimalDigits(int digits) {
        _decimals = digits;
    }

    public String getDefault() {
        return _default;
    }

    public void setDefault(String def) {
        _default = def;
    }

    public boolean isNotNull() {
        return _notNull;
    }

    public void setNotNull(boolean notNull) {
        _notNull = notNull;
    }

    public boolean isAutoIncrement() {
        return _autoIncrement;
    }

    public void setAutoIncrement(boolean autoIncrement) {
        _autoIncrement = autoIncrement;
    }

    /**
     * Whether the column belongs to its table's primary key.
     */
    public boolean isPrimaryKey() {
        return _pk;
    }

    void setPrimaryKey(boolean pk) {
        _pk = pk;
    }

    /**
     * The position of the column in its table, or -1 when not in one.
     */
    public int getIndex() {
        return _index;
    }

    void setIndex(int index) {
        _index = index;
    }

    public void ref() {
        ref(0);
    }

    /**
     * Add a reference of the given priority.
     */
    public void ref(int priority) {
        _refs++;
        // Priority only rises while references remain. deref clears it only when the count reaches
        // zero.
        _priority = Math.max(_priority, priority);
    }

    public void deref() {
        // Extra derefs at zero are ignored, so the count never goes negative.
        if (_refs > 0 && --_refs == 0)
            _priority = 0;
    }

    public int getRefCount() {
        return _refs;
    }

    /**
     * The highest priority of the references to this column.
     */
    public int getPriority() {
        return _priority;
    }

    /**
     * Whether values of the given JDBC type can be stored in this column.
     * Types of one family (numbers, characters, dates, binary data) are
     * compatible; a column of type OTHER accepts anything. The size is not
     * checked.
     */
    public boolean isCompatible(int type, int size) {
        // A column of type OTHER accepts any type. The size argument is not used here.
        if (getType() == Types.OTHER || type == getType())
            return true;
        int family = family(type);
        // Types outside the four families match only their own exact type, which is checked above.
        return family != -1 && family == family(getType());
    }

    /**
     * The family codes only group types. Only their equality matters.
     */
    private static int family(int type) {
        switch (type) {
            case Types.BIT:
            case Types.BOOLEAN:
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return 0;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.CLOB:
                return 1;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return 2;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
            case Types.JAVA_OBJECT:
                return 3;
            default:
                return -1;
        }
    }

    /**
     * A short description of the column type, such as "VARCHAR(255)".
     */
    public String getDescription() {
        String desc = (getTypeName() != null) ? getTypeName()
            : Schemas.getJDBCName(getType());
        // A size of zero or less drops the parentheses, and decimal digits are never shown. For
        // example, VARCHAR with size 255 gives "VARCHAR(255)".
        return (getSize() > 0) ? desc + "(" + getSize() + ")" : desc;
    }

    /**
     * Whether the given column has the same name, type, size, decimal
     * digits and nullability.
     */
    public boolean equalsColumn(Column col) {
        if (col == this)
            return true;
        // Names are compared ignoring case, and a column without a name equals only itself. Type
        // name and default are not compared.
        return col != null && getName() != null
            && getName().equalsIgnoreCase(col.getName())
            && getType() == col.getType() && getSize() == col.getSize()
            && getDecimalDigits() == col.getDecimalDigits()
            && isNotNull() == col.isNotNull();
    }

    /**
     * Columns of one table sort by position; others by name, ignoring case.
     */
    public int compareTo(Object other) {
        Column col = (Column) other;
        // Position order applies only when both columns sit in the same table. Both indexes are
        // then non-negative, so the subtraction cannot overflow.
        if (getTable() == col.getTable() && getIndex() != -1
            && col.getIndex() != -1)
            return getIndex() - col.getIndex();
        // A null name sorts as an empty string, before every named column.
        String name = (getName() == null) ? "" : getName();
        return name.compareToIgnoreCase((col.getName() == null) ? ""
            : col.getName());
    }

    /**
     * The column name, as used in SQL.
     */
    public String toString() {
        return getName();
    }
}
