package kodo.beans;

import java.lang.reflect.Field;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;

import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.KodoStateManager;
import kodo.util.GeneralException;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Accessor of the managed fields of a persistent class, as its metadata
 * lists them. Values of managed instances are read through their state
 * manager, loading them if needed.
 */
public class StateClassAccessor
    implements ClassAccessor {

    private static final Localizer _loc = Localizer.forPackage
        (StateClassAccessor.class);

    private final Class _type;
    private final FieldAccessor[] _fields;

    public StateClassAccessor(Object instance) {
        // An instance without a persistence manager makes the other constructor throw a
        // UserException.
        this(instance.getClass(), JDOHelper.getPersistenceManager(instance));
    }

    public StateClassAccessor(Class type, PersistenceManager pm) {
        if (pm == null)
            throw new UserException(_loc.get("no-pm", type));
        // Any other PersistenceManager implementation fails here with a ClassCastException.
        KodoPersistenceManager kpm = (KodoPersistenceManager) pm;
        // Metadata is resolved with the class loader of the persistence manager.
        ClassMetaData meta = kpm.getConfiguration().getMetaDataRepository().
            getMetaData(type, kpm.getClassLoader(), true);
        FieldMetaData[] fmds = meta.getFields();
        _type = type;
        _fields = new FieldAccessor[fmds.length];
        for (int i = 0; i < fmds.length; i++)
            _fields[i] = new StateFieldAccessor(fmds[i]);
    }

    public Class getType() {
        return _type;
    }

    public FieldAccessor[] getFieldAccessors() {
        // The internal array itself, so a caller's changes show in later calls.
        return _fields;
    }

    /**
     * Reads a field through the state manager, or directly from an
     * unmanaged instance.
     */
    private static class StateFieldAccessor
        implements FieldAccessor {

        private final FieldMetaData _fmd;

        public StateFieldAccessor(FieldMetaData fmd) {
            _fmd = fmd;
        }

        public String getName() {
            return _fmd.getName();
        }

        public Class getType() {
            return _fmd.getDeclaredType();
        }

        public Object getValue(Object instance) {
            KodoPersistenceManager pm = (KodoPersistenceManager)
                JDOHelper.getPersistenceManager(instance);
            // An instance with no persistence manager has no state manager and is read by
            // reflection below.
            KodoStateManager sm = (pm == null) ? null
                : pm.getStateManager(instance);
            if (sm != null)
                return sm.fetchField(_fmd.getIndex(), false);
            try {
                // getDeclaredField only finds fields declared by the owning class itself;
                // setAccessible lets private fields be read.
                Field field = _fmd.getOwner().getDescribedType().
                    getDeclaredField(_fmd.getName());
                field.setAccessible(true);
                return field.get(instance);
            } catch (Exception e) {
                // Every reflection failure becomes an unchecked GeneralException.
                throw new GeneralException(e.toString(), e);
            }
        }
    }
}
