/*
 * Base for the indicators that track an object's version, plus a factory that turns a configured
 * type string into an indicator. newInstance first matches the string against the mapping-type
 * names of three built-in prototypes. Failing that, it treats the string as a class name, loading
 * it through the class loader of VersionIndicator and instantiating it reflectively. Subclasses
 * implement synchVersion and compareVersion, while load and postLoad are empty hooks that do
 * nothing unless overridden.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Result;
import kodo.runtime.KodoStateManager;
import kodo.util.UserException;

/**
 * Base class for version indicators.
 *
 */
public abstract class VersionIndicator
    extends Indicator {

    /**
     * Prototypes used for name matching in newInstance; getDefaults hands out this same array.
     */
    private static final VersionIndicator[] _versions =
        new VersionIndicator[]{
            new NumberVersionIndicator(), new DateVersionIndicator(),
            new StateImageVersionIndicator()
        };

    /**
     * Return an indicator for the given string.
     */
    public static VersionIndicator newInstance(String type) {
        // A null or empty type string means no indicator, signalled by null.
        if (type == null || type.length() == 0)
            return null;

        for (int i = 0; i < _versions.length; i++)
            if (_versions[i].getMappingType().equals(type))
                return forName(_versions[i].getClass().getName());
        return forName(type);
    }

    private static VersionIndicator forName(String type) {
        try {
            return (VersionIndicator)
                Class.forName(type, true, (versionIndicatorClass == null
                ? (versionIndicatorClass = classForName(
                "kodo.jdbc.meta.VersionIndicator"))
                : versionIndicatorClass).getClassLoader()).newInstance();
        } catch (Exception e) {
            // Any failure, including a missing class, a failed constructor or a class that is not
            // a VersionIndicator, is rethrown as a UserException wrapping the cause.
            throw new UserException(e.toString(), e);
        }
    }

    /**
     * Return the default indicators.
     */
    public static VersionIndicator[] getDefaults() {
        return _versions;
    }

    public void load(KodoStateManager sm, JDBCStoreManager store, Result res)
        throws SQLException {
    }

    public void postLoad(KodoStateManager sm, JDBCStoreManager store) {
    }

    /**
     * Synchronize the version field in the database.
     */
    public abstract boolean synchVersion(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException;

    /**
     * Compare the two version objects.
     */
    public abstract int compareVersion(Object datastoreVal, Object versionVal);

    public String toString() {
        // Relies on getOwnerMapping() returning a mapping, since its described type supplies the
        // name.
        return getOwnerMapping().getDescribedType().getName() +
            ".<version-indicator>";
    }
    /**
     * Class cache filled on demand by forName.
     */
    static Class versionIndicatorClass;

    /**
     * Converts ClassNotFoundException into NoClassDefFoundError carrying the same message.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
