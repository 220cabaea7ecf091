package kodo.datacache;

import com.belridex.manage.jmx.MBeanHelper;
import com.belridex.manage.jmx.MultiMBean;
import com.belridex.util.Closeable;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kodo.conf.JDOConfiguration;
import kodo.event.RemoteCommitListener;

import serp.util.Localizer;

/**
 * Internal use only. Wrapper for an instance of each of the plugins.
 */
public class DataCacheManager implements Closeable {

    private static final Localizer s_loc = Localizer.forPackage(DataCacheManager.dataCacheManagerClass == null
            ? (DataCacheManager.dataCacheManagerClass = classForName("kodo.datacache.DataCacheManager"))
            : DataCacheManager.dataCacheManagerClass);

    private final JDOConfiguration _conf;
    private Map _caches = null;
    private QueryCache _queryCache = null;
    private DataCachePCDataGenerator _pcGenerator = null;
    private DataCacheScheduler _scheduler = null;

    /** Constructs a new cache manager, instantiating and preconfiguring
     *  the various plugins.
     * @param conf used to configure this DataCacheManager 
      **/

    public DataCacheManager(JDOConfiguration conf) {
        _conf = conf;

        DataCache[] caches = _conf.getDataCacheInstances();
        // With no configured caches the manager stays empty: _caches stays null, caching reports
        // disabled, and no scheduler or query cache is created.
        if ((caches == null) || (caches.length == 0)) {
            return;
        }

        // ensure that the data caching license feature is available
        _conf.getLicense().assertCapabilities(16448);

        if (_conf.getDynamicDataStructs()) {
            _pcGenerator = new DataCachePCDataGenerator(conf);
        }

        // The scheduler must exist before process() runs below, or eviction schedules would not be
        // registered.
        _scheduler = new DataCacheScheduler(conf);

        _caches = new HashMap();
        for (int i = 0; i < caches.length; i++) {
            // Caches are keyed by name; a later cache with the same name replaces the earlier one
            // in the map.
            _caches.put(caches[i].getName(), process(caches[i]));
        }

        // query cache
        _queryCache = _conf.newQueryCacheInstance();
        if (_queryCache != null) {
            if (_queryCache instanceof RemoteCommitListener) {
                _conf.getRemoteCommitEventManager().
                        registerListener((RemoteCommitListener) _queryCache);
            }

            if (_queryCache instanceof QueryCacheImpl) {
                registerQueryCacheImplMBean((QueryCacheImpl) _queryCache);
            }
        }
    }

    /**
     * Whether caching is enabled or not for this runtime.
     */
    public boolean isCachingEnabled() {
        return (_caches != null);
    }

    /**
     * Return the default data cache.
     *
     */
    public DataCache getDataCache() {
        return getDataCache(null, true);
    }

    /**
     * Return the data cache with the given name. Creates it if necessary.
     *
     */
    public DataCache getDataCache(String name) {
        return getDataCache(name, true);
    }

    /**
     * Return the data cache with the given name. Optionally creates
     * it if it doesn't exist.
     *
     * @param create If true, and the requested cache doesn't exist,
     * create it.
     */
    public DataCache getDataCache(String name, boolean create) {
        // When caching is disabled this returns null, even when create is true.
        if (_caches == null) {
            return null;
        }

        if (name == null)
         {
            name = "default";
        }

        DataCache cache;
        // Lookup and creation share one lock, so two callers cannot both create a cache for the
        // same name.
        synchronized (_caches) {
            cache = (DataCache) _caches.get(name);

            if ((cache == null) && create) {
                // createDataCache may return null; the null is then stored, and a later call with
                // create set tries again.
                cache = createDataCache(name);
                _caches.put(name, cache);
            }
        }
        return cache;
    }

    /**
     * Return the names of all the caches associated with this data cache
     * manager.
     */
    public String[] getDataCacheNames() {
        if (_caches == null) {
            return new String[0];
        }

        synchronized (_caches) {
            Collection keys = _caches.keySet();

            // The names are copied while the lock is held, so the caller gets a stable array.
            return (String[]) keys.toArray (new String [keys.size()]);
        }
    }

    /**
     * Return the query cache.
     */
    public QueryCache getQueryCache() {
        return _queryCache;
    }

    public DataCachePCDataGenerator getPCDataGenerator () {
        return _pcGenerator;
    }

    /**
     * Return the scheduler.
     */
    public DataCacheScheduler getDataCacheScheduler() {
        return _scheduler;
    }

    /**
     * Stop the scheduler.
     */
    public synchronized void stopDataCacheScheduler() {
        if (_scheduler != null)
            _scheduler.stop();
    }

    /**
     * Close this cache manager.
     */
    public void close() {
        // After close, _caches is null, so caching reports disabled and getDataCache returns null.
        if (_caches != null) {
            for (Iterator itr = _caches.values().iterator(); itr.hasNext();) {
                DataCache cache = (DataCache) itr.next();
                if (cache != null)
                    cache.close();
            }
            _caches = null;
        }
        if (_queryCache != null)
            _queryCache.close();
        _queryCache = null;
        if (_scheduler != null)
            _scheduler.stop();
        _scheduler = null;
    }

    /**
     * Create a data cache for the given name.
     */
    private DataCache createDataCache(String name) {
        DataCache cache = _conf.newDataCacheInstance();

        if (cache == null) {
            return null;
        }

        cache.setName(name);
        return process(cache);
    }

    /**
     * Register, setup, and add a data cache to the schedule.
     */
    private DataCache process(DataCache cache) {
        // Each cache is registered for remote commit events, exposed as an MBean when possible,
        // then given its eviction schedule.
        if (cache instanceof RemoteCommitListener)
            _conf.getRemoteCommitEventManager().registerListener((RemoteCommitListener) cache);
        if (cache instanceof DataCacheImpl)
            registerDataCacheImplMBean((DataCacheImpl) cache);
        if (cache instanceof CacheImpl && _conf.getMBeanServer() != null)
            MBeanHelper.register(CacheImplMBeanFactory.createCacheImplMBean
                ((CacheImpl) cache), "CacheImpl", cache.getName(),
                _conf.getMBeanServer(), _conf.getLogFactory(), _conf);
        if (cache instanceof AbstractDataCache) {
            String schedule = ((AbstractDataCache) cache).getEvictionSchedule();
            // A schedule is only used when a scheduler exists; the constructor creates one
            // whenever caches exist.
            if (schedule != null && _scheduler != null)
                _scheduler.scheduleEviction(cache, schedule);
        }
        return cache;
    }

    private void registerDataCacheImplMBean(DataCacheImpl cache) {
        // MBeans are registered only when an MBean server is configured.
        if (_conf.getMBeanServer() != null) {
            MultiMBean mb = DataCacheImplMBeanFactory
                    .createDataCacheImplMBean(cache);
            MBeanHelper.register(mb, "DataCacheImpl", cache.getName(), 
                 _conf.getMBeanServer(), _conf.getLogFactory(), _conf);
        }
    }

    private void registerQueryCacheImplMBean(QueryCacheImpl cache) {
        if (_conf.getMBeanServer() != null) {
            MultiMBean mb = QueryCacheImplMBeanFactory
                    .createQueryCacheImplMBean(cache);
            // There is one query cache per manager, so it is registered without a name.
            MBeanHelper.register(mb, "QueryCacheImpl", null, 
                _conf.getMBeanServer(), _conf.getLogFactory(), _conf);
        }
    }

    /**
     * Class.forName wrapper.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    static Class dataCacheManagerClass;
}
