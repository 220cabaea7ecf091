/*
 * Defines a retryable JDO exception whose constructors all funnel into the three-argument form,
 * which hands the message, nested throwables and failed object to the JDO superclass. On
 * serialization, writeReplace sends a substitute built from those three values after they pass
 * through the Exceptions helpers, and toString also defers to Exceptions.
 */
package kodo.util;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.jdo.JDOCanRetryException;

/**
 * An impl-specific extension of a standard JDO exception.
 */
public class CanRetryException extends JDOCanRetryException
    implements Serializable {

    public CanRetryException() {
        this("");
    }
    
    public CanRetryException(String msg) {
        this(msg, (Object)null);
    }
    
    public CanRetryException(String msg, Object failed) {
        this(msg, (Throwable[])null, failed);
    }
    
    public CanRetryException(String msg, Throwable nested) {
        this(msg, new Throwable[]{nested}, null);
    }
    
    public CanRetryException(String msg, Throwable[] nested) {
        this(msg, nested, null);
    }
    
    public CanRetryException(String msg, Throwable nested, Object failed) {
        this(msg, new Throwable[]{nested}, failed);
    }

    public CanRetryException(String msg, Throwable[] nested, Object failed) {
        super(msg, nested, failed);
    }
    
    /**
     * Java serialization writes the returned object in place of this one, so the stream carries
     * what newSerializableInstance builds.
     */
    public Object writeReplace() throws ObjectStreamException {
        return newSerializableInstance(getMessage(),
            Exceptions.replaceNestedThrowables(getNestedExceptions()),
            Exceptions.replaceFailedObject(getFailedObject()));
    }
    
    /**
     * A subclass overriding this picks the runtime type of the serialized replacement; this
     * version always yields a plain CanRetryException.
     */
    protected CanRetryException newSerializableInstance(String msg, 
        Throwable[] nested, Object failed) {
        return new CanRetryException(msg, nested, failed);
    }

    public String toString() {
        return Exceptions.exceptionToString(this);
    }
}
