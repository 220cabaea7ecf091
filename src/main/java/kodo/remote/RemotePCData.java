package kodo.remote;

import kodo.runtime.PCData;

/**
 * Interface for remote client information.
 *
  */
public interface RemotePCData
    extends PCData {

    /**
     * Return the 'New Instance' status.
     */
    boolean isNewInstance();

    /**
     * Set the 'New Instance' status.
     */
    void setNewInstance(boolean newInstance);

    /**
     * Return the 'Remote Flush' status.
     */
    boolean isRemoteFlush();

    /**
     * Set the 'Remote Flush' status.
     */
    void setRemoteFlush(boolean remoteFlush);

    /**
     * Return the lock level for this object.
     */
    int getLockLevel();
}
