package kodo.meta;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.jdo.spi.PersistenceCapable;

import kodo.conf.JDOConfiguration;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Creates metadata for a class from its declared fields, with the JDO
 * defaults for what is persistent.
 */
public class JDOMetaDataGenerator {

    private static final Localizer _loc = Localizer.forPackage
        (JDOMetaDataGenerator.class);

    private JDOConfiguration _conf = null;
    private boolean _assumePCSuper = false;
    private boolean _ignoreNonPersistent = true;

    public JDOMetaDataGenerator (JDOConfiguration conf) {
        _conf = conf;
    }

    public JDOMetaDataGenerator () {
    }

    public void setConfiguration (JDOConfiguration conf) {
        _conf = conf;
    }

    /**
     * Whether a superclass other than Object is taken to be
     * persistence-capable even when it is not enhanced.
     */
    public void setAssumePCSuperclass (boolean assume) {
        _assumePCSuper = assume;
    }

    /**
     * Whether fields that are not persistent by default are left out
     * rather than added as unmanaged.
     */
    public void setIgnoreNonPersistent (boolean ignore) {
        _ignoreNonPersistent = ignore;
    }

    /**
     * Create metadata for the given persistence-capable class.
     *
     * @param runtime whether the metadata is made for the runtime
     */
    public ClassMetaData generateMetaData (Class type, boolean runtime) {
        // Interfaces, arrays, primitives and enum types cannot be described here and are rejected.
        if (type.isInterface () || type.isArray () || type.isPrimitive ()
            || Enum.class.isAssignableFrom (type))
            throw new UserException (_loc.get ("bad-pc-type", type));

        ClassMetaData meta = new ClassMetaDataImpl (type);
        Class sup = type.getSuperclass ();
        // Object is never recorded as the superclass; any other superclass counts only if it
        // implements PersistenceCapable or is assumed to.
        if (sup != null && sup != Object.class && (_assumePCSuper
            || PersistenceCapable.class.isAssignableFrom (sup)))
            meta.setPCSuperclass (sup);

        // Only fields declared by this class are added, never inherited ones.
        Field[] fields = type.getDeclaredFields ();
        for (int i = 0; i < fields.length; i++) {
            int mods = fields[i].getModifiers ();
            // Static, final and synthetic fields, and any whose name starts with "jdo", are never
            // given metadata.
            if (Modifier.isStatic (mods) || Modifier.isFinal (mods)
                || fields[i].isSynthetic ()
                || fields[i].getName ().startsWith ("jdo"))
                continue;
            FieldMetaData fmd = newFieldMetaData (fields[i].getName (),
                fields[i].getType (), meta, fields[i]);
            // Management 0 marks a field that is not persistent by default; it is kept as
            // unmanaged only when ignoring is turned off.
            if (fmd.getManagement () == 0 && _ignoreNonPersistent)
                continue;
            meta.addDeclaredField (fmd);
        }
        return meta;
    }

    /**
     * Create metadata for a field, persistent if its type is persistent by
     * default and it is not transient.
     */
    protected FieldMetaData newFieldMetaData (String name, Class type,
        ClassMetaData owner, Field field) {
        FieldMetaData fmd = new FieldMetaDataImpl (name, type, owner);
        // A null field counts as not transient.
        boolean trans = field != null && Modifier.isTransient
            (field.getModifiers ());
        fmd.setTransient (trans);
        // Transient fields, and fields of types not persistent by default, keep the management
        // value the new metadata starts with.
        if (!trans && isDefaultPersistent (type))
            fmd.setManagement (3);
        return fmd;
    }

    /**
     * Everything but interfaces other than collections and maps, Object,
     * and classes of the Java libraries of no known type.
     */
    private static boolean isDefaultPersistent (Class type) {
        // An array is persistent by default exactly when its component type is; String[][]
        // recurses twice and ends at String.
        if (type.isArray ())
            return isDefaultPersistent (type.getComponentType ());
        if (type.isPrimitive () || FieldMetaDataImpl.isEnum (type)
            || java.util.Collection.class.isAssignableFrom (type)
            || java.util.Map.class.isAssignableFrom (type)
            || java.util.Date.class.isAssignableFrom (type)
            || Number.class.isAssignableFrom (type)
            || type == String.class || type == Boolean.class
            || type == Character.class || type == java.util.Locale.class)
            return true;
        // Any other class counts unless it is an interface or is in java.* or javax.*, so
        // java.io.File does not count but a user class does.
        String name = type.getName ();
        return !type.isInterface () && !name.startsWith ("java.")
            && !name.startsWith ("javax.");
    }
}
