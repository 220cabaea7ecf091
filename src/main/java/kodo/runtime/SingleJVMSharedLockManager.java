package kodo.runtime;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kodo.util.LockTimedOutException;

import org.apache.commons.collections.ReferenceMap;

import EDU.oswego.cs.dl.util.concurrent.ReadWriteLock;
import EDU.oswego.cs.dl.util.concurrent.Sync;
import EDU.oswego.cs.dl.util.concurrent.WriterPreferenceReadWriteLock;

/**
 * A lock manager for single jvm applications. Locks are kept in a shared
 * map keyed by object id, with the locks themselves held by weak references,
 * so a lock that is no longer in use can be dropped from the map.
 *
 * <P>
 * Shared locks may be enabled in this class by setting {@link #setUseSharedLocks}
 * to <code>true</code>. Otherwise every lock is taken as a write lock.
 * </P>
 */
public class SingleJVMSharedLockManager extends AbstractLockManager {
    private static final Integer LOCK_READ = new Integer(10);
    private static final Integer LOCK_WRITE = new Integer(20);

    private boolean useSharedLocks = false; // disabled by default
    private Set readLocks = null; // lazily created
    private Set writeLocks = null; // lazily created

    /**
     * Shared by every manager in the JVM, so all of them lock the same object through one lock.
     * Values are weak, so a lock that no manager still holds in its sets can be collected and is
     * recreated on the next request.
     */
    private static final Map locks = Collections
            .synchronizedMap(new ReferenceMap(ReferenceMap.HARD,
                    ReferenceMap.WEAK));

    public void release(KodoStateManager sm) {
        // Clears only this state manager's recorded level; the underlying lock stays held until
        // endTransaction.
        sm.setLock(null);
    }

    public int getLockLevel(KodoStateManager sm) {
        Integer level = (Integer) sm.getLock();
        return level == null ? 0 : level.intValue();
    }

    public void lock(KodoStateManager sm, int level, long timeout) {
        // if already the proper lock -> do nothing
        if (level <= getLockLevel(sm))
            return;

        // don't need to lock embedded or new, non flushed sms
        if (sm.isEmbedded())
            return;
        // A new object that has not been flushed is not yet in the store, so there is nothing to
        // lock.
        if (sm.isNew() && !sm.isFlushed())
            return;

        ReadWriteLock lock = getLock(sm);
        // With shared locks off, even a read request takes the write lock.
        boolean write = level == LOCK_WRITE || !getUseSharedLocks();

        // if already have the lock, just update the sm
        if (write) {
            if (writeLocks == null)
                writeLocks = new HashSet();
            else if (writeLocks.contains(lock)) {
                sm.setLock(LOCK_WRITE);
                return;
            }
        } else {
            // A held write lock already covers a read request.
            if (writeLocks != null && writeLocks.contains(lock)) {
                sm.setLock(LOCK_WRITE);
                return;
            }
            if (readLocks == null)
                readLocks = new HashSet();
            else if (readLocks.contains(lock)) {
                sm.setLock(LOCK_READ);
                return;
            }
        }

        try {
            // attempt to acquire lock
            if (!attemptLock(lock, write, timeout))
                throw new LockTimedOutException(sm.getPersistenceCapable(),
                        (int) timeout);

            // update state for this sm
            Set lockSet = write ? writeLocks : readLocks;
            lockSet.add(lock);
            sm.setLock(write ? LOCK_WRITE : LOCK_READ);
        } catch (InterruptedException ie) {
            // An interrupt is reported as a timeout.
            throw new LockTimedOutException(sm.getPersistenceCapable(), (int) timeout);
        }
    }

    /**
     * Try to acquire the given read/write lock kind, returning false if the
     * time is exceeded.
     */
    private boolean attemptLock(ReadWriteLock lock, boolean write, long timeout)
            throws InterruptedException {
        boolean hadRead = false;
        // The read lock is dropped before waiting for the write lock. Waiting while still holding
        // it would block forever, since the writer waits for all readers, including this one.
        if (write && readLocks != null && readLocks.contains(lock)) {
            // upgrading: give up the held read lock before taking the write lock
            hadRead = true;
            lock.readLock().release();
            readLocks.remove(lock);
        }

        // try to acquire new lock
        Sync sync = (write) ? lock.writeLock() : lock.readLock();
        boolean acquired = true;
        try {
            // A negative timeout waits without limit.
            if (timeout < 0L)
                sync.acquire();
            else
                acquired = sync.attempt(timeout);

            return acquired;
        } catch (InterruptedException ie) {
            acquired = false;
            throw ie;
        } finally {
            // if failed, then re-acquire read lock
            if (hadRead && !acquired) {
                lock.readLock().acquire();
                readLocks.add(lock);
            }
        }
    }

    /**
     * Get a read/write lock for the given sm. If none exists, create one.
     */
    private ReadWriteLock getLock(KodoStateManager sm) {
        // call synchronized because we don't want a competing thread to
        // create a new lock while we're looking
        synchronized (locks) {
            Object id = sm.getObjectId(false, true);
            ReadWriteLock lock = (ReadWriteLock) locks.get(id);
            if (lock == null)
                locks.put(id, lock = newReadWriteLock());
            return lock;
        }
    }

    /**
     * Create a new read/write lock. Subclasses may override this method to
     * provide another implementation. Default implementation returns a
     * {@link EDU.oswego.cs.dl.util.concurrent.WriterPreferenceReadWriteLock}.
     */
    protected ReadWriteLock newReadWriteLock() {
        return new WriterPreferenceReadWriteLock();
    }

    public void endTransaction() {
        // release and forget all locks
        if (writeLocks != null) {
            // Each lock is removed from its set after release, which leaves the sets empty but not
            // null.
            for (Iterator i = writeLocks.iterator(); i.hasNext(); i.remove())
                ((ReadWriteLock) i.next()).writeLock().release();
        }
        if (readLocks != null) {
            for (Iterator i = readLocks.iterator(); i.hasNext(); i.remove())
                ((ReadWriteLock) i.next()).readLock().release();
        }
    }

    public void setUseSharedLocks(boolean useSharedLocks) {
        this.useSharedLocks = useSharedLocks;
    }

    public boolean getUseSharedLocks() {
        return useSharedLocks;
    }
}
