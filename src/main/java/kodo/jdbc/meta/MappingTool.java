package kodo.jdbc.meta;

import com.belridex.conf.Configurations;
import com.belridex.meta.ClassArgParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGenerator;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.SchemaTool;
import kodo.jdbc.schema.SequenceFactory;
import kodo.jdbc.schema.Table;
import kodo.jdbc.schema.XMLSchemaSerializer;
import kodo.jdbc.sql.SQLExceptions;
import kodo.meta.ClassMetaData;
import kodo.util.GeneralException;

import serp.util.Localizer;
import serp.util.Options;

/**
 * Maps classes to the schema and records the results: the mapping data
 * through the configured {@link MappingFactory} (or to a mapping writer),
 * the schema changes through a {@link SchemaTool} with the schema action.
 * Classes keep the mapping data they have where it fits the schema, and
 * are mapped by default otherwise.
 */
public class MappingTool {

    public static final String ACTION_REFRESH = "refresh";
    public static final String ACTION_ADD = "add";
    public static final String ACTION_BUILD_SCHEMA = "buildSchema";
    public static final String ACTION_DROP = "drop";
    public static final String ACTION_IMPORT = "import";
    public static final String ACTION_EXPORT = "export";
    public static final String SCHEMA_ACTION_NONE = "none";
    public static final String[] ACTIONS = { ACTION_REFRESH, ACTION_ADD,
        ACTION_BUILD_SCHEMA, ACTION_DROP, ACTION_IMPORT, ACTION_EXPORT };

    private static final Localizer _loc = Localizer.forPackage
        (MappingTool.class);

    private final JDBCConfiguration _conf;
    private MappingRepository _repos = null;
    private SchemaGroup _schema = null;
    private SchemaTool _schemaTool = null;
    private String _schemaAction = SchemaTool.ACTION_ADD;
    private boolean _readSchema = false;
    private boolean _pks = true;
    private boolean _fks = true;
    private boolean _indexes = true;
    private boolean _dropUnused = false;
    private boolean _ignoreErrors = false;
    private boolean _reinstall = true;
    private Writer _schemaWriter = null;
    private Writer _mappingWriter = null;
    private Writer _sqlWriter = null;
    private final Map _infos = new TreeMap();
    /**
     * Keeps classes in the order noted and drops each only once.
     */
    private final Set _dropped = new LinkedHashSet();
    /**
     * Whether record changes the schema; set by refresh and buildSchema only.
     */
    private boolean _mapped = false;

    public MappingTool(JDBCConfiguration conf) {
        _conf = conf;
    }

    /**
     * The repository the classes are mapped in; a new one unless set.
     */
    public MappingRepository getRepository() {
        if (_repos == null)
            _repos = new MappingRepository(_conf);
        return _repos;
    }

    public void setRepository(MappingRepository repos) {
        _repos = repos;
    }

    /**
     * The schema the classes are mapped to: the database schema if it is
     * to be read, else that of the configured schema factory.
     */
    public SchemaGroup getSchemaGroup() {
        if (_schema == null) {
            if (_readSchema) {
                SchemaGenerator gen = new SchemaGenerator(_conf);
                try {
                    gen.generateSchemas();
                } catch (SQLException se) {
                    throw SQLExceptions.getDataStore(se,
                        _conf.getDBDictionaryInstance());
                }
                _schema = gen.getSchemaGroup();
            } else
                _schema = _conf.getSchemaFactoryInstance().readSchema();
        }
        return _schema;
    }

    public void setSchemaGroup(SchemaGroup schema) {
        _schema = schema;
    }

    /**
     * The tool that changes the database schema.
     */
    public SchemaTool getSchemaTool() {
        // The drop-tables flag and SQL writer are taken when the tool is first made; later changes
        // to them do not reach it.
        if (_schemaTool == null) {
            _schemaTool = new SchemaTool(_conf);
            _schemaTool.setDropTables(_dropUnused);
            _schemaTool.setScriptWriter(_sqlWriter);
        }
        return _schemaTool;
    }

