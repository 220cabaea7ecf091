package kodo.runtime;

import com.belridex.util.Closeable;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;

import kodo.conf.JDOConfigurationImpl;
import kodo.meta.ClassMetaData;
import kodo.util.GeneralException;

/**
 * Static helpers for users and the runtime.
 */
public class KodoHelper {

    /**
     * Metadata of the classes met by persistence managers, by class, to find
     * the detached state fields of detached instances.
     */
    private static final Map _metas = Collections.synchronizedMap
        (new HashMap ());

    /**
     * A factory configured from the default configuration resources: the
     * defaults and the <code>kodo.properties</code> resource, if any.
     */
    public static KodoPersistenceManagerFactory
        getPersistenceManagerFactory () {
        // The defaults are loaded first, so keys in the resource override them.
        Properties props = new JDOConfigurationImpl ().toProperties (false);
        // The resource is looked up through the context class loader. If it is missing, only the
        // defaults are used.
        InputStream in = Thread.currentThread ().getContextClassLoader ().
            getResourceAsStream ("kodo.properties");
        try {
            if (in != null) {
                props.load (in);
                in.close ();
            }
        } catch (IOException ioe) {
            throw new GeneralException (ioe.toString (), ioe);
        }
        // Throws ClassCastException if the properties yield a factory of another type.
        return (KodoPersistenceManagerFactory) JDOHelper.
            getPersistenceManagerFactory (props);
    }

    /**
     * The metadata of the given class in the persistence manager's
     * configuration.
     */
    public static ClassMetaData getMetaData (PersistenceManager pm,
        Class cls) {
        // pm must be a KodoPersistenceManager, else ClassCastException.
        KodoPersistenceManager kpm = (KodoPersistenceManager) pm;
        return kpm.getConfiguration ().getMetaDataRepository ().getMetaData
            (cls, kpm.getClassLoader (), true);
    }

    /**
     * The sequence generator of the given class.
     */
    public static SequenceGenerator getSequenceGenerator
        (KodoPersistenceManagerSPI pm, Class cls) {
        return pm.getStoreManager (false).getSequenceGenerator (getMetaData
            (pm, cls));
    }

    /**
     * Close the given object if it is {@link Closeable}; null is ignored.
     */
    public static void close (Object obj) {
        // instanceof is false for null, so null is ignored.
        if (obj instanceof Closeable)
            ((Closeable) obj).close ();
    }

    /**
     * The string form of the oid a detached datastore identity instance was
     * detached with, or null.
     */
    public static String getDetachedObjectId (Object pc) {
        return (String) get (pc, true);
    }

    /**
     * The detached state of a detached instance: its version, the bit set
     * of its loaded fields and whether it was new; null if not detached.
     */
    public static Object getDetachedState (Object pc) {
        return get (pc, false);
    }

    /**
     * Remember the metadata of a class.
     */
    static void register (ClassMetaData meta) {
        // Keyed by the exact described class. An unregistered subclass is not found through its
        // superclass.
        _metas.put (meta.getDescribedType (), meta);
    }

    /**
     * Record the detached oid and state in a detached instance.
     */
    static void setDetachedState (Object pc, ClassMetaData meta, String oid,
        Object[] state) {
        try {
            // The oid field is optional. The state field is always written.
            if (meta.getDetachObjectIdField () != null)
                field (meta.getDetachObjectIdField ()).set (pc, oid);
            field (meta.getDetachStateField ()).set (pc, state);
        } catch (IllegalAccessException iae) {
            throw new GeneralException (iae.toString (), iae);
        }
    }

    private static Object get (Object pc, boolean oid) {
        // Lookup is by exact runtime class. A null or unregistered instance gives null.
        ClassMetaData meta = (pc == null) ? null
            : (ClassMetaData) _metas.get (pc.getClass ());
        Field f = (meta == null) ? null : (oid)
            ? meta.getDetachObjectIdField () : meta.getDetachStateField ();
        if (f == null)
            return null;
        try {
            return field (f).get (pc);
        } catch (IllegalAccessException iae) {
            throw new GeneralException (iae.toString (), iae);
        }
    }

    private static Field field (Field f) {
        // Set on every use so that private fields can be read and written.
        f.setAccessible (true);
        return f;
    }
}
