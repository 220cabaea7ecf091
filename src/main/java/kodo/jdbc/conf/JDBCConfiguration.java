package kodo.jdbc.conf;

import com.belridex.jdbc.ConnectionDecorator;
import com.belridex.jdbc.JDBCListener;

import javax.sql.DataSource;

import kodo.conf.JDOConfiguration;
import kodo.jdbc.meta.MappingFactory;
import kodo.jdbc.meta.MappingRepository;
import kodo.jdbc.runtime.UpdateManager;
import kodo.jdbc.schema.SchemaFactory;
import kodo.jdbc.schema.SequenceFactory;
import kodo.jdbc.sql.DBDictionary;
import kodo.runtime.KodoPersistenceManager;

/**
 * Configuration interface for JDBC-backed stores.
 *
 * @nojavadoc
 */
public interface JDBCConfiguration
    extends JDOConfiguration
{
    /**
     * Logging channel names for SQL, JDBC and schema output. Renaming one changes the channel that
     * existing log settings refer to.
     */
    public static final String LOG_SQL = "kodo.jdbc.SQL";
    public static final String LOG_JDBC = "kodo.jdbc.JDBC";
    public static final String LOG_SCHEMA = "kodo.jdbc.Schema";

    /**
     * The comma-separated list of schemas for your mappings.
     */
    public String getSchemas();

    /**
     * The comma-separated list of schemas for your mappings.
     */
    public void setSchemas(String schemas);

    /**
     * The list of schemas for your mappings as a string array.
     */
    public String[] getSchemasList();

    /**
     * The list of schemas for your mappings as a string array.
     */
    public void setSchemas(String[] schemas);

    /**
     * The transaction-level JDBC isolation level.
     */
    public String getTransactionIsolation();

    /**
     * The transaction-level JDBC isolation level.
     */
    public void setTransactionIsolation(String level);

    /**
     * The transaction-level JDBC isolation level as a constant.
     */
    public int getTransactionIsolationConstant();

    /**
     * Set the transaction-level JDBC isolation level using a
     * {@link java.sql.Connection} constant.
     */
    public void setTransactionIsolation(int level);

    /**
     * The default JDBC result set type.
     */
    public String getResultSetType();

    /**
     * The default JDBC result set type as a constant.
     */
    public int getResultSetTypeConstant ();

    /**
     * The default JDBC result set type.
     */
    public void setResultSetType (String level);

    /**
     * The default JDBC result set type.
     */
    public void setResultSetType (int level);

    /**
     * The default result set fetch direction.
     */
    public String getFetchDirection();

    /**
     * The result set fetch direction as a constant.
     */
    public int getFetchDirectionConstant ();

    /**
     * The result set fetch direction.
     */
    public void setFetchDirection (String level);

    /**
     * The result set fetch direction.
     */
    public void setFetchDirection (int level);

    /**
     * The recommended fetch size when iterating over large result sets.
     */
    public String getLRSSize();

    /**
     * The recommended fetch size when iterating over large result sets,
     * as a constant.
     */
    public int getLRSSizeConstant ();

    /**
     * The recommended fetch size when iterating over large result sets.
     */
    public void setLRSSize (String size);

    /**
     * The recommended fetch size when iterating over large result sets.
     */
    public void setLRSSize (int size);

    /**
     * Whether or not foreign key constraints are used.
     */
    public boolean getForeignKeyConstraints();

    /**
     * Set whether or not foreign key constraints are used.
     */
    public void setForeignKeyConstraints(boolean flag);

    /**
     * Set whether or not foreign key constraints are used.
     */
    public void setForeignKeyConstraints(Boolean flag);

    /**
     * How to synchronize unmapped schema components with mapping information.
     */
    public String getSynchronizeMappings();

    /**
     * How to synchronize unmapped schema components with mapping information.
     */
    public void setSynchronizeMappings(String prop);

    /**
     * The mode in which to use the data source.
     */
    public String getDataSourceMode();

    /**
     * The mode in which to use the data source.
     */
    public void setDataSourceMode(String mode);

    /**
     * True if the data source should enlist transactions.
     */
    public boolean isDataSourceModeEnlisted();

    /**
     * True if the data source should enlist transactions.
     */
    public void setDataSourceModeEnlisted(boolean enlist);

    /**
     * The plugin string for the JDBC listeners to use for JDBC lifecycle
     * callbacks.
     */
    public String getJDBCListeners ();

    /**
     * The plugin string for the JDBC listeners to use for JDBC lifecycle
     * callbacks.
     */
    public void setJDBCListeners (String plugins);

    /**
     * Instances of the JDBC listeners for JDBC lifecycle callbacks.
     */
    public JDBCListener[] getJDBCListenerInstances ();

    /**
     * Instances of the JDBC listeners for JDBC lifecycle callbacks.
     */
    public void setJDBCListeners (JDBCListener[] listeners);

    /**
     * The plugin string for the connection decorators to use.
     */
    public String getConnectionDecorators ();

    /**
     * The plugin string for the connection decorators to use.
     */
    public void setConnectionDecorators (String plugins);

    /**
     * Instances of the connection decorators to use.
     */
    public ConnectionDecorator[] getConnectionDecoratorInstances ();

    /**
     * Instances of the connection decorators to use.
     */
    public void setConnectionDecorators (ConnectionDecorator[] decs);

    /**
     * The DBDictionary plugin to use.
     */
    public String getDBDictionary();

    /**
     * The DBDictionary plugin to use.
     */
    public void setDBDictionary(String dict);

    /**
     * An instance of the DBDictionary to use.
     */
    public DBDictionary getDBDictionaryInstance();

    /**
     * The DBDictionary to use.
     */
    public void setDBDictionary(DBDictionary dict);

    /**
     * The {@link SequenceFactory} to use. This may be one of the aliases
     * defined by {@link SequenceFactoryValue}.
     */
    public String getSequenceFactory();

    /**
     * Set the {@link SequenceFactory} to use. This may be one of the aliases
     * defined by {@link SequenceFactoryValue}.
     */
    public void setSequenceFactory(String factory);

    /**
     * An instance of the {@link SequenceFactory} to use.
     */
    public SequenceFactory getSequenceFactoryInstance();

    /**
     * Set the {@link SequenceFactory} to use.
     */
    public void setSequenceFactory(SequenceFactory factory);

    /**
     * The plugin string for the UpdateManager to use.
     */
    public String getUpdateManager();

    /**
     * The plugin string for the UpdateManager to use.
     */
    public void setUpdateManager(String manager);

    /**
     * An instance of the UpdateManager to use.
     */
    public UpdateManager getUpdateManagerInstance();

    /**
     * The UpdateManager to use.
     */
    public void setUpdateManager(UpdateManager manager);

    /**
     * The plugin string for the {@link MappingFactory} to use.
     */
    public String getMappingFactory();

    /**
     * Set the plugin string for the {@link MappingFactory} to use.
     */
    public void setMappingFactory(String factory);

    /**
     * An instance of the {@link MappingFactory} to use.
     */
    public MappingFactory getMappingFactoryInstance();

    /**
     * Set the {@link MappingFactory} to use.
     */
    public void setMappingFactory(MappingFactory factory);

    /**
     * The plugin string for the {@link SchemaFactory} to use.
     */
    public String getSchemaFactory();

    /**
     * The plugin string for the {@link SchemaFactory} to use.
     */
    public void setSchemaFactory(String factory);

    /**
     * An instance of the {@link SchemaFactory} to use.
     */
    public SchemaFactory getSchemaFactoryInstance();

    /**
     * Set the {@link SchemaFactory} to use.
     */
    public void setSchemaFactory(SchemaFactory factory);

    /**
     * The default version indicator column name.
     */
    public String getVersionIndicator();

    /**
     * The default version indicator column name.
     */
    public void setVersionIndicator(String versionIndicator);

    /**
     * The default class indicator column name.
     */
    public String getClassIndicator();

    /**
     * The default class indicator column name.
     */
    public void setClassIndicator(String classIndicator);

    /**
     * The subclass mapping setting, as comma-separated package and alias
     * combinations.
     */
    public String getSubclassMapping ();

    /**
     * Set as comma-separated package and alias combinations.
     */
    public void setSubclassMapping (String subclassMapping);

    /**
     * A MappingRepository configured for JDBC work.
     */
    public MappingRepository getMappingRepository();

    /**
     * Return a data source for connecting to the datastore on behalf of
     * the given persistence manager.
     */
    public DataSource getDataSource(KodoPersistenceManager pm);

    /**
     * Return a second data source for the given persistence manager.
     *
     * @nojavadoc
     */
    public DataSource getDataSource2(KodoPersistenceManager pm);

    /**
     * The user name for the first persistence manager.
     */
    public void setFirstPersistenceManagerUserName(String s);

    /**
     * The password for the first persistence manager.
     */
    public void setFirstPersistenceManagerPassword(String s);
}
