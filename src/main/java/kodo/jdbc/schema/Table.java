package kodo.jdbc.schema;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>A table with its columns, primary key, foreign keys and indexes.
 * Names are matched ignoring case.</p>
 *
 * @nojavadoc
 */
public class Table
    implements Comparable {

    private String _name = null;
    private Schema _schema = null;
    private final List _cols = new ArrayList();
    private final List _fks = new ArrayList();
    private final List _idxs = new ArrayList();
    private PrimaryKey _pk = null;

    public Table() {
    }

    public Table(String name, Schema schema) {
        _name = name;
        _schema = schema;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public Schema getSchema() {
        return _schema;
    }

    public String getSchemaName() {
        Schema schema = getSchema();
        return (schema == null) ? null : schema.getName();
    }

    /**
     * The table name prefixed by its schema name, if any.
     */
    public String getFullName() {
        String schema = getSchemaName();
        return (schema == null) ? getName() : schema + "." + getName();
    }

    public Column[] getColumns() {
        // Returns a new array each call, so callers may keep or change it without touching the
        // table.
        return (Column[]) _cols.toArray(new Column[_cols.size()]);
    }

    public Column[] getAutoIncrementColumns() {
        List cols = new ArrayList();
        for (Iterator itr = _cols.iterator(); itr.hasNext();) {
            Column col = (Column) itr.next();
            if (col.isAutoIncrement())
                cols.add(col);
        }
        return (Column[]) cols.toArray(new Column[cols.size()]);
    }

    public Column getColumn(String name) {
        return findColumn(name);
    }

    private Column findColumn(String name) {
        for (Iterator itr = _cols.iterator(); itr.hasNext();) {
            Column col = (Column) itr.next();
            // Columns without a name never match.
            if (col.getName() != null && col.getName().equalsIgnoreCase(name))
                return col;
        }
        return null;
    }

    /**
     * Add a column of the given name; returns null if the table already
     * has one.
     */
    public Column addColumn(String name) {
        // Names clash ignoring case, so "ID" and "id" cannot both be added.
        if (findColumn(name) != null)
            return null;
        Column col = newColumn(name);
        // A column's index always equals its position in the list; it is set before the add, while
        // size still counts the old columns.
        col.setIndex(_cols.size());
        _cols.add(col);
        return col;
    }

    /**
     * Create a column of this table; subclasses may return their own kind.
     */
    protected Column newColumn(String name) {
        return new Column(name, this);
    }

    /**
     * Add a copy of the given column's definition, or return the column
     * of that name this table already has.
     */
    public Column importColumn(Column col) {
        Column copy = addColumn(col.getName());
        // An existing column is returned unchanged; the given definition is not copied onto it.
        if (copy == null)
            return getColumn(col.getName());
        copy.setType(col.getType());
        copy.setTypeName(col.getTypeName());
        copy.setSize(col.getSize());
        copy.setDecimalDigits(col.getDecimalDigits());
        copy.setDefault(col.getDefault());
        copy.setNotNull(col.isNotNull());
        copy.setAutoIncrement(col.isAutoIncrement());
        return copy;
    }

    /**
     * Remove the column, taking it out of every constraint of the table;
     * constraints left without columns are removed too.
     */
    public boolean removeColumn(Column col) {
        if (col == null || !_cols.remove(col))
            return false;
        // The primary key is dropped only once its last column is gone.
        if (_pk != null && _pk.removeColumn(col)
            && _pk.getColumns().length == 0)
            removePrimaryKey();
        // Loops over an array copy because removeIndex changes the list during the loop.
        Index[] idxs = getIndexes();
        for (int i = 0; i < idxs.length; i++)
            if (idxs[i].removeColumn(col) && idxs[i].getColumns().length == 0)
                removeIndex(idxs[i]);
        ForeignKey[] fks = getForeignKeys();
        for (int i = 0; i < fks.length; i++)
            if (fks[i].removeColumn(col) && fks[i].isEmpty())
                removeForeignKey(fks[i]);
        // Renumber so indexes stay equal to positions: removing column 1 of 3 moves the old column
        // 2 to index 1.
        for (int i = 0; i < _cols.size(); i++)
            ((Column) _cols.get(i)).setIndex(i);
        // -1 marks the column as no longer part of the table.
        col.setIndex(-1);
        return true;
    }

    public PrimaryKey getPrimaryKey() {
        return _pk;
    }

    public PrimaryKey addPrimaryKey() {
        return addPrimaryKey(null);
    }

    /**
     * Set a new primary key, replacing any existing one.
     */
    public PrimaryKey addPrimaryKey(String name) {
        // The old key goes through removePrimaryKey, so its remove() always runs before it is
        // replaced.
        removePrimaryKey();
        _pk = new PrimaryKey(name, this);
        return _pk;
    }

    public boolean removePrimaryKey() {
        if (_pk == null)
            return false;
        // The field is cleared before remove() runs, so the table no longer reports the key during
        // that call.
        PrimaryKey pk = _pk;
        _pk = null;
        pk.remove();
        return true;
    }

    public ForeignKey[] getForeignKeys() {
        return (ForeignKey[]) _fks.toArray(new ForeignKey[_fks.size()]);
    }

    public ForeignKey getForeignKey(String name) {
        return (ForeignKey) find(_fks, name);
    }

    public ForeignKey addForeignKey() {
        return addForeignKey(null);
    }

    /**
     * Add a foreign key; returns null if one of that name exists.
     */
    public ForeignKey addForeignKey(String name) {
        // Unnamed keys never clash, so any number of them may be added.
        if (name != null && getForeignKey(name) != null)
            return null;
        ForeignKey fk = new ForeignKey(name, this);
        _fks.add(fk);
        return fk;
    }

    public boolean removeForeignKey(ForeignKey fk) {
        if (fk == null || !_fks.remove(fk))
            return false;
        fk.remove();
        return true;
    }

    /**
     * Add a copy of the given foreign key, replacing one of the same name.
     * Its local columns are imported into this table; its target columns
     * are taken from the table of the same name in this table's group.
     */
    public ForeignKey importForeignKey(ForeignKey fk) {
        // Unnamed foreign keys are never replaced; a new one is always added.
        ForeignKey old = (fk.getName() == null) ? null
            : getForeignKey(fk.getName());
        if (old != null)
            removeForeignKey(old);
        // Prefer the table of the same full name in this table's group, so the copy joins to that
        // group's columns rather than the source's.
        Table pkTable = fk.getPrimaryKeyTable();
        if (pkTable != null && getSchema() != null
            && getSchema().getSchemaGroup() != null) {
            Table found = getSchema().getSchemaGroup().findTable
                (pkTable.getFullName());
            if (found != null)
                pkTable = found;
        }
        // Cannot return null: a key of the same name was removed above.
        ForeignKey copy = addForeignKey(fk.getName());
        copy.setDeleteAction(fk.getDeleteAction());
        copy.setDeferred(fk.isDeferred());
        Column[] cols = fk.getColumns();
        Column[] pks = fk.getPrimaryKeyColumns();
        // Local and target columns pair by position; the target is looked up by name in the chosen
        // table.
        for (int i = 0; i < cols.length; i++)
            copy.join(importColumn(cols[i]),
                pkTable.getColumn(pks[i].getName()));
        // Constant joins also import their local columns into this table.
        cols = fk.getConstantColumns();
        for (int i = 0; i < cols.length; i++)
            copy.joinConstant(importColumn(cols[i]),
                fk.getConstant(cols[i]));
        pks = fk.getConstantPrimaryKeyColumns();
        for (int i = 0; i < pks.length; i++)
            copy.joinConstant(fk.getPrimaryKeyConstant(pks[i]),
                pkTable.getColumn(pks[i].getName()));
        return copy;
    }

    /**
     * The position of the given foreign key in this table, or -1.
     */
    int indexOf(ForeignKey fk) {
        return _fks.indexOf(fk);
    }

    public Index[] getIndexes() {
        return (Index[]) _idxs.toArray(new Index[_idxs.size()]);
    }

    public Index getIndex(String name) {
        return (Index) find(_idxs, name);
    }

    /**
     * Add an index; returns null if one of that name exists.
     */
    public Index addIndex(String name) {
        if (name != null && getIndex(name) != null)
            return null;
        Index idx = new Index(name, this);
        _idxs.add(idx);
        return idx;
    }

    public boolean removeIndex(Index idx) {
        if (idx == null || !_idxs.remove(idx))
            return false;
        idx.remove();
        return true;
    }

    /**
     * A null name never matches; names compare ignoring case.
     */
    private static Constraint find(List list, String name) {
        if (name == null)
            return null;
        for (Iterator itr = list.iterator(); itr.hasNext();) {
            Constraint con = (Constraint) itr.next();
            if (name.equalsIgnoreCase(con.getName()))
                return con;
        }
        return null;
    }

    /**
     * Orders by full name, ignoring case.
     */
    public int compareTo(Object other) {
        String name = getFullName();
        String otherName = ((Table) other).getFullName();
        // Tables without a name sort before all others.
        if (name == null)
            return (otherName == null) ? 0 : -1;
        return (otherName == null) ? 1 : name.compareToIgnoreCase(otherName);
    }

    public String toString() {
        return getFullName();
    }
}
