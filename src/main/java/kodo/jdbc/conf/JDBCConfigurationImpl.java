package kodo.jdbc.conf;

import com.belridex.conf.BooleanValue;
import com.belridex.conf.Configurations;
import com.belridex.conf.IntValue;
import com.belridex.conf.PluginListValue;
import com.belridex.conf.PluginValue;
import com.belridex.conf.StringListValue;
import com.belridex.conf.StringValue;
import com.belridex.jdbc.ConnectionDecorator;
import com.belridex.jdbc.JDBCListener;
import com.belridex.license.Capabilities;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

import kodo.conf.JDOConfigurationImpl;
import kodo.jdbc.manage.ManagementConfigurationJDBCProfilingGUI;
import kodo.jdbc.meta.MappingFactory;
import kodo.jdbc.meta.MappingRepository;
import kodo.jdbc.runtime.UpdateManager;
import kodo.jdbc.schema.SchemaFactory;
import kodo.jdbc.schema.SequenceFactory;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.DBDictionaryFactory;
import kodo.meta.JDOMetaDataRepository;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.KodoPersistenceManagerSPI;

/**
 * Implementation of the {@link JDBCConfiguration} interface.
 *
 * @nojavadoc
 */
public class JDBCConfigurationImpl
    extends JDOConfigurationImpl
    implements JDBCConfiguration {

    protected final StringListValue schemas;
    protected final IntValue transactionIsolation;
    protected final IntValue resultSetType;
    protected final IntValue fetchDirection;
    protected final IntValue lrsSize;
    protected final BooleanValue foreignKeyConstraints;
    protected final StringValue synchronizeMappings;
    protected final StringValue dataSourceMode;
    protected final PluginListValue jdbcListenerPlugins;
    protected final PluginListValue connectionDecoratorPlugins;
    protected final PluginValue dbdictionaryPlugin;
    protected final SequenceFactoryValue sequenceFactoryPlugin;
    protected final PluginValue updateManagerPlugin;
    protected final PluginValue mappingFactoryPlugin;
    protected final PluginValue schemaFactoryPlugin;
    protected final StringValue versionIndicator;
    protected final StringValue classIndicator;
    protected final StringValue subclassMapping;

    protected JDBCListener[] jdbcListeners = null;
    protected ConnectionDecorator[] connectionDecorators = null;
    protected DBDictionary dbdictionary = null;
    protected SequenceFactory sequenceFactory = null;
    protected UpdateManager updateManager = null;
    protected MappingFactory mappingFactory = null;
    protected SchemaFactory schemaFactory = null;

    /**
     * Constructor; loads property defaults.
     */
    public JDBCConfigurationImpl() {
        this(true);
    }

    /**
     * Constructor.
     *
     * @param loadDefaults whether to load the default property values
     */
    public JDBCConfigurationImpl(boolean loadDefaults) {
        // The parent loads no defaults. They are loaded once at the end of this constructor, after
        // every value below is registered.
        super(false);

        // the profiling GUI of the relational store adds its SQL category
        String[] mgmt = managementConfigPlugin.getAliases();
        // Aliases form a flat array of name and value pairs, so even indexes hold names and the
        // next index holds the class. Only the profiling-gui entry is replaced.
        for (int i = 0; i < mgmt.length; i += 2)
            if ("profiling-gui".equals(mgmt[i]))
                mgmt[i + 1] = ManagementConfigurationJDBCProfilingGUI.class.
                    getName();
        managementConfigPlugin.setAliases(mgmt);

        schemas = addStringList("kodo.jdbc.Schemas");

        transactionIsolation = addInt("kodo.jdbc.TransactionIsolation");
        // Alias pairs map names to the java.sql.Connection constants. -1 stands for "default" and
        // lies outside the range of those constants.
        String[] aliases = new String[]{
            "default", String.valueOf(-1),
            "none", String.valueOf(Connection.TRANSACTION_NONE),
            "read-committed",
            String.valueOf(Connection.TRANSACTION_READ_COMMITTED),
            "read-uncommitted",
            String.valueOf(Connection.TRANSACTION_READ_UNCOMMITTED),
            "repeatable-read",
            String.valueOf(Connection.TRANSACTION_REPEATABLE_READ),
            "serializable", String.valueOf(Connection.TRANSACTION_SERIALIZABLE),
        };
        transactionIsolation.setAliases(aliases);
        transactionIsolation.setDefault(aliases[0]);
        // The current value matches the default alias before any properties are loaded.
        transactionIsolation.set(-1);

        resultSetType = addInt("kodo.jdbc.ResultSetType");
        aliases = new String[]{
            "forward-only", String.valueOf(ResultSet.TYPE_FORWARD_ONLY),
            "scroll-sensitive", String.valueOf(ResultSet.TYPE_SCROLL_SENSITIVE),
            "scroll-insensitive",
            String.valueOf(ResultSet.TYPE_SCROLL_INSENSITIVE),
        };
        resultSetType.setAliases(aliases);
        resultSetType.setDefault(aliases[0]);
        resultSetType.set(ResultSet.TYPE_FORWARD_ONLY);

        fetchDirection = addInt("kodo.jdbc.FetchDirection");
        aliases = new String[]{
            "forward", String.valueOf(ResultSet.FETCH_FORWARD),
            "reverse", String.valueOf(ResultSet.FETCH_REVERSE),
            "unknown", String.valueOf(ResultSet.FETCH_UNKNOWN),
        };
        fetchDirection.setAliases(aliases);
        fetchDirection.setDefault(aliases[0]);
        fetchDirection.set(ResultSet.FETCH_FORWARD);

        // Named sizes map to 0, 1 and 2, with "query" as the default.
        lrsSize = addInt("kodo.jdbc.LRSSize");
        aliases = new String[]{
            "query", String.valueOf(0),
            "unknown", String.valueOf(1),
            "last", String.valueOf(2),
        };
        lrsSize.setAliases(aliases);
        lrsSize.setDefault(aliases[0]);
        lrsSize.set(0);

        foreignKeyConstraints = addBoolean("kodo.jdbc.ForeignKeyConstraints");
        foreignKeyConstraints.setDefault("false");

        synchronizeMappings = addString("kodo.jdbc.SynchronizeMappings");

        dataSourceMode = addString("kodo.jdbc.DataSourceMode");
        dataSourceMode.setDefault("local");
        // Both the default and the current value are "local". isDataSourceModeEnlisted is true
        // only for exactly "enlisted".
        dataSourceMode.setString("local");

        jdbcListenerPlugins = addPluginList("kodo.jdbc.JDBCListeners");
        connectionDecoratorPlugins = addPluginList
            ("kodo.jdbc.ConnectionDecorators");

        // No default class is given. Without one, getDBDictionaryInstance chooses a dictionary
        // from the connection settings.
        dbdictionaryPlugin = addPlugin("kodo.jdbc.DBDictionary");
        dbdictionaryPlugin.setAliases(new String[]{
            "access", "kodo.jdbc.sql.AccessDictionary",
            "db2", "kodo.jdbc.sql.DB2Dictionary",
            "derby", "kodo.jdbc.sql.DerbyDictionary",
            "empress", "kodo.jdbc.sql.EmpressDictionary",
            "foxpro", "kodo.jdbc.sql.FoxProDictionary",
            "firebird", "kodo.jdbc.sql.FirebirdDictionary",
            "hsql", "kodo.jdbc.sql.HSQLDictionary",
            "informix", "kodo.jdbc.sql.InformixDictionary",
            "interbase", "kodo.jdbc.sql.InterbaseDictionary",
            "intersystems-cache", "kodo.jdbc.sql.CacheDictionary",
            "jdatastore", "kodo.jdbc.sql.JDataStoreDictionary",
            "mysql", "kodo.jdbc.sql.MySQLDictionary",
            "oracle", "kodo.jdbc.sql.OracleDictionary",
            "pointbase", "kodo.jdbc.sql.PointbaseDictionary",
            "postgres", "kodo.jdbc.sql.PostgresDictionary",
            "sqlserver", "kodo.jdbc.sql.SQLServerDictionary",
            "sybase", "kodo.jdbc.sql.SybaseDictionary",
        });

        // A value of its own type, so it is registered with addValue instead of an add helper.
        sequenceFactoryPlugin = new SequenceFactoryValue
            ("kodo.jdbc.SequenceFactory");
        addValue(sequenceFactoryPlugin);

        updateManagerPlugin = addPlugin("kodo.jdbc.UpdateManager");
        aliases = new String[]{
            "default", "kodo.jdbc.runtime.UpdateManagerImpl",
        };
        updateManagerPlugin.setAliases(aliases);
        updateManagerPlugin.setDefault(aliases[0]);
        // The current class is the one behind the default alias, so an unset property and an
        // explicit "default" behave alike. The same holds for the mapping and schema factories
        // below.
        updateManagerPlugin.setClassName(aliases[1]);

        mappingFactoryPlugin = addPlugin("kodo.jdbc.MappingFactory");
        aliases = new String[]{
            "file", "kodo.jdbc.meta.FileMappingFactory",
            "metadata", "kodo.jdbc.meta.MetaDataMappingFactory",
            "db", "kodo.jdbc.meta.DBMappingFactory",
        };
        mappingFactoryPlugin.setAliases(aliases);
        mappingFactoryPlugin.setDefault(aliases[0]);
        mappingFactoryPlugin.setClassName(aliases[1]);

        schemaFactoryPlugin = addPlugin("kodo.jdbc.SchemaFactory");
        aliases = new String[]{
            "dynamic", "kodo.jdbc.schema.DynamicSchemaFactory",
        };
        schemaFactoryPlugin.setAliases(aliases);
        schemaFactoryPlugin.setDefault(aliases[0]);
        schemaFactoryPlugin.setClassName(aliases[1]);

        versionIndicator = addString("kodo.jdbc.VersionIndicator");
        classIndicator = addString("kodo.jdbc.ClassIndicator");
        subclassMapping = addString("kodo.jdbc.SubclassMapping");

        // Adds a "jdbc" alias to the savepoint manager plugin that the parent declares.
        savepointManagerPlugin.addAlias("jdbc",
            "kodo.jdbc.runtime.JDBC3SavepointManager");

        if (loadDefaults)
            loadDefaults();
    }

    protected Capabilities createCapabilities() {
        return new JDBCCapabilities();
    }

    public String getSchemas() {
        return schemas.getString();
    }

    public void setSchemas(String val) {
        assertNotFrozen();
        schemas.setString(val);
    }

    public String[] getSchemasList() {
        return schemas.get();
    }

    public void setSchemas(String[] vals) {
        assertNotFrozen();
        schemas.set(vals);
    }

    public String getTransactionIsolation() {
        return transactionIsolation.getString();
    }

    public void setTransactionIsolation(String level) {
        assertNotFrozen();
        transactionIsolation.setString(level);
    }

    public int getTransactionIsolationConstant() {
        return transactionIsolation.get();
    }

    public void setTransactionIsolation(int level) {
        assertNotFrozen();
        transactionIsolation.set(level);
    }

    public String getResultSetType() {
        return resultSetType.getString();
    }

    public int getResultSetTypeConstant() {
        return resultSetType.get();
    }

    public void setResultSetType(String type) {
        assertNotFrozen();
        resultSetType.setString(type);
    }

    public void setResultSetType(int type) {
        assertNotFrozen();
        resultSetType.set(type);
    }

    public String getFetchDirection() {
        return fetchDirection.getString();
    }

    public int getFetchDirectionConstant() {
        return fetchDirection.get();
    }

    public void setFetchDirection(String dir) {
        assertNotFrozen();
        fetchDirection.setString(dir);
    }

    public void setFetchDirection(int dir) {
        assertNotFrozen();
        fetchDirection.set(dir);
    }

    public String getLRSSize() {
        return lrsSize.getString();
    }

    public int getLRSSizeConstant() {
        return lrsSize.get();
    }

    public void setLRSSize(String size) {
        assertNotFrozen();
        lrsSize.setString(size);
    }

    public void setLRSSize(int size) {
        assertNotFrozen();
        lrsSize.set(size);
    }

    public boolean getForeignKeyConstraints() {
        return foreignKeyConstraints.get();
    }

    public void setForeignKeyConstraints(boolean flag) {
        assertNotFrozen();
        foreignKeyConstraints.set(flag);
    }

    /**
     * A null Boolean leaves the setting unchanged.
     */
    public void setForeignKeyConstraints(Boolean flag) {
        if (flag != null)
            setForeignKeyConstraints(flag.booleanValue());
    }

    public String getSynchronizeMappings() {
        return synchronizeMappings.getString();
    }

    public void setSynchronizeMappings(String val) {
        assertNotFrozen();
        synchronizeMappings.setString(val);
    }

    public String getDataSourceMode() {
        return dataSourceMode.getString();
    }

    public void setDataSourceMode(String mode) {
        assertNotFrozen();
        dataSourceMode.setString(mode);
    }

    public boolean isDataSourceModeEnlisted() {
        return "enlisted".equals(getDataSourceMode());
    }

    public void setDataSourceModeEnlisted(boolean enlist) {
        setDataSourceMode((enlist) ? "enlisted" : "local");
    }

    public String getJDBCListeners() {
        return jdbcListenerPlugins.getString();
    }

    public void setJDBCListeners(String plugins) {
        assertNotFrozen();
        jdbcListenerPlugins.setString(plugins);
        // Dropping the cached instances makes the next get instantiate from the new plugin string.
        // The same holds for each plugin setter below.
        jdbcListeners = null;
    }

    /**
     * Synchronized so concurrent first calls create a single set of instances; later calls return
     * the cached array.
     */
    public synchronized JDBCListener[] getJDBCListenerInstances() {
        if (jdbcListeners == null)
            jdbcListeners = (JDBCListener[]) jdbcListenerPlugins.instantiate
                (JDBCListener.class, this);
        return jdbcListeners;
    }

    public void setJDBCListeners(JDBCListener[] listeners) {
        assertNotFrozen();
        // Set instances win over the plugin string until that string is set again.
        jdbcListeners = listeners;
    }

    public String getConnectionDecorators() {
        return connectionDecoratorPlugins.getString();
    }

    public void setConnectionDecorators(String plugins) {
        assertNotFrozen();
        connectionDecoratorPlugins.setString(plugins);
        connectionDecorators = null;
    }

    public synchronized ConnectionDecorator[]
        getConnectionDecoratorInstances() {
        if (connectionDecorators == null)
            connectionDecorators = (ConnectionDecorator[])
                connectionDecoratorPlugins.instantiate
                (ConnectionDecorator.class, this);
        return connectionDecorators;
    }

    public void setConnectionDecorators(ConnectionDecorator[] decs) {
        assertNotFrozen();
        connectionDecorators = decs;
    }

    public String getDBDictionary() {
        return dbdictionaryPlugin.getString();
    }

    public void setDBDictionary(String dict) {
        assertNotFrozen();
        dbdictionaryPlugin.setString(dict);
        dbdictionary = null;
    }

    /**
     * The dictionary named by the plugin, else the one for the connection
     * URL or driver, else the one for the database the data source
     * connects to.
     */
    public synchronized DBDictionary getDBDictionaryInstance() {
        // The dictionary is resolved in order: an explicitly named class, then a match on the URL
        // or driver name, then the database the data source connects to. The last step is reached
        // only when the first two give nothing.
        if (dbdictionary == null) {
            String cls = dbdictionaryPlugin.getClassName();
            String props = dbdictionaryPlugin.getProperties();
            if (cls != null)
                dbdictionary = DBDictionaryFactory.createDBDictionary(this,
                    cls, props);
            else
                dbdictionary = DBDictionaryFactory.calculateDBDictionary(this,
                    getConnectionURL(), getConnectionDriverName(), props);
            if (dbdictionary == null)
                dbdictionary = DBDictionaryFactory.createDBDictionary(this,
                    getDataSource(null), props);
        }
        return dbdictionary;
    }

    public void setDBDictionary(DBDictionary dict) {
        assertNotFrozen();
        dbdictionary = dict;
    }

    public String getSequenceFactory() {
        return sequenceFactoryPlugin.getString();
    }

    public void setSequenceFactory(String factory) {
        assertNotFrozen();
        sequenceFactoryPlugin.setString(factory);
        sequenceFactory = null;
    }

    public synchronized SequenceFactory getSequenceFactoryInstance() {
        if (sequenceFactory == null)
            sequenceFactory = (SequenceFactory) sequenceFactoryPlugin.
                instantiate(SequenceFactory.class, this);
        return sequenceFactory;
    }

    public void setSequenceFactory(SequenceFactory factory) {
        assertNotFrozen();
        sequenceFactory = factory;
    }

    public String getUpdateManager() {
        return updateManagerPlugin.getString();
    }

    public void setUpdateManager(String manager) {
        assertNotFrozen();
        updateManagerPlugin.setString(manager);
        updateManager = null;
    }

    public synchronized UpdateManager getUpdateManagerInstance() {
        if (updateManager == null)
            updateManager = (UpdateManager) updateManagerPlugin.instantiate
                (UpdateManager.class, this);
        return updateManager;
    }

    public void setUpdateManager(UpdateManager manager) {
        assertNotFrozen();
        updateManager = manager;
    }

    public String getMappingFactory() {
        return mappingFactoryPlugin.getString();
    }

    public void setMappingFactory(String factory) {
        assertNotFrozen();
        mappingFactoryPlugin.setString(factory);
        mappingFactory = null;
    }

    /**
     * The mapping factory, as the dictionary may replace it.
     */
    public synchronized MappingFactory getMappingFactoryInstance() {
        // The dictionary is resolved first and may substitute its own factory. Getting the mapping
        // factory can therefore create the dictionary and, through its fallback, open a
        // connection.
        if (mappingFactory == null)
            mappingFactory = getDBDictionaryInstance().replaceMappingFactory
                ((MappingFactory) mappingFactoryPlugin.instantiate
                (MappingFactory.class, this));
        return mappingFactory;
    }

    public void setMappingFactory(MappingFactory factory) {
        assertNotFrozen();
        mappingFactory = factory;
    }

    public String getSchemaFactory() {
        return schemaFactoryPlugin.getString();
    }

    public void setSchemaFactory(String factory) {
        assertNotFrozen();
        schemaFactoryPlugin.setString(factory);
        schemaFactory = null;
    }

    public synchronized SchemaFactory getSchemaFactoryInstance() {
        if (schemaFactory == null)
            schemaFactory = (SchemaFactory) schemaFactoryPlugin.instantiate
                (SchemaFactory.class, this);
        return schemaFactory;
    }

    public void setSchemaFactory(SchemaFactory factory) {
        assertNotFrozen();
        schemaFactory = factory;
    }

    public String getVersionIndicator() {
        return versionIndicator.getString();
    }

    public void setVersionIndicator(String val) {
        assertNotFrozen();
        versionIndicator.setString(val);
    }

    public String getClassIndicator() {
        return classIndicator.getString();
    }

    public void setClassIndicator(String val) {
        assertNotFrozen();
        classIndicator.setString(val);
    }

    public String getSubclassMapping() {
        return subclassMapping.getString();
    }

    public void setSubclassMapping(String val) {
        assertNotFrozen();
        subclassMapping.setString(val);
    }

    /**
     * The metadata of a JDBC configuration is its mapping repository.
     */
    public synchronized JDOMetaDataRepository getMetaDataRepository() {
        // Created lazily in the parent's field, so every caller sees one MappingRepository;
        // getMappingRepository relies on this for its cast.
        if (metaRepos == null)
            metaRepos = new MappingRepository(this);
        return metaRepos;
    }

    public MappingRepository getMappingRepository() {
        return (MappingRepository) getMetaDataRepository();
    }

    /**
     * The data source of the connection factory settings, connecting as
     * the user of the persistence manager if it has one.
     */
    public DataSource getDataSource(KodoPersistenceManager pm) {
        String user = getConnectionUserName();
        String pass = getConnectionPassword();
        // A manager's credentials replace the configured ones only when its user name is set. Its
        // password is then taken even if null.
        if (pm instanceof KodoPersistenceManagerSPI && ((KodoPersistenceManagerSPI)
            pm).getConnectionUserName() != null) {
            user = ((KodoPersistenceManagerSPI) pm).getConnectionUserName();
            pass = ((KodoPersistenceManagerSPI) pm).getConnectionPassword();
        }
        return newDataSource(getConnectionFactory(),
            getConnectionFactoryName(), getConnectionDriverName(),
            getConnectionURL(), user, pass, getConnectionProperties());
    }

    /**
     * The data source of the second connection factory settings, used for
     * work outside the current transaction; the first if none are set.
     */
    public DataSource getDataSource2(KodoPersistenceManager pm) {
        // The second settings count only if a factory, factory name or URL is set. A second user
        // name or driver alone still falls back to the first settings with the manager's
        // credentials.
        if (getConnectionFactory2() == null
            && getConnectionFactory2Name() == null
            && getConnection2URL() == null)
            return getDataSource(pm);
        return newDataSource(getConnectionFactory2(),
            getConnectionFactory2Name(), getConnection2DriverName(),
            getConnection2URL(), getConnection2UserName(),
            getConnection2Password(), getConnection2Properties());
    }

    public void setFirstPersistenceManagerUserName(String s) {
        setConnectionUserName(s);
    }

    public void setFirstPersistenceManagerPassword(String s) {
        setConnectionPassword(s);
    }

    /**
     * A data source over the given factory, the factory of the JNDI name,
     * or the driver, whose connections are decorated as configured.
     */
    private DataSource newDataSource(Object factory, String jndi,
        String driver, String url, String user, String pass, String props) {
        // The factory is chosen in order: the given object, then a JNDI lookup, then the driver
        // class. A driver class that is a DataSource is configured with the properties as bean
        // settings; a Driver is not.
        if (factory == null && jndi != null)
            factory = Configurations.lookup(jndi);
        if (factory == null && driver != null) {
            factory = Configurations.createInstance(driver,
                Thread.currentThread().getContextClassLoader());
            if (factory instanceof DataSource)
                Configurations.configureInstance(factory, this, props);
        }
        // The same properties also become the connection info. A configured user or password
        // overrides keys of the same name in them.
        Properties info = new Properties();
        info.putAll(Configurations.parseProperties(props));
        if (user != null)
            info.setProperty("user", user);
        if (pass != null)
            info.setProperty("password", pass);
        // Decorator instances are fetched once here, so later changes to the decorators do not
        // affect data sources already created.
        return new ConfiguredDataSource(factory, url, info,
            getConnectionDecoratorInstances());
    }

    /**
     * Data source over a data source or driver, decorating its
     * connections.
     */
    private static class ConfiguredDataSource
        implements DataSource {

        private final Object _factory;
        private final String _url;
        private final Properties _info;
        private final ConnectionDecorator[] _decs;

        public ConfiguredDataSource(Object factory, String url,
            Properties info, ConnectionDecorator[] decs) {
            _factory = factory;
            _url = url;
            _info = info;
            _decs = decs;
        }

        public Connection getConnection()
            throws SQLException {
            // The no-argument form uses the configured credentials, which may be absent.
            return getConnection(_info.getProperty("user"),
                _info.getProperty("password"));
        }

        public Connection getConnection(String user, String pass)
            throws SQLException {
            Connection conn;
            // With a null user the data source's own default credentials are used and the password
            // is ignored.
            if (_factory instanceof DataSource)
                conn = (user == null)
                    ? ((DataSource) _factory).getConnection()
                    : ((DataSource) _factory).getConnection(user, pass);
            else {
                // Copied so per-call credentials never alter the shared info.
                Properties info = new Properties();
                info.putAll(_info);
                if (user != null)
                    info.setProperty("user", user);
                if (pass != null)
                    info.setProperty("password", pass);
                // Any factory that is neither a DataSource nor a Driver, including null, falls
                // back to DriverManager with the URL.
                conn = (_factory instanceof Driver)
                    ? ((Driver) _factory).connect(_url, info)
                    : java.sql.DriverManager.getConnection(_url, info);
            }
            // Driver.connect returns null for a URL it does not accept; this becomes an exception
            // carrying the URL.
            if (conn == null)
                throw new SQLException(_url);
            // Decorators apply in configured order, each wrapping the last, so the final one is
            // outermost; null entries are skipped.
            for (int i = 0; i < _decs.length; i++)
                if (_decs[i] != null)
                    conn = _decs[i].decorate(conn);
            return conn;
        }

        public PrintWriter getLogWriter() {
            // No log writer or login timeout is kept: the getters report none and the setters do
            // nothing.
            return null;
        }

        public void setLogWriter(PrintWriter out) {
        }

        public void setLoginTimeout(int seconds) {
        }

        public int getLoginTimeout() {
            return 0;
        }

        public Logger getParentLogger()
            throws SQLFeatureNotSupportedException {
            throw new SQLFeatureNotSupportedException();
        }

        public Object unwrap(Class iface)
            throws SQLException {
            // Always throws, in line with isWrapperFor always answering false.
            throw new SQLException(iface.getName());
        }

        public boolean isWrapperFor(Class iface) {
            return false;
        }
    }
}