    public void setSchemaTool(SchemaTool tool) {
        _schemaTool = tool;
    }

    /**
     * The {@link SchemaTool} action recorded schema changes are made with,
     * or "none". Defaults to "add".
     */
    public void setSchemaAction(String action) {
        _schemaAction = action;
    }

    /**
     * Whether the classes are mapped to the schema read from the database.
     */
    public void setReadSchema(boolean readSchema) {
        _readSchema = readSchema;
    }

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
     * Whether schema components no mapping uses are dropped.
     */
    public void setDropUnusedComponents(boolean dropUnused) {
        _dropUnused = dropUnused;
    }

    public void setIgnoreErrors(boolean ignoreErrors) {
        _ignoreErrors = ignoreErrors;
    }

    /**
     * Whether recorded mapping data replaces that of the repository.
     * Defaults to true.
     */
    public void setReinstallInfo(boolean reinstall) {
        _reinstall = reinstall;
    }

    /**
     * Write the schema as XML to the given writer when recording.
     */
    public void setSchemaWriter(Writer writer) {
        _schemaWriter = writer;
    }

    /**
     * Write recorded mapping data to the given writer instead of storing
     * it.
     */
    public void setMappingWriter(Writer writer) {
        _mappingWriter = writer;
    }

    /**
     * Map the class, keeping its mapping data where it fits, and note the
     * mapping data of it and its superclasses to record.
     */
    public void refresh(Class cls) {
        _mapped = true;
        // The class and each of its superclasses are noted. Keys are class names, so a class noted
        // twice keeps its latest data, and the data is stored in name order.
        for (ClassMapping mapping = map(cls); mapping != null;
            mapping = mapping.getPCSuperclassMapping())
            _infos.put(mapping.getDescribedType().getName(),
                MappingRepository.toMappingInfo(mapping));
    }

    /**
     * Map the class like {@link #refresh} if it has no mapping data yet;
     * else only build its schema.
     */
    public void add(Class cls) {
        ClassMetaData meta = getRepository().getDelegate().getMetaData(cls,
            null, true);
        // The mapping data is looked up through the mapping factory; null means the class has none
        // yet.
        if (getRepository().getMappingInfo(meta) == null)
            refresh(cls);
        else
            buildSchema(cls);
    }

    /**
     * Map the class to build its schema, without recording mapping data.
     */
    public void buildSchema(Class cls) {
        _mapped = true;
        map(cls);
    }

    /**
     * Note the class for dropping its mapping data, and its tables unless
     * the schema action is "none".
     */
    public void drop(Class cls) {
        _dropped.add(cls);
    }

    private ClassMapping map(Class cls) {
        MappingRepository repos = getRepository();
        // The repository maps to the tool's schema group, so schema changes made while mapping
        // land in the group that is recorded.
        repos.setSchemaGroup(getSchemaGroup());
        // _adapt is set only while the tool maps, and restored in finally even on failure. Nested
        // calls then restore the value they found.
        boolean adapt = repos._adapt;
        repos._adapt = true;
        try {
            ClassMapping mapping = repos.getMapping(cls, null, true);
            SequenceFactory seq = mapping.getSequenceFactoryInstance();
            if (seq != null && !mapping.isVirtualMapping())
                seq.addSchema(mapping, getSchemaGroup());
            return mapping;
        } finally {
            repos._adapt = adapt;
        }
    }

    /**
     * Record what the calls since the last record noted: drop, store or
     * write mapping data, and change the schema.
     */
    public void record() {
        // Drops are recorded before mapping data and schema. The finally clears all notes, even on
        // failure, so nothing carries over to the next record.
        try {
            if (!_dropped.isEmpty())
                recordDrops();
            if (!_infos.isEmpty())
                recordInfos();
            if (_mapped)
                recordSchema(getSchemaGroup(), _schemaAction);
        } catch (IOException ioe) {
            throw new GeneralException(ioe.toString(), ioe);
        } catch (SQLException se) {
            throw SQLExceptions.getDataStore(se,
                _conf.getDBDictionaryInstance());
        } finally {
            _infos.clear();
            _dropped.clear();
            _mapped = false;
        }
    }

