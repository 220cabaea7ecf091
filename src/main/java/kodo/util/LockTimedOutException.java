/*
 * A data-store exception that also records the lock timeout that was exceeded. Constructors
 * without a message build one from the localized "lock-timeout" text, naming the timeout and the
 * failed object, or from "lock-timeout-multi" when only causes are given. Every path ends in the
 * four-argument constructor, which stores the timeout, and newSerializableInstance carries it into
 * the serialized replacement.
 */
package kodo.util;

import java.io.Serializable;

import serp.util.Localizer;

/**
 * Exception indicating that a time-out value for obtaining
 * a lock on a particular object was exceeded.
 */
public class LockTimedOutException
    extends DataStoreException
    implements Serializable
{
    private static final transient Localizer _loc =
        Localizer.forPackage(LockTimedOutException.class);

    private int timeout;

    public LockTimedOutException() {
        this("");
    }

    public LockTimedOutException(String msg) {
        // A message alone leaves causes and failed object null and the timeout at 0.
        this(msg, null, null, 0);
    }

    public LockTimedOutException(Object failed, int timeout) {
        this((Throwable[]) null, failed, timeout);
    }

    public LockTimedOutException(Throwable nested, int timeout) {
        this(new Throwable[]{ nested }, timeout);
    }

    public LockTimedOutException(Throwable[] nested, int timeout) {
        this(_loc.get("lock-timeout-multi", String.valueOf(timeout)),
            nested, null, timeout);
    }

    public LockTimedOutException(Throwable nested, Object failed, int timeout) {
        this(new Throwable[]{ nested }, failed, timeout);
    }

    public LockTimedOutException(Throwable[] nested, Object failed, 
        int timeout) {
            
        this(_loc.get("lock-timeout", String.valueOf(timeout), 
            Exceptions.toString(failed)), nested, failed, timeout);
    }
    
    public LockTimedOutException(String msg, Throwable[] nested, 
        Object failed, int timeout) {
            
        super(msg, nested, failed);
        // The timeout is kept here, not in the superclass, so it must be set after super returns.
        setTimeout(timeout);
    }

    /**
     * Return the timeout that was exceeded.
     */
    public int getTimeout() {
        return timeout;
    }
    
    /**
     * Set the exceeded timeout.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    protected DataStoreException newSerializableInstance(String msg,
        Throwable[] nested, Object failed) {
            
        // The factory signature has no timeout parameter, so this instance's value is copied in;
        // without it a deserialized exception would report 0.
        return new LockTimedOutException(msg, nested, failed, timeout);
    }

    public String toString() {
        return Exceptions.exceptionToString(this);
    }
}
