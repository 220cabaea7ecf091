/*
 * Models a database index as a named constraint on a table that holds a sorted set of that table's
 * columns and a uniqueness flag. addColumn and removeColumn change the set and drop the cached
 * array, which getColumns rebuilds lazily. equalsIndex treats two indexes as equal when their
 * uniqueness, full name and column full names all match, ignoring case and column order, while
 * compareTo orders indexes by name alone.
 */
package kodo.jdbc.schema;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import serp.util.Localizer;

/**
 * <p>Base class from which all JDBC Index objects derive.</p>
 *
 * @nojavadoc
 */
public class Index
        extends Constraint {
    /**
     * Loads this package's messages, such as the table-mismatch error; the class object is
     * resolved once through classForName and kept in indexClass.
     */
    private static final Localizer _loc = Localizer.forPackage(Index.indexClass == null ? (Index.indexClass = Index.classForName("kodo.jdbc.schema.Index")) : Index.indexClass);
    /**
     * The columns live in a TreeSet, so Column must be comparable, and columns that the ordering
     * deems equal collapse into one; the set is null until the first add.
     */
    private Set _colSet = null;
    private boolean _unique = false;
    private Column[] _cols = null;
    static Class indexClass;

    public Index()
    {
    }

    public Index(String name, Table table)
    {
        super(name, table);
    }

    public boolean isLogical()
    {
        return false;
    }

    public String getFullName()
    {
        if (getName() == null) return null;
        if (getSchemaName() == null)
            return getName();
        else
            return new StringBuffer().append(getSchemaName()).append(".").append(getName()).toString();
    }

    public boolean isUnique()
    {
        return _unique;
    }

    public void setUnique(boolean unique)
    {
        _unique = unique;
    }

    public Column[] getColumns()
    {
        if (_cols == null)
            _cols = _colSet == null ? Schemas.EMPTY_COLUMNS : (Column[]) _colSet.toArray(new Column[_colSet.size()]);
        return _cols;
    }

    /**
     * Loops over a snapshot array from getColumns, so each removal can reset the cache without
     * disturbing the loop; passing null just empties the index.
     */
    public void setColumns(Column[] cols)
    {
        Column[] cur = getColumns();
        for (int i = 0; i < cur.length; i++)
            removeColumn(cur[i]);
        if (cols != null)
        {
            for (int i = 0; i < cols.length; i++)
                addColumn(cols[i]);
        }
    }

    public void addColumn(Column col)
    {
        // ObjectUtils.equals counts two null tables as equal, so a column with no table can join
        // an index with no table.
        if (col == null || !ObjectUtils.equals(getTable(), col.getTable()))
            throw new IllegalArgumentException(_loc.get("table-mismatch", col == null ? null : col.getTable(), getTable()));
        if (_colSet == null)
            _colSet = new TreeSet();
        _colSet.add(col);
        // invalidate cache
        _cols = null;
    }

    public boolean removeColumn(Column col)
    {
        if (col == null || _colSet == null)
            return false;
        for (Iterator itr = _colSet.iterator(); itr.hasNext();)
            if (itr.next().equals(col))
            {
                itr.remove();
                // invalidate cache
                _cols = null;
                return true;
            }

        return false;
    }

    public boolean containsColumn(Column col)
    {
        if (col == null || _colSet == null)
            return false;
        for (Iterator itr = _colSet.iterator(); itr.hasNext();)
            if (itr.next().equals(col))
                return true;

        return false;
    }

    /**
     * Orders by name ignoring case, so idx_a comes before IDX_B, and unnamed indexes sort after
     * named ones; other must be an Index or the cast fails.
     */
    public int compareTo(Object other)
    {
        String name = getName();
        String otherName = ((Index) other).getName();
        if (name == null && otherName == null)
            return 0;
        if (name == null)
            return 1;
        if (otherName == null) {
            return -1;
        }
        return name.toUpperCase().compareTo(otherName.toUpperCase());
    }

    public String toString()
    {
        return getFullName();
    }

    public boolean equalsIndex(Index idx)
    {
        if (idx == this)
            return true;
        if (idx == null)
            return false;
        if (isUnique() != idx.isUnique())
            return false;
        if (!StringUtils.equalsIgnoreCase(getFullName(), idx.getFullName()))
            return false;
        else
            return columnsMatch(idx.getColumns());
    }

    /**
     * Compares without regard to order: the lengths must agree and each given column must match
     * some own column by full name ignoring case, so T.A,T.B matches t.b,t.a.
     */
    public boolean columnsMatch(Column[] idxCols)
    {
        Column[] cols = getColumns();
        if (cols.length != idxCols.length)
            return false;
        for (int i = 0; i < idxCols.length; i++)
            if (!hasColumn(cols, idxCols[i]))
                return false;

        return true;
    }

    private static boolean hasColumn(Column[] cols, Column col)
    {
        for (int i = 0; i < cols.length; i++)
            if (cols[i].getFullName().equalsIgnoreCase(col.getFullName()))
                return true;

        return false;
    }

    /**
     * Turns a missing class into NoClassDefFoundError, so the static initializer has no checked
     * exception to handle.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
