/*
 * Map proxy combining the base proxy map with access to profiling statistics.
 */
package kodo.profile.proxies;

import kodo.util.ProxyMap;

public interface ProfilingProxyMap
    extends ProxyMap, ProfilingProxy {

}
