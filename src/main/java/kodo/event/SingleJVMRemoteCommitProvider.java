package kodo.event;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Carries remote commit events between the persistence manager factories
 * of one JVM.
 */
public class SingleJVMRemoteCommitProvider
    implements RemoteCommitProvider
{
    /**
     * Weak keys drop a provider that is unreachable but never closed. Values are unused.
     */
    private static final Map _providers = new WeakHashMap();

    private RemoteCommitEventManager _mgr = null;

    public SingleJVMRemoteCommitProvider() {
        synchronized (_providers) {
            _providers.put(this, null);
        }
    }

    public void setRemoteCommitEventManager(RemoteCommitEventManager mgr) {
        _mgr = mgr;
    }

    /**
     * Hand the event to the managers of all other open providers.
     */
    public void broadcast(RemoteCommitEvent event) {
        Object[] providers;
        synchronized (_providers) {
            // Snapshot under the lock, then fire outside it, so listeners cannot deadlock on it or
            // change the map mid-loop.
            providers = _providers.keySet().toArray();
        }
        RemoteCommitEventManager mgr;
        for (int i = 0; i < providers.length; i++) {
            mgr = ((SingleJVMRemoteCommitProvider) providers[i])._mgr;
            // Skips itself, so a factory never gets its own commit back. Providers without a
            // manager yet are skipped.
            if (providers[i] != this && mgr != null)
                mgr.fireEvent(event);
        }
    }

    public void close() {
        synchronized (_providers) {
            _providers.remove(this);
        }
    }
}
