package kodo.util;

import java.lang.reflect.Field;

import javax.jdo.spi.PersistenceCapable;

import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;

/**
 * Helpers for application identity objects.
 */
public class ApplicationIds {

    /**
     * Return a new id object holding the primary key values of the given
     * instance, or null if its class does not use application identity.
     */
    public static Object create(PersistenceCapable pc) {
        if (pc == null)
            return null;
        // A null id is returned as is.
        Object oid = pc.jdoNewObjectIdInstance();
        // single field ids are made with their key already set
        if (oid != null && !isSingleField(oid))
            pc.jdoCopyKeyFieldsToObjectId(oid);
        return oid;
    }

    /**
     * Return an id object for the given class holding the given primary
     * key values, in primary key field order.
     */
    public static Object fromPKValues(Object[] vals, ClassMetaData meta) {
        Class oidClass = meta.getObjectIdClass();
        try {
            if (meta.isSingleFieldIdentity()) {
                Object val = vals[0];
                // Numbers go through long so the string has no fraction. Example: a stored 42.0
                // becomes "42".
                if (val instanceof Number)
                    val = new Long(((Number) val).longValue());
                return oidClass.getConstructor(new Class[]{ Class.class,
                    String.class }).newInstance(new Object[]{
                    meta.getDescribedType(), String.valueOf(val) });
            }

            // Needs a public no-arg constructor and public fields named like the primary key
            // fields; any reflection failure is rethrown as a GeneralException.
            Object oid = oidClass.newInstance();
            FieldMetaData[] pks = meta.getPrimaryKeyFields();
            Field field;
            for (int i = 0; i < pks.length; i++) {
                field = oidClass.getField(pks[i].getName());
                field.set(oid, convert(vals[i], field.getType()));
            }
            return oid;
        } catch (Exception e) {
            throw new GeneralException(e.toString(), e);
        }
    }

    /**
     * Return the primary key values held by the given id, in primary key
     * field order; all null for a null id.
     */
    public static Object[] toPKValues(Object oid, ClassMetaData meta) {
        FieldMetaData[] pks = meta.getPrimaryKeyFields();
        Object[] vals = new Object[pks.length];
        if (oid == null)
            return vals;
        try {
            // A single field id fills only vals[0], from its getKey.
            if (isSingleField(oid))
                vals[0] = oid.getClass().getMethod("getKey", (Class[]) null).
                    invoke(oid, (Object[]) null);
            else
                for (int i = 0; i < pks.length; i++)
                    vals[i] = oid.getClass().getField(pks[i].getName()).
                        get(oid);
            return vals;
        } catch (Exception e) {
            throw new GeneralException(e.toString(), e);
        }
    }

    /**
     * Covers both the kodo.util and the javax.jdo.identity kinds.
     */
    private static boolean isSingleField(Object oid) {
        return oid instanceof SingleFieldIdentity
            || oid instanceof javax.jdo.identity.SingleFieldIdentity;
    }

    /**
     * Convert a data store value to the type of an id field.
     */
    private static Object convert(Object val, Class type) {
        // Null, values already of the type, and anything but numbers and strings pass through
        // unchanged.
        if (val == null || type.isInstance(val) || !(val instanceof Number
            || val instanceof String))
            return val;
        if (type == String.class)
            return val.toString();
        // A number is taken as a character code, a string by its first character; an empty string
        // throws.
        if (type == char.class || type == Character.class)
            return new Character(val instanceof Number
                ? (char) ((Number) val).intValue()
                : val.toString().charAt(0));
        if (!type.isPrimitive() && !Number.class.isAssignableFrom(type))
            return val;
        if (val instanceof String)
            val = new java.math.BigDecimal((String) val);

        Number num = (Number) val;
        if (type == long.class || type == Long.class)
            return new Long(num.longValue());
        if (type == int.class || type == Integer.class)
            return new Integer(num.intValue());
        if (type == short.class || type == Short.class)
            return new Short(num.shortValue());
        if (type == byte.class || type == Byte.class)
            return new Byte(num.byteValue());
        if (type == double.class || type == Double.class)
            return new Double(num.doubleValue());
        if (type == float.class || type == Float.class)
            return new Float(num.floatValue());
        return val;
    }
}
