/*
 * Declares the configuration properties of the persistence runtime as typed value objects and
 * turns the plugin-style ones into live components on demand. The constructor registers each value
 * with the superclass and gives plugin values their alias tables, defaults and class names. It
 * loads defaults only as its last step. Getters and setters on strings or primitives delegate to
 * those value objects, and most setters first assert that the configuration is not frozen. The
 * *Instance getters create a component once, lock on the matching value object while doing so, and
 * return an explicitly set instance instead of instantiating one. close releases the cached
 * managers, transport and connection factories, then the management configuration, then the
 * superclass.
 */
package kodo.conf;

import com.belridex.conf.BooleanValue;
import com.belridex.conf.ConfigurationImpl;
import com.belridex.conf.Configurations;
import com.belridex.conf.IntValue;
import com.belridex.conf.PluginListValue;
import com.belridex.conf.PluginValue;
import com.belridex.conf.StringListValue;
import com.belridex.conf.StringValue;
import com.belridex.license.Capabilities;
import com.belridex.license.License;
import com.belridex.log.Log;
import com.belridex.log.LogFactory;
import com.belridex.manage.jmx.MBeanHelper;
import com.belridex.manage.jmx.MBeanProvider;
import com.belridex.profile.ExecutionContextNameProvider;
import com.belridex.remote.StreamDecorator;
import com.belridex.remote.Transport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.management.DynamicMBean;
import javax.management.MBeanServer;

import kodo.datacache.DataCache;
import kodo.datacache.DataCacheManager;
import kodo.datacache.QueryCache;
import kodo.ee.ManagedRuntime;
import kodo.event.OrphanedKeyAction;
import kodo.event.RemoteCommitEventManager;
import kodo.event.RemoteCommitProvider;
import kodo.manage.KodoTimeWatchManager;
import kodo.manage.ManagementConfiguration;
import kodo.meta.JDOMetaDataGenerator;
import kodo.meta.JDOMetaDataRepository;
import kodo.meta.JDOMetaDataRepositoryImpl;
import kodo.meta.MetaDataLoader;
import kodo.meta.QueryMetaDataRepository;
import kodo.profile.KodoProfilingAgent;
import kodo.query.AggregateListener;
import kodo.query.FilterListener;
import kodo.runtime.InverseManager;
import kodo.runtime.KodoHelper;
import kodo.runtime.LockManager;
import kodo.runtime.PersistenceManagerImpl;
import kodo.runtime.SavepointManager;
import kodo.util.CacheMap;
import kodo.util.ClassResolver;
import kodo.util.FatalUserException;
import kodo.util.ProxyManager;

import serp.util.Localizer;

/**
 * Implementation of the {@link JDOConfiguration} interface.
 */
