package kodo.jdbc.schema;

import com.belridex.conf.Configurations;
import com.belridex.log.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.SQLExceptions;

import serp.util.Localizer;
import serp.util.Options;

/**
 * <p>Brings the database schema in line with a schema group by running
 * the dictionary's DDL, or writes that DDL to a script instead. The
 * schema group holds the wanted schema; the database schema group holds
 * what the database has, read from it unless set. Actions:</p>
 * <ul>
 * <li><code>add</code>: add the tables, columns, keys and indexes of the
 * group that the database lacks; nothing is removed</li>
 * <li><code>retain</code>: drop what the database has beyond the group</li>
 * <li><code>refresh</code>: retain, then add</li>
 * <li><code>drop</code>: drop the tables of the group</li>
 * <li><code>build</code>: create all of the group, without reading the
 * database</li>
 * <li><code>reflect</code>: write the database schema as XML</li>
 * <li><code>createDB</code> and <code>dropDB</code>: create or drop all
 * of the database schema group</li>
 * </ul>
 *
 * @nojavadoc
 */
public class SchemaTool {

    public static final String ACTION_ADD = "add";
    public static final String ACTION_RETAIN = "retain";
    public static final String ACTION_REFRESH = "refresh";
    public static final String ACTION_DROP = "drop";
    public static final String ACTION_BUILD = "build";
    public static final String ACTION_REFLECT = "reflect";
    public static final String ACTION_CREATEDB = "createDB";
    public static final String ACTION_DROPDB = "dropDB";
    public static final String[] ACTIONS = { ACTION_ADD, ACTION_RETAIN,
        ACTION_REFRESH, ACTION_DROP, ACTION_BUILD, ACTION_REFLECT,
        ACTION_CREATEDB, ACTION_DROPDB };

    private static final Localizer _loc = Localizer.forPackage
        (SchemaTool.class);

    private final JDBCConfiguration _conf;
    private final DBDictionary _dict;
    private final Log _log;
    private String _action = ACTION_ADD;
    private boolean _ignoreErrors = false;
    private boolean _dropTables = true;
    private boolean _pks = true;
    private boolean _fks = true;
    private boolean _indexes = true;
    private PrintWriter _writer = null;
    private SchemaGroup _group = null;
    private SchemaGroup _db = null;

    public SchemaTool(JDBCConfiguration conf) {
        this(conf, ACTION_ADD);
    }

    public SchemaTool(JDBCConfiguration conf, String action) {
        _conf = conf;
        _dict = conf.getDBDictionaryInstance();
        _log = conf.getLog(JDBCConfiguration.LOG_SCHEMA);
        _action = action;
    }

    public void setAction(String action) {
        _action = action;
    }

    /**
     * Whether failed statements are logged and skipped.
     */
    public void setIgnoreErrors(boolean ignoreErrors) {
        _ignoreErrors = ignoreErrors;
    }

    /**
     * Whether whole tables may be dropped; otherwise only their columns
     * and constraints are.
     */
    public void setDropTables(boolean dropTables) {
        _dropTables = dropTables;
    }

    /**
     * Whether primary keys of existing tables are managed.
     */
    public void setPrimaryKeys(boolean pks) {
        _pks = pks;
    }

    public void setForeignKeys(boolean fks) {
        _fks = fks;
    }

    public void setIndexes(boolean indexes) {
        _indexes = indexes;
    }

    /**
     * Write the SQL to the given writer instead of running it.
     */
    public void setScriptWriter(Writer writer) {
        // Null ends script mode, so SQL runs again. Other writers are wrapped once.
        _writer = (writer == null || writer instanceof PrintWriter)
            ? (PrintWriter) writer : new PrintWriter(writer);
    }

    /**
     * The wanted schema.
     */
    public SchemaGroup getSchemaGroup() {
        if (_group == null)
            _group = new SchemaGroup();
        return _group;
    }

    public void setSchemaGroup(SchemaGroup group) {
        _group = group;
    }

    /**
     * The schema of the database, read from it unless set.
     */
    public SchemaGroup getDBSchemaGroup() {
        // Read once and cached. Later steps see what this tool records in or removes from it.
        if (_db == null) {
            SchemaGenerator gen = new SchemaGenerator(_conf);
            try {
                gen.generateSchemas();
            } catch (SQLException se) {
                // This getter declares no SQLException, so the error is rethrown through the
                // dictionary's conversion.
                throw SQLExceptions.getDataStore(se, _dict);
            }
            _db = gen.getSchemaGroup();
        }
        return _db;
    }

