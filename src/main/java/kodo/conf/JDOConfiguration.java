package kodo.conf;

import com.belridex.conf.Configuration;
import com.belridex.license.License;
import com.belridex.profile.ExecutionContextNameProvider;
import com.belridex.remote.StreamDecorator;
import com.belridex.remote.Transport;

import java.util.Collection;
import java.util.Map;

import javax.management.MBeanServer;

import kodo.datacache.DataCache;
import kodo.datacache.DataCacheManager;
import kodo.datacache.QueryCache;
import kodo.ee.ManagedRuntime;
import kodo.event.OrphanedKeyAction;
import kodo.event.RemoteCommitEventManager;
import kodo.event.RemoteCommitProvider;
import kodo.manage.KodoTimeWatchManager;
import kodo.meta.JDOMetaDataGenerator;
import kodo.meta.JDOMetaDataRepository;
import kodo.meta.MetaDataLoader;
import kodo.meta.QueryMetaDataRepository;
import kodo.profile.KodoProfilingAgent;
import kodo.query.AggregateListener;
import kodo.query.FilterListener;
import kodo.runtime.InverseManager;
import kodo.runtime.LockManager;
import kodo.runtime.PersistenceManagerImpl;
import kodo.runtime.SavepointManager;
import kodo.util.ClassResolver;
import kodo.util.ProxyManager;

/**
 * <p>Kodo JDO configuration.</p>
 *
 * @nojavadoc
 */
