package kodo.util;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.jdo.JDOObjectNotFoundException;

import serp.util.Localizer;

/**
 * Exception for when an object with a given id does not exist in the
 * data store.
 */
public class ObjectNotFoundException
    extends JDOObjectNotFoundException
    implements Serializable
{
    private static final transient Localizer _loc =
        Localizer.forPackage(ObjectNotFoundException.class);

    public ObjectNotFoundException(String msg) {
        super(msg);
    }

    public ObjectNotFoundException(Object failed) {
        // The message uses the string form, which runs no user code.
        this(_loc.get("not-found", Exceptions.toString(failed)), failed);
    }

    public ObjectNotFoundException(String msg, Object failed) {
        super(msg, failed);
    }

    public Object writeReplace()
        throws ObjectStreamException {
        // The failed object is swapped for its id or string so the exception can still be
        // serialized.
        return new ObjectNotFoundException(getMessage(),
            Exceptions.replaceFailedObject(getFailedObject()));
    }

    public String toString() {
        return Exceptions.exceptionToString(this);
    }
}
