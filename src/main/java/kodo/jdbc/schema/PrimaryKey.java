/*
 * Models a table's primary key as a constraint holding a sorted set of columns, and keeps each
 * column's primary-key flag in step with membership. Adding a column marks it as a key column and,
 * unless the key is logical, as not null; removing a column clears only the key flag. remove first
 * drops each foreign key that the schema group reports as exported by this key, then clears the
 * columns and detaches the key. Two keys count as equal when their column full names match.
 */
package kodo.jdbc.schema;

import org.apache.commons.lang.ObjectUtils;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import serp.util.Localizer;

/**
 * <p>Base class from which all JDBC PrimaryKey objects derive.</p>
 *
 * @nojavadoc
 */
public class PrimaryKey
        extends Constraint {
    private static final Localizer _loc = Localizer.forPackage(PrimaryKey.primaryKeyClass == null ? (PrimaryKey.primaryKeyClass = PrimaryKey.classForName("kodo.jdbc.schema.PrimaryKey")) : PrimaryKey.primaryKeyClass);
    private Set _colSet = null;
    private boolean _logical = false;
    private Column[] _cols = null;
    static Class primaryKeyClass;

    public PrimaryKey()
    {
    }

    public PrimaryKey(String name, Table table)
    {
        super(name, table);
    }

    /**
     * Skips the foreign key search when the table, schema or schema group is missing; clearing the
     * columns before super.remove makes each column lose its primary-key flag.
     */
    void remove()
    {
        Table table = getTable();
        if (table != null && table.getSchema() != null && table.getSchema().getSchemaGroup() != null)
        {
            ForeignKey fks[] = table.getSchema().getSchemaGroup().findExportedForeignKeys(this);
            for (int i = 0; i < fks.length; i++) {
                fks[i].getTable().removeForeignKey(fks[i]);
            }

        }
        setColumns(null);
        super.remove();
    }

    public boolean isLogical()
    {
        return _logical;
    }

    public void setLogical(boolean logical)
    {
        _logical = logical;
    }

    public Column[] getColumns()
    {
        if (_cols == null)
            _cols = _colSet == null ? Schemas.EMPTY_COLUMNS : (Column[]) _colSet.toArray(new Column[_colSet.size()]);
        return _cols;
    }

    /**
     * Loops over a snapshot array, so removals that reset the cache do not affect the iteration;
     * passing null just empties the key.
     */
    public void setColumns(Column cols[])
    {
        Column cur[] = getColumns();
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
        // Rejects a null column or a column from another table with a localized table-mismatch
        // message.
        if (col == null || !ObjectUtils.equals(col.getTable(), getTable()))
            throw new IllegalArgumentException(_loc.get("table-mismatch", col == null ? null : col.getTable(), getTable()));
        col.setPrimaryKey(true);
        // The logical flag is read only here, so a later setLogical call leaves columns that were
        // already added unchanged.
        if (!_logical)
            col.setNotNull(true);
        if (_colSet == null)
            _colSet = new TreeSet();
        _colSet.add(col);
        _cols = null;
    }

    /**
     * Finds the column by equals while walking the set; a removed column keeps its not-null
     * setting.
     */
    public boolean removeColumn(Column col)
    {
        if (col == null || _colSet == null)
            return false;
        for (Iterator itr = _colSet.iterator(); itr.hasNext();)
        {
            Column rem = (Column) itr.next();
            if (rem.equals(col))
            {
                rem.setPrimaryKey(false);
                itr.remove();
                _cols = null;
                return true;
            }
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
     * Calls ref with the same argument on each current key column; derefColumns calls deref once
     * on each current key column.
     */
    public void refColumns()
    {
        Column cols[] = getColumns();
        for (int i = 0; i < cols.length; i++)
            cols[i].ref(40);

    }

    public void derefColumns()
    {
        Column cols[] = getColumns();
        for (int i = 0; i < cols.length; i++)
            cols[i].deref();

    }

    /**
     * Ignores the name and the logical flag: keys match when their columns match by full name
     * ignoring case, in any order, so T.ID,T.V matches t.v,t.id.
     */
    public boolean equalsPrimaryKey(PrimaryKey pk)
    {
        if (pk == this)
            return true;
        if (pk == null)
            return false;
        else
            return columnsMatch(pk.getColumns());
    }

    public boolean columnsMatch(Column[] pkCols)
    {
        Column[] cols = getColumns();
        if (cols.length != pkCols.length)
            return false;
        for (int i = 0; i < pkCols.length; i++)
            if (!hasColumn(cols, pkCols[i]))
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

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
