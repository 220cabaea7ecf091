/*
 * A JDO fatal user exception that can carry a message, nested causes and the object that failed,
 * with every constructor ending in the three-argument array form. writeReplace serializes a
 * replacement built by newSerializableInstance from the message, the causes after
 * Exceptions.replaceNestedThrowables and the failed object after Exceptions.replaceFailedObject.
 */
package kodo.util;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.jdo.JDOFatalUserException;

/**
 * Consistent exception implementation.
 */
public class FatalUserException
    extends JDOFatalUserException
    implements Serializable
{
    public FatalUserException() {
        this("");
    }

    public FatalUserException(String msg) {
        // Casting null to Object picks the failed-object constructor; a bare null would be
        // ambiguous between the Object, Throwable and Throwable[] overloads.
        this(msg, (Object) null);
    }

    public FatalUserException(String msg, Object failed) {
        this(msg, (Throwable[]) null, failed);
    }

    /**
     * Supports exception chaining.
     */    
    public FatalUserException(String msg, Throwable nested) {
        // A null cause still becomes a one-element array holding null, not a null array.
        this(msg, new Throwable[]{ nested }, null);
    }

    /**
     * Supports exception chaining.
     */    
    public FatalUserException(String msg, Throwable[] nested) {
        this(msg, nested, null);
    }
    
    /**
     * Supports exception chaining.
     */    
    public FatalUserException(String msg,Throwable nested, Object failed) {
        this(msg, new Throwable[]{ nested }, failed);
    }

    /**
     * Supports exception chaining.
     */    
    public FatalUserException(String msg, Throwable[] nested, Object failed) {
        super(msg, nested, failed);
    }
    
    /**
     * Called by serialization; the failed object is replaced too, so it does not have to be
     * serializable in its own form.
     */
    public Object writeReplace()
	throws ObjectStreamException
    {
        return newSerializableInstance(getMessage(),
            Exceptions.replaceNestedThrowables(getNestedExceptions()),
            Exceptions.replaceFailedObject(getFailedObject()));
    }

    /**
     * Subclasses override this so the serialized replacement keeps their type.
     */
    protected FatalUserException newSerializableInstance(String msg,
        Throwable[] nested,Object failed) {
            
        return new FatalUserException(msg, nested, failed);
    }

    public String toString() {
        return Exceptions.exceptionToString(this);
    }
}