    private void recordDrops()
        throws IOException, SQLException {
        MappingRepository repos = getRepository();
        List metas = new ArrayList();
        // A separate group, so the drop tool only drops the tables of the dropped classes.
        SchemaGroup tables = new SchemaGroup();
        for (Iterator itr = _dropped.iterator(); itr.hasNext();) {
            Class cls = (Class) itr.next();
            ClassMetaData meta = repos.getDelegate().getMetaData(cls, null,
                true);
            metas.add(meta);
            ClassMappingInfo info = repos.getMappingInfo(meta);
            // Tables are gathered only for classes with mapping data. The class is mapped before
            // its data and cache entry are removed, because mapping needs that data.
            if (info != null && !SCHEMA_ACTION_NONE.equals(_schemaAction))
                addOwnTables(map(cls), tables);
            repos.getMappingInfoRepository().removeMappingInfo(cls);
            repos.removeFromCache(cls);
        }
        // The factory gets every dropped class, with or without mapping data.
        _conf.getMappingFactoryInstance().dropMappings((ClassMetaData[])
            metas.toArray(new ClassMetaData[metas.size()]));
        if (!SCHEMA_ACTION_NONE.equals(_schemaAction)) {
            SchemaTool tool = new SchemaTool(_conf, SchemaTool.ACTION_DROP);
            tool.setIgnoreErrors(_ignoreErrors);
            tool.setScriptWriter(_sqlWriter);
            tool.setSchemaGroup(tables);
            tool.run();
        }
    }

    /**
     * Add to the group the tables only the given mapping uses: its table
     * unless it shares that of its superclass, and the tables of its fields.
     */
    private static void addOwnTables(ClassMapping mapping, SchemaGroup group) {
        List tables = new ArrayList();
        ClassMapping sup = mapping.getNonVirtualPCSuperclassMapping();
        if (sup == null || sup.getTable() != mapping.getTable())
            tables.add(mapping.getTable());
        FieldMapping[] fields = mapping.getDeclaredFieldMappings();
        for (int i = 0; i < fields.length; i++)
            tables.add(fields[i].getTable());
        for (int i = 0; i < tables.size(); i++) {
            Table table = (Table) tables.get(i);
            // Skips missing tables and tables already added. It also skips the class table when it
            // turns up again among the field tables. A table shared with the superclass is never
            // added, so it is not dropped.
            if (table == null || group.findTable(table.getFullName()) != null
                || (table == mapping.getTable() && i > 0))
                continue;
            Schema schema = group.getSchema(table.getSchemaName());
            if (schema == null)
                schema = group.addSchema(table.getSchemaName());
            schema.importTable(table);
        }
    }

    private void recordInfos()
        throws IOException {
        MappingInfoRepository infos = getRepository().
            getMappingInfoRepository();
        // Without reinstalling, or when writing, a copy takes the new data and the repository's
        // data stays unchanged. With a writer, the copy starts empty, so only the noted classes
        // are written. Otherwise it holds all existing data plus the new data.
        if (!_reinstall || _mappingWriter != null) {
            MappingInfoRepository copy = new MappingInfoRepository(_conf);
            if (_mappingWriter == null)
                copy.addMappingInfos(infos);
            infos = copy;
        }
        for (Iterator itr = _infos.values().iterator(); itr.hasNext();)
            infos.addMappingInfo((ClassMappingInfo) itr.next());

        if (_mappingWriter != null) {
            XMLMappingInfoSerializer ser = new XMLMappingInfoSerializer(_conf);
            ser.setRepository(infos);
            ser.serialize(_mappingWriter, true);
        } else
            _conf.getMappingFactoryInstance().storeMappings(infos,
                getRepository().getDelegate());
    }

