package kodo.datacache;

import com.belridex.manage.jmx.SubMBean;

/**
 * The management attributes of a {@link CacheImpl}: its sizes and its
 * hit and miss counts; and its <code>clear</code> operation.
 */
public class CacheImplSubMBean
    extends SubMBean
{
    public CacheImplSubMBean (CacheImpl cache, String prefix)
    {
        // Each name maps to a public getter get<Name> on the cache, and is writable when a
        // set<Name> exists too.
        super (new CacheMBean (cache, new String[]{ "CacheSize",
            "SoftReferenceSize", "HitCount", "MissCount" }, "Data cache"),
            prefix);
    }
}
