/*
 * Signals a JDO user error: every constructor funnels into the three-argument one, which takes a
 * message, nested throwables and a failed object. On serialization, writeReplace builds a
 * substitute through newSerializableInstance from values passed through the Exceptions helpers.
 */
package kodo.util;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.jdo.JDOUserException;

/**
 * JDO exception for when a user error has occured.
 *
 */
public class UserException
    extends JDOUserException
    implements Serializable {

    public UserException() {
        this("");
    }

    public UserException(String msg) {
        // The cast picks the (String, Object) overload, since a bare null would be ambiguous with
        // the Throwable and Throwable[] forms.
        this(msg, (Object) null);
    }

    public UserException(String msg, Throwable nested) {
        // The single cause is wrapped in a one-element array, even when it is null.
        this(msg, new Throwable[]{ nested }, null);
    }

    public UserException(String msg, Object failed) {
        this(msg, (Throwable[]) null, failed);
    }

    public UserException(String msg, Throwable nested, Object failed) {
        this(msg, new Throwable[]{ nested }, failed);
    }

    public UserException(String msg, Throwable[] nested) {
        this(msg, nested, null);
    }

    public UserException(String msg, Throwable[] nested, Object failed) {
        super(msg, nested, failed);
    }

    /**
     * Serialization writes the returned object in place of this one, so subclasses keep their own
     * type only by overriding newSerializableInstance.
     */
    public Object writeReplace()
        throws ObjectStreamException {
        return newSerializableInstance(getMessage(),
            Exceptions.replaceNestedThrowables(getNestedExceptions()),
            Exceptions.replaceFailedObject(getFailedObject()));
    }

    /**
     * Subclasses should override this method to create instances of their
     * class.
     */
    protected UserException newSerializableInstance(String msg,
        Throwable[] nested, Object failed) {
        return new UserException(msg, nested, failed);
    }

    public String toString() {
        return Exceptions.exceptionToString(this);
    }
}
