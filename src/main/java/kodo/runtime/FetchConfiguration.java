package kodo.runtime;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kodo.conf.JDOConfiguration;
import kodo.util.GeneralException;

/**
 * What to load and how: the fields to load beyond the default fetch group,
 * the lock levels and whether the query cache is used.
 */
public class FetchConfiguration
    implements Serializable, Cloneable {

    /**
     * A set, so duplicate field names collapse. getFields returns them in no fixed order.
     */
    private Set _fields = new HashSet ();
    private int _readLock = LockManager.LOCK_NONE;
    private int _writeLock = LockManager.LOCK_NONE;
    /**
     * -1 waits without limit.
     */
    private int _timeout = -1;
    /**
     * The query cache is enabled by default.
     */
    private boolean _queryCache = true;

    /**
     * Take the defaults of the given configuration.
     */
    public void setConfiguration (JDOConfiguration conf) {
        // Overwrites only the lock levels and the timeout. The extra fields and the query cache
        // flag keep their values.
        _readLock = conf.getReadLockLevelConstant ();
        _writeLock = conf.getWriteLockLevelConstant ();
        _timeout = conf.getLockTimeout ();
    }

    /**
     * Full names of the extra fields to load.
     */
    public String[] getFields () {
        return (String[]) _fields.toArray (new String[_fields.size ()]);
    }

    public boolean hasField (String field) {
        return _fields.contains (field);
    }

    public void addFields (Collection fields) {
        _fields.addAll (fields);
    }

    public void addFields (String[] fields) {
        // A null array throws NullPointerException.
        _fields.addAll (Arrays.asList (fields));
    }

    public void clearFields () {
        _fields.clear ();
    }

    public int getReadLockLevel () {
        return _readLock;
    }

    public void setReadLockLevel (int level) {
        _readLock = level;
    }

    public int getWriteLockLevel () {
        return _writeLock;
    }

    public void setWriteLockLevel (int level) {
        _writeLock = level;
    }

    /**
     * Lock timeout in milliseconds; -1 waits without limit.
     */
    public int getLockTimeout () {
        return _timeout;
    }

    public void setLockTimeout (int timeout) {
        _timeout = timeout;
    }

    public boolean isQueryCacheEnabled () {
        return _queryCache;
    }

    public void setQueryCacheEnabled (boolean cache) {
        _queryCache = cache;
    }

    /**
     * A copy of this configuration.
     */
    public FetchConfiguration copy () {
        try {
            FetchConfiguration copy = (FetchConfiguration) clone ();
            // clone is shallow. The field set is copied so that adding fields to the copy leaves
            // this configuration unchanged. The catch cannot be reached while this class
            // implements Cloneable.
            copy._fields = new HashSet (_fields);
            return copy;
        } catch (CloneNotSupportedException cnse) {
            throw new GeneralException (cnse.toString (), cnse);
        }
    }
}