    public void setDBSchemaGroup(SchemaGroup db) {
        _db = db;
    }

    /**
     * Run the action.
     */
    public void run()
        throws SQLException, IOException {
        // Action names are matched with case, so "createdb" is rejected.
        if (ACTION_ADD.equals(_action))
            add();
        else if (ACTION_RETAIN.equals(_action))
            retain();
        else if (ACTION_REFRESH.equals(_action))
            refresh();
        else if (ACTION_DROP.equals(_action))
            drop();
        else if (ACTION_BUILD.equals(_action))
            build();
        else if (ACTION_REFLECT.equals(_action))
            reflect();
        else if (ACTION_CREATEDB.equals(_action))
            createDB();
        else if (ACTION_DROPDB.equals(_action))
            dropDB();
        else
            throw new IllegalArgumentException(_loc.get("bad-action",
                _action));
    }

    /**
     * Add what the database lacks of the schema group.
     */
    public void add()
        throws SQLException {
        SchemaGroup db = getDBSchemaGroup();
        Table[] tables = tables(getSchemaGroup());
        for (int i = 0; i < tables.length; i++) {
            Table dbTable = findTable(db, tables[i]);
            // New tables are recorded in the database group so the index and key step below finds
            // them.
            if (dbTable == null) {
                if (createTable(tables[i]))
                    record(db, tables[i]);
                continue;
            }
            Column[] cols = tables[i].getColumns();
            for (int j = 0; j < cols.length; j++)
                if (findColumn(dbTable, cols[j].getName()) == null
                    && execute(_dict.getAddColumnSQL(cols[j])))
                    dbTable.importColumn(cols[j]);
            // A database table that already has a primary key keeps it, even if it differs.
            if (_pks && dbTable.getPrimaryKey() == null
                && tables[i].getPrimaryKey() != null)
                execute(_dict.getAddPrimaryKeySQL(tables[i].getPrimaryKey()));
        }
        // Indexes and foreign keys wait until all tables exist, so a key can refer to a table
        // created later in the loop.
        addIndexesAndForeignKeys(db, tables);
    }

    /**
     * Drop what the database has beyond the schema group.
     */
    public void retain()
        throws SQLException {
        SchemaGroup db = getDBSchemaGroup();
        SchemaGroup group = getSchemaGroup();
        Table[] tables = tables(db);
        // Foreign keys go first, before the tables and columns they rest on are dropped.
        for (int i = 0; _fks && i < tables.length; i++) {
            Table table = findTable(group, tables[i]);
            ForeignKey[] fks = tables[i].getForeignKeys();
            for (int j = 0; j < fks.length; j++) {
                boolean drop = (table == null) ? _dropTables
                    : !hasForeignKey(table, fks[j]);
                // A kept key is still dropped when its referenced table is not in the group, since
                // that table is about to be dropped.
                if (!drop && _dropTables && fks[j].getPrimaryKeyTable() != null)
                    drop = findTable(group, fks[j].getPrimaryKeyTable()) == null;
                if (drop && execute(_dict.getDropForeignKeySQL(fks[j])))
                    tables[i].removeForeignKey(fks[j]);
            }
        }
        for (int i = 0; i < tables.length; i++) {
            Table table = findTable(group, tables[i]);
            if (table == null) {
                // A table missing from the group stays whole unless table dropping is allowed.
                if (_dropTables && dropTable(tables[i]))
                    tables[i].getSchema().removeTable(tables[i]);
                continue;
            }
            Index[] idxs = tables[i].getIndexes();
            for (int j = 0; _indexes && j < idxs.length; j++)
                if (!hasIndex(table, idxs[j])
                    && execute(_dict.getDropIndexSQL(idxs[j])))
                    tables[i].removeIndex(idxs[j]);
            // Extra columns are dropped whatever the key and index flags say.
            Column[] cols = tables[i].getColumns();
            for (int j = 0; j < cols.length; j++)
                if (findColumn(table, cols[j].getName()) == null
                    && execute(_dict.getDropColumnSQL(cols[j])))
                    tables[i].removeColumn(cols[j]);
        }
    }

