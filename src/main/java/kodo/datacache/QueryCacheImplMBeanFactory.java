package kodo.datacache;

import com.belridex.manage.jmx.MultiMBean;
import com.belridex.manage.jmx.SubMBean;

/**
 * Makes the MBean of a {@link QueryCacheImpl}: its sizes and its
 * <code>clear</code> operation.
 */
public class QueryCacheImplMBeanFactory
{
    public static MultiMBean createQueryCacheImplMBean (QueryCacheImpl cache)
    {
        // Only the size attributes are shown, under an empty prefix.
        return new MultiMBean ("Kodo Query Cache", new SubMBean[]{
            new SubMBean (new CacheMBean (cache, new String[]{ "CacheSize",
            "SoftReferenceSize" }, "Query cache"), "") });
    }
}
