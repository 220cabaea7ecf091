/*
 * Builds one MultiMBean for a CacheImpl out of a sub-bean for the cache itself and one
 * StatisticSubMBean for each statistic, first those of the cache and then those of its CacheMap.
 * The cache must already be configured, because its map and its configuration are read here.
 */
package kodo.datacache;

import com.belridex.manage.Statistic;
import com.belridex.manage.jmx.MultiMBean;
import com.belridex.manage.jmx.StatisticMBeanFactory;
import com.belridex.manage.jmx.StatisticSubMBean;
import com.belridex.manage.jmx.SubMBean;

import java.util.ArrayList;
import java.util.Iterator;

import kodo.util.CacheMap;

/**
 * Helper class to manage MBeans for {@link CacheImpl}
 * implementations.
 *
 */

public class CacheImplMBeanFactory {
    public static MultiMBean createCacheImplMBean(CacheImpl cache) {
        ArrayList subs = new ArrayList();
        subs.add(new CacheImplSubMBean(cache, ""));
        for (Iterator i = cache.getStatistics().iterator(); i.hasNext();)
        {
            Statistic stat = (Statistic)i.next();
            // Each statistic gets its own sub-bean named by the statistic's name, built with the
            // cache's configuration.
            subs.add(new StatisticSubMBean(StatisticMBeanFactory.createStatisticMBean(stat, cache.conf), stat.getName()));
        }
        
        // get the statistics from the CacheMap
        CacheMap cm = cache.getCacheMap();
        for (Iterator i = cm.getStatistics().iterator(); i.hasNext();)
        {
            Statistic stat = (Statistic)i.next();
            subs.add(new StatisticSubMBean(StatisticMBeanFactory.createStatisticMBean(stat, cache.conf), stat.getName()));
        }
        
        return new MultiMBean("Kodo Datastore Cache",
            (SubMBean[])subs.toArray(new SubMBean[subs.size()]));
    }
}
