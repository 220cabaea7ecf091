package kodo.util;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.jdo.JDOUnsupportedOptionException;

/**
 * JDO exception to throw when it is impossible to perform an action
 * with the options selected.
 *
 */
public class UnsupportedOptionException
    extends JDOUnsupportedOptionException
    implements Serializable {

    public UnsupportedOptionException() {
        this("");
    }

    public UnsupportedOptionException(String msg) {
        // The cast selects the Throwable[] overload; a bare null would be ambiguous with the
        // Throwable one.
        this(msg, (Throwable[]) null);
    }

    public UnsupportedOptionException(String msg, Throwable nested) {
        // A null nested still yields a one-element array holding null, not a null array.
        this(msg, new Throwable[]{ nested });
    }

    public UnsupportedOptionException(String msg, Throwable[] nested) {
        super(msg, nested);
    }

    public Object writeReplace()
        throws ObjectStreamException {
        // Serialization writes a fresh instance built from processed nested throwables; a subclass
        // that does not override newSerializableInstance is read back as this class.
        return newSerializableInstance(getMessage(),
            Exceptions.replaceNestedThrowables(getNestedExceptions()));
    }

    /**
     * Subclasses should override this method to create instances of their
     * class.
     */
    protected UnsupportedOptionException newSerializableInstance(String msg,
        Throwable[] nested) {
        return new UnsupportedOptionException(msg, nested);
    }

    public String toString() {
        return Exceptions.exceptionToString(this);
    }
}
