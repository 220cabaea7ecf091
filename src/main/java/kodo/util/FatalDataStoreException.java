/*
 * Defines a fatal JDO datastore exception that, unlike its sibling exceptions here, carries either
 * a failed object or nested throwables, never both, since no constructor takes the two together.
 * On serialization, writeReplace picks one of two factory methods based on whether a failed object
 * is present, and toString defers to Exceptions.
 */
package kodo.util;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.jdo.JDOFatalDataStoreException;

/**
 * An impl-specific extension of a standard JDO exception.
 */
public class FatalDataStoreException extends JDOFatalDataStoreException
    implements Serializable {

    public FatalDataStoreException() {
        this("");
    }

    public FatalDataStoreException(String msg) {
        this(msg, (Object)null);
    }

    /**
     * The failed-object path reaches the superclass with no nested throwables.
     */
    public FatalDataStoreException(String msg, Object failed) {
        super(msg, failed);
    }

    public FatalDataStoreException(String msg, Throwable nested) {
        this(msg, new Throwable[]{nested});
    }

    /**
     * The nested path reaches the superclass with no failed object.
     */
    public FatalDataStoreException(String msg, Throwable[] nested) {
        super(msg, nested);
    }

    /**
     * With no failed object, the replacement keeps the processed nested throwables; with one, only
     * the message and the processed failed object are carried over.
     */
    public Object writeReplace() throws ObjectStreamException {
        if (getFailedObject() == null)
            return newSerializableInstance(getMessage(),
                Exceptions.replaceNestedThrowables(getNestedExceptions
                    ()));
        return newSerializableInstance(getMessage(),
            Exceptions.replaceFailedObject(getFailedObject()));
    }
    
    /**
     * Each factory is overridable so a subclass can keep its own type in the replacement.
     */
    protected FatalDataStoreException newSerializableInstance(String msg,
        Object failed) {
        return new FatalDataStoreException(msg, failed);
    }
    
    protected FatalDataStoreException newSerializableInstance(String msg, 
        Throwable[] nested) {
        return new FatalDataStoreException(msg, nested);
    }

    public String toString() {
        return Exceptions.exceptionToString(this);
    }
}