    private void recordSchema(SchemaGroup group, String action)
        throws IOException, SQLException {
        // Every mapping marks the components it uses before unused ones are removed, and this is
        // done before the schema tool runs.
        if (_dropUnused) {
            ClassMapping[] mappings = getRepository().getMappings();
            for (int i = 0; i < mappings.length; i++)
                refSchemaComponents(mappings[i]);
            group.removeUnusedComponents();
        }
        if (!SCHEMA_ACTION_NONE.equals(action)) {
            SchemaTool tool = getSchemaTool();
            tool.setSchemaGroup(group);
            tool.setIgnoreErrors(_ignoreErrors);
            tool.setPrimaryKeys(_pks);
            tool.setForeignKeys(_fks);
            tool.setIndexes(_indexes);
            tool.setAction(action);
            tool.run();
        }
        if (_schemaWriter != null) {
            XMLSchemaSerializer ser = new XMLSchemaSerializer(_conf);
            ser.addTables(group);
            ser.serialize(_schemaWriter, true);
        }
    }

    private static void refSchemaComponents(ClassMapping mapping) {
        mapping.refSchemaComponents();
        if (mapping.getVersionIndicator() != null)
            mapping.getVersionIndicator().refSchemaComponents();
        if (mapping.getClassIndicator() != null)
            mapping.getClassIndicator().refSchemaComponents();
        FieldMapping[] fields = mapping.getFieldMappings();
        for (int i = 0; i < fields.length; i++)
            if (fields[i].getNonVirtualOwner() == mapping)
                fields[i].refSchemaComponents();
    }

    /**
     * Run the tool with the given action on the classes of the given
     * arguments (class names or metadata, source and class files; mapping
     * files for "import"). "export" writes the mapping data of the classes
     * to the mapping writer, or to standard out.
     *
     * @param sqlWriter if not null, the schema SQL is written to it rather
     * than run
     * @return false if the action is not known
     */
    public static boolean run(JDBCConfiguration conf, String action,
        String[] args, Writer mappingWriter, String schemaAction,
        boolean dropUnused, boolean ignoreErrors, boolean readSchema,
        boolean primaryKeys, boolean foreignKeys, boolean indexes,
        Writer schemaWriter, Writer sqlWriter, ClassLoader loader)
        throws IOException {
        // Unknown actions do no work at all.
        if (!Arrays.asList(ACTIONS).contains(action))
            return false;
        MappingTool tool = new MappingTool(conf);
        MappingRepository repos = tool.getRepository();
        // For import, the arguments are mapping files, stored as parsed with no mapping or schema
        // change.
        if (ACTION_IMPORT.equals(action)) {
            XMLMappingInfoParser parser = new XMLMappingInfoParser(conf);
            parser.setClassLoader(loader);
            for (int i = 0; i < args.length; i++)
                parser.parse(new File(args[i]));
            conf.getMappingFactoryInstance().storeMappings(parser.
                getRepository(), repos.getDelegate());
            return true;
        }

        ClassArgParser cap = new ClassArgParser();
        cap.setClassLoader(loader);
        List classes = new ArrayList();
        for (int i = 0; i < args.length; i++) {
            Class[] parsed = cap.parseClasses(args[i]);
            for (int j = 0; j < parsed.length; j++)
                classes.add(parsed[j]);
        }

        if (ACTION_EXPORT.equals(action)) {
            XMLMappingInfoSerializer ser = new XMLMappingInfoSerializer(conf);
            for (int i = 0; i < classes.size(); i++)
                ser.getRepository().addMappingInfo(repos.getMappingInfo(repos.
                    getDelegate().getMetaData((Class) classes.get(i), loader,
                    true)));
            // Standard out is flushed but not closed; a given writer is closed by its owner.
            Writer out = (mappingWriter != null) ? mappingWriter
                : new OutputStreamWriter(System.out);
            ser.serialize(out, true);
            out.flush();
            return true;
        }

        tool.setMappingWriter(mappingWriter);
        tool.setSchemaAction(schemaAction);
        tool.setDropUnusedComponents(dropUnused);
        tool.setIgnoreErrors(ignoreErrors);
        tool.setReadSchema(readSchema);
        tool.setPrimaryKeys(primaryKeys);
        tool.setForeignKeys(foreignKeys);
        tool.setIndexes(indexes);
        tool.setSchemaWriter(schemaWriter);
        // Set before any mapping, so the schema tool made later writes its SQL here.
        tool._sqlWriter = sqlWriter;
        for (int i = 0; i < classes.size(); i++) {
            Class cls = (Class) classes.get(i);
            if (ACTION_REFRESH.equals(action))
                tool.refresh(cls);
            else if (ACTION_ADD.equals(action))
                tool.add(cls);
            else if (ACTION_BUILD_SCHEMA.equals(action))
                tool.buildSchema(cls);
            else
                tool.drop(cls);
        }
        tool.record();
        return true;
    }

