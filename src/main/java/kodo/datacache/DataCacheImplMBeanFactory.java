/*
 * Builds a single MultiMBean for a DataCacheImpl from a sub-bean for the cache itself, then one
 * StatisticSubMBean for each statistic of the cache, then one for each statistic of its cache map.
 * Each statistic sub-bean is named after its statistic. The cache must already be configured,
 * because getCacheMap returns null before endConfiguration.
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

public class DataCacheImplMBeanFactory {

    public static MultiMBean createDataCacheImplMBean (
        DataCacheImpl cache) {
        ArrayList subs = new ArrayList ();
        // The cache's own sub-bean is added first, with an empty name.
        subs.add(new DataCacheImplSubMBean(cache, ""));
        for (Iterator iter = cache.getStatistics().iterator();
            iter.hasNext();) {
            Statistic stat = (Statistic) iter.next();
            subs.add (new StatisticSubMBean (StatisticMBeanFactory.createStatisticMBean (stat, cache.conf), stat.getName()));
        }
        CacheMap cm = cache.getCacheMap();
        for (Iterator cmIter = cm.getStatistics().iterator();
        cmIter.hasNext();) {
            Statistic stat = (Statistic) cmIter.next();
            subs.add (new StatisticSubMBean (StatisticMBeanFactory.createStatisticMBean (stat, cache.conf), stat.getName()));
        }
            
        // The collected sub-beans are copied into a SubMBean array in the order they were added.
        return new MultiMBean (
            "Kodo Datastore Cache",
            (SubMBean[])subs.toArray(new SubMBean[subs.size()]));
    }

}
