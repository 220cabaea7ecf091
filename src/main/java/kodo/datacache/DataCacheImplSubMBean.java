package kodo.datacache;

import com.belridex.manage.jmx.SubMBean;

/**
 * The management attributes of a {@link DataCacheImpl}: its sizes, its
 * eviction schedule and its hit and miss counts; and its
 * <code>clear</code> operation.
 */
public class DataCacheImplSubMBean
    extends SubMBean
{
    /**
     * The prefix goes to SubMBean as given; the five attribute names are the data cache properties
     * this MBean shows.
     */
    public DataCacheImplSubMBean (DataCacheImpl cache, String prefix)
    {
        super (new CacheMBean (cache, new String[]{ "CacheSize",
            "SoftReferenceSize", "EvictionSchedule", "HitCount",
            "MissCount" }, "Data cache"), prefix);
    }
}
