package kodo.jdbc.schema;

import java.sql.Types;

import kodo.jdbc.conf.JDBCConfiguration;

/**
 * <p>Schema factory that reads nothing from the database: tables and
 * columns are made up as the mappings look them up, and a column takes
 * the type of the first mapping that checks it.</p>
 *
 * @nojavadoc
 */
public class DynamicSchemaFactory
    extends SchemaGroup
    implements SchemaFactory {

    private JDBCConfiguration _conf = null;

    public void setConfiguration(JDBCConfiguration conf) {
        _conf = conf;
    }

    public SchemaGroup readSchema() {
        return this;
    }

    /**
     * Nothing is stored; the schema lives only in this group.
     */
    public void storeSchema(SchemaGroup group) {
    }

    /**
     * Find the table, adding it if missing. A name without schema goes in
     * the schema for new tables.
     */
    public Table findTable(String name) {
        Table table = super.findTable(name);
        // A null name is returned as not found rather than added.
        if (table != null || name == null)
            return table;

        String schemaName = null;
        // Only the first dot splits. For example, "S.T" gives schema S and table T.
        int dot = name.indexOf('.');
        if (dot != -1) {
            schemaName = name.substring(0, dot);
            name = name.substring(dot + 1);
        } else if (_conf != null)
            schemaName = Schemas.getNewTableSchema(_conf.getSchemasList());
        Schema schema = getSchema(schemaName);
        if (schema == null)
            schema = addSchema(schemaName);
        return schema.addTable(name);
    }

    protected Table newTable(String name, Schema schema) {
        return new DynamicTable(name, schema);
    }

    /**
     * Table that adds the columns looked up in it.
     */
    private static class DynamicTable
        extends Table {

        public DynamicTable(String name, Schema schema) {
            super(name, schema);
        }

        public Column getColumn(String name) {
            Column col = super.getColumn(name);
            // Looking up any non-null name adds the column, so this never returns null for one.
            if (col == null && name != null)
                col = addColumn(name);
            return col;
        }

        protected Column newColumn(String name) {
            return new DynamicColumn(name, this);
        }
    }

    /**
     * Column whose type is set by the first compatibility check.
     */
    private static class DynamicColumn
        extends Column {

        public DynamicColumn(String name, Table table) {
            super(name, table);
        }

        public boolean isCompatible(int type, int size) {
            // Once it has a type, the column checks like a plain Column.
            if (getType() != Types.OTHER)
                return super.isCompatible(type, size);
            setType(type);
            // A size of zero or less keeps the current size.
            if (size > 0)
                setSize(size);
            return true;
        }
    }
}