    /**
     * Retain, then add.
     */
    public void refresh()
        throws SQLException {
        // Both steps share the cached database group, so add sees what retain removed.
        retain();
        add();
    }

    /**
     * Drop the tables of the schema group that the database has, or only
     * their columns when tables may not be dropped.
     */
    public void drop()
        throws SQLException {
        SchemaGroup db = getDBSchemaGroup();
        Table[] tables = tables(getSchemaGroup());
        List dbTables = new ArrayList();
        for (int i = 0; i < tables.length; i++) {
            Table dbTable = findTable(db, tables[i]);
            if (dbTable == null)
                continue;
            // Whole tables are collected and dropped together, so foreign keys between them are
            // dropped first.
            if (_dropTables) {
                dbTables.add(dbTable);
                continue;
            }
            // Without table dropping, only the group's columns are dropped from the database
            // table.
            Column[] cols = tables[i].getColumns();
            for (int j = 0; j < cols.length; j++) {
                Column col = findColumn(dbTable, cols[j].getName());
                if (col != null && execute(_dict.getDropColumnSQL(col)))
                    dbTable.removeColumn(col);
            }
        }
        dropTables(db, (Table[]) dbTables.toArray(new Table[dbTables.size()]));
    }

    /**
     * Create all of the schema group.
     */
    public void build()
        throws SQLException {
        create(getSchemaGroup());
    }

    /**
     * Create all of the database schema group.
     */
    public void createDB()
        throws SQLException {
        create(getDBSchemaGroup());
    }

    /**
     * Drop all of the database schema group.
     */
    public void dropDB()
        throws SQLException {
        dropTables(getDBSchemaGroup(), tables(getDBSchemaGroup()));
    }

    /**
     * Write the database schema as XML to the script writer, or to
     * standard out.
     */
    public void reflect()
        throws IOException {
        XMLSchemaSerializer ser = new XMLSchemaSerializer(_conf);
        ser.addTables(getDBSchemaGroup());
        // The standard-out writer is not closed, only flushed by serialize or left to the caller.
        Writer out = (_writer != null) ? (Writer) _writer
            : new OutputStreamWriter(System.out);
        ser.serialize(out, true);
    }

    /**
     * Create the table with its primary key.
     */
    public boolean createTable(Table table)
        throws SQLException {
        return execute(_dict.getCreateTableSQL(table));
    }

    public boolean dropTable(Table table)
        throws SQLException {
        return execute(_dict.getDropTableSQL(table));
    }

    private void create(SchemaGroup group)
        throws SQLException {
        // Created tables are recorded in a fresh group. Indexes and keys then go only on tables
        // this call created, and keys only to them.
        SchemaGroup created = new SchemaGroup();
        Table[] tables = tables(group);
        for (int i = 0; i < tables.length; i++)
            if (createTable(tables[i]))
                record(created, tables[i]);
        addIndexesAndForeignKeys(created, tables);
    }

    private void addIndexesAndForeignKeys(SchemaGroup db, Table[] tables)
        throws SQLException {
        for (int i = 0; _indexes && i < tables.length; i++) {
            Table dbTable = findTable(db, tables[i]);
            Index[] idxs = tables[i].getIndexes();
            // Indexes are added only to tables that were created or found in the database.
            for (int j = 0; dbTable != null && j < idxs.length; j++)
                if (!hasIndex(dbTable, idxs[j]))
                    execute(_dict.getCreateIndexSQL(idxs[j]));
        }
        for (int i = 0; _fks && i < tables.length; i++) {
            Table dbTable = findTable(db, tables[i]);
            ForeignKey[] fks = tables[i].getForeignKeys();
            // A key is added only when its referenced table exists in the given group.
            for (int j = 0; dbTable != null && j < fks.length; j++)
                if (!hasForeignKey(dbTable, fks[j]) && fks[j].
                    getPrimaryKeyTable() != null && findTable(db, fks[j].
                    getPrimaryKeyTable()) != null)
                    execute(_dict.getAddForeignKeySQL(fks[j]));
        }
    }

