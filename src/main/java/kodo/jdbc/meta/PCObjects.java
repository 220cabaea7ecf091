package kodo.jdbc.meta;

import javax.jdo.spi.JDOImplHelper;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.meta.ClassMetaData;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.KodoStateManager;
import kodo.util.Id;
import kodo.util.UserException;

/**
 * Stores relations to persistent objects of any class as strings of the
 * form <code>class-name:object-id</code>.
 */
class PCObjects {

    /**
     * The string stored for the given persistent object, or null.
     */
    static Object getDataStoreValue(Object pc) {
        if (pc == null)
            return null;
        // An object with no persistence manager, state manager or id is stored as null.
        KodoPersistenceManager pm = (KodoPersistenceManager)
            javax.jdo.JDOHelper.getPersistenceManager(pc);
        KodoStateManager sm = (pm == null) ? null : pm.getStateManager(pc);
        Object oid = (sm == null) ? null : sm.getObjectId(false, true);
        if (oid == null)
            return null;
        // For an Id only its key is written, so the string is the class name, a colon and that
        // key.
        String key = (oid instanceof Id) ? String.valueOf(((Id) oid).getKey())
            : oid.toString();
        return pc.getClass().getName() + ":" + key;
    }

    /**
     * The object id in the given stored string, or null.
     */
    static Object getObjectId(String val, Class type, JDBCStoreManager store) {
        // Null and strings without a colon give no id.
        if (val == null || val.indexOf(':') == -1)
            return null;
        int idx = val.indexOf(':');
        // Everything after the first colon is the key, so a key may itself hold colons; for
        // "a.B:12" the class is "a.B" and the key "12".
        String key = val.substring(idx + 1);
        ClassLoader loader = store.getPersistenceManager().getClassLoader();
        // Without a loader on the persistence manager, the field type's loader is used.
        if (loader == null)
            loader = type.getClassLoader();
        try {
            Class cls = Class.forName(val.substring(0, idx), true, loader);
            ClassMapping mapping = (ClassMapping) store.getConfiguration().
                getMappingRepository().getMetaData(cls, loader, true);
            // With datastore identity the key must parse as a long.
            if (mapping.getIdentityType() == ClassMetaData.ID_DATASTORE)
                return store.newDataStoreId(Long.parseLong(key), mapping);
            return JDOImplHelper.getInstance().newObjectIdInstance(cls, key);
        } catch (ClassNotFoundException cnfe) {
            // A class name that cannot be loaded ends in a UserException.
            throw new UserException(cnfe.toString(), cnfe);
        }
    }

    /**
     * The persistent object whose id is in the given stored string, or
     * null.
     */
    static Object load(String val, Class type, JDBCStoreManager store,
        JDBCFetchConfiguration fetch) {
        Object oid = getObjectId(val, type, store);
        return (oid == null) ? null : store.load(oid, fetch);
    }
}
