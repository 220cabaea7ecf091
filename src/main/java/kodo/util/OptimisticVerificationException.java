/*
 * A JDO optimistic-verification exception whose constructors end either in super(msg, failed) or
 * in super(msg, nested), so each instance made here holds a failed object or nested causes but not
 * both. Constructors without a message use the localized "opt-lock", "opt-lock-nested" or
 * "opt-lock-multi" text, and writeReplace chooses the factory matching whichever kind of content
 * is present.
 */
package kodo.util;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;

import javax.jdo.JDOOptimisticVerificationException;

import serp.util.Localizer;

/**
 * Consistent exception implementation.
 */
public class OptimisticVerificationException
    extends JDOOptimisticVerificationException
    implements Serializable
{
    private static final transient Localizer _loc =
        Localizer.forPackage(OptimisticVerificationException.class);

    public OptimisticVerificationException() {
        this("");
    }

    public OptimisticVerificationException(String msg) {
        this(msg, (Object) null);
    }

    public OptimisticVerificationException(Object failed) {
        // The failed object is named in the message and also kept as the failed object.
        this(_loc.get("opt-lock", Exceptions.toString(failed)), failed);
    }
    
    public OptimisticVerificationException(String msg, Object failed) {
        super(msg, failed);
    }

    public OptimisticVerificationException(Throwable nested) {
        this(new Throwable[]{ nested });
    }

    public OptimisticVerificationException(Throwable[] nested) {
        this(_loc.get("opt-lock-nested"), nested);
    }

    /**
     * The failed objects only appear in the message text; they are stored neither as failed object
     * nor as causes.
     */
    public OptimisticVerificationException(Collection failed,
        Throwable[] nested) {
            
        this(_loc.get("opt-lock-multi", Exceptions.toString(failed)), nested);
    }
    
    public OptimisticVerificationException(String msg, Throwable[] nested) {
        super(msg, nested);
    }

    public Object writeReplace()
	throws ObjectStreamException
    {
        // With no failed object the replacement keeps the processed causes; otherwise it keeps the
        // processed failed object and no causes, matching the two constructor families.
        if (getFailedObject() == null)
            return newSerializableInstance(getMessage(),
                Exceptions.replaceNestedThrowables(getNestedExceptions()));
            
        return newSerializableInstance(getMessage(),
            Exceptions.replaceFailedObject(getFailedObject()));
    }

    /**
     * Subclasses override both factories so the serialized replacement keeps their type.
     */
    protected OptimisticVerificationException newSerializableInstance(String msg,
        Throwable[] nested) {
            
        return new OptimisticVerificationException(msg, nested);
    }

    protected OptimisticVerificationException newSerializableInstance(String msg,
        Object failed) {
            
        return new OptimisticVerificationException(msg, failed);
    }

    public String toString() {
        return Exceptions.exceptionToString(this);
    }
}