public class JDOConfigurationImpl
    extends ConfigurationImpl
    implements JDOConfiguration
{
    /**
     * Resolves the message keys used below (license warnings, cache errors, the data-source and
     * JMX messages) from this package's resources.
     */
    private static final Localizer _loc = Localizer.forPackage
        (JDOConfigurationImpl.class);

    /**
     * Connection factories found by name through lookupDataSource and cached, or assigned directly
     * by the setters; close passes both to KodoHelper.close.
     */
    protected Object connectionFactory = null;
    protected Object connectionFactory2 = null;

    /**
     * The fields from here down to compatibility hold components that are created lazily by the
     * getters below or supplied through setters; a non-null field makes the matching getter return
     * it without instantiating anything.
     */
    protected ProxyManager proxyManager = null;

    protected FilterListener[] filterListeners = null;
    protected AggregateListener[] aggregateListeners = null;

    /**
     * Repositories created on first request by getters that synchronize on this object rather than
     * on a value object.
     */
    protected JDOMetaDataRepository metaRepos = null;
    protected QueryMetaDataRepository queryRepos = null;

    protected ClassResolver classResolver = null;
    /**
     * Built once by getLicense from licenseKey, under a lock on licenseKey.
     */
    protected License license = null;

    protected ManagedRuntime managedRuntime = null;

    /**
     * Set directly or created on first request; close passes both remoteEventManager and pmServer
     * to KodoHelper.close.
     */
    protected RemoteCommitEventManager remoteEventManager = null;
    protected Transport pmServer = null;
    protected StreamDecorator[] streamDecs = null;

    protected KodoTimeWatchManager timeWatchManager = null;
    /**
     * Kept only once the management configuration supplies a server and the capability check
     * passes; see getMBeanServer.
     */
    protected MBeanServer mbeanServer = null;
    protected DataCacheManager dataCacheManager = null;
    /**
     * Cached result of getDataCacheInstances: an empty array when no cache instance exists,
     * otherwise the non-null instances in configuration order.
     */
    protected DataCache[] dataCaches = null;
    /**
     * Either a CacheMap or a synchronized wrapper around another Map; stays null while the license
     * lacks capability 4 or the plugin yields no map.
     */
    protected Map queryCompilationCache = null;
    protected KodoProfilingAgent profilingAgent = null;
    protected ManagementConfiguration managementConfig = null;
    protected OrphanedKeyAction orphanedKeyAction = null;
    protected SavepointManager savepointManager = null;
    protected KodoCompatibility compatibility = null;

    /**
     * Typed property holders, each registered with the superclass in the constructor under its
     * property name; the string and primitive getters and setters delegate to them, so they are
     * created once and never replaced.
     */
    protected final StringValue licenseKey;
    protected final PluginValue classResolverPlugin;
    protected final PluginValue pmPlugin;
    protected final PluginListValue dataCachePlugins;
    protected final IntValue dataCacheTimeout;
    protected final PluginValue queryCachePlugin;
    protected final PluginValue queryCompilationCachePlugin;
    protected final BooleanValue dynamicDataStructs;
    protected final PluginValue remoteProviderPlugin;
    protected final TransportValue pmServerPlugin;
    protected final PluginValue managedRuntimePlugin;
    protected final BooleanValue transactionMode;
    protected final IntValue connectionRetainMode;
    protected final IntValue objectLookupMode;
    protected final IntValue eagerFetchMode;
    protected final IntValue subclassFetchMode;
    protected final IntValue fetchBatchSize;
    protected final StringListValue fetchGroups;
    protected final IntValue flushBeforeQueries;
    protected final IntValue lockTimeout;
    protected final IntValue readLockLevel;
    protected final IntValue writeLockLevel;
    protected final BooleanValue restoreMutableValues;
    protected final BooleanValue retainValuesInOptimistic;
    protected final BooleanValue copyObjectIds;
    protected final PluginListValue filterListenerPlugins;
    protected final PluginListValue aggregateListenerPlugins;
    protected final StringListValue persistentClasses;
    protected final BooleanValue retryClassRegistration;
    protected final PluginValue proxyManagerPlugin;

    protected final StringValue connectionProperties;
    protected final StringValue connectionFactoryProperties;
    protected final StringValue connection2UserName;
    protected final StringValue connection2Password;
    protected final StringValue connection2URL;
    protected final StringValue connection2DriverName;
    protected final StringValue connection2Properties;
    protected final StringValue connectionFactory2Properties;

    protected final PluginValue pmFactoryPlugin;
    protected final BooleanValue optimistic;
    protected final BooleanValue retainValues;
    protected final BooleanValue restoreValues;
    protected final BooleanValue ignoreCache;
    protected final BooleanValue nontransactionalRead;
    protected final BooleanValue nontransactionalWrite;
    protected final BooleanValue multithreaded;
    protected final StringValue connectionUserName;
    protected final StringValue connectionPassword;
    protected final StringValue connectionURL;
    protected final StringValue connectionDriverName;
    protected final StringValue connectionFactoryName;
    protected final StringValue connectionFactory2Name;

    protected final PluginValue managementConfigPlugin;
    protected final PluginValue lockManagerPlugin;
    protected final PluginValue savepointManagerPlugin;
    protected final PluginValue inverseManagerPlugin;
    protected final PluginValue orphanedKeyPlugin;
    protected final PluginValue logFactoryPlugin;
    protected final PluginValue metaDataLoaderPlugin;
    protected final BooleanValue transmitAddObjectIds;
    protected final PluginValue compatibilityPlugin;

    /**
     * Plugin for the default data cache. The plugin list that {@link #dataCachePlugins}
     * stores is not a map, so we have to traverse all its members looking for the
     * default cache by name.
     */
    private PluginValue defDataCachePlugin = null;

    /**
     * Option names this runtime reports as supported; the constructor adds 22 of them, and
     * supportedOptions hands the set out as is.
     */
    private Collection supportedOptions = new HashSet(33);

    /**
     * Constructor; loads property defaults.
     */
    public JDOConfigurationImpl() {
        // Delegates with true, so the defaults are loaded once every value has been registered.
        this(true);
    }

    /**
     * Constructor.
     *
     * @param loadDefaults whether to load the default property values;
     * when extending this class, set this parameter to <code>false</code>
     * and use the method <code>loadDefaults</code> to initialize the
     * new values added by your subclass
     */
    public JDOConfigurationImpl(boolean loadDefaults) {
        // The superclass receives false, and loadDefaults runs at the end of this constructor
        // instead, after the values below are registered, which is the same pattern the
        // constructor's documentation gives for subclasses.
        super(false);

        licenseKey = addString("kodo.LicenseKey");
        classResolverPlugin = addPlugin("kodo.ClassResolver");
        // Alias arrays are flat pairs of alias and class name (or literal value);
        // setDefault(aliases[0]) makes the first alias the default and setClassName(aliases[1])
        // sets its class, so the value already holds its default. Here "spec" pairs with
        // kodo.util.SpecClassResolver.
        String[] aliases = new String[] { "spec",
            "kodo.util.SpecClassResolver" };
        classResolverPlugin.setAliases(aliases);
        classResolverPlugin.setDefault(aliases[0]);
        classResolverPlugin.setClassName(aliases[1]);

        // Same pairing: "default" resolves to PersistenceManagerImpl, which
        // newPersistenceManagerImplInstance instantiates on each call.
        pmPlugin = addPlugin("kodo.PersistenceManagerImpl");
        aliases = new String[] { "default",
            "kodo.runtime.PersistenceManagerImpl" };
        pmPlugin.setAliases(aliases);
        pmPlugin.setDefault(aliases[0]);
        pmPlugin.setClassName(aliases[1]);

        // The data cache is a plugin list, so several caches may be configured at once. Its
        // default alias "false" maps to a null class name, and unlike the single plugins no class
        // name is set here.
        dataCachePlugins = addPluginList("kodo.DataCache");
        aliases = new String[] {
            "false", null,
            "true", "kodo.datacache.DataCacheImpl",
            "tangosol", "kodo.datacache.TangosolCache",
            "gemfire", "kodo.datacache.GemFireDataCache",
        };
        dataCachePlugins.setAliases(aliases);
        dataCachePlugins.setDefault(aliases[0]);

        // Integer values set the default string and the current value to the same number, here -1,
        // so getDataCacheTimeout reports -1 even before loadDefaults runs.
        dataCacheTimeout = addInt("kodo.DataCacheTimeout");
        dataCacheTimeout.setDefault("-1");
        dataCacheTimeout.set(-1);

        // Unlike the data cache, "true" comes first here, so the query cache defaults to
        // kodo.datacache.QueryCacheImpl; "false" maps to a null class name.
        queryCachePlugin = addPlugin("kodo.QueryCache");
        aliases = new String[] {
            "true", "kodo.datacache.QueryCacheImpl",
            "tangosol", "kodo.datacache.TangosolQueryCache",
            "gemfire", "kodo.datacache.GemFireQueryCache",
            "false", null,
        };
        queryCachePlugin.setAliases(aliases);
        queryCachePlugin.setDefault(aliases[0]);
        queryCachePlugin.setClassName(aliases[1]);

        // "true" selects CacheMap and "all" a plain HashMap; getQueryCompilationCacheInstance
        // wraps the HashMap with Collections.synchronizedMap because it is not a CacheMap.
        queryCompilationCachePlugin = addPlugin("kodo.QueryCompilationCache");
        aliases = new String[] {
            "true", "kodo.util.CacheMap",
            "all", "java.util.HashMap",
            "false", null,
        };
        queryCompilationCachePlugin.setAliases(aliases);
        queryCompilationCachePlugin.setDefault(aliases[0]);
        queryCompilationCachePlugin.setClassName(aliases[1]);

        dynamicDataStructs = addBoolean("kodo.DynamicDataStructs");
        dynamicDataStructs.setDefault("false");
        dynamicDataStructs.set(false);

        // Defaults to "none", which maps to NoLockManager; "sjvm" selects the single-JVM exclusive
        // lock manager.
        lockManagerPlugin = addPlugin("kodo.LockManager");
        aliases = new String[] {
            "none", "kodo.runtime.NoLockManager",
            "sjvm", "kodo.runtime.SingleJVMExclusiveLockManager"
        };
        lockManagerPlugin.setAliases(aliases);
        lockManagerPlugin.setDefault(aliases[0]);
        lockManagerPlugin.setClassName(aliases[1]);

        // Only one alias exists, so "in-mem" is both the default and the class name.
        savepointManagerPlugin = addPlugin("kodo.SavepointManager");
        aliases = new String[] {
            "in-mem", "kodo.runtime.InMemorySavepointManager"
        };
        savepointManagerPlugin.setAliases(aliases);
        savepointManagerPlugin.setDefault(aliases[0]);
        savepointManagerPlugin.setClassName(aliases[1]);

        // Defaults to "false", a null class name; "true" selects kodo.runtime.InverseManager.
        inverseManagerPlugin = addPlugin("kodo.InverseManager");
        aliases = new String[] {
            "false", null,
            "true", "kodo.runtime.InverseManager",
        };
        inverseManagerPlugin.setAliases(aliases);
        inverseManagerPlugin.setDefault(aliases[0]);
        inverseManagerPlugin.setClassName(aliases[1]);

        // Defaults to "log"; "exception" and "none" select the other two actions.
        orphanedKeyPlugin = addPlugin("kodo.OrphanedKeyAction");
        aliases = new String[] {
            "log", "kodo.event.LogOrphanedKeyAction",
            "exception", "kodo.event.ExceptionOrphanedKeyAction",
            "none", "kodo.event.NoOrphanedKeyAction"
        };
        orphanedKeyPlugin.setAliases(aliases);
        orphanedKeyPlugin.setDefault(aliases[0]);
        orphanedKeyPlugin.setClassName(aliases[1]);

        // Only aliases are set here, with no default and no class name, so this property has no
        // value until one is configured.
        remoteProviderPlugin = addPlugin("kodo.RemoteCommitProvider");
        aliases = new String[]{
            "sjvm", "kodo.event.SingleJVMRemoteCommitProvider",
            "jms", "kodo.event.JMSRemoteCommitProvider",
            "tcp", "kodo.event.TCPRemoteCommitProvider",
            "pooledtcp", "kodo.event.PooledTCPRemoteCommitProvider",
        };
        remoteProviderPlugin.setAliases(aliases);

        transmitAddObjectIds = addBoolean
            ("kodo.RemoteCommitTransmitAddObjectIds");
        transmitAddObjectIds.setDefault("false");
        transmitAddObjectIds.set(false);

        // TransportValue is constructed directly and then registered with addValue, because it is
        // a specialized value rather than one the add* helpers create; it builds both the
        // transport and the stream decorators.
        pmServerPlugin = new TransportValue("kodo.PersistenceManagerServer");
        addValue(pmServerPlugin);

        // Defaults to "auto", the automatic managed-runtime class; "jndi" and "invocation" select
        // the others.
        managedRuntimePlugin = addPlugin("kodo.ManagedRuntime");
        aliases = new String[] {
            "auto", "kodo.ee.AutomaticManagedRuntime",
            "jndi", "kodo.ee.JNDIManagedRuntime",
            "invocation", "kodo.ee.InvocationManagedRuntime",
        };
        managedRuntimePlugin.setAliases(aliases);
        managedRuntimePlugin.setDefault(aliases[0]);
        managedRuntimePlugin.setClassName(aliases[1]);

        // FetchModeValue is registered the same way as the transport value; setDefault takes a
        // FetchModeValue constant while set stores the integer 2 directly.
        eagerFetchMode = new FetchModeValue("kodo.EagerFetchMode");
        eagerFetchMode.setDefault(FetchModeValue.EAGER_PARALLEL);
        eagerFetchMode.set(2);
        addValue(eagerFetchMode);

        subclassFetchMode = new FetchModeValue("kodo.SubclassFetchMode");
        subclassFetchMode.setDefault(FetchModeValue.EAGER_JOIN);
        subclassFetchMode.set(1);
        addValue(subclassFetchMode);

        // Batch size -1 is both the default and the initial value.
        fetchBatchSize = addInt("kodo.FetchBatchSize");
        fetchBatchSize.setDefault("-1");
        fetchBatchSize.set(-1);

        // No default; getFetchGroupsList returns the parsed array form and getFetchGroups the
        // string form.
        fetchGroups = addStringList("kodo.FetchGroups");

        // The aliases map strings to integers: "with-connection" to 2, "true" to 0 and "false" to
        // 1. The default is "with-connection", and set(2) makes the current value match it, so
        // getFlushBeforeQueriesConstant returns 2 before any property is applied.
        flushBeforeQueries = addInt("kodo.FlushBeforeQueries");
        aliases = new String[] {
            "with-connection", String.valueOf(2),
            "true", String.valueOf(0),
            "false", String.valueOf(1),
        };
        flushBeforeQueries.setAliases(aliases);
        flushBeforeQueries.setDefault(aliases[0]);
        flushBeforeQueries.set(2);

        // Lock timeout: -1 is both the default and the initial value.
        lockTimeout = addInt("kodo.LockTimeout");
        lockTimeout.setDefault("-1");
        lockTimeout.set(-1);

        readLockLevel = addInt("kodo.ReadLockLevel");
        // The lock levels are ordered none 0, read 10, write 20. Reads default to "read" (10) and
        // writes default to "write" (20), the alias at index [2].
        aliases = new String[] {
            "read", String.valueOf(LockManager.LOCK_READ),
            "write", String.valueOf(LockManager.LOCK_WRITE),
            "none", String.valueOf(LockManager.LOCK_NONE),
        };
        readLockLevel.setAliases(aliases);
        readLockLevel.setDefault(aliases[0]);
        // Setting LOCK_READ keeps the current value in step with the "read" default before
        // defaults are loaded.
        readLockLevel.set(LockManager.LOCK_READ);

        writeLockLevel = addInt("kodo.WriteLockLevel");
        aliases = new String[] {
            "read", String.valueOf(LockManager.LOCK_READ),
            "write", String.valueOf(LockManager.LOCK_WRITE),
            "none", String.valueOf(LockManager.LOCK_NONE),
        };
        writeLockLevel.setAliases(aliases);
        writeLockLevel.setDefault(aliases[2]);
        // Keeps the current value in step with the default alias chosen above.
        writeLockLevel.set(LockManager.LOCK_WRITE);

        restoreMutableValues = addBoolean("kodo.RestoreMutableValues");
        // no default

        retainValuesInOptimistic =
            addBoolean("kodo.RetainValuesInOptimistic");
        // Defaults to true and is set to true now as well.
        retainValuesInOptimistic.setDefault("true");
        retainValuesInOptimistic.set(true);

        copyObjectIds = addBoolean("kodo.CopyObjectIds");
        // no default

        transactionMode = addBoolean("kodo.TransactionMode");
        // "local" maps to "false" and "managed" to "true", so isTransactionModeManaged reads the
        // boolean these aliases resolve to; the default is "local".
        aliases = new String[]{
            "local", String.valueOf(false),
            "managed", String.valueOf(true),
        };
        transactionMode.setAliases(aliases);
        transactionMode.setDefault(aliases[0]);
        //no call to set()

        connectionRetainMode = addInt("kodo.ConnectionRetainMode");
        // "on-demand" maps to 0, "transaction" to 1 and "persistence-manager" to 2; the value
        // starts at on-demand, 0.
        aliases = new String[] {
            "on-demand", String.valueOf(0),
            "transaction", String.valueOf(1),
            "persistence-manager", String.valueOf(2),
        };
        connectionRetainMode.setAliases(aliases);
        connectionRetainMode.setDefault(aliases[0]);
        connectionRetainMode.set(0);

        objectLookupMode = addInt("kodo.ObjectLookupMode");
        // "check" maps to 0 and "hollow" to 1; the value starts at check.
        aliases = new String[] {
            "check", String.valueOf(0),
            "hollow", String.valueOf(1)
        };
        objectLookupMode.setAliases(aliases);
        objectLookupMode.setDefault(aliases[0]);
        objectLookupMode.set(0);

        // Listener lists have no aliases or defaults; getFilterListenerInstances and
        // getAggregateListenerInstances build and cache their instances.
        filterListenerPlugins = addPluginList("kodo.FilterListeners");
        aggregateListenerPlugins = addPluginList("kodo.AggregateListeners");

        persistentClasses = addStringList("kodo.PersistentClasses");
        // no default

        retryClassRegistration = addBoolean("kodo.RetryClassRegistration");
        // no default

        proxyManagerPlugin = addPlugin("kodo.ProxyManager");
        // A single alias, "default", names the standard proxy manager implementation.
        aliases = new String[] {
            "default", "kodo.util.ProxyManagerImpl",
        };
        proxyManagerPlugin.setAliases(aliases);
        proxyManagerPlugin.setDefault(aliases[0]);
        proxyManagerPlugin.setClassName(aliases[1]);

        // Plain string properties for the primary and secondary connections, with no defaults.
        connectionProperties = addString("kodo.ConnectionProperties");
        connectionFactoryProperties = addString("kodo.ConnectionFactoryProperties");
        connection2UserName = addString("kodo.Connection2UserName");
        connection2Password = addString("kodo.Connection2Password");
        connection2URL = addString("kodo.Connection2URL");
        connection2DriverName = addString("kodo.Connection2DriverName");
        connection2Properties = addString("kodo.Connection2Properties");
        connectionFactory2Properties = addString("kodo.ConnectionFactory2Properties");

        // The factory class name has no aliases and no default here.
        pmFactoryPlugin = addPlugin("javax.jdo.PersistenceManagerFactoryClass");

        // The JDO options Optimistic, RetainValues, RestoreValues, IgnoreCache and
        // NontransactionalRead each default to true and are set to true at once.
        optimistic = addBoolean("javax.jdo.option.Optimistic");
        optimistic.setDefault("true");
        optimistic.set(true);

        retainValues = addBoolean("javax.jdo.option.RetainValues");
        retainValues.setDefault("true");
        retainValues.set(true);

        restoreValues = addBoolean("javax.jdo.option.RestoreValues");
        restoreValues.setDefault("true");
        restoreValues.set(true);

        ignoreCache = addBoolean("javax.jdo.option.IgnoreCache");
        ignoreCache.setDefault("true");
        ignoreCache.set(true);

        nontransactionalRead = addBoolean("javax.jdo.option.NontransactionalRead");
        nontransactionalRead.setDefault("true");
        nontransactionalRead.set(true);

        nontransactionalWrite = addBoolean("javax.jdo.option.NontransactionalWrite");
        // no default

        multithreaded = addBoolean("javax.jdo.option.Multithreaded");
        // no default

        connectionUserName = addString("javax.jdo.option.ConnectionUserName");
        connectionPassword = addString("javax.jdo.option.ConnectionPassword");
        connectionURL = addString("javax.jdo.option.ConnectionURL");
        connectionDriverName = addString("javax.jdo.option.ConnectionDriverName");
        connectionFactoryName = addString("javax.jdo.option.ConnectionFactoryName");
        connectionFactory2Name = addString("javax.jdo.option.ConnectionFactory2Name");

        // Defaults to "none". The other aliases select other ManagementConfiguration classes, and
        // getMBeanServer, getProfilingAgentInstance, getExecutionContextNameProviderInstance and
        // close go through whichever one is chosen.
        managementConfigPlugin = addPlugin("kodo.ManagementConfiguration");
        aliases = new String[] {
            "none", "kodo.manage.ManagementConfigurationNone",
            "profiling-gui", "kodo.manage.ManagementConfigurationProfilingGUI",
            "profiling-export", "kodo.manage.ManagementConfigurationProfilingExport",
            "profiling", "kodo.manage.ManagementConfigurationProfilingLocal",
            "mgmt", "kodo.manage.ManagementConfigurationManagement",
            "mgmt-prof",
                "kodo.manage.ManagementConfigurationManagementProfiling",
            "mgmt-export",
                "kodo.manage.ManagementConfigurationManagementExport",
            "mx4j1-remote-mgmt",
                "kodo.manage.ManagementConfigurationManagementMX4J1Remote",
            "mx4j1-remote-mgmt-prof",
                "kodo.manage.ManagementConfigurationManagementMX4J1RemoteProfiling",
            "mx4j1-remote-mgmt-export",
                "kodo.manage.ManagementConfigurationManagementMX4J1RemoteExport",
            "jmx2-remote-mgmt",
                "kodo.manage.ManagementConfigurationManagementJMX2Remote",
            "jmx2-remote-mgmt-prof",
                "kodo.manage.ManagementConfigurationManagementJMX2RemoteProfiling",
            "jmx2-remote-mgmt-export",
                "kodo.manage.ManagementConfigurationManagementJMX2RemoteExport",
            "local-mgmt",
                "kodo.manage.ManagementConfigurationManagementLocal",
            "local-mgmt-prof",
                "kodo.manage.ManagementConfigurationManagementLocalProfiling",
            "local-mgmt-export",
                "kodo.manage.ManagementConfigurationManagementLocalExport",
            "wl81-mgmt",
                "kodo.manage.ManagementConfigurationManagementWL81",
            "wl81-mgmt-prof",
                "kodo.manage.ManagementConfigurationManagementWL81Profiling",
            "wl81-mgmt-export",
                "kodo.manage.ManagementConfigurationManagementWL81Export",
        };
        managementConfigPlugin.setAliases(aliases);
        managementConfigPlugin.setDefault(aliases[0]);
        managementConfigPlugin.setClassName(aliases[1]);

        logFactoryPlugin = addPlugin("kodo.Log");
        // Several aliases share a class: "kodo" and "true" map to the same LogFactoryImpl, and
        // "none" and "false" to the same no-op factory. The default is "kodo".
        aliases = new String[] {
            "kodo", "com.belridex.log.LogFactoryImpl",
            "true", "com.belridex.log.LogFactoryImpl",
            "commons", "com.belridex.log.CommonsLogFactory",
            "log4j", "com.belridex.log.Log4JLogFactory",
            "none", "com.belridex.log.NoOpLogFactory",
            "false", "com.belridex.log.NoOpLogFactory",
        };
        logFactoryPlugin.setAliases(aliases);
        logFactoryPlugin.setDefault(aliases[0]);
        logFactoryPlugin.setClassName(aliases[1]);

        // The only alias, "jdo", names the JDO metadata parser and is also the default.
        metaDataLoaderPlugin = addPlugin("kodo.MetaDataLoader");
        aliases = new String[] {
            "jdo", "kodo.meta.JDOMetaDataParser",
        };
        metaDataLoaderPlugin.setAliases(aliases);
        metaDataLoaderPlugin.setDefault(aliases[0]);
        metaDataLoaderPlugin.setClassName(aliases[1]);

        compatibilityPlugin = addPlugin("kodo.Compatibility");
        // The class name is taken from KodoCompatibilityImpl.class, so it always names that class
        // exactly.
        aliases = new String[] {
            "true", KodoCompatibilityImpl.class.getName(),
        };
        compatibilityPlugin.setAliases(aliases);
        compatibilityPlugin.setDefault(aliases[0]);
        compatibilityPlugin.setClassName(aliases[1]);

        // supported data store options
        supportedOptions.add
            ("javax.jdo.option.NontransactionalRead");
        supportedOptions.add
            ("javax.jdo.option.Optimistic");
        supportedOptions.add
            ("javax.jdo.option.ApplicationIdentity");
        supportedOptions.add
            ("javax.jdo.option.DatastoreIdentity");
        supportedOptions.add
            ("javax.jdo.option.List");
        supportedOptions.add
            ("javax.jdo.option.Map");
        supportedOptions.add
            ("javax.jdo.option.Array");
        supportedOptions.add
            ("javax.jdo.option.NullCollection");
        supportedOptions.add
            ("kodo.option.EmbeddedRelation");
        supportedOptions.add
            ("kodo.option.IncrementalFlush");
        supportedOptions.add
            ("javax.jdo.option.TransientTransactional");
        supportedOptions.add
            ("javax.jdo.option.NontransactionalWrite");
        supportedOptions.add
            ("javax.jdo.option.RetainValues");
        supportedOptions.add
            ("javax.jdo.option.RestoreValues");
        supportedOptions.add
            ("javax.jdo.option.ArrayList");
        supportedOptions.add
            ("javax.jdo.option.HashMap");
        supportedOptions.add
            ("javax.jdo.option.Hashtable");
        supportedOptions.add
            ("javax.jdo.option.LinkedList");
        supportedOptions.add
            ("javax.jdo.option.TreeMap");
        supportedOptions.add
            ("javax.jdo.option.TreeSet");
        supportedOptions.add
            ("javax.jdo.option.Vector");

        // query language support
        supportedOptions.add
            ("javax.jdo.query.JDOQL");

        // This call comes after all the registrations above. A subclass that adds its own values
        // passes false and calls loadDefaults itself once they exist, because its values are
        // registered only after this constructor returns.
        if (loadDefaults)
            loadDefaults();
    }

    protected String getProductName() {
        return "kodo";
    }

    /**
     * Returns the set built in the constructor, not a copy, so changes made through the returned
     * collection persist.
     */
    public Collection supportedOptions() {
        return supportedOptions;
    }

    public void setLicenseKey(String key) {
        // Each guarded setter calls assertNotFrozen first, so a frozen configuration rejects the
        // change before the value is touched.
        assertNotFrozen();
        licenseKey.setString(key);
    }

    public String getLicenseKey() {
        return licenseKey.getString();
    }

    public License getLicense() {
        // Builds the license once, locking on licenseKey so that concurrent callers share one
        // License. A key changed through setLicenseKey after the first call does not replace the
        // cached license.
        synchronized (licenseKey) {
            if (license == null) {
                // The License receives the key string, the capabilities from createCapabilities
                // and JDOVersion.RELEASE_DATE.
                license = new License(licenseKey.getString(),
                    createCapabilities(), JDOVersion.RELEASE_DATE);

                try {
                    Date now = new Date();
                    // Licenses with capability 16 get a 7-day warning window; others get 30 days.
                    long warnDays = (license.hasCapabilities(16) ? 7 : 30);
                    boolean warned = false;
                    // DAY is 86,400,000 milliseconds. Day counts are truncated by integer
                    // division, so an expiration 36 hours away counts as 1 day and one 20 hours
                    // away as 0.
                    long DAY = 24 * 60 * 60 * 1000L;

                    // warn if the license or maintenance key is about to expire
                    Date exp = license.getExpiration();
                    // A license without an expiration date goes straight to the maintenance check.
                    if (exp != null) {
                        long expDays = (exp.getTime() - now.getTime()) / DAY;
                        // Only counts from 0 up to the window warn. With a 30-day window, 12 days
                        // left logs a warning with "12" and 45 days left logs nothing. An
                        // expiration passed by less than a day truncates to 0 and still warns.
                        if (expDays >= 0 && expDays <= warnDays) {
                            getConfigurationLog().warn(_loc.get
                                ("license-exp-warn", expDays + ""));
                            warned = true;
                        }
                    }

                    // The maintenance date is checked only when the license produced no warning,
                    // so at most one warning is logged when the license is built.
                    if (!warned) {
                        Date mexp = license.getMaintenanceExpiration();
                        // Maintenance uses the same window and truncation; for example,
                        // maintenance ending in 3 days under a 7-day window logs
                        // "license-maint-warn" with 3.
                        if (mexp != null) {
                            long mexpDays = (mexp.getTime() - now.getTime())
                                / DAY;
                            if (mexpDays >= 0 && mexpDays <= warnDays)
                                getConfigurationLog().warn(_loc.get
                                    ("license-maint-warn", mexpDays + ""));
                        }
                    }
                } catch (Exception e) {
                    // expiration warnings are best-effort only
                }
            }
        }
        // Read outside the lock; this file sets the field only once, inside the lock.
        return license;
    }

    /**
     * Return the capabilities of the default (evaluation) license.
     */
    protected int getEvaluationCapabilities() {
        return 520;
    }

    /**
     * Supplies the Capabilities passed to the License in getLicense; a subclass can override it to
     * supply another set.
     */
    protected Capabilities createCapabilities() {
        return new JDOCapabilities();
    }

    public void setClassResolver(String classResolver) {
        assertNotFrozen();
        classResolverPlugin.setString(classResolver);
    }

    public String getClassResolver() {
        return classResolverPlugin.getString();
    }

    /**
     * An instance set here takes precedence, because getClassResolverInstance instantiates from
     * the plugin only while the field is null.
     */
    public void setClassResolver(ClassResolver resolver) {
        assertNotFrozen();
        this.classResolver = resolver;
    }

    public ClassResolver getClassResolverInstance() {
        // Locks on the plugin value itself, as the other lazy getters do, so that building
        // different components does not contend for one lock.
        synchronized (classResolverPlugin) {
            if (classResolver == null) {
                classResolver = (ClassResolver) classResolverPlugin.
                    instantiate(ClassResolver.class, this);
            }
        }
        return classResolver;
    }

    /**
     * Set the class resolver. Convenience method for programmatic access.
     */
    public void setClassResolverInstance(ClassResolver resolver) {
        // Assigns the same field as setClassResolver(ClassResolver); getClassResolverInstance then
        // returns this resolver.
        this.classResolver = resolver;
    }

    public void setPersistenceManagerImpl(String pmClass) {
        assertNotFrozen();
        pmPlugin.setString(pmClass);
    }

    public String getPersistenceManagerImpl() {
        return pmPlugin.getString();
    }

    public PersistenceManagerImpl newPersistenceManagerImplInstance() {
        // Not cached: each call asks the plugin to instantiate again.
        return (PersistenceManagerImpl) pmPlugin.instantiate
            (PersistenceManagerImpl.class, this);
    }

    public void setDataCache(String dataCache) {
        assertNotFrozen();
        dataCachePlugins.setString(dataCache);
    }

    public String getDataCache() {
        return dataCachePlugins.getString();
    }

    public DataCache[] getDataCacheInstances() {
        // Runs the scan once under the plugin-list lock. caches, clsNames and props are parallel
        // by index, so clsNames[i] and props[i] describe caches[i]. Null entries are dropped. The
        // entry whose name is "default" has its class and properties copied into
        // defDataCachePlugin, so newDataCacheInstance can create more caches of that kind.
        synchronized (dataCachePlugins) {
            if (dataCaches == null) {
                // look for the default cache
                DataCache[] caches = (DataCache[]) dataCachePlugins.
                    instantiate(DataCache.class, this);
                String[] clsNames = dataCachePlugins.getClassNames();
                String[] props = dataCachePlugins.getProperties();
                List nonNulls = null;
                for (int i = 0; i < caches.length; i++) {
                    if (caches[i] != null) {
                        // Capacity caches.length - i is the most entries still possible from the
                        // first non-null index; for example, 3 caches with the first non-null one
                        // at index 1 give capacity 2.
                        if (nonNulls == null)
                            nonNulls = new ArrayList(caches.length - i);
                        nonNulls.add(caches[i]);
                        
                        if ("default".equals(caches[i].getName())) {
                            // A second cache named "default" is a fatal user error that reports
                            // the configured string.
                            if (defDataCachePlugin != null)
                                throw new FatalUserException(_loc.get
                                    ("multi-default-cache", getDataCache(),
                                    "default"));
                            // The copy takes the list's property name and aliases plus entry i's
                            // class name and properties, so it instantiates the same kind of cache
                            // as entry i.
                            defDataCachePlugin = new PluginValue
                                (dataCachePlugins.getProperty());
                            defDataCachePlugin.setAliases
                                (dataCachePlugins.getAliases());
                            defDataCachePlugin.setClassName(clsNames[i]);
                            defDataCachePlugin.setProperties(props[i]);
                        }
                    }
                }
                // nonNulls stays null only when no instance was non-null; an empty array is then
                // cached, so later calls return at once.
                if (nonNulls == null) {
                    // if nonNull == null, user specified no data caches
                    dataCaches = new DataCache[0];
                } else {
                    // Caches exist but none is named "default": this is fatal, and dataCaches
                    // stays null, so the next call runs the scan again.
                    if (defDataCachePlugin == null)
                        throw new FatalUserException(_loc.get
                            ("no-default-cache", getDataCache(),
                            "default"));
                    // Example: instances [A named "default", null, B named "orders"] give
                    // dataCaches [A, B] and a defDataCachePlugin built from entry 0.
                    dataCaches = (DataCache[]) nonNulls.toArray
                        (new DataCache[nonNulls.size()]);
                }
            }
        }
        return dataCaches;
    }

    /**
     * Returns null when no default cache was found, and may throw the fatal errors of
     * getDataCacheInstances; otherwise it instantiates from the default cache's plugin on each
     * call, with no caching here.
     */
    public DataCache newDataCacheInstance() {
        // populate defDataCachePlugin
        getDataCacheInstances();
        if (defDataCachePlugin == null)
            return null;
        return (DataCache) defDataCachePlugin.instantiate
            (DataCache.class, this);
    }

    public void setDataCacheTimeout(int seconds) {
        assertNotFrozen();
        dataCacheTimeout.set(seconds);
    }

    /**
     * The boxed overloads treat null as "leave unchanged" and forward any other value to the
     * primitive setter, which does the frozen check.
     */
    public void setDataCacheTimeout(Integer seconds) {
        if (seconds != null)
            setDataCacheTimeout(seconds.intValue());
    }

    public int getDataCacheTimeout() {
        return dataCacheTimeout.get();
    }

    public void setQueryCache(String queryCache) {
        assertNotFrozen();
        queryCachePlugin.setString(queryCache);
    }

    public String getQueryCache() {
        return queryCachePlugin.getString();
    }

    public QueryCache newQueryCacheInstance() {
        // Not cached; each call instantiates from the query cache plugin.
        return (QueryCache) queryCachePlugin.instantiate(QueryCache.class,
            this);
    }

    public void setQueryCompilationCache(String queryCache) {
        assertNotFrozen();
        queryCompilationCachePlugin.setString(queryCache);
    }

    public String getQueryCompilationCache() {
        return queryCompilationCachePlugin.getString();
    }

    public Map getQueryCompilationCacheInstance() {
        synchronized (queryCompilationCachePlugin) {
            if (queryCompilationCache == null) {
                // Without capability 4 the method returns null before instantiating anything, and
                // nothing is cached, so the check repeats on every call.
                if (!getLicense().hasCapabilities(4))
                    return null;

                Map m = (Map) queryCompilationCachePlugin.
                    instantiate(Map.class, this);
                // A CacheMap or a subclass of it is kept as is; any other map, such as the HashMap
                // from "all", is wrapped with Collections.synchronizedMap. A null map stays null,
                // so a later call instantiates again.
                if (m != null 
                    && !CacheMap.class.isAssignableFrom(m.getClass()))
                    m = Collections.synchronizedMap(m);
                queryCompilationCache = m;
            }
        }
        return queryCompilationCache;
    }

    public boolean getDynamicDataStructs() {
        return dynamicDataStructs.get();
    }

    public void setDynamicDataStructs(boolean dynamicDataStructs) {
        this.dynamicDataStructs.set(dynamicDataStructs);
    }

    public void setDynamicDataStructs(Boolean dynamicDataStructs) {
        if (dynamicDataStructs != null)
            setDynamicDataStructs(dynamicDataStructs.booleanValue());
    }

    public void setLockManager(String lockManager) {
        assertNotFrozen();
        lockManagerPlugin.setString(lockManager);
    }

    public String getLockManager() {
        return lockManagerPlugin.getString();
    }

    public LockManager newLockManagerInstance() {
        // Not cached: a new lock manager is requested on each call, unlike the savepoint manager
        // below.
        return (LockManager) lockManagerPlugin.instantiate(LockManager.class,
            this);
    }

    public void setSavepointManager(String savepointManager) {
        assertNotFrozen();
        savepointManagerPlugin.setString(savepointManager);
    }

    public String getSavepointManager() {
        return savepointManagerPlugin.getString();
    }

    public SavepointManager getSavepointManagerInstance() {
        // Created once under the plugin lock and shared by all later callers.
        synchronized (savepointManagerPlugin) {
            if (savepointManager == null) {
                savepointManager = (SavepointManager)
                    savepointManagerPlugin.instantiate
                    (SavepointManager.class, this);
            }
        }
        return savepointManager;
    }

    public void setInverseManager(String manager) {
        assertNotFrozen();
        inverseManagerPlugin.setString(manager);
    }

    public String getInverseManager() {
        return inverseManagerPlugin.getString();
    }

    public InverseManager newInverseManagerInstance() {
        // Not cached; each call instantiates from the inverse manager plugin.
        return (InverseManager) inverseManagerPlugin.instantiate
            (InverseManager.class, this);
    }

    public void setOrphanedKeyAction(String action) {
        assertNotFrozen();
        orphanedKeyPlugin.setString(action);
    }

    public String getOrphanedKeyAction() {
        return orphanedKeyPlugin.getString();
    }

    public OrphanedKeyAction getOrphanedKeyActionInstance() {
        // Once created, one orphaned-key action is shared by all callers.
        synchronized (orphanedKeyPlugin) {
            if (orphanedKeyAction == null)
                orphanedKeyAction = (OrphanedKeyAction) orphanedKeyPlugin.
                    instantiate(OrphanedKeyAction.class, this);
        }
        return orphanedKeyAction;
    }

    public void setRemoteCommitProvider(String remoteCommitProvider) {
        assertNotFrozen();
        remoteProviderPlugin.setString(remoteCommitProvider);
    }

    public String getRemoteCommitProvider() {
        return remoteProviderPlugin.getString();
    }

    public RemoteCommitProvider newRemoteCommitProviderInstance() {
        // Not cached. The property has no default, so what this yields depends entirely on the
        // configured string.
        return (RemoteCommitProvider) remoteProviderPlugin.instantiate
            (RemoteCommitProvider.class, this);
    }

    public void setPersistenceManagerServer(String server) {
        assertNotFrozen();
        pmServerPlugin.setString(server);
    }

    public String getPersistenceManagerServer() {
        return pmServerPlugin.getString();
    }

    public Transport getPersistenceManagerServerInstance() {
        // The transport and its stream decorators share the pmServerPlugin lock; an instance given
        // to setPersistenceManagerServer(Transport) bypasses instantiateTransport.
        synchronized (pmServerPlugin) {
            if (pmServer == null)
                pmServer = pmServerPlugin.instantiateTransport(this);
        }
        return pmServer;
    }

    public void setPersistenceManagerServer(Transport server) {
        assertNotFrozen();
        this.pmServer = server;
    }

    public StreamDecorator[] getStreamDecorators() {
        // Returns from inside the lock, and the decorators come from the same TransportValue that
        // builds the transport.
        synchronized (pmServerPlugin) {
            if (streamDecs == null)
                streamDecs = pmServerPlugin.instantiateDecorators(this);
            return streamDecs;
        }
    }

    public void setStreamDecorators(StreamDecorator[] decs) {
        assertNotFrozen();
        this.streamDecs = decs;
    }

    public void setTransactionMode(String mode) {
        assertNotFrozen();
        // The string form accepts the aliases "local" and "managed"; setTransactionModeManaged
        // writes the boolean directly.
        this.transactionMode.setString(mode);
    }

    public String getTransactionMode() {
        return transactionMode.getString();
    }

    public void setTransactionModeManaged(boolean managed) {
        assertNotFrozen();
        this.transactionMode.set(managed);
    }

    public boolean isTransactionModeManaged() {
        return transactionMode.get();
    }

    public void setManagedRuntime(String runtime) {
        assertNotFrozen();
        managedRuntimePlugin.setString(runtime);
    }

    public String getManagedRuntime() {
        return managedRuntimePlugin.getString();
    }

    public void setManagedRuntime(ManagedRuntime runtime) {
        assertNotFrozen();
        managedRuntime = runtime;
    }

    public ManagedRuntime getManagedRuntimeInstance() {
        // Returns an instance set through setManagedRuntime(ManagedRuntime) as is; otherwise it
        // instantiates the plugin once, "auto" by default.
        synchronized (managedRuntimePlugin) {
            if (managedRuntime == null) {
                managedRuntime = (ManagedRuntime) managedRuntimePlugin.
                    instantiate(ManagedRuntime.class, this);
            }
        }
        return managedRuntime;
    }

    public void setProxyManager(String proxyManager) {
        assertNotFrozen();
        proxyManagerPlugin.setString(proxyManager);
    }

    public String getProxyManager() {
        return proxyManagerPlugin.getString();
    }

    public void setProxyManager(ProxyManager proxyManager) {
        assertNotFrozen();
        this.proxyManager = proxyManager;
    }

    public ProxyManager getProxyManagerInstance() {
        // Created once from the plugin; setProxyManager(ProxyManager) supplies a replacement.
        synchronized (proxyManagerPlugin) {
            if (proxyManager == null)
                proxyManager = (ProxyManager)
                proxyManagerPlugin.instantiate(ProxyManager.class, this);
        }
        return proxyManager;
    }

    public void setConnectionProperties(String props) {
        assertNotFrozen();
        connectionProperties.setString(props);
    }

    public String getConnectionProperties() {
        return connectionProperties.getString();
    }

    public void setConnectionFactoryProperties(String props) {
        assertNotFrozen();
        connectionFactoryProperties.setString(props);
    }

    public String getConnectionFactoryProperties() {
        return connectionFactoryProperties.getString();
    }

    public void setConnection2UserName(String user) {
        assertNotFrozen();
        connection2UserName.setString(user);
    }

    public String getConnection2UserName() {
        return connection2UserName.getString();
    }

    public void setConnection2Password(String pass) {
        assertNotFrozen();
        connection2Password.setString(pass);
    }

    public String getConnection2Password() {
        return connection2Password.getString();
    }

    public void setConnection2URL(String url) {
        assertNotFrozen();
        connection2URL.setString(url);
    }

    public String getConnection2URL() {
        return connection2URL.getString();
    }

    public void setConnection2DriverName(String name) {
        assertNotFrozen();
        connection2DriverName.setString(name);
    }

    public String getConnection2DriverName() {
        return connection2DriverName.getString();
    }

    public void setConnection2Properties(String props) {
        assertNotFrozen();
        connection2Properties.setString(props);
    }

    public String getConnection2Properties() {
        return connection2Properties.getString();
    }

    public void setConnectionFactory2Properties(String props) {
        assertNotFrozen();
        connectionFactory2Properties.setString(props);
    }

    public String getConnectionFactory2Properties() {
        return connectionFactory2Properties.getString();
    }

    public void setPersistenceManagerFactoryClass(String pmFactoryClass) {
        assertNotFrozen();
        pmFactoryPlugin.setString(pmFactoryClass);
    }

    public String getPersistenceManagerFactoryClass() {
        return pmFactoryPlugin.getString();
    }

    public void setOptimistic(boolean optimistic) {
        assertNotFrozen();
        this.optimistic.set(optimistic);
    }

    public void setOptimistic(Boolean optimistic) {
        if (optimistic != null)
            setOptimistic(optimistic.booleanValue());
    }

    public boolean getOptimistic() {
        return optimistic.get();
    }

    public boolean getRemoteCommitTransmitAddObjectIds() {
        return transmitAddObjectIds.get();
    }

    public void setRemoteCommitTransmitAddObjectIds(boolean val) {
        assertNotFrozen();
        transmitAddObjectIds.set(val);
    }

    public void setRemoteCommitTransmitAddObjectIds(Boolean val) {
        if (val != null)
            setRemoteCommitTransmitAddObjectIds(val.booleanValue());
    }

    public void setRetainValues(boolean retainValues) {
        assertNotFrozen();
        this.retainValues.set(retainValues);
    }

    public void setRetainValues(Boolean retainValues) {
        if (retainValues != null)
            setRetainValues(retainValues.booleanValue());
    }

    public boolean getRetainValues() {
        return retainValues.get();
    }

    public void setRestoreValues(boolean restoreValues) {
        assertNotFrozen();
        this.restoreValues.set(restoreValues);
    }

    public void setRestoreValues(Boolean restoreValues) {
        if (restoreValues != null)
            setRestoreValues(restoreValues.booleanValue());
    }

    public boolean getRestoreValues() {
        return restoreValues.get();
    }

    public void setIgnoreCache(boolean ignoreCache) {
        assertNotFrozen();
        this.ignoreCache.set(ignoreCache);
    }

    public void setIgnoreCache(Boolean ignoreCache) {
        if (ignoreCache != null)
            setIgnoreCache(ignoreCache.booleanValue());
    }

    public boolean getIgnoreCache() {
        return ignoreCache.get();
    }

    public void setNontransactionalRead(boolean nontransactionalRead) {
        assertNotFrozen();
        this.nontransactionalRead.set(nontransactionalRead);
    }

    public void setNontransactionalRead(Boolean nontransactionalRead) {
        if (nontransactionalRead != null)
            setNontransactionalRead(nontransactionalRead.booleanValue());
    }

    public boolean getNontransactionalRead() {
        return nontransactionalRead.get();
    }

    public void setNontransactionalWrite(boolean nontransactionalWrite) {
        assertNotFrozen();
        this.nontransactionalWrite.set(nontransactionalWrite);
    }

    public void setNontransactionalWrite(Boolean nontransactionalWrite) {
        if (nontransactionalWrite != null)
            setNontransactionalWrite(nontransactionalWrite.booleanValue());
    }

    public boolean getNontransactionalWrite() {
        return nontransactionalWrite.get();
    }

    public void setMultithreaded(boolean multithreaded) {
        assertNotFrozen();
        this.multithreaded.set(multithreaded);
    }

    public void setMultithreaded(Boolean multithreaded) {
        if (multithreaded != null)
            setMultithreaded(multithreaded.booleanValue());
    }

    public boolean getMultithreaded() {
        return multithreaded.get();
    }

    public void setConnectionUserName(String connectionUserName) {
        assertNotFrozen();
        this.connectionUserName.setString(connectionUserName);
    }

    public String getConnectionUserName() {
        return connectionUserName.getString();
    }

    public void setConnectionPassword(String connectionPassword) {
        assertNotFrozen();
        this.connectionPassword.setString(connectionPassword);
    }

    public String getConnectionPassword() {
        return connectionPassword.getString();
    }

    public void setConnectionURL(String connectionURL) {
        assertNotFrozen();
        this.connectionURL.setString(connectionURL);
    }

    public String getConnectionURL() {
        return connectionURL.getString();
    }

    public void setConnectionDriverName(String connectionDriverName) {
        assertNotFrozen();
        this.connectionDriverName.setString(connectionDriverName);
    }

    public String getConnectionDriverName() {
        return connectionDriverName.getString();
    }

    public void setConnectionFactoryName(String connectionFactoryName) {
        assertNotFrozen();
        this.connectionFactoryName.setString(connectionFactoryName);
    }

    public String getConnectionFactoryName() {
        return connectionFactoryName.getString();
    }

    public void setConnectionFactory(Object factory) {
        // A factory assigned here is returned by getConnectionFactory without any name lookup and
        // is passed to KodoHelper.close by close.
        this.connectionFactory = factory;
    }

    public Object getConnectionFactory() {
        // Locks on the factory-name value. If lookupDataSource returns null, for example for a
        // blank name, nothing is cached and the lookup is retried on the next call.
        synchronized (connectionFactoryName) {
            if (connectionFactory == null)
                connectionFactory = lookupDataSource
                    (getConnectionFactoryName());
        }
        return connectionFactory;
    }

    public void setConnectionFactory2Name(String connectionFactoryName) {
        assertNotFrozen();
        this.connectionFactory2Name.setString(connectionFactoryName);
    }

    public String getConnectionFactory2Name() {
        return connectionFactory2Name.getString();
    }

    public void setConnectionFactory2(Object factory) {
        connectionFactory2 = factory;
    }

    public Object getConnectionFactory2() {
        // Same scheme for the secondary factory, under the lock of its own name value.
        synchronized (connectionFactory2Name) {
            if (connectionFactory2 == null)
                connectionFactory2 = lookupDataSource
                    (getConnectionFactory2Name());
        }
        return connectionFactory2;
    }

    private Object lookupDataSource(String name) {
        // A null, empty or whitespace-only name returns null before any license check, so an
        // unnamed factory never needs capability 4. A real name asserts capability 4 with the
        // "no-named-ds" message before Configurations.lookup resolves it.
        if (name == null || name.trim().length() == 0)
            return null;
        getLicense().assertCapabilities(4, _loc.get("no-named-ds"));
        return Configurations.lookup(name);
    }

    public void setEagerFetchMode(String eagerFetchMode) {
        assertNotFrozen();
        this.eagerFetchMode.setString(eagerFetchMode);
    }

    public String getEagerFetchMode() {
        return eagerFetchMode.getString();
    }

    /**
     * The integer overloads store a constant directly, while the String overloads pass the text to
     * the value object to parse.
     */
    public void setEagerFetchMode(int eagerFetchMode) {
        assertNotFrozen();
        this.eagerFetchMode.set(eagerFetchMode);
    }

    public int getEagerFetchModeConstant() {
        return eagerFetchMode.get();
    }

    public void setSubclassFetchMode(String subclassFetchMode) {
        assertNotFrozen();
        this.subclassFetchMode.setString(subclassFetchMode);
    }

    public String getSubclassFetchMode() {
        return subclassFetchMode.getString();
    }

    public void setSubclassFetchMode(int subclassFetchMode) {
        assertNotFrozen();
        this.subclassFetchMode.set(subclassFetchMode);
    }

    public int getSubclassFetchModeConstant() {
        return subclassFetchMode.get();
    }

    public void setFetchBatchSize(int size) {
        assertNotFrozen();
        this.fetchBatchSize.set(size);
    }

    public void setFetchBatchSize(Integer size) {
        if (size != null)
            setFetchBatchSize(size.intValue());
    }

    public int getFetchBatchSize() {
        return fetchBatchSize.get();
    }

    public void setFetchGroups(String groups) {
        assertNotFrozen();
        this.fetchGroups.setString(groups);
    }

    public String getFetchGroups() {
        return fetchGroups.getString();
    }

    public String[] getFetchGroupsList() {
        return fetchGroups.get();
    }

    /**
     * Sets the list in array form; getFetchGroupsList returns the array and getFetchGroups the
     * string form.
     */
    public void setFetchGroups(String[] groups) {
        this.fetchGroups.set(groups);
    }

    public void setFlushBeforeQueries(String flush) {
        assertNotFrozen();
        this.flushBeforeQueries.setString(flush);
    }

    public String getFlushBeforeQueries() {
        return flushBeforeQueries.getString();
    }

    /**
     * Takes the integer constant: 0, 1 or 2, matching the constructor's aliases "true", "false"
     * and "with-connection".
     */
    public void setFlushBeforeQueries(int flush) {
        assertNotFrozen();
        this.flushBeforeQueries.set(flush);
    }

    public int getFlushBeforeQueriesConstant() {
        return flushBeforeQueries.get();
    }

    public void setLockTimeout(int seconds) {
        assertNotFrozen();
        this.lockTimeout.set(seconds);
    }

    public void setLockTimeout(Integer val) {
        if (val != null)
            setLockTimeout(val.intValue());
    }

    public int getLockTimeout() {
        return lockTimeout.get();
    }

    public void setReadLockLevel(String level) {
        assertNotFrozen();
        this.readLockLevel.setString(level);
    }

    public String getReadLockLevel() {
        return readLockLevel.getString();
    }

    /**
     * Takes a LockManager level constant; the string overload accepts "read", "write" or "none".
     */
    public void setReadLockLevel(int level) {
        assertNotFrozen();
        this.readLockLevel.set(level);
    }

    public int getReadLockLevelConstant() {
        return readLockLevel.get();
    }

    public void setWriteLockLevel(String level) {
        assertNotFrozen();
        this.writeLockLevel.setString(level);
    }

    public String getWriteLockLevel() {
        return writeLockLevel.getString();
    }

    public void setWriteLockLevel(int level) {
        assertNotFrozen();
        this.writeLockLevel.set(level);
    }

    public int getWriteLockLevelConstant() {
        return writeLockLevel.get();
    }

    public boolean getRestoreMutableValues() {
        return restoreMutableValues.get();
    }

    public void setRestoreMutableValues(boolean val) {
        assertNotFrozen();
        this.restoreMutableValues.set(val);
    }

    public void setRestoreMutableValues(Boolean val) {
        if (val != null)
            setRestoreMutableValues(val.booleanValue());
    }

    public boolean getRetainValuesInOptimistic() {
        return retainValuesInOptimistic.get();
    }

    public void setRetainValuesInOptimistic(boolean val) {
        assertNotFrozen();
        this.retainValuesInOptimistic.set(val);
    }

    public void setRetainValuesInOptimistic(Boolean val) {
        if (val != null)
            setRetainValuesInOptimistic(val.booleanValue());
    }

    public boolean getCopyObjectIds() {
        return copyObjectIds.get();
    }

    public void setCopyObjectIds(boolean val) {
        assertNotFrozen();
        this.copyObjectIds.set(val);
    }

    public void setCopyObjectIds(Boolean val) {
        if (val != null)
            setCopyObjectIds(val.booleanValue());
    }

    public void setConnectionRetainMode(String mode) {
        assertNotFrozen();
        this.connectionRetainMode.setString(mode);
    }

    public String getConnectionRetainMode() {
        return connectionRetainMode.getString();
    }

    /**
     * 0 is on-demand, 1 transaction and 2 persistence-manager, per the constructor's aliases.
     */
    public void setConnectionRetainMode(int mode) {
        assertNotFrozen();
        this.connectionRetainMode.set(mode);
    }

    public int getConnectionRetainModeConstant() {
        return connectionRetainMode.get();
    }

    public void setObjectLookupMode(String mode) {
        assertNotFrozen();
        this.objectLookupMode.setString(mode);
    }

    public String getObjectLookupMode() {
        return objectLookupMode.getString();
    }

    /**
     * 0 is check and 1 hollow, per the constructor's aliases.
     */
    public void setObjectLookupMode(int mode) {
        assertNotFrozen();
        this.objectLookupMode.set(mode);
    }

    public int getObjectLookupModeConstant() {
        return objectLookupMode.get();
    }

    public void setFilterListeners(String listeners) {
        assertNotFrozen();
        filterListenerPlugins.setString(listeners);
    }

    public String getFilterListeners() {
        return filterListenerPlugins.getString();
    }

    public void setFilterListeners(FilterListener[] listeners) {
        assertNotFrozen();
        // An array set here is returned by getFilterListenerInstances instead of instantiating the
        // configured list.
        filterListeners = listeners;
    }

    public FilterListener[] getFilterListenerInstances() {
        // Built once from the plugin list under its lock; callers share the cached array.
        synchronized (filterListenerPlugins) {
            if (filterListeners == null)
                filterListeners = (FilterListener[]) filterListenerPlugins.
                    instantiate(FilterListener.class, this);
        }
        return filterListeners;
    }

    public void setAggregateListeners(String listeners) {
        assertNotFrozen();
        aggregateListenerPlugins.setString(listeners);
    }

    public String getAggregateListeners() {
        return aggregateListenerPlugins.getString();
    }

    public void setAggregateListeners(AggregateListener[] listeners) {
        assertNotFrozen();
        aggregateListeners = listeners;
    }

    public AggregateListener[] getAggregateListenerInstances() {
        // Same lazy, cached pattern as the filter listeners, with its own lock.
        synchronized (aggregateListenerPlugins) {
            if (aggregateListeners == null)
                aggregateListeners = (AggregateListener[]) 
                    aggregateListenerPlugins.
                    instantiate(AggregateListener.class, this);
        }
        return aggregateListeners;
    }

    public void setPersistentClasses(String val) {
        assertNotFrozen();
        persistentClasses.setString(val);
    }

    public String getPersistentClasses() {
        return persistentClasses.getString();
    }

    /**
     * Array form of the persistent class list; getPersistentClassesList returns it in parsed form.
     */
    public void setPersistentClasses(String[] val) {
        assertNotFrozen();
        persistentClasses.set(val);
    }

    public String[] getPersistentClassesList() {
        return persistentClasses.get();
    }

    public void setRetryClassRegistration(boolean val) {
        assertNotFrozen();
        retryClassRegistration.set(val);
    }

    public void setRetryClassRegistration(Boolean val) {
        if (val != null)
            setRetryClassRegistration(val.booleanValue());
    }

    public boolean getRetryClassRegistration() {
        return retryClassRegistration.get();
    }

    public void setMetaDataRepository(JDOMetaDataRepository rep) {
        assertNotFrozen();
        this.metaRepos = rep;
    }

    /**
     * Synchronized on this object rather than on a value object; unless one was set, the
     * repository is created with this configuration on first request.
     */
    public synchronized JDOMetaDataRepository getMetaDataRepository() {
        if (metaRepos == null)
            metaRepos = new JDOMetaDataRepositoryImpl(this);
        return metaRepos;
    }

    /**
     * Return a new meta data generator.
     */
    public JDOMetaDataGenerator newMetaDataGenerator() {
        // if on jdk 1.5, make sure to use java 5-specific features
        if (hasJava5()) {
            // The Java 5 generator is created by class name with the class loader of
            // JDOMetaDataGenerator, so this class has no compile-time reference to it. It receives
            // this configuration through setConfiguration, whereas the fallback receives it
            // through its constructor.
            Object jdk5Gen = Configurations.createInstance(
                "kodo.meta.Java5JDOMetaDataGenerator", JDOMetaDataGenerator
                .class.getClassLoader());
            JDOMetaDataGenerator gen = (JDOMetaDataGenerator) jdk5Gen;
            gen.setConfiguration(this);
            return gen;
        }

        return new JDOMetaDataGenerator(this);
    }

    /**
     * Return the plugin for the compatibility mode.
     */
    public KodoCompatibility getCompatibilityInstance() {
        // Created once under the plugin lock; the only alias, "true", maps to
        // KodoCompatibilityImpl.
        synchronized (compatibilityPlugin) {
            if (compatibility == null) {
                compatibility = (KodoCompatibility) 
                    compatibilityPlugin.instantiate(KodoCompatibility.class,
                    this);
                }
        }
        return compatibility;
    }

    public void setCompatibility(String kodoCompatibility) {
        assertNotFrozen();
        compatibilityPlugin.setString(kodoCompatibility);
    }

    public String getCompatibility() {
        return compatibilityPlugin.getString();
    }

    public void setQueryMetaDataRepository(QueryMetaDataRepository rep) {
        assertNotFrozen();
        this.queryRepos = rep;
    }

    /**
     * Like the other manager getters here, this one locks on this object, so they serialize with
     * one another but not with the plugin-locked getters.
     */
    public synchronized QueryMetaDataRepository getQueryMetaDataRepository()
    {
        if (queryRepos == null)
            queryRepos = new QueryMetaDataRepository(this);
        return queryRepos;
    }

    public void setDataCacheManager(DataCacheManager manager) {
        assertNotFrozen();
        this.dataCacheManager = manager;
    }

    /**
     * Created with this configuration on first request; close passes the field to KodoHelper.close
     * whether or not the manager was ever created.
     */
    public synchronized DataCacheManager getDataCacheManager() {
        if (dataCacheManager == null)
            dataCacheManager = new DataCacheManager(this);
        return dataCacheManager;
    }

    public void setRemoteCommitEventManager(RemoteCommitEventManager manager) {
        assertNotFrozen();
        this.remoteEventManager = manager;
    }

    /**
     * Same lazy pattern; close also passes this manager to KodoHelper.close.
     */
    public synchronized RemoteCommitEventManager getRemoteCommitEventManager()
    {
        if (remoteEventManager == null)
            remoteEventManager = new RemoteCommitEventManager(this);
        return remoteEventManager;
    }

    public void setManagementConfiguration(String conf) {
        assertNotFrozen();
        managementConfigPlugin.setString(conf);
    }

    public String getManagementConfiguration() {
        return managementConfigPlugin.getString();
    }

    /**
     * Private, so the management methods reach the configuration only through this method. It is
     * cached under the managementConfigPlugin lock, which getMBeanServer and
     * getProfilingAgentInstance already hold when they call it.
     */
    private ManagementConfiguration getManagementConfigurationInstance() {
        synchronized (managementConfigPlugin) {
            if (managementConfig == null) {
                managementConfig = (ManagementConfiguration) 
                    managementConfigPlugin.instantiate(
                    ManagementConfiguration.class, this);
            }
        }
        return managementConfig;
    }

    /**
     * Finds the MBean server through the management configuration. When that configuration
     * supplies no server, null is returned and nothing is cached, so each call asks again. Once a
     * server is found, capability 64 is asserted before the server is kept or any provider is
     * registered.
     */
    public MBeanServer getMBeanServer() {
        synchronized (managementConfigPlugin) {
            if (mbeanServer == null) {
                ManagementConfiguration mconfig =
                    getManagementConfigurationInstance();
                MBeanServer server = mconfig.getMBeanServer();
                if (server == null)
                    return null;
                // If assertCapabilities throws, mbeanServer is still null, so the next call
                // repeats the whole attempt.
                getLicense().assertCapabilities(64);
                mbeanServer = server;

                // register all mbean plugins
                LogFactory logFactory = getLogFactory();
                // Null entries are skipped; each other provider is registered with the new server,
                // the log factory and this configuration.
                MBeanProvider[] providers = mconfig.getMBeanPlugins();
                for (int i = 0; i < providers.length; i++) {
                    if (providers[i] != null)
                        MBeanHelper.register(providers[i], mbeanServer,
                            logFactory, this);
                }

                // A failure here only logs a warning on the management log. The server stays
                // cached, so initManagement is not retried.
                try {
                    mconfig.initManagement(mbeanServer);
                } catch (Exception e) {
                    getLog("com.belridex.Manage").warn(
                        _loc.get("cant-init-jmx"), e);
                }
            }
        }
        return mbeanServer;
    }

    public synchronized KodoTimeWatchManager getTimeWatchManager() {
        if (timeWatchManager == null)
            timeWatchManager = new KodoTimeWatchManager(this);
        return timeWatchManager;
    }

    public ExecutionContextNameProvider getExecutionContextNameProviderInstance()
    {
        // Not cached here; each call asks the management configuration, which is itself created
        // once.
        ManagementConfiguration mconfig =
            getManagementConfigurationInstance();
        return mconfig.getExecutionContextNameProvider();
    }

    public KodoProfilingAgent getProfilingAgentInstance() {
        // Shares the managementConfigPlugin lock with getMBeanServer; the nested getMBeanServer
        // call re-enters that lock, which Java monitors allow for the same thread.
        synchronized (managementConfigPlugin) {
            if (profilingAgent == null) {
                ManagementConfiguration mconfig =
                    getManagementConfigurationInstance();
                profilingAgent = mconfig.getProfilingAgent();
                // A null agent is not cached, so later calls ask the management configuration
                // again; a non-null agent is cached right away and passed to initProfiling before
                // it is returned.
                if (profilingAgent != null) {
                    mconfig.initProfiling(profilingAgent);

                    // register with MBean server
                    if (profilingAgent instanceof DynamicMBean) {
                        // Only agents that implement DynamicMBean are registered, under the name
                        // "profilingAgent", with whatever getMBeanServer returns, which may be
                        // null.
                        MBeanHelper.register(profilingAgent, "profilingAgent",
                            null, getMBeanServer(), getLogFactory(), this);
                    }
                }
            }
        }
        return profilingAgent;
    }

    public void setLog(String log) {
        assertNotFrozen();
        logFactoryPlugin.setString(log);
    }

    public String getLog() {
        return logFactoryPlugin.getString();
    }

    public LogFactory getLogFactory() {
        // The logFactory field is inherited from the superclass. It is filled here once from the
        // "kodo.Log" plugin, "kodo" by default, under that plugin's lock.
        synchronized (logFactoryPlugin) {
            if (logFactory == null)
                logFactory = (LogFactory) logFactoryPlugin.
                    instantiate(LogFactory.class, this);
        }
        return logFactory;
    }
    
    public void setMetaDataLoader(String loader) {
        assertNotFrozen();
        metaDataLoaderPlugin.setString(loader);
    }

    public String getMetaDataLoader() {
        return metaDataLoaderPlugin.getString();
    }

    public MetaDataLoader newMetaDataLoader() {
        // Not cached; each call instantiates a loader from the plugin.
        return (MetaDataLoader) metaDataLoaderPlugin.
            instantiate(MetaDataLoader.class, this);
    }

    public void close() {
        // Closes in this order: data cache manager, remote event manager, transport, both
        // connection factories, then the management configuration's management and profiling, and
        // the superclass last. The fields are passed as they stand, so components never created
        // are passed as null, while the management configuration is instantiated here if it did
        // not yet exist.
        KodoHelper.close(dataCacheManager);
        KodoHelper.close(remoteEventManager);
        KodoHelper.close(pmServer);
        KodoHelper.close(connectionFactory);
        KodoHelper.close(connectionFactory2);
        ManagementConfiguration mconfig =
            getManagementConfigurationInstance();
        mconfig.closeManagement();
        mconfig.closeProfiling();
        super.close();
    }

    /**
     * Returns true for names in reserved namespaces, and the prefix checks lowercase the name
     * first. Examples: "javax.jdo.option.Foo" gives true; "kodo.Foo" gives true because no dot
     * follows index 5; "kodo.foo.Bar" gives false because a dot sits at index 8; "kodo." alone
     * gives false because its length is not over 5; "my.Prop" gives false.
     */
    protected boolean isInvalidProperty(String propName) {
        // any "javax.jdo.*" property that is undeclared is illegal
        if (propName.toLowerCase().startsWith("javax.jdo"))
            return true;

        // any "kodo.*" property with no further dots is illegal
        if (propName.toLowerCase().startsWith("kodo.")
            && propName.length() > 5
            && propName.indexOf('.', 5) == -1)
            return true;

        return false;
    }

    public Log getConfigurationLog() {
        // Configuration messages, including the license expiration warnings from getLicense, go to
        // the "kodo.Runtime" log.
        return getLog("kodo.Runtime");
    }

    public RuntimeException getConfigurationException(String msg, 
        Throwable nested) {
        // Never returns normally: it throws a FatalUserException that carries nested when nested
        // is not null. A caller written as "throw getConfigurationException(...)" therefore throws
        // that exception.
        if (nested != null)
            throw new FatalUserException(msg, nested);
        throw new FatalUserException(msg);
    }
}
