/*
 * A JDO fatal internal exception whose constructors all end in the message-plus-array form, so a
 * single cause is wrapped in a one-element array. When serialized, writeReplace hands the stream a
 * fresh instance made by newSerializableInstance from the message and the nested throwables after
 * they pass through Exceptions.replaceNestedThrowables.
 */
package kodo.util;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.jdo.JDOFatalInternalException;

/**
 * Consistent exception implementation.
 */
public class FatalInternalException
    extends JDOFatalInternalException
    implements Serializable
{
    public FatalInternalException() {
        this("");
    }

    public FatalInternalException(String msg) {
        // The cast selects the array constructor, so a message alone leaves the nested array null
        // rather than holding a null element.
        this(msg, (Throwable[]) null);
    }

    /**
     * Supports exception chaining.
     */    
    public FatalInternalException(String msg, Throwable nested) {
        this(msg, new Throwable[]{ nested });    
    }

    /**
     * Supports exception chaining.
     */    
    public FatalInternalException(String msg, Throwable[] nested) {
        super(msg, nested);
    }

    public Object writeReplace()
	throws ObjectStreamException
    {
        // Serialization writes the object returned here instead of this instance.
        return newSerializableInstance(getMessage(),
            Exceptions.replaceNestedThrowables(getNestedExceptions()));
    }

    /**
     * Subclasses override this so the replacement written by writeReplace keeps their own type.
     */
    protected FatalInternalException newSerializableInstance(String msg,
        Throwable[] nested) {
            
        return new FatalInternalException(msg, nested);
    }

    public String toString() {
        return Exceptions.exceptionToString(this);
    }
}
