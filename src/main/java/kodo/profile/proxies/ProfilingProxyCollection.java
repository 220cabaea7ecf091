/*
 * Collection proxy combining the base proxy collection with access to profiling statistics.
 */
package kodo.profile.proxies;

import kodo.util.ProxyCollection;

public interface ProfilingProxyCollection
    extends ProxyCollection, ProfilingProxy {
}
