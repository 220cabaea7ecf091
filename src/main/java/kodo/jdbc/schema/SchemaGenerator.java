package kodo.jdbc.schema;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.sql.DBDictionary;

/**
 * <p>Reads the schema of the database from its JDBC metadata into a
 * schema group: tables, columns, primary keys, foreign keys and
 * indexes.</p>
 *
 * @nojavadoc
 */
public class SchemaGenerator {

    private final JDBCConfiguration _conf;
    private final List _listeners = new ArrayList();
    /**
     * Created on first use unless set, so several reads can fill one group.
     */
    private SchemaGroup _group = null;

    public SchemaGenerator(JDBCConfiguration conf) {
        _conf = conf;
    }

    public void addListener(Listener listener) {
        _listeners.add(listener);
    }

    public SchemaGroup getSchemaGroup() {
        if (_group == null)
            _group = new SchemaGroup();
        return _group;
    }

    public void setSchemaGroup(SchemaGroup group) {
        _group = group;
    }

    /**
     * Read the configured schemas, or all when none are configured.
     */
    public void generateSchemas()
        throws SQLException {
        generateSchemas(_conf.getSchemasList());
    }

    /**
     * Read the given schemas; an entry may also name one table of a
     * schema as schema.table.
     */
    public void generateSchemas(String[] names)
        throws SQLException {
        // A single null entry reads every schema, since a null schema pattern matches all.
        if (names == null || names.length == 0)
            names = new String[]{ null };
        Connection conn = _conf.getDataSource2(null).getConnection();
        try {
            DatabaseMetaData meta = conn.getMetaData();
            // Every table name is collected before any is read, so each event can carry the total.
            List tables = new ArrayList();
            for (int i = 0; i < names.length; i++) {
                String schema = names[i];
                String table = null;
                // The split is at the first dot: "app.orders" gives schema "app" and table
                // "orders".
                if (schema != null && schema.indexOf('.') != -1) {
                    table = schema.substring(schema.indexOf('.') + 1);
                    schema = schema.substring(0, schema.indexOf('.'));
                }
                // Names go to the driver in the case the database stores them. A configured "app"
                // then finds a catalog entry "APP".
                ResultSet rs = meta.getTables(null, toPattern(meta, schema),
                    toPattern(meta, table), new String[]{ "TABLE" });
                try {
                    while (rs.next())
                        tables.add(new String[]{ rs.getString("TABLE_SCHEM"),
                            rs.getString("TABLE_NAME") });
                } finally {
                    rs.close();
                }
            }

            // Foreign keys and indexes wait until every table is in the group, because referenced
            // tables are found through it.
            List generated = new ArrayList();
            for (Iterator itr = tables.iterator(); itr.hasNext();) {
                String[] name = (String[]) itr.next();
                Table table = generateTable(meta, name[0], name[1]);
                generated.add(table);
                // A listener returning false ends the read. Tables already read stay in the group
                // without foreign keys or indexes.
                if (!fireEvent(table, tables.size()))
                    return;
            }
            for (Iterator itr = generated.iterator(); itr.hasNext();) {
                Table table = (Table) itr.next();
                // Foreign keys come before indexes because indexes named like a foreign key are
                // skipped.
                generateForeignKeys(meta, table);
                generateIndexes(meta, table);
            }
        } finally {
            conn.close();
        }
    }

    private static String toPattern(DatabaseMetaData meta, String name)
        throws SQLException {
        if (name == null)
            return null;
        // Upper case is checked first and wins if the driver claims both.
        if (meta.storesUpperCaseIdentifiers())
            return name.toUpperCase();
        if (meta.storesLowerCaseIdentifiers())
            return name.toLowerCase();
        return name;
    }

    private boolean fireEvent(Object source, int total) {
        boolean go = true;
        for (Iterator itr = _listeners.iterator(); itr.hasNext();)
            go &= ((Listener) itr.next()).schemaObjectGenerated
                (new Event(source, total));
        return go;
    }

    /**
     * Read the columns and primary key of the table into the group.
     */
    private Table generateTable(DatabaseMetaData meta, String schemaName,
        String tableName)
        throws SQLException {
        Schema schema = getSchemaGroup().getSchema(schemaName);
        if (schema == null)
            schema = getSchemaGroup().addSchema(schemaName);
        // Reading a table again replaces the group's earlier copy of it.
        schema.removeTable(schema.getTable(tableName));
        Table table = schema.addTable(tableName);

        ResultSet rs = meta.getColumns(null, schemaName, tableName, null);
        try {
            while (rs.next()) {
                Column col = table.addColumn(rs.getString("COLUMN_NAME"));
                col.setType(rs.getInt("DATA_TYPE"));
                col.setSize(rs.getInt("COLUMN_SIZE"));
                col.setDecimalDigits(rs.getInt("DECIMAL_DIGITS"));
                // Only columnNoNulls means not null; an unknown nullability counts as nullable.
                col.setNotNull(rs.getInt("NULLABLE")
                    == DatabaseMetaData.columnNoNulls);
                col.setDefault(rs.getString("COLUMN_DEF"));
            }
        } finally {
            rs.close();
        }

        rs = meta.getPrimaryKeys(null, schemaName, tableName);
        try {
            while (rs.next()) {
                // There is one row per key column. The first row creates the key under PK_NAME,
                // and later rows only add columns.
                PrimaryKey pk = table.getPrimaryKey();
                if (pk == null)
                    pk = table.addPrimaryKey(rs.getString("PK_NAME"));
                pk.addColumn(table.getColumn(rs.getString("COLUMN_NAME")));
            }
        } finally {
            rs.close();
        }
        return table;
    }

