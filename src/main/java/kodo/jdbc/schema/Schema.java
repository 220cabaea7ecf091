package kodo.jdbc.schema;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>A named database schema holding tables. The schema of a database
 * that has none, or of the default one, may have a null name.</p>
 *
 * @nojavadoc
 */
public class Schema
    implements Comparable {

    private String _name = null;
    private SchemaGroup _group = null;
    private final List _tables = new ArrayList();

    public Schema() {
    }

    public Schema(String name, SchemaGroup group) {
        _name = name;
        _group = group;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public SchemaGroup getSchemaGroup() {
        return _group;
    }

    public Table[] getTables() {
        return (Table[]) _tables.toArray(new Table[_tables.size()]);
    }

    public Table getTable(String name) {
        for (Iterator itr = _tables.iterator(); itr.hasNext();) {
            Table table = (Table) itr.next();
            // Names match ignoring case, and a table with no name never matches. A null name
            // therefore finds nothing.
            if (table.getName() != null && table.getName().equalsIgnoreCase(name))
                return table;
        }
        return null;
    }

    /**
     * Add a table of the given name; returns null if the schema already
     * has one.
     */
    public Table addTable(String name) {
        // Names that differ only in case count as duplicates, because getTable ignores case.
        if (getTable(name) != null)
            return null;
        // A schema outside any group builds a plain Table. Otherwise the group's newTable lets a
        // subclass supply its own kind.
        Table table = (getSchemaGroup() == null) ? new Table(name, this)
            : getSchemaGroup().newTable(name, this);
        _tables.add(table);
        return table;
    }

    /**
     * Remove the table, together with the foreign keys of the group that
     * refer to it.
     */
    public boolean removeTable(Table table) {
        // A null table, or one this schema doesn't hold, changes nothing and yields false.
        if (table == null || !_tables.remove(table))
            return false;
        table.removePrimaryKey();
        return true;
    }

    /**
     * Add a copy of the given table's columns and constraints, replacing
     * a table of the same name. Foreign keys are copied when the tables
     * they refer to are in this schema's group.
     */
    public Table importTable(Table table) {
        importTableDefinition(table);
        return importForeignKeys(table);
    }

    Table importTableDefinition(Table table) {
        // The old table must go first, or addTable would see the name and return null.
        removeTable(getTable(table.getName()));
        Table copy = addTable(table.getName());
        Column[] cols = table.getColumns();
        for (int i = 0; i < cols.length; i++)
            copy.importColumn(cols[i]);
        PrimaryKey pk = table.getPrimaryKey();
        if (pk != null) {
            PrimaryKey pkCopy = copy.addPrimaryKey(pk.getName());
            pkCopy.setLogical(pk.isLogical());
            // Key and index columns are looked up by name in the copy, so they point at the copy's
            // columns rather than the source's.
            pkCopy.setColumns(columns(copy, pk.getColumns()));
        }
        Index[] idxs = table.getIndexes();
        for (int i = 0; i < idxs.length; i++) {
            Index idx = copy.addIndex(idxs[i].getName());
            idx.setUnique(idxs[i].isUnique());
            idx.setColumns(columns(copy, idxs[i].getColumns()));
        }
        return copy;
    }

    Table importForeignKeys(Table table) {
        Table copy = getTable(table.getName());
        ForeignKey[] fks = table.getForeignKeys();
        SchemaGroup group = getSchemaGroup();
        for (int i = 0; i < fks.length; i++) {
            Table pkTable = fks[i].getPrimaryKeyTable();
            // A key without a referenced table is always copied. Otherwise the target must be
            // found in this group by full name, so nothing else is copied when the schema has no
            // group.
            if (pkTable == null || (group != null
                && group.findTable(pkTable.getFullName()) != null))
                copy.importForeignKey(fks[i]);
        }
        return copy;
    }

    private static Column[] columns(Table table, Column[] cols) {
        Column[] found = new Column[cols.length];
        for (int i = 0; i < cols.length; i++)
            found[i] = table.getColumn(cols[i].getName());
        return found;
    }

    /**
     * Orders by name, ignoring case; the unnamed schema sorts first.
     */
    public int compareTo(Object other) {
        String name = getName();
        String otherName = ((Schema) other).getName();
        // Example: null < "app" and "APP" == "app"; two unnamed schemas compare equal.
        if (name == null)
            return (otherName == null) ? 0 : -1;
        return (otherName == null) ? 1 : name.compareToIgnoreCase(otherName);
    }

    public String toString() {
        return getName();
    }
}
