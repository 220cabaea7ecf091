package kodo.profile.proxies;

/**
 * Simple no-op impl. of the ProfilingProxyStats interface. No methods are
 * implemented in order to keep runtime overhead to a minimum.
 *
 */
public class ProfilingProxyStatsNoop
    implements ProfilingProxyStats
{
    /**
     * Chosen by setOwner when the owner is null or has no profiling agent, so every recording call
     * becomes a cheap empty method.
     */
    public void setSize(int stat) {}
    public void setSizeCalled() {}
    public void incrementAccessed() {}
    public void incrementAddCalled() {}
    public void incrementAddCalled(int stat) {}
    public void incrementSetCalled() {}
    public void incrementRemoveCalled() {}
    public void incrementRemoveCalled(int stat) {}
    public void setIndexOfCalled() {}
    public void setContainsCalled() {}
    public void setClearCalled() {}
    public void setRetainCalled() {}
}