public interface JDOConfiguration
    extends Configuration {

    /**
     * Logging channel for metadata.
     */
    public static final String LOG_METADATA = "kodo.MetaData";

    /**
     * Logging channel for class enhancement.
     */
    public static final String LOG_ENHANCE = "kodo.Enhance";

    /**
     * Logging channel for general JDO runtime.
     */
    public static final String LOG_RUNTIME = "kodo.Runtime";

    /**
     * Logging channel for JDO queries.
     */
    public static final String LOG_QUERY = "kodo.Query";

    /**
     * Logging channel for remote event and persistence manager interaction.
     */
    public static final String LOG_REMOTE = "kodo.Remote";

    /**
     * Logging channel for the datacache.
     */
    public static final String LOG_DATACACHE = "kodo.DataCache";

    /**
     * Logging channel for tool runs.
     */
    public static final String LOG_TOOL = "kodo.Tool";

    /**
     * JDO option constant.
     */
    public static final String OPTION_NONTRANS_READ =
        "javax.jdo.option.NontransactionalRead";

    /**
     * JDO option constant.
     */
    public static final String OPTION_OPTIMISTIC =
        "javax.jdo.option.Optimistic";

    /**
     * JDO option constant.
     */
    public static final String OPTION_ID_APPLICATION =
        "javax.jdo.option.ApplicationIdentity";

    /**
     * JDO option constant.
     */
    public static final String OPTION_ID_DATASTORE =
        "javax.jdo.option.DatastoreIdentity";

    /**
     * JDO option constant.
     */
    public static final String OPTION_NULL_COLLECTION =
        "javax.jdo.option.NullCollection";

    /**
     * JDO option constant.
     */
    public static final String OPTION_QUERY_JDOQL =
        "javax.jdo.query.JDOQL";

    /**
     * JDO option constant.
     */
    public static final String OPTION_QUERY_SQL =
        "javax.jdo.query.SQL";

    /**
     * JDO option constant.
     */
    public static final String OPTION_TYPE_COLLECTION =
        "javax.jdo.option.List";

    /**
     * JDO option constant.
     */
    public static final String OPTION_TYPE_MAP =
        "javax.jdo.option.Map";

    /**
     * JDO option constant.
     */
    public static final String OPTION_TYPE_ARRAY =
        "javax.jdo.option.Array";

    /**
     * Kodo option for embedded relations.
     */
    public static final String OPTION_EMBEDDED_RELATION =
        "kodo.option.EmbeddedRelation";

    /**
     * Kodo option for embedded collection relations.
     */
    public static final String OPTION_EMBEDDED_COLLECTION_RELATION =
        "kodo.option.EmbeddedCollectionRelation";


    /**
     * Kodo option for embedded map relations.
     */
    public static final String OPTION_EMBEDDED_MAP_RELATION =
        "kodo.option.EmbeddedMapRelation";

    /**
     * Kodo option for incremental flushing.
     */
    public static final String OPTION_INC_FLUSH = "kodo.option.IncrementalFlush";

    /**
     * Returns a collection containing all supported
     * JDO capabilities and options.
     */
    public Collection supportedOptions ();

    /**
     * Kodo license key.
     */
    public String getLicenseKey();

    /**
     * Kodo license key.
     */
    public void setLicenseKey(String sql);

    /**
     * Kodo license to use.
     */
    public License getLicense();

    /**
     * The class resolver to use to resolve instances.
     */
    public String getClassResolver();

    /**
     * The class resolver to use to resolve instances.
     */
    public void setClassResolver(String resolver);

    /**
     * The class resolver info to use to resolve
     * instances.
     */
    public ClassResolver getClassResolverInstance();

    /**
     * The class resolver info to use to resolve
     * instances.
     */
    public void setClassResolver(ClassResolver resolvers);

    /**
     * The {@link PersistenceManagerImpl} subclass to use.
     */
    public String getPersistenceManagerImpl();

    /**
     * The {@link PersistenceManagerImpl} subclass to use.
     */
    public void setPersistenceManagerImpl(String name);

    /**
     * Create a new pm impl instance.
     */
    public PersistenceManagerImpl newPersistenceManagerImplInstance();

    /**
     * List of datacache plug-ins.
     */
    public String getDataCache();

    /**
     * List of datacache plug-ins.
     */
    public void setDataCache(String dataCache);

    /**
     * All the datacache instances.
     */
    public DataCache[] getDataCacheInstances();

    /**
     * Instantiate a datacache.
     */
    public DataCache newDataCacheInstance();

    /**
     * The element timeout for the data cache.
     */
    public int getDataCacheTimeout();

    /**
     * The element timeout for the data cache.
     */
    public void setDataCacheTimeout(int timeout);

    /**
     * The element timeout for the data cache.
     */
    public void setDataCacheTimeout(Integer timeout);

    /**
     * The query cache plug-in.
     */
    public String getQueryCache();

    /**
     * The query cache plug-in.
     */
    public void setQueryCache(String cacheClass);

    /**
     * Return a new query cache instance.
     */
    public QueryCache newQueryCacheInstance();

    /**
     * Kodo query compilation cache plug-in.
     */
    public String getQueryCompilationCache();

    /**
     * Kodo query compilation cache plug-in.
     */
    public void setQueryCompilationCache(String cache);

    /**
     * The query compilation cache instance.
     */
    public Map getQueryCompilationCacheInstance();

    /**
     * Whether to use dynamic data structures.
     */
    public boolean getDynamicDataStructs();

    /**
     * Whether to use dynamic data structures.
     */
    public void setDynamicDataStructs(boolean dds);
    
    /**
     * Whether to use dynamic data structures.
     */
    public void setDynamicDataStructs(Boolean dds);

    /**
     * The {@link LockManager} implementation to use.
     */
    public String getLockManager();

    /**
     * The {@link LockManager} implementation to use.
     */
    public void setLockManager(String mgr);

    /**
     * Create a new lock manager instance.
     */
    public LockManager newLockManagerInstance();

    /**
     * The {@link SavepointManager} implementation to use.
     */
    public String getSavepointManager();

    /**
     * The {@link SavepointManager} implementation to use.
     */
    public void setSavepointManager(String mgr);

    /**
     * The {@link SavepointManager} to use.
     */
    public SavepointManager getSavepointManagerInstance();

    /**
     * The {@link InverseManager} implementation to use.
     */
    public String getInverseManager();

    /**
     * The {@link InverseManager} implementation to use.
     */
    public void setInverseManager(String mgr);

    /**
     * Creates a new inverse manager instance.
     */
    public InverseManager newInverseManagerInstance();

    /**
     * The {@link OrphanedKeyAction} to use.
     */
    public String getOrphanedKeyAction();

    /**
     * The {@link OrphanedKeyAction} to use.
     */
    public void setOrphanedKeyAction(String mgr);

    /**
     * The {@link OrphanedKeyAction} to use.
     */
    public OrphanedKeyAction getOrphanedKeyActionInstance();

    /**
     * The {@link RemoteCommitProvider} to use.
     */
    public String getRemoteCommitProvider();

    /**
     * The {@link RemoteCommitProvider} to use.
     */
    public void setRemoteCommitProvider(String provider);

    /**
     * Creates a new {@link RemoteCommitProvider} instance.
     */
    public RemoteCommitProvider newRemoteCommitProviderInstance();

    /**
     * The transaction mode to use.
     */
    public String getTransactionMode();

    /**
     * The transaction mode to use.
     */
    public void setTransactionMode(String typeName);

    /**
     * If JTA should be used to manage all transactions.
     */
    public boolean isTransactionModeManaged();

    /**
     * If JTA should be used to manage all transactions.
     */
    public void setTransactionModeManaged(boolean manage);

    /**
     * The {@link ManagedRuntime} to use.
     */
    public String getManagedRuntime();

    /**
     * The {@link ManagedRuntime} to use.
     */
    public void setManagedRuntime(String mgr);

    /**
     * The {@link ManagedRuntime} implementation to use.
     */
    public ManagedRuntime getManagedRuntimeInstance();

    /**
     * The {@link ManagedRuntime} implementation to use.
     */
    public void setManagedRuntime(ManagedRuntime mgr);

    /**
     * The proxy manager to use.
     */
    public String getProxyManager();

    /**
     * The proxy manager to use.
     */
    public void setProxyManager(String manager);

    /**
     * The proxy manager to use.
     */
    public ProxyManager getProxyManagerInstance();

    /**
     * The proxy manager to use.
     */
    public void setProxyManager(ProxyManager manager);

    /**
     * The connection properties as a string.
     */
    public String getConnectionProperties();

    /**
     * The connection properties as a string.
     */
    public void setConnectionProperties(String connProps);

    /**
     * The connection factory properties as a string.
     */
    public String getConnectionFactoryProperties();

    /**
     * The connection factory properties as a string.
     */
    public void setConnectionFactoryProperties(String props);

    /**
     * The user name used to retrieve a read JDBC connection.
     */
    public String getConnection2UserName();

    /**
     * The user name used to retrieve a read JDBC connection.
     */
    public void setConnection2UserName(String userName);

    /**
     * The password used to retrieve a read JDBC connection.
     */
    public String getConnection2Password();

    /**
     * The password used to retrieve a read JDBC connection.
     */
    public void setConnection2Password(String pass);

    /**
     * The specific JDBC URL for the read connection.
     */
    public String getConnection2URL();

    /**
     * The specific JDBC URL for the read connection.
     */
    public void setConnection2URL(String url);

    /**
     * The JDBC driver class for the read connection.
     */
    public String getConnection2DriverName();

    /**
     * The JDBC driver class for the read connection.
     */
    public void setConnection2DriverName(String name);

    /**
     * The connection properties for the second connection as a string.
     */
    public String getConnection2Properties();

    /**
     * The connection properties for the second connection as a string.
     */
    public void setConnection2Properties(String props);

    /**
     * The second connection's connection factory properties as a string.
     */
    public String getConnectionFactory2Properties();

    /**
     * The second connection's connection factory properties as a string.
     */
    public void setConnectionFactory2Properties(String props);

    /**
     * Whether to copy oid instances before returning them to
     * the user.
     */
    public boolean getCopyObjectIds();

    /**
     * Whether to copy oid instances before returning them to
     * the user.
     */
    public void setCopyObjectIds(boolean copyoids);

    /**
     * Whether to copy oid instances before returning them to
     * the user.
     */
    public void setCopyObjectIds(Boolean copyoids);

    /**
     * The <code>javax.jdo.PersistenceManagerFactory</code> implementation
     * class to use.
     */
    public String getPersistenceManagerFactoryClass();

    /**
     * The <code>javax.jdo.PersistenceManagerFactory</code> implementation
     * class to use.
     */
    public void setPersistenceManagerFactoryClass(String clsName);

    /**
     * Whether to use optimistic transactions by default.
     */
    public boolean getOptimistic();

    /**
     * Whether to use optimistic transactions by default.
     */
    public void setOptimistic(boolean optimistic);

    /**
     * Whether to use optimistic transactions by default.
     */
    public void setOptimistic(Boolean optimistic);

    /**
     * If Kodo will transmit added object ids for new instances.
     */
    public boolean getRemoteCommitTransmitAddObjectIds();

    /**
     * If Kodo will transmit added object ids for new instances.
     */
    public void setRemoteCommitTransmitAddObjectIds(boolean transmit);

    /**
     * If Kodo will transmit added object ids for new instances.
     */
    public void setRemoteCommitTransmitAddObjectIds(Boolean transmit);

    /**
     * Whether to retain values in the cache by default.
     */
    public boolean getRetainValues();

    /**
     * Whether to retain values in the cache by default.
     */
    public void setRetainValues(boolean retain);

    /**
     * Whether to retain values in the cache by default.
     */
    public void setRetainValues(Boolean retain);

    /**
     * Whether to restore values after rollback by default.
     */
    public boolean getRestoreValues();

    /**
     * Whether to restore values after rollback by default.
     */
    public void setRestoreValues(boolean restore);

    /**
     * Whether to restore values after rollback by default.
     */
    public void setRestoreValues(Boolean restore);

    /**
     * Whether the persistence manager by default should ignore its
     * cache.
     */
    public boolean getIgnoreCache();

    /**
     * Whether the persistence manager by default should ignore its
     * cache.
     */
    public void setIgnoreCache(boolean ignore);

    /**
     * Whether the persistence manager by default should ignore its
     * cache.
     */
    public void setIgnoreCache(Boolean ignore);

    /**
     * Whether to allow reading persistent fields outside of a
     * transaction.
     */
    public boolean getNontransactionalRead();

    /**
     * Whether to allow reading persistent fields outside of a
     * transaction.
     */
    public void setNontransactionalRead(boolean nontransRead);

    /**
     * Whether to allow reading persistent fields outside of a
     * transaction.
     */
    public void setNontransactionalRead(Boolean nontransRead);

    /**
     * Whether to allow modifying persistent fields outside of a
     * transaction.
     */
    public boolean getNontransactionalWrite();

    /**
     * Whether to allow modifying persistent fields outside of a
     * transaction.
     */
    public void setNontransactionalWrite(boolean nontransWrite);

    /**
     * Whether to allow modifying persistent fields outside of a
     * transaction.
     */
    public void setNontransactionalWrite(Boolean nontransWrite);

    /**
     * Whether to allow multiple concurrent threads to access the
     * persistence manager at once.
     */
    public boolean getMultithreaded();

    /**
     * Whether to allow multiple concurrent threads to access the
     * persistence manager at once.
     */
    public void setMultithreaded(boolean multithreaded);

    /**
     * Whether to allow multiple concurrent threads to access the
     * persistence manager at once.
     */
    public void setMultithreaded(Boolean multithreaded);

    /**
     * The JDBC user name.
     */
    public String getConnectionUserName();

    /**
     * The JDBC user name.
     */
    public void setConnectionUserName(String connUserName);

    /**
     * The database user password for connecting to the database.
     */
    public String getConnectionPassword();

    /**
     * The database user password for connecting to the database.
     */
    public void setConnectionPassword(String connPassword);

    /**
     * JDBC connection URL.
     */
    public String getConnectionURL();

    /**
     * JDBC connection URL.
     */
    public void setConnectionURL(String url);

    /**
     * The driver to use to get a connection.
     */
    public String getConnectionDriverName();

    /**
     * The driver to use to get a connection.
     */
    public void setConnectionDriverName(String connDriverName);

    /**
     * The name of the connection factory for
     * this persistence manager factory.
     */
    public String getConnectionFactoryName();

    /**
     * The name of the connection factory for
     * this persistence manager factory.
     */
    public void setConnectionFactoryName(String factory);

    /**
     * The connection factory for
     * this persistence manager factory.
     */
    public Object getConnectionFactory();

    /**
     * The connection factory for
     * this persistence manager factory.
     */
    public void setConnectionFactory(Object factory);

    /**
     * The name of the second connection factory for
     * this persistence manager factory.
     */
    public String getConnectionFactory2Name();

    /**
     * The name of the second connection factory for
     * this persistence manager factory.
     */
    public void setConnectionFactory2Name(String factory);

    /**
     * The second connection factory for
     * this persistence manager factory.
     */
    public Object getConnectionFactory2();

    /**
     * The second connection factory for
     * this persistence manager factory.
     */
    public void setConnectionFactory2(Object factory);

    /**
     * The JDBC fetching algorithm to use.
     */
    public String getEagerFetchMode();

    /**
     * The JDBC fetching algorithm to use.
     */
    public void setEagerFetchMode (String mode);

    /**
     * The JDBC fetching algorithm to use.
     */
    public int getEagerFetchModeConstant();

    /**
     * The JDBC fetching algorithm to use.
     */
    public void setEagerFetchMode (int mode);

    /**
     * The JDBC eager-fetching mode for dealing with subclasses.
     */
    public String getSubclassFetchMode();

    /**
     * The JDBC eager-fetching mode for dealing with subclasses.
     */
    public void setSubclassFetchMode(String subclassMode);

    /**
     * The JDBC eager-fetching mode for dealing with subclasses.
     */
    public int getSubclassFetchModeConstant();
 
    /**
     * The JDBC eager-fetching mode for dealing with subclasses.
     */
    public void setSubclassFetchMode(int subclassMode);

    /**
     * The JDBC fetch batch size to use when fetching large result sets
     * in chunks.
     */
    public int getFetchBatchSize();

    /**
     * The JDBC fetch batch size to use when fetching large result sets
     * in chunks.
     */
    public void setFetchBatchSize(int batchSize);

    /**
     * The JDBC fetch batch size to use when fetching large result sets
     * in chunks.
     */
    public void setFetchBatchSize(Integer batchSize);

    /**
     * The fetch groups to use.
     */
    public String getFetchGroups();

    /**
     * The fetch groups to use.
     */
    public void setFetchGroups(String groups);

    /**
     * Return all fetch groups as an array.
     */
    public String[] getFetchGroupsList();

    /**
     * Set the list of fetch groups.
     */
    public void setFetchGroups(String[] groups);

    /**
     * Whether objects will be flushed to the database before
     * issuing queries.
     */
    public String getFlushBeforeQueries();

    /**
     * Whether objects will be flushed to the database before
     * issuing queries.
     */
    public void setFlushBeforeQueries(String flushBeforeQueries);

    /**
     * Whether objects will be flushed to the database before
     * issuing queries.
     */
    public int getFlushBeforeQueriesConstant();

    /**
     * Whether objects will be flushed to the database before
     * issuing queries.
     */
    public void setFlushBeforeQueries(int flushBeforeQueries);

    /**
     * Number of milliseconds to wait for an object lock to occur before
     * timing out.
     */
    public int getLockTimeout();

    /**
     * Number of milliseconds to wait for an object lock to occur before
     * timing out.
     */
    public void setLockTimeout(int timeout);

    /**
     * Number of milliseconds to wait for an object lock to occur before
     * timing out.
     */
    public void setLockTimeout(Integer timeout);

    /**
     * The type of read lock to use.
     */
    public String getReadLockLevel();

    /**
     * The type of read lock to use.
     */
    public void setReadLockLevel(String level);

    /**
     * The type of read lock to use.
     */
    public int getReadLockLevelConstant();

    /**
     * The type of read lock to use.
     */
    public void setReadLockLevel(int level);

    /**
     * The type of write lock to use.
     */
    public String getWriteLockLevel();

    /**
     * The type of write lock to use.
     */
    public void setWriteLockLevel(String level);

    /**
     * The type of write lock to use.
     */
    public int getWriteLockLevelConstant();

    /**
     * The type of write lock to use.
     */
    public void setWriteLockLevel(int level);

    /**
     * Whether to restore the values of mutable fields.
     */
    public boolean getRestoreMutableValues();

    /**
     * Whether to restore the values of mutable fields.
     */
    public void setRestoreMutableValues(boolean restoreMutable);

    /**
     * Whether to restore the values of mutable fields.
     */
    public void setRestoreMutableValues(Boolean restoreMutable);

    /**
     * Whether values will be retained in optimistic transactions by default.
     */
    public void setRetainValuesInOptimistic(boolean retain);

    /**
     * Whether values will be retained in optimistic transactions by default.
     */
    public boolean getRetainValuesInOptimistic();

    /**
     * Whether values will be retained in optimistic transactions by default.
     */
    public void setRetainValuesInOptimistic(Boolean retain);

    /**
     * The type of connection retain mode to use for JDBC connections.
     */
    public String getConnectionRetainMode();

    /**
     * The type of connection retain mode to use for JDBC connections.
     */
    public void setConnectionRetainMode(String mode);

    /**
     * The type of connection retain mode to use for JDBC connections.
     */
    public int getConnectionRetainModeConstant();

    /**
     * The type of connection retain mode to use for JDBC connections.
     */
    public void setConnectionRetainMode(int mode);

    /**
     * The object lookup mode.
     */
    public String getObjectLookupMode();

    /**
     * The object lookup mode.
     */
    public void setObjectLookupMode(String mode);

    /**
     * The object lookup mode.
     */
    public int getObjectLookupModeConstant();

    /**
     * The object lookup mode.
     */
    public void setObjectLookupMode(int mode);

    /**
     * A list of {@link FilterListener} classes to listen to compiled
     * filters.
     */
    public String getFilterListeners();

    /**
     * A list of {@link FilterListener} classes to listen to compiled
     * filters.
     */
    public void setFilterListeners(String listener);

    /**
     * Return all filter listeners.
     */
    public FilterListener[] getFilterListenerInstances();

    /**
     * Set the filter listener instances.
     */
    public void setFilterListeners(FilterListener[] listeners);

    /**
     * A list of {@link AggregateListener} classes.
     */
    public String getAggregateListeners();

    /**
     * A list of {@link AggregateListener} classes.
     */
    public void setAggregateListeners(String listener);

    /**
     * Return all aggregate listeners.
     */
    public AggregateListener[] getAggregateListenerInstances();

    /**
     * Set the agg listener instances.
     */
    public void setAggregateListeners(AggregateListener[] listeners);

    /**
     * A list of persistent class names.
     */
    public String getPersistentClasses();

    /**
     * A list of persistent class names.
     */
    public void setPersistentClasses(String clsName);

    /**
     * Return all persistent classes as an array.
     */
    public String[] getPersistentClassesList();

    /**
     * Set the list of persistent classes.
     */
    public void setPersistentClasses(String[] classes);

    /**
     * Whether to keep retrying class registration when it fails.
     */
    public boolean getRetryClassRegistration();

    /**
     * Whether to keep retrying class registration when it fails.
     */
    public void setRetryClassRegistration(boolean retry);

    /**
     * Whether to keep retrying class registration when it fails.
     */
    public void setRetryClassRegistration(Boolean retry);

    /**
     * Repository for JDO metadata.
     */
    public JDOMetaDataRepository getMetaDataRepository();

    /**
     * Repository for JDO metadata.
     */
    public void setMetaDataRepository(JDOMetaDataRepository repos);

    /**
     * Repository for query metadata.
     */
    public QueryMetaDataRepository getQueryMetaDataRepository();

    /**
     * Repository for query metadata.
     */
    public void setQueryMetaDataRepository(QueryMetaDataRepository repos);

    /**
     * Datacache manager.
     */
    public DataCacheManager getDataCacheManager();

    /**
     * Datacache manager.
     */
    public void setDataCacheManager(DataCacheManager mgr);

    /**
     * Remote commit events.
     */
    public RemoteCommitEventManager getRemoteCommitEventManager();

    /**
     * Remote commit events.
     */
    public void setRemoteCommitEventManager(RemoteCommitEventManager mgr);

    /**
     * The {@link Transport} to use.
     */
    public String getPersistenceManagerServer();

    /**
     * The {@link Transport} to use.
     */
    public void setPersistenceManagerServer(String server);

    /**
     * The {@link Transport} to use.
     */
    public Transport getPersistenceManagerServerInstance();

    /**
     * The {@link Transport} to use.
     */
    public void setPersistenceManagerServer(Transport server);

    /**
     * The {@link StreamDecorator}s to use.
     */
    public StreamDecorator[] getStreamDecorators();

    /**
     * The {@link StreamDecorator}s to use.
     */
    public void setStreamDecorators(StreamDecorator[] decs);

    /**
     * The JMX management configuration.
     */
    public String getManagementConfiguration();

    /**
     * The JMX management configuration.
     */
    public void setManagementConfiguration(String config);

    /**
     * The MBeanServer instance.
     */
    public MBeanServer getMBeanServer();

    /**
     * The {@link KodoTimeWatchManager} to use.
     */
    public KodoTimeWatchManager getTimeWatchManager();

    /**
     * Kodo profiling agent.
     */
    public KodoProfilingAgent getProfilingAgentInstance();

    /**
     * The {@link ExecutionContextNameProvider} to use.
     */
    public ExecutionContextNameProvider
        getExecutionContextNameProviderInstance();

    /**
     * A comma-separated list of log channels to use. You may use
     * the {@link JDOConfiguration#LOG_DATACACHE}-style constants to
     * specify the channels.
     */
    public void setLog(String log);

    /**
     * A comma-separated list of log channels to use. You may use
     * the {@link JDOConfiguration#LOG_DATACACHE}-style constants to
     * specify the channels.
     */
    public String getLog();

    /**
     * The {@link MetaDataLoader} class to use.
     */
    public void setMetaDataLoader(String loader);

    /**
     * The {@link MetaDataLoader} class to use.
     */
    public String getMetaDataLoader();

    /**
     * A new metadata loader.
     */
    public MetaDataLoader newMetaDataLoader();

    /**
     * A new metadata generator.
     */
    public JDOMetaDataGenerator newMetaDataGenerator();

    /**
     * The Kodo compatibility flags.
     */
    public KodoCompatibility getCompatibilityInstance();

    /**
     * The Kodo compatibility flags.
     */
    public String getCompatibility();

    /**
     * The Kodo compatibility flags.
     */
    public void setCompatibility(String comp);
}
