package kodo.jdbc.schema;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>A set of schemas: the whole known database structure. Subclasses may
 * supply their own kinds of schemas and tables through {@link #newSchema}
 * and {@link #newTable}.</p>
 *
 * @nojavadoc
 */
public class SchemaGroup
    implements Cloneable {

    private List _schemas = new ArrayList();

    public Schema[] getSchemas() {
        return (Schema[]) _schemas.toArray(new Schema[_schemas.size()]);
    }

    /**
     * The schema of the given name, ignoring case; null finds the unnamed
     * schema.
     */
    public Schema getSchema(String name) {
        for (Iterator itr = _schemas.iterator(); itr.hasNext();) {
            Schema schema = (Schema) itr.next();
            // Null matches only the unnamed schema; other names match ignoring case.
            if ((name == null) ? schema.getName() == null
                : name.equalsIgnoreCase(schema.getName()))
                return schema;
        }
        return null;
    }

    /**
     * Add the unnamed schema.
     */
    public Schema addSchema() {
        return addSchema(null);
    }

    /**
     * Add a schema; returns null if the group already has one of that name.
     */
    public Schema addSchema(String name) {
        // Case is ignored, so "APP" and "app" count as one schema.
        if (getSchema(name) != null)
            return null;
        Schema schema = newSchema(name);
        _schemas.add(schema);
        return schema;
    }

    public boolean removeSchema(Schema schema) {
        if (schema == null || !_schemas.remove(schema))
            return false;
        // Each table goes through removeTable so its own cleanup runs.
        Table[] tables = schema.getTables();
        for (int i = 0; i < tables.length; i++)
            schema.removeTable(tables[i]);
        return true;
    }

    /**
     * Copy the given schema's tables into the schema of the same name,
     * adding it if needed; tables of the same name are replaced.
     */
    public Schema importSchema(Schema schema) {
        Schema copy = getSchema(schema.getName());
        if (copy == null)
            copy = addSchema(schema.getName());
        Table[] tables = schema.getTables();
        for (int i = 0; i < tables.length; i++)
            copy.importTableDefinition(tables[i]);
        // All definitions go in before any foreign key, so a key between two imported tables finds
        // its target.
        for (int i = 0; i < tables.length; i++)
            copy.importForeignKeys(tables[i]);
        return copy;
    }

    /**
     * Find a table by name, which may be prefixed by the schema name.
     * A name without schema is looked for in the unnamed schema first,
     * then in every schema.
     */
    public Table findTable(String name) {
        if (name == null)
            return null;
        int dot = name.indexOf('.');
        // Only the first dot splits: "app.orders" looks up table "orders" in schema "app".
        if (dot != -1) {
            Schema schema = getSchema(name.substring(0, dot));
            return (schema == null) ? null
                : schema.getTable(name.substring(dot + 1));
        }
        Schema schema = getSchema(null);
        Table table = (schema == null) ? null : schema.getTable(name);
        // After the unnamed schema, every schema is tried in order, and the first match wins.
        for (Iterator itr = _schemas.iterator(); table == null
            && itr.hasNext();)
            table = ((Schema) itr.next()).getTable(name);
        return table;
    }

    /**
     * The foreign keys of all tables that refer to the table of the given
     * primary key.
     */
    public ForeignKey[] findExportedForeignKeys(PrimaryKey pk) {
        List found = new ArrayList();
        Schema[] schemas = getSchemas();
        for (int i = 0; i < schemas.length; i++) {
            Table[] tables = schemas[i].getTables();
            for (int j = 0; j < tables.length; j++) {
                ForeignKey[] fks = tables[j].getForeignKeys();
                for (int k = 0; k < fks.length; k++)
                    if (fks[k].getPrimaryKeyTable() == pk.getTable())
                        found.add(fks[k]);
            }
        }
        return (ForeignKey[]) found.toArray(new ForeignKey[found.size()]);
    }

    /**
     * Remove the foreign keys, primary keys and columns no mapping refers
     * to, then tables without columns and schemas without tables.
     */
    public void removeUnusedComponents() {
        Schema[] schemas = getSchemas();
        for (int i = 0; i < schemas.length; i++) {
            Table[] tables = schemas[i].getTables();
            for (int j = 0; j < tables.length; j++) {
                ForeignKey[] fks = tables[j].getForeignKeys();
                for (int k = 0; k < fks.length; k++)
                    if (fks[k].getRefCount() == 0)
                        tables[j].removeForeignKey(fks[k]);
                PrimaryKey pk = tables[j].getPrimaryKey();
                if (pk != null && pk.getRefCount() == 0)
                    tables[j].removePrimaryKey();
                Column[] cols = tables[j].getColumns();
                for (int k = 0; k < cols.length; k++)
                    if (cols[k].getRefCount() == 0)
                        tables[j].removeColumn(cols[k]);
                // A table goes only once its last column is gone, and a schema once its last table
                // is.
                if (tables[j].getColumns().length == 0)
                    schemas[i].removeTable(tables[j]);
            }
            if (schemas[i].getTables().length == 0)
                removeSchema(schemas[i]);
        }
    }

    /**
     * A deep copy of the group.
     */
    public Object clone() {
        SchemaGroup clone;
        try {
            // The shallow copy would share the schema list; it is replaced just below.
            clone = (SchemaGroup) super.clone();
        } catch (CloneNotSupportedException cnse) {
            throw new InternalError(cnse.toString());
        }
        clone._schemas = new ArrayList();
        Schema[] schemas = getSchemas();
        for (int i = 0; i < schemas.length; i++) {
            // Schemas come from the clone's addSchema, so a subclass's newSchema and newTable
            // still apply.
            Schema copy = clone.addSchema(schemas[i].getName());
            Table[] tables = schemas[i].getTables();
            for (int j = 0; j < tables.length; j++)
                copy.importTableDefinition(tables[j]);
        }
        // Foreign keys go in a second pass so keys across schemas find their targets in the clone.
        for (int i = 0; i < schemas.length; i++) {
            Schema copy = clone.getSchema(schemas[i].getName());
            Table[] tables = schemas[i].getTables();
            for (int j = 0; j < tables.length; j++)
                copy.importForeignKeys(tables[j]);
        }
        return clone;
    }

    /**
     * Create a schema for this group.
     */
    protected Schema newSchema(String name) {
        return new Schema(name, this);
    }

    /**
     * Create a table for the given schema of this group.
     */
    protected Table newTable(String name, Schema schema) {
        return new Table(name, schema);
    }
}