    /**
     * Read the foreign keys to tables known to the group.
     */
    private void generateForeignKeys(DatabaseMetaData meta, Table table)
        throws SQLException {
        ResultSet rs = meta.getImportedKeys(null, table.getSchemaName(),
            table.getName());
        try {
            while (rs.next()) {
                String pkSchema = rs.getString("PKTABLE_SCHEM");
                // The referenced table is looked up as schema.table, or by bare name when the
                // driver gives no schema. Keys to tables not in the group are skipped.
                Table pkTable = getSchemaGroup().findTable((pkSchema == null)
                    ? rs.getString("PKTABLE_NAME")
                    : pkSchema + "." + rs.getString("PKTABLE_NAME"));
                if (pkTable == null)
                    continue;
                String name = rs.getString("FK_NAME");
                ForeignKey fk = (name == null) ? null
                    : table.getForeignKey(name);
                // Rows of a multi-column key share FK_NAME. KEY_SEQ 1 marks a key's first column
                // and starts a new key.
                if (fk == null || rs.getInt("KEY_SEQ") == 1) {
                    fk = table.addForeignKey(name);
                    fk.setDeleteAction(toDeleteAction(rs.getInt
                        ("DELETE_RULE")));
                    // Only initially deferred counts; a deferrable key that starts immediate does
                    // not.
                    fk.setDeferred(rs.getInt("DEFERRABILITY")
                        == DatabaseMetaData.importedKeyInitiallyDeferred);
                }
                fk.join(table.getColumn(rs.getString("FKCOLUMN_NAME")),
                    pkTable.getColumn(rs.getString("PKCOLUMN_NAME")));
            }
        } finally {
            rs.close();
        }
    }

    private static int toDeleteAction(int rule) {
        switch (rule) {
            case DatabaseMetaData.importedKeyCascade:
                return ForeignKey.ACTION_CASCADE;
            case DatabaseMetaData.importedKeySetNull:
                return ForeignKey.ACTION_NULL;
            case DatabaseMetaData.importedKeySetDefault:
                return ForeignKey.ACTION_DEFAULT;
            default:
                // Restrict, no action and any unknown rule all map to ACTION_EXCEPTION.
                return ForeignKey.ACTION_EXCEPTION;
        }
    }

    /**
     * Read the indexes, leaving out those the database keeps for the
     * primary and foreign keys.
     */
    private void generateIndexes(DatabaseMetaData meta, Table table)
        throws SQLException {
        DBDictionary dict = _conf.getDBDictionaryInstance();
        // unique=false asks for all indexes, not only unique ones.
        ResultSet rs = meta.getIndexInfo(null, table.getSchemaName(),
            table.getName(), false, false);
        try {
            while (rs.next()) {
                String name = rs.getString("INDEX_NAME");
                // Skipped: unnamed rows, statistic rows, indexes the dictionary calls system ones,
                // and indexes named like a foreign key.
                if (name == null || rs.getShort("TYPE")
                    == DatabaseMetaData.tableIndexStatistic
                    || dict.isSystemIndex(name, table)
                    || table.getForeignKey(name) != null)
                    continue;
                Index idx = table.getIndex(name);
                // There is one row per index column, and uniqueness is taken from the first row.
                if (idx == null) {
                    idx = table.addIndex(name);
                    idx.setUnique(!rs.getBoolean("NON_UNIQUE"));
                }
                idx.addColumn(table.getColumn(rs.getString("COLUMN_NAME")));
            }
        } finally {
            rs.close();
        }

        // an index over exactly the primary key columns belongs to the key
        Index[] idxs = table.getIndexes();
        // getIndexes returns an array, so removing indexes inside the loop is allowed.
        for (int i = 0; i < idxs.length; i++)
            if (table.getPrimaryKey() != null && table.getPrimaryKey().
                columnsMatch(idxs[i].getColumns()))
                table.removeIndex(idxs[i]);
    }

    /**
     * Told of each table read; returning false stops the reading.
     */
    public static interface Listener {

        public boolean schemaObjectGenerated(Event event);
    }

    /**
     * A schema component read, with the number of components to read.
     */
    public static class Event
        extends EventObject {

        /**
         * The number of tables found for the whole read, the same in every event.
         */
        private final int _total;

        public Event(Object source, int total) {
            super(source);
            _total = total;
        }

        public int getTotal() {
            return _total;
        }
    }
}
