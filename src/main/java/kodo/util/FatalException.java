/*
 * Defines a fatal JDO exception whose constructors all chain into the three-argument form that
 * hands the message, nested throwables and failed object to the superclass. For serialization,
 * writeReplace substitutes an instance rebuilt from those values after the Exceptions helpers
 * process them, and toString delegates to Exceptions.
 */
package kodo.util;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.jdo.JDOFatalException;

/**
 * An impl-specific extension of a standard JDO exception.
 */
public class FatalException extends JDOFatalException implements 
    Serializable {

    public FatalException() {
        this("");
    }
    
    public FatalException(String msg) {
        this(msg, (Object)null);
    }
    
    public FatalException(String msg, Object failed) {
        this(msg, (Throwable[])null, failed);
    }
    
    /**
     * One cause becomes a one-element array and the failed object is null.
     */
    public FatalException(String msg, Throwable nested) {
        this(msg, new Throwable[]{nested}, (Object)null);
    }

    public FatalException(String msg, Throwable[] nested) {
        this(msg, nested, (Object)null);
    }
    
    public FatalException(String msg, Throwable nested, Object failed) {
        this(msg, new Throwable[]{nested}, failed);
    }

    public FatalException(String msg, Throwable[] nested, Object failed) {
        super(msg, nested, failed);
    }

    /**
     * Serialization stores the returned object rather than this one.
     */
    public Object writeReplace() throws ObjectStreamException {
        return newSerializableInstance(getMessage(),
            Exceptions.replaceNestedThrowables(getNestedExceptions()),
            Exceptions.replaceFailedObject(getFailedObject()));
    }

    /**
     * A subclass overriding this decides the type that the serialized replacement has.
     */
    protected FatalException newSerializableInstance(String msg,
      Throwable[] nested, Object failed) {
        return new FatalException(msg, nested, failed);
    }
    
    public String toString() {
        return Exceptions.exceptionToString(this);
    }
}
