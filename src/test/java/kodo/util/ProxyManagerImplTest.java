package kodo.util;

import java.util.List;
import java.util.SortedMap;

import kodo.conf.JDOConfigurationImpl;
import kodo.profile.proxies.ProfilingProxy;
import kodo.profile.proxies.ProfilingProxyArrayList;
import kodo.profile.proxies.ProfilingProxyTreeMap;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The configured proxy manager hands out the profiling proxies only when
 * the management configuration profiles.
 */
public class ProxyManagerImplTest {

    @Test
    public void testProfilingProxies() {
        JDOConfigurationImpl conf = new JDOConfigurationImpl();
        // A default configuration hands out plain proxies.
        assertFalse(conf.getProxyManagerInstance().newCollectionProxy
            (List.class, null, null) instanceof ProfilingProxy);

        // A fresh configuration makes sure the setting comes before any proxy manager is made.
        conf = new JDOConfigurationImpl();
        conf.setManagementConfiguration("profiling");
        ProxyManager mgr = conf.getProxyManagerInstance();
        assertTrue(mgr.newCollectionProxy(List.class, null, null)
            instanceof ProfilingProxyArrayList);
        assertTrue(mgr.newMapProxy(SortedMap.class, null, null, null)
            instanceof ProfilingProxyTreeMap);
    }
}