    /**
     * Drop the tables of the database group, after the foreign keys of
     * and to them.
     */
    private void dropTables(SchemaGroup db, Table[] tables)
        throws SQLException {
        List drop = Arrays.asList(tables);
        Table[] all = tables(db);
        // Keys are dropped both from the dropped tables and from any table referring to them.
        // Otherwise a referenced table could be left undroppable.
        for (int i = 0; i < all.length; i++) {
            ForeignKey[] fks = all[i].getForeignKeys();
            for (int j = 0; j < fks.length; j++)
                if ((drop.contains(all[i])
                    || drop.contains(fks[j].getPrimaryKeyTable()))
                    && execute(_dict.getDropForeignKeySQL(fks[j])))
                    all[i].removeForeignKey(fks[j]);
        }
        for (int i = 0; i < tables.length; i++)
            if (dropTable(tables[i]))
                tables[i].getSchema().removeTable(tables[i]);
    }

    /**
     * Record a created table with its columns and primary key in the
     * given group.
     */
    private static void record(SchemaGroup db, Table table) {
        Schema schema = db.getSchema(table.getSchemaName());
        if (schema == null)
            schema = db.addSchema(table.getSchemaName());
        Table copy = schema.addTable(table.getName());
        // A table already recorded is left as it is.
        if (copy == null)
            return;
        Column[] cols = table.getColumns();
        for (int i = 0; i < cols.length; i++)
            copy.importColumn(cols[i]);
        PrimaryKey pk = table.getPrimaryKey();
        if (pk == null)
            return;
        PrimaryKey pkCopy = copy.addPrimaryKey(pk.getName());
        cols = pk.getColumns();
        for (int i = 0; i < cols.length; i++)
            pkCopy.addColumn(copy.getColumn(cols[i].getName()));
    }

    private static Table[] tables(SchemaGroup group) {
        List tables = new ArrayList();
        Schema[] schemas = group.getSchemas();
        for (int i = 0; i < schemas.length; i++)
            tables.addAll(Arrays.asList(schemas[i].getTables()));
        return (Table[]) tables.toArray(new Table[tables.size()]);
    }

    /**
     * The table of the group with the same full name, or else with the
     * same name where one of the two has no schema.
     */
    private static Table findTable(SchemaGroup group, Table table) {
        Table[] tables = tables(group);
        Table found = null;
        for (int i = 0; i < tables.length; i++) {
            // A full-name match returns at once. Otherwise a bare-name match where either side has
            // no schema is kept, and the last one wins. Example: "orders" matches "APP.ORDERS".
            if (!tables[i].getName().equalsIgnoreCase(table.getName()))
                continue;
            if (tables[i].getFullName().equalsIgnoreCase(table.getFullName()))
                return tables[i];
            if (tables[i].getSchemaName() == null
                || table.getSchemaName() == null)
                found = tables[i];
        }
        return found;
    }

    private static Column findColumn(Table table, String name) {
        Column[] cols = table.getColumns();
        for (int i = 0; i < cols.length; i++)
            if (cols[i].getName().equalsIgnoreCase(name))
                return cols[i];
        return null;
    }

    private static boolean hasIndex(Table table, Index idx) {
        Index[] idxs = table.getIndexes();
        for (int i = 0; i < idxs.length; i++)
            if ((idx.getName() != null && idx.getName().equalsIgnoreCase
                (idxs[i].getName())) || sameNames(idx.getColumns(),
                idxs[i].getColumns()))
                return true;
        return false;
    }

    private static boolean hasForeignKey(Table table, ForeignKey fk) {
        ForeignKey[] fks = table.getForeignKeys();
        for (int i = 0; i < fks.length; i++)
            if ((fk.getName() != null && fk.getName().equalsIgnoreCase
                (fks[i].getName())) || (sameNames(fk.getColumns(),
                fks[i].getColumns()) && sameNames(fk.getPrimaryKeyColumns(),
                fks[i].getPrimaryKeyColumns())))
                return true;
        return false;
    }

    /**
     * Whether the columns have the same names, in order.
     */
    private static boolean sameNames(Column[] cols1, Column[] cols2) {
        if (cols1.length != cols2.length)
            return false;
        for (int i = 0; i < cols1.length; i++)
            if (!cols1[i].getName().equalsIgnoreCase(cols2[i].getName()))
                return false;
        return true;
    }

