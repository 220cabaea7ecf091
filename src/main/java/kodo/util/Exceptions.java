package kodo.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

import javax.jdo.JDOException;
import javax.jdo.JDOHelper;
import javax.jdo.spi.PersistenceCapable;

/**
 * Helpers for the string form and serialization of exceptions.
 */
public class Exceptions {

    /**
     * Safe string form of a failed object: a persistent instance is shown
     * by its class and id, so that no user code or field loading runs;
     * a collection lists its elements that way.
     */
    public static String toString(Object o) {
        // An instance with no id shows as the class name followed by "-null".
        if (o instanceof PersistenceCapable)
            return o.getClass().getName() + "-"
                + JDOHelper.getObjectId(o);
        if (!(o instanceof Collection))
            return String.valueOf(o);

        StringBuffer buf = new StringBuffer("[");
        for (Iterator itr = ((Collection) o).iterator(); itr.hasNext();) {
            // Nested collections are listed the same way.
            buf.append(toString(itr.next()));
            if (itr.hasNext())
                buf.append(", ");
        }
        return buf.append("]").toString();
    }

    /**
     * String form of an exception with its failed object and nested
     * throwables.
     */
    public static String exceptionToString(Throwable t) {
        StringBuffer buf = new StringBuffer(t.getClass().getName());
        if (t.getMessage() != null)
            buf.append(": ").append(t.getMessage());
        if (!(t instanceof JDOException))
            return buf.toString();

        JDOException je = (JDOException) t;
        if (je.getFailedObject() != null)
            buf.append("\nFailedObject: ").
                append(toString(je.getFailedObject()));
        Throwable[] nested = je.getNestedExceptions();
        // The heading is left out when the only nested entry is null.
        if (nested != null && nested.length > 0
            && !(nested.length == 1 && nested[0] == null)) {
            buf.append("\nNestedThrowables:");
            for (int i = 0; i < nested.length; i++)
                if (nested[i] != null)
                    buf.append("\n").append(nested[i]);
        }
        return buf.toString();
    }

    /**
     * Replace nested throwables whose classes may be unknown to the
     * receiving side with plain exceptions carrying their text and stack.
     */
    public static Throwable[] replaceNestedThrowables(Throwable[] nested) {
        if (nested == null)
            return null;
        Throwable[] ret = new Throwable[nested.length];
        for (int i = 0; i < nested.length; i++) {
            // JDO exceptions and java.* classes are assumed to be known on the receiving side and
            // are kept as they are.
            if (nested[i] == null || nested[i] instanceof JDOException
                || nested[i].getClass().getName().startsWith("java."))
                ret[i] = nested[i];
            else {
                ret[i] = new Exception(nested[i].toString());
                // The stack is copied so the origin stays visible; the replaced throwable's own
                // cause is not carried over.
                ret[i].setStackTrace(nested[i].getStackTrace());
            }
        }
        return ret;
    }

    /**
     * Replace a failed object that cannot travel with the exception: a
     * persistent instance by its id, anything else unserializable by its
     * string form.
     */
    public static Object replaceFailedObject(Object o) {
        if (o instanceof PersistenceCapable) {
            Object oid = JDOHelper.getObjectId(o);
            // An instance with no id travels as its string form.
            return (oid != null) ? oid : toString(o);
        }
        if (o == null || o instanceof Serializable)
            return o;
        return toString(o);
    }
}
