/*
 * Proxy that reports its size and exposes its profiling statistics.
 */
package kodo.profile.proxies;

import kodo.util.Proxy;

public interface ProfilingProxy
    extends Proxy {

    public int size();

    public ProfilingProxyStats getStats();
}
