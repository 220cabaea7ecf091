/*
 * Stores and loads class mapping XML in one database table, either one row per class keyed by
 * class name or, in single-row mode, one row keyed by a fixed value. The column fields stay null
 * until endConfiguration builds the in-memory table model, and every read, write, drop and table
 * tool method depends on that model. Reading parses a row's XML into a MappingInfoRepository.
 * Storing serializes each class's mapping, or the whole repository, and writes it while keeping
 * the previous value in a backup column so revertMappings can copy it back. The static main and
 * run methods drive the table as a command-line tool with add, drop and clean actions.
 */
package kodo.jdbc.meta;

import com.belridex.conf.Configurable;
import com.belridex.conf.Configuration;
import com.belridex.conf.Configurations;
import com.belridex.log.Log;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.PrimaryKey;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.SchemaTool;
import kodo.jdbc.schema.Schemas;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.SQLExceptions;
import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataRepository;
import kodo.util.GeneralException;

import serp.util.Localizer;
import serp.util.Options;

/**
 * This class reads and writes class mappings using mapping entries in
 * a database table.
 *
 */
public class DBMappingFactory
    implements MappingFactory, Configurable {

    // tool actions
    public static final String ACTION_ADD = "add";
    public static final String ACTION_DROP = "drop";
    public static final String ACTION_CLEAN = "clean";

    /**
     * Key of the only row used when single-row mode is on; clean also passes it to the parser as
     * the class name for the whole document.
     */
    private static final String SINGLE_PK = "all";
    private static final Localizer _loc = Localizer.forPackage
        (DBMappingFactory.class);

    /**
     * Set by setConfiguration, which must run before any other method because every method reads
     * the dictionary, log or data source through it.
     */
    private JDBCConfiguration _conf = null;
    private Log _log = null;
    private String _table = "JDO_MAPPING";
    /**
     * These three column models are null until endConfiguration calls buildTable, and every SQL
     * statement here is built from them.
     */
    private Column _pkColumn = null;
    private Column _mappingColumn = null;
    private Column _bkColumn = null;
    /**
     * Set at most once and tested under the class lock in storeMapping, so a single factory tries
     * to create the table only after its first failed write.
     */
    private boolean _refreshedTable = false;
    /**
     * Makes a failed read log a warning only the first time for this factory, however many reads
     * fail.
     */
    private boolean _readWarned = false;
    private boolean _singleRow = false;

    /**
     * If true, all of the mapping data for all mapped classes will be stored
     * as a single entry in the table. Defaults to false.
     */
    public boolean isSingleRow() {
        return _singleRow;
    }

    /**
     * If true, all of the mapping data for all mapped classes will be stored
     * as a single entry in the table. Defaults to false.
     */
    public void setSingleRow(boolean singleRow) {
        _singleRow = singleRow;
    }

    /**
     * The name of the mapping table. Defaults to JDO_MAPPING.
     */
    public String getTableName() {
        return _table;
    }

    /**
     * The name of the mapping table. Defaults to JDO_MAPPING.
     */
    public void setTableName(String name) {
        _table = name;
    }

    public JDBCConfiguration getConfiguration() {
        return _conf;
    }

    public void setConfiguration(Configuration conf) {
        _conf = (JDBCConfiguration) conf;
        _log = _conf.getLog("kodo.MetaData");
    }

    public void startConfiguration() {
    }

    public void endConfiguration() {
        // Builds the column models, which must exist before any read or write; the database itself
        // is not touched here.
        buildTable();
    }

    public Column getPKColumn() {
        return _pkColumn;
    }

    public Column getMappingColumn() {
        return _mappingColumn;
    }

    public Column getBKColumn() {
        return _bkColumn;
    }

    /**
     * Reports true in single-row mode, where storeMappings writes every class's mapping in one row
     * at once.
     */
    public boolean isSingleOperation() {
        return _singleRow;
    }

    public synchronized void readMapping(ClassMetaData type,
        MappingInfoRepository repos) {
        // In single-row mode the class name is null, because the stored row is keyed by SINGLE_PK
        // and holds every class, not just this one.
        String name = (_singleRow) ? null : type.getDescribedType().getName();
        readMapping(name, repos);
    }

    /**
     * Read the mapping.
     */
    private void readMapping(String clsName, MappingInfoRepository repos) {
        String mapping = null;
        try {
            // The row key is the class name per class, or the fixed key for the single shared row.
            String pk = (_singleRow) ? SINGLE_PK : clsName;
            mapping = readMappingColumn(pk);
        } catch (SQLException se) {
            // A failed read is not raised: mapping stays null, so nothing is parsed and the type
            // is treated as having no stored mapping. The stack trace is logged only when debug is
            // on.
            if (!_readWarned && _log.isWarnEnabled()) {
                if (_log.isDebugEnabled())
                    _log.warn(_loc.get("bad-map-read", se), se);
                else
                    _log.warn(_loc.get("bad-map-read", se));
                _readWarned = true;
            }
        }
        // A missing row or an empty value both leave the repository untouched.
        if (mapping != null && mapping.length() != 0) {
            // A new parser is made for each read and adds whatever it parses to the caller's
            // repository.
            MappingInfoParser parser = new XMLMappingInfoParser(_conf);
            parser.setRepository(repos);
            try {
                parser.parse(new StringReader(mapping), clsName);
            } catch (IOException ioe) {
                throw new GeneralException(ioe.toString(), ioe);
            }
        }
    }

    public void storeMappings(MappingInfoRepository mappings,
        JDOMetaDataRepository repos) {
        // Per-class mode serializes one info at a time: the serializer's repository is cleared and
        // a new writer made after each store, because a StringWriter keeps everything written to
        // it. For classes A and B this writes row A with only A's XML and row B with only B's.
        MappingInfoSerializer ser = new XMLMappingInfoSerializer(_conf);
        Writer writer = new StringWriter();
        try {
            if (!_singleRow) {
                ClassMappingInfo[] infos = mappings.getMappingInfos();
                for (int i = 0; i < infos.length; i++) {
                    ser.getRepository().addMappingInfo(infos[i]);
                    ser.serialize(writer, false);
                    storeMapping(infos[i].getClassName(), writer.toString());
                    ser.clear();
                    writer = new StringWriter();
                }
            } else {
                // Single-row mode serializes the whole repository into one document stored under
                // the fixed key.
                ser.setRepository(mappings);
                ser.serialize(writer, false);
                storeMapping(SINGLE_PK, writer.toString());
            }
        } catch (IOException ioe) {
            throw new GeneralException(ioe.toString(), ioe);
        }
    }

    /**
     * Store the given mapping.
     */
    private void storeMapping(String pk, String mappingStr) {
        // check current mapping value; if the same, skip
        String lastMappingStr;
        // A missing row means an insert whose backup is the new value itself; an existing row
        // equal to the new value, ignoring case, means no write at all; otherwise the old value
        // becomes the backup. For example, storing X over Y writes mapping X and backup Y.
        boolean insert;
        try {
            lastMappingStr = readMappingColumn(pk);
            insert = lastMappingStr == null;
            if (insert)
                lastMappingStr = mappingStr;
            else if (lastMappingStr.equalsIgnoreCase(mappingStr))
                return;

            writeMappingColumn(pk, mappingStr, lastMappingStr, insert);
        } catch (SQLException se) {
            // might need to create table
            if (_log.isWarnEnabled())
                _log.warn(_loc.get("bad-map-write-1", se));
            // A failed read or write is taken as a sign the table may be missing; creation is
            // tried under the class lock, then the read-compare-write sequence is repeated once.
            synchronized (DBMappingFactory.class) {
                if (!_refreshedTable) {
                    _refreshedTable = true;
                    try {
                        // A creation failure is only logged, so the retry below still runs and
                        // reports the failure.
                        refreshTable();
                    } catch (Exception e) {
                        if (_log.isWarnEnabled())
                            _log.warn(_loc.get("bad-map-ref", e));
                    }
                }

                try {

                    lastMappingStr = readMappingColumn(pk);
                    insert = (lastMappingStr == null);
                    if (insert) {
                        lastMappingStr = mappingStr;
                    } else if (lastMappingStr.equalsIgnoreCase(mappingStr)) {
                        return;
                    }

                    writeMappingColumn(pk, mappingStr, lastMappingStr, insert);
                } catch (Exception e) {
                    if (_log.isWarnEnabled())
                        _log.warn(_loc.get("bad-map-write-2"));
                    // If the retry fails too, the exception raised wraps the first SQL failure,
                    // not the retry's.
                    throw SQLExceptions.getDataStore(se, _conf.
                        getDBDictionaryInstance());
                }
            }
        }
    }

    public boolean revertMappings(ClassMetaData[] types) {
        if (types.length == 0)
            return true;

        DBDictionary dict = _conf.getDBDictionaryInstance();
        // Copies each row's backup column into its mapping column, undoing the last stored write
        // for each key.
        String sql = "UPDATE " + dict.getFullName(_pkColumn.getTable(), false)
            + " SET " + _mappingColumn + " = " + _bkColumn + " WHERE "
            + _pkColumn + " = ?";
        return updateMappings(types, sql);
    }

    public boolean dropMappings(ClassMetaData[] types) {
        // The cast selects the private overload, which also takes plain names from clean.
        return dropMappings((Object[]) types);
    }

    /**
     * Drop mappings based on PK.
     */
    private boolean dropMappings(Object[] names) {
        if (names.length == 0)
            return true;

        // Per-class mode deletes each row whose key equals the element's toString().
        if (!_singleRow) {
            DBDictionary dict = _conf.getDBDictionaryInstance();
            String sql = "DELETE FROM " + dict.getFullName(_pkColumn.
                getTable(), false) + " WHERE " + _pkColumn + " = ?";
            return updateMappings(names, sql);
        } else {
            // Single-row mode cannot delete rows per class: it reads the shared document, removes
            // each named class from it, and stores the remainder back under the fixed key.
            MappingInfoRepository infos = new MappingInfoRepository(_conf);
            readMapping(names[0].toString(), infos);
            for (int i = 0; i < names.length; i++)
                infos.removeMappingInfo(names[i].toString());
            storeMappings(infos, null);
            return true;
        }
    }

    /**
     * Helper that updates the mapping entries of the given types based
     * on the given sql string.
     */
    private boolean updateMappings(Object[] types, String sql) {
        // Runs the statement once per key, binding each element's toString() as the only
        // parameter; in single-row mode it runs only once, binding the fixed key.
        DBDictionary dict = _conf.getDBDictionaryInstance();
        Connection conn = null;
        PreparedStatement stmnt = null;
        try {
            conn = getConnection();
            // Auto-commit is forced on so each statement completes by itself, as in every database
            // method here.
            if (!conn.getAutoCommit())
                conn.setAutoCommit(true);
            int max = (_singleRow) ? 1 : types.length;
            for (int i = 0; i < max; i++) {
                String pk = (_singleRow) ? SINGLE_PK : types[i].toString();
                stmnt = conn.prepareStatement(sql);
                dict.setString(stmnt, 1, pk);
                // A count other than one is logged but not treated as failure; the method returns
                // false only when a SQLException occurs.
                if (stmnt.executeUpdate() != 1)
                    _log.warn(_loc.get("no-map-update", types[i]));
                // Nulling after closing keeps the finally block from closing the same statement
                // again.
                stmnt.close();
                stmnt = null;
            }
            return true;
        } catch (SQLException se) {
            if (_log.isWarnEnabled())
                _log.warn(se.toString());
            return false;
        } finally {
            if (stmnt != null) {
                try {
                    stmnt.close();
                } catch (Exception e) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public void addExtensionKeys(Collection exts, Mapping mapping) {
    }

    /**
     * Creates the mapping table.
     */
    public void refreshTable()
        throws SQLException {
        // The schema tool creates the modeled table and is told to ignore errors.
        if (_log.isInfoEnabled())
            _log.info(_loc.get("make-map-table"));

        SchemaTool tool = new SchemaTool(_conf);
        tool.setIgnoreErrors(true);
        tool.createTable(_pkColumn.getTable());
    }

    /**
     * Drops mapping table.
     */
    public void dropTable()
        throws SQLException {
        if (_log.isInfoEnabled())
            _log.info(_loc.get("drop-map-table"));

        // Drops the table described by the model built in buildTable.
        SchemaTool tool = new SchemaTool(_conf);
        tool.setIgnoreErrors(true);
        tool.dropTable(_pkColumn.getTable());
    }

    /**
     * Read the mapping column for the given class.
     */
    public String readMappingColumn(String clsName)
        throws SQLException {
        // Selects the mapping column where the key column equals the given value; despite the
        // parameter name this is the fixed key in single-row mode. Only the first row is read, and
        // null means no row matched.
        DBDictionary dict = _conf.getDBDictionaryInstance();
        SQLBuffer sel = new SQLBuffer(dict).append(_mappingColumn);
        SQLBuffer where = new SQLBuffer(dict).appendClause(_pkColumn, " = ",
            clsName);
        SQLBuffer tables = new SQLBuffer(dict).append(_pkColumn.getTable());
        SQLBuffer select = dict.toSelect(sel, tables, where, null, null, null,
            false, false, 0, Long.MAX_VALUE);

        // The connection is taken before the try, so a failure here leaves nothing to close.
        Connection conn = getConnection();
        PreparedStatement stmnt = null;
        ResultSet rs = null;
        try {
            if (!conn.getAutoCommit())
                conn.setAutoCommit(true);

            stmnt = select.prepareStatement(conn, ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY);
            rs = stmnt.executeQuery();
            String mapping = null;
            if (rs.next()) {
                // CLOB columns are read through the dictionary's CLOB accessor and other types as
                // plain strings, based on the type chosen in buildTable.
                mapping = (_mappingColumn.getType() == Types.CLOB)
                    ? dict.getClobString(rs, 1) : dict.getString(rs, 1);
            }
            return mapping;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException se) {
                }
            }
            if (stmnt != null) {
                try {
                    stmnt.close();
                } catch (SQLException se) {
                }
            }
            try {
                conn.close();
            } catch (SQLException se) {
            }
        }
    }

    /**
     * Write the mapping column. Creates the row for this class if
     * necessary.
     */
    public void writeMappingColumn(String clsName, String mapping,
        String lastMapping, boolean insert)
        throws SQLException {
        // Both statements list their parameters in the same order, mapping then backup then key,
        // so the binding code below serves an insert and an update alike.
        DBDictionary dict = _conf.getDBDictionaryInstance();
        String update;
        if (insert)
            update = "INSERT INTO " + dict.getFullName(_pkColumn.getTable(),
                false) + " (" + _mappingColumn + ", " + _bkColumn + ", "
                + _pkColumn + " ) VALUES (?, ?, ?)";
        else
            update = "UPDATE " + dict.getFullName(_pkColumn.getTable(), false)
                + " SET " + _mappingColumn + " = ?, " + _bkColumn + " = ?"
                + " WHERE " + _pkColumn + " = ?";

        Connection conn = getConnection();
        PreparedStatement stmnt = null;
        try {
            if (!conn.getAutoCommit())
                conn.setAutoCommit(true);

            stmnt = conn.prepareStatement(update);
            // A null value is bound as a typed null of that column's type rather than as a string.
            if (mapping == null)
                dict.setNull(stmnt, 1, _mappingColumn.getType(), _mappingColumn);
            else if (_mappingColumn.getType() == Types.CLOB)
                dict.setClobString(stmnt, 1, mapping);
            else
                dict.setString(stmnt, 1, mapping);
            if (lastMapping == null)
                dict.setNull(stmnt, 2, _bkColumn.getType(), _bkColumn);
            else if (_bkColumn.getType() == Types.CLOB)
                dict.setClobString(stmnt, 2, lastMapping);
            else
                dict.setString(stmnt, 2, lastMapping);
            dict.setString(stmnt, 3, clsName);
            stmnt.executeUpdate();
        } finally {
            if (stmnt != null) {
                try {
                    stmnt.close();
                } catch (SQLException se) {
                }
            }
            try {
                conn.close();
            } catch (SQLException se) {
            }
        }
    }

    /**
     * Clean out the mapping table. A pk class is removed only if the class
     * no longer exists in the classloader.
     *
     * @param loader the loader that holds classes to check against, or
     * null for the current thread's context loader
     */
    public void clean(ClassLoader loader)
        throws SQLException {
        // A null loader falls back to the current thread's context loader.
        if (loader == null)
            loader = Thread.currentThread().getContextClassLoader();

        // put all pk's into collection
        DBDictionary dict = _conf.getDBDictionaryInstance();
        SQLBuffer sel = new SQLBuffer(dict);
        SQLBuffer tables = new SQLBuffer(dict).append(_pkColumn.getTable());
        SQLBuffer where = null;
        // Single-row mode reads the one XML document and collects the class names inside it;
        // per-class mode collects every key in the table.
        if (_singleRow) {
            sel.append(_mappingColumn);
            where = new SQLBuffer(dict).appendClause(_pkColumn, " = ",
                SINGLE_PK);
        } else {
            sel.append(_pkColumn);
        }
        SQLBuffer select = dict.toSelect(sel, tables, where, null, null, null,
            false, false, 0, Long.MAX_VALUE);

        Collection clsNames = new HashSet();
        Connection conn = getConnection();
        PreparedStatement stmnt = null;
        ResultSet rs = null;
        try {
            if (!conn.getAutoCommit())
                conn.setAutoCommit(true);

            stmnt = select.prepareStatement(conn, ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY);
            rs = stmnt.executeQuery();
            if (!_singleRow) {
                while (rs.next())
                    clsNames.add(dict.getString(rs, 1));
            } else if (rs.next()) {
                MappingInfoParser parser = new XMLMappingInfoParser(_conf);
                parser.parse(new StringReader((_mappingColumn.getType()
                    == Types.CLOB) ? dict.getClobString(rs, 1)
                    : dict.getString(rs, 1)), SINGLE_PK);
                MappingInfoRepository repos = parser.getRepository();
                ClassMappingInfo[] infos = repos.getMappingInfos();
                for (int i = 0; i < infos.length; i++)
                    clsNames.add(infos[i].getClassName());
            }
        } catch (IOException ioe) {
            // A parse failure is raised as a SQLException to fit the method's throws clause.
            throw new SQLException(ioe.toString());
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException se) {
                }
            }
            if (stmnt != null) {
                try {
                    stmnt.close();
                } catch (SQLException se) {
                }
            }
            try {
                conn.close();
            } catch (SQLException se) {
            }
        }

        // remove pk if class exists
        Iterator itr = clsNames.iterator();
        // Class.forName is called without initializing the class; a class that loads is removed
        // from the set, while any Throwable keeps its name marked for deletion. With rows A and B
        // where only A loads, only B is dropped.
        while (itr.hasNext()) {
            try {
                Class.forName(itr.next().toString(), false, loader);
                itr.remove();
            } catch (Throwable t) {
            }
        }

        // drop all other pks
        dropMappings(clsNames.toArray());
    }

    /**
     * Return a connection to the db.
     */
    protected Connection getConnection()
        throws SQLException {
        // Each call takes a new connection from the configured data source, and each caller closes
        // it when done.
        return _conf.getDataSource2(null).getConnection();
    }

    /**
     * Configure the table and columns.
     */
    private void buildTable() {
        // Builds the table model only: a primary key, two CLOB-typed text columns for current and
        // previous mapping, and a VARCHAR key column. The dictionary may change each column name
        // and picks its preferred type for each.
        DBDictionary dict = _conf.getDBDictionaryInstance();
        SchemaGroup group = new SchemaGroup();
        // The schema name comes from the configured schema list, so the table is created and
        // queried in that schema.
        String schemaName = Schemas.getNewTableSchema(_conf.getSchemasList());
        Schema schema = group.addSchema(schemaName);
        Table table = schema.addTable(getTableName());
        PrimaryKey pk = table.addPrimaryKey();
        _mappingColumn = table.addColumn(dict.getValidColumnName("mappings",
            table));
        _mappingColumn.setType(dict.getPreferredType(Types.CLOB));
        _bkColumn = table.addColumn(dict.getValidColumnName("lastMappings",
            table));
        _bkColumn.setType(dict.getPreferredType(Types.CLOB));
        _pkColumn = table.addColumn(dict.getValidColumnName("pk", table));
        _pkColumn.setType(dict.getPreferredType(Types.VARCHAR));
        // The key column is sized to the dictionary's longest character field, which bounds the
        // length of class names or keys it can hold.
        _pkColumn.setSize(dict.maxCharacterFieldLength);
        pk.addColumn(_pkColumn);
    }

    /**
     * Main method to run tool.
     */
    public static void main(String[] args)
        throws IOException, SQLException {
        Options opts = new Options();
        // The options take the named flags and the remaining arguments are returned; the
        // configuration is closed in the finally block even if the run fails.
        args = opts.setFromCmdLine(args);
        JDBCConfiguration conf = new JDBCConfigurationImpl();
        try {
            if (!run(conf, args, opts))
                System.err.println(_loc.get("dbmap-usage"));
        } finally {
            conf.close();
        }
    }

    /**
     * Run the tool. Returns false if the arguments are not valid.
     */
    public static boolean run(JDBCConfiguration conf, String[] args,
        Options opts)
        throws IOException, SQLException {
        // Asking for help returns false, which makes main print the usage text.
        if (opts.containsKey("help") || opts.containsKey("-help"))
            return false;

        // The action is taken out of the options under its long or short key before the rest are
        // applied to the configuration.
        String action = opts.removeProperty("action", "a", null);
        Configurations.populateConfiguration(conf, opts);
        ClassLoader loader = conf.getClassResolverInstance().
            getClassLoader(DBMappingFactory.class, null);
        return run(conf, action, loader);
    }

    /**
     * Run the given action. Returns false if the action is not valid.
     */
    public static boolean run(JDBCConfiguration conf, String action,
        ClassLoader loader)
        throws SQLException {
        // The license check runs before any table work.
        conf.getLicense().assertCapabilities(512);

        // The new factory is given the same properties as the configured mapping factory, and the
        // instance the dictionary returns from replaceMappingFactory is the one used.
        DBMappingFactory factory = new DBMappingFactory();
        String props = Configurations.getProperties(conf.getMappingFactory());
        Configurations.configureInstance(factory, conf, props);
        factory = (DBMappingFactory) conf.getDBDictionaryInstance().
            replaceMappingFactory(factory);
        // Only the three named actions are accepted; any other value, including null, returns
        // false without touching the database.
        if (ACTION_DROP.equals(action))
            factory.dropTable();
        else if (ACTION_ADD.equals(action))
            factory.refreshTable();
        else if (ACTION_CLEAN.equals(action))
            factory.clean(loader);
        else
            return false;
        return true;
    }
}
