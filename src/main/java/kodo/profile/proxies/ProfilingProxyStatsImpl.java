package kodo.profile.proxies;

import kodo.meta.FieldMetaData;
import kodo.profile.ProxyUpdateEvent;
import kodo.profile.ProxyUpdateInfo;
import kodo.runtime.KodoPersistenceManager;

/**
 * Counts the use of a proxied field and reports it to the profiling agent
 * of the owning persistence manager: one {@link ProxyUpdateEvent} when
 * the proxy gets its owner, whose info then keeps counting.
 */
public class ProfilingProxyStatsImpl
    extends ProxyUpdateInfo {

    public ProfilingProxyStatsImpl (KodoPersistenceManager pm,
        FieldMetaData field) {
        // The field's full name identifies the counted field in the reported info.
        super (field.getFullName ());
        // Reports the event from the constructor, so the agent receives this object before any
        // subclass constructor has run. The same instance then keeps counting as the proxy is
        // used.
        pm.getProfilingAgent ().handleEvent (new ProxyUpdateEvent (pm, this));
    }
}
