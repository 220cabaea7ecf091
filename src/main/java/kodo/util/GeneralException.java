/*
 * A retryable exception whose constructors all end in the message, cause-array and failed-object
 * form passed to CanRetryException. It overrides newSerializableInstance to return a
 * GeneralException built from the given message, causes and failed object.
 */
package kodo.util;

/**
 * Consistent exception implementation.
 */
public class GeneralException
    extends CanRetryException
{
    public GeneralException() {
        this("");
    }

    public GeneralException(String msg) {
        // The cast to Object selects the failed-object constructor instead of a Throwable
        // overload.
        this(msg, (Object) null);
    }


    public GeneralException(String msg, Object failed) {
        this(msg, (Throwable[]) null, failed);
    }

    public GeneralException(String msg,Throwable nested) {
        // A single cause is wrapped in a one-element array and no failed object is recorded.
        this(msg, new Throwable[]{ nested }, null);
    }

    public GeneralException(String msg,Throwable[] nested) {
        this(msg, nested, null);
    }

    public GeneralException(String msg,Throwable nested, Object failed) {
        this(msg, new Throwable[]{ nested }, failed);
    }

    public GeneralException(String msg, Throwable[] nested, Object failed) {
        super(msg, nested, failed);
    }
    
    protected CanRetryException newSerializableInstance(String msg,
        Throwable[] nested,Object failed) {
            
        return new GeneralException(msg, nested, failed);
    }

    public String toString() {
        return Exceptions.exceptionToString(this);
    }
}
