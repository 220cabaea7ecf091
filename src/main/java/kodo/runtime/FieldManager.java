package kodo.runtime;

/**
 * Receives and supplies field values by field index.
 */
public abstract class FieldManager {

    /**
     * Fetch and store methods come in pairs by type, keyed by field index. A value should be
     * fetched through the same type it was stored with, since implementations may cast the stored
     * value.
     */
    public abstract boolean fetchBooleanField (int field);

    public abstract byte fetchByteField (int field);

    public abstract char fetchCharField (int field);

    public abstract double fetchDoubleField (int field);

    public abstract float fetchFloatField (int field);

    public abstract int fetchIntField (int field);

    public abstract long fetchLongField (int field);

    public abstract Object fetchObjectField (int field);

    public abstract short fetchShortField (int field);

    public abstract String fetchStringField (int field);

    public abstract void storeBooleanField (int field, boolean curVal);

    public abstract void storeByteField (int field, byte curVal);

    public abstract void storeCharField (int field, char curVal);

    public abstract void storeDoubleField (int field, double curVal);

    public abstract void storeFloatField (int field, float curVal);

    public abstract void storeIntField (int field, int curVal);

    public abstract void storeLongField (int field, long curVal);

    public abstract void storeObjectField (int field, Object curVal);

    public abstract void storeShortField (int field, short curVal);

    public abstract void storeStringField (int field, String curVal);
}