    /**
     * Command line: <code>MappingTool [-action refresh|add|buildSchema|drop|
     * import|export] [-schemaAction add|refresh|...|none] [-readSchema]
     * [-dropUnused] [-ignoreErrors] [-file mappings.out] [-sqlFile out.sql]
     * [-schemaFile out.schema] [-primaryKeys false] [-foreignKeys false]
     * [-indexes false] arg ...</code>
     */
    public static void main(String[] args)
        throws IOException {
        Options opts = new Options();
        args = opts.setFromCmdLine(args);
        JDBCConfiguration conf = new JDBCConfigurationImpl();
        try {
            if (!run(conf, args, opts))
                System.err.println(_loc.get("tool-usage"));
        } finally {
            // The configuration is closed even if the run fails.
            conf.close();
        }
    }

    /**
     * Run the tool from command line options; false if they are not valid.
     */
    public static boolean run(JDBCConfiguration conf, String[] args,
        Options opts)
        throws IOException {
        // No arguments, or a help option, prints usage.
        if (args.length == 0 || opts.containsKey("help")
            || opts.containsKey("-help"))
            return false;
        String action = opts.removeProperty("action", "a", ACTION_REFRESH);
        String schemaAction = opts.removeProperty("schemaAction", "sa",
            SchemaTool.ACTION_ADD);
        boolean read = opts.removeBooleanProperty("readSchema", "rs", false);
        boolean drop = opts.removeBooleanProperty("dropUnused", "du", false);
        boolean ignore = opts.removeBooleanProperty("ignoreErrors", "i",
            false);
        boolean pks = opts.removeBooleanProperty("primaryKeys", "pk", true);
        boolean fks = opts.removeBooleanProperty("foreignKeys", "fk", true);
        boolean idxs = opts.removeBooleanProperty("indexes", "ix", true);
        String file = opts.removeProperty("file", "f", null);
        String sqlFile = opts.removeProperty("sqlFile", "sql", null);
        String schemaFile = opts.removeProperty("schemaFile", "sf", null);
        // Tool options were removed above, so only the remaining options reach the configuration.
        Configurations.populateConfiguration(conf, opts);
        ClassLoader loader = conf.getClassResolverInstance().
            getClassLoader(MappingTool.class, null);

        Writer mapping = (file == null) ? null : new FileWriter(file);
        Writer sql = (sqlFile == null) ? null : new FileWriter(sqlFile);
        Writer schema = (schemaFile == null) ? null
            : new FileWriter(schemaFile);
        try {
            return run(conf, action, args, mapping, schemaAction, drop,
                ignore, read, pks, fks, idxs, schema, sql, loader);
        } finally {
            if (mapping != null)
                mapping.close();
            if (sql != null)
                sql.close();
            if (schema != null)
                schema.close();
        }
    }
}