    /**
     * Run the statements, or write them to the script writer. Returns
     * false if one failed and errors are ignored.
     */
    private boolean execute(String[] sql)
        throws SQLException {
        // An empty statement list succeeds without opening a connection.
        if (sql.length == 0)
            return true;
        // In script mode nothing runs and nothing fails. Each statement is written ending in ";".
        if (_writer != null) {
            for (int i = 0; i < sql.length; i++)
                _writer.println(sql[i] + ";");
            _writer.flush();
            return true;
        }

        Connection conn = _conf.getDataSource2(null).getConnection();
        try {
            // With auto-commit each statement is committed on its own.
            if (!conn.getAutoCommit())
                conn.setAutoCommit(true);
            Statement stmnt = conn.createStatement();
            try {
                // A failure stops the remaining statements of this call, and earlier ones stay
                // applied.
                for (int i = 0; i < sql.length; i++) {
                    if (_log.isTraceEnabled())
                        _log.trace(sql[i]);
                    stmnt.executeUpdate(sql[i]);
                }
            } finally {
                stmnt.close();
            }
            return true;
        } catch (SQLException se) {
            if (!_ignoreErrors)
                throw se;
            if (_log.isWarnEnabled())
                _log.warn(_loc.get("sql-error", Arrays.asList(sql), se));
            return false;
        } finally {
            conn.close();
        }
    }

    /**
     * Command line: <code>SchemaTool [-action add|...] [-file out.sql]
     * [-ignoreErrors true] [-dropTables false] [-primaryKeys false]
     * [-foreignKeys false] [-indexes false] [file.schema ...]</code>
     */
    public static void main(String[] args)
        throws SQLException, IOException {
        Options opts = new Options();
        // Options are taken out; what remains are the schema file arguments.
        args = opts.setFromCmdLine(args);
        JDBCConfiguration conf = new JDBCConfigurationImpl();
        try {
            if (!run(conf, args, opts))
                System.err.println(_loc.get("tool-usage"));
        } finally {
            conf.close();
        }
    }

    /**
     * Run the tool on the schema documents given as arguments. Returns
     * false if the options are not valid.
     */
    public static boolean run(JDBCConfiguration conf, String[] args,
        Options opts)
        throws SQLException, IOException {
        if (opts.containsKey("help") || opts.containsKey("-help"))
            return false;
        // Tool options are removed, so only the rest populate the configuration below.
        String action = opts.removeProperty("action", "a", ACTION_ADD);
        String file = opts.removeProperty("file", "f", null);
        boolean ignore = opts.removeBooleanProperty("ignoreErrors", "i",
            false);
        boolean dropTables = opts.removeBooleanProperty("dropTables", "dt",
            true);
        boolean pks = opts.removeBooleanProperty("primaryKeys", "pk", true);
        boolean fks = opts.removeBooleanProperty("foreignKeys", "fk", true);
        boolean idxs = opts.removeBooleanProperty("indexes", "ix", true);
        if (!Arrays.asList(ACTIONS).contains(action))
            return false;
        Configurations.populateConfiguration(conf, opts);

        SchemaTool tool = new SchemaTool(conf, action);
        tool.setIgnoreErrors(ignore);
        tool.setDropTables(dropTables);
        tool.setPrimaryKeys(pks);
        tool.setForeignKeys(fks);
        tool.setIndexes(idxs);
        Writer out = null;
        // "stdout" writes to standard out, which is flushed but never closed.
        if ("stdout".equals(file))
            out = new OutputStreamWriter(System.out);
        else if (file != null)
            out = new FileWriter(file);
        tool.setScriptWriter(out);

        // Without files, the schema group stays empty.
        if (args.length > 0) {
            XMLSchemaParser parser = new XMLSchemaParser(conf);
            // Constraints are resolved after every file is parsed, so keys may refer to tables
            // from other files.
            parser.setDelayConstraintResolve(true);
            for (int i = 0; i < args.length; i++)
                parser.parse(new File(args[i]));
            parser.resolveConstraints();
            tool.setSchemaGroup(parser.getSchemaGroup());
        }
        try {
            tool.run();
        } finally {
            if (out != null)
                out.flush();
            if (file != null && !"stdout".equals(file))
                out.close();
        }
        return true;
    }
}
