package kodo.runtime;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import kodo.util.Proxy;
import kodo.util.ProxyManager;

/**
 * Field manager holding one value per field, primitives as wrappers; used
 * for saved field images and detached copies.
 *
 * @nojavadoc
 */
class ArrayFieldManager
    extends FieldManager {

    /**
     * One slot per field index, with primitives held as wrappers. An unset slot reads back as
     * false, zero or null.
     */
    final Object[] values;

    /**
     * The field count fixes the array size. An index outside it throws
     * ArrayIndexOutOfBoundsException.
     */
    public ArrayFieldManager (int fields) {
        values = new Object[fields];
    }

    /**
     * Replace mutable values (collections, maps, dates, arrays) with
     * unproxied copies.
     */
    public void copyMutables (ProxyManager mgr) {
        // Copies in place. Values stored after this call are not copied.
        for (int i = 0; i < values.length; i++)
            values[i] = copy (values[i], mgr);
    }

    static Object copy (Object val, ProxyManager mgr) {
        // Checked before Collection and Map, so a proxied collection or map is copied through its
        // proxy.
        if (val instanceof Proxy)
            return ((Proxy) val).copy (val);
        if (val instanceof Collection)
            return mgr.copyCollection ((Collection) val);
        if (val instanceof Map)
            return mgr.copyMap ((Map) val);
        if (val instanceof Date)
            return ((Date) val).clone ();
        // Shallow copy: a new array of the same component type. Object elements are shared, and
        // System.arraycopy also handles primitive arrays.
        if (val != null && val.getClass ().isArray ()) {
            int len = Array.getLength (val);
            Object copy = Array.newInstance (val.getClass ().
                getComponentType (), len);
            System.arraycopy (val, 0, copy, 0, len);
            return copy;
        }
        // Any other value, immutable or not, is returned shared.
        return val;
    }

    private Number number (int field) {
        // Null reads as zero for every numeric fetch. A non-Number slot throws ClassCastException.
        // Narrowing follows Java rules: an Integer 300 fetched as a byte gives 44.
        return (values[field] == null) ? new Integer (0)
            : (Number) values[field];
    }

    public boolean fetchBooleanField (int field) {
        // Null or any non-Boolean value reads as false.
        return Boolean.TRUE.equals (values[field]);
    }

    public byte fetchByteField (int field) {
        return number (field).byteValue ();
    }

    public char fetchCharField (int field) {
        // Null reads as the zero char.
        return (values[field] == null) ? (char) 0
            : ((Character) values[field]).charValue ();
    }

    public double fetchDoubleField (int field) {
        return number (field).doubleValue ();
    }

    public float fetchFloatField (int field) {
        return number (field).floatValue ();
    }

    public int fetchIntField (int field) {
        return number (field).intValue ();
    }

    public long fetchLongField (int field) {
        return number (field).longValue ();
    }

    public Object fetchObjectField (int field) {
        return values[field];
    }

    public short fetchShortField (int field) {
        return number (field).shortValue ();
    }

    public String fetchStringField (int field) {
        return (String) values[field];
    }

    public void storeBooleanField (int field, boolean curVal) {
        // Uses the shared Boolean constants instead of new instances.
        values[field] = (curVal) ? Boolean.TRUE : Boolean.FALSE;
    }

    public void storeByteField (int field, byte curVal) {
        values[field] = new Byte (curVal);
    }

    public void storeCharField (int field, char curVal) {
        values[field] = new Character (curVal);
    }

    public void storeDoubleField (int field, double curVal) {
        values[field] = new Double (curVal);
    }

    public void storeFloatField (int field, float curVal) {
        values[field] = new Float (curVal);
    }

    public void storeIntField (int field, int curVal) {
        values[field] = new Integer (curVal);
    }

    public void storeLongField (int field, long curVal) {
        values[field] = new Long (curVal);
    }

    public void storeObjectField (int field, Object curVal) {
        values[field] = curVal;
    }

    public void storeShortField (int field, short curVal) {
        values[field] = new Short (curVal);
    }

    public void storeStringField (int field, String curVal) {
        values[field] = curVal;
    }
}
