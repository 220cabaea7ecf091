/*
 * Receives profiling events from the proxies. The increment methods count reads, adds, sets and
 * removes, one at a time or in batches, and the set methods record a size or that an operation was
 * called.
 */
package kodo.profile.proxies;

public interface ProfilingProxyStats {

    public void setSize(int size);

    public void setSizeCalled();

    public void incrementAccessed();

    public void incrementAddCalled();

    public void incrementAddCalled(int count);

    public void incrementSetCalled();

    public void incrementRemoveCalled();

    public void incrementRemoveCalled(int count);

    public void setIndexOfCalled();

    public void setContainsCalled();

    public void setClearCalled();

    public void setRetainCalled();
}
