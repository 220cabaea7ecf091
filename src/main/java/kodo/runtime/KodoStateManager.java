package kodo.runtime;

import java.util.BitSet;

import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import kodo.meta.ClassMetaData;

/**
 * Interface implemented by the state managers of managed instances; the
 * store and field mappings read and write field values through it.
 */
public interface KodoStateManager
    extends StateManager {

    /**
     * The managed instance.
     */
    public PersistenceCapable getPersistenceCapable ();

    /**
     * The owning persistence manager.
     */
    public KodoPersistenceManager getPersistenceManager ();

    /**
     * Metadata of the managed instance.
     */
    public ClassMetaData getMetaData ();

    /**
     * The current lifecycle state.
     */
    public JDOState getJDOState ();

    /**
     * The object id, or null if not yet assigned.
     */
    public Object getObjectId ();

    /**
     * The object id; a copy of it if <code>copy</code>, and flushing to
     * obtain one if <code>assign</code> and none is assigned yet.
     */
    public Object getObjectId (boolean copy, boolean assign);

    /**
     * Set the object id (datastore ids assigned by the store).
     */
    public void setObjectId (Object oid);

    /**
     * The version of the instance as of the last load or flush.
     */
    public Object getVersion ();

    /**
     * Set the current version.
     */
    public void setVersion (Object version);

    /**
     * Set the version the instance will have once the current flush
     * succeeds.
     */
    public void setNextVersion (Object version);

    /**
     * Lifecycle flags of the current state.
     */
    public boolean isNew ();

    public boolean isDeleted ();

    public boolean isEmbedded ();

    /**
     * Whether the instance has been flushed in this transaction.
     */
    public boolean isFlushed ();

    /**
     * Whether the instance was changed again after its last flush.
     */
    public boolean isFlushedDirty ();

    /**
     * Loaded fields. Do not modify.
     */
    public BitSet getLoaded ();

    /**
     * Dirty fields. Do not modify.
     */
    public BitSet getDirty ();

    /**
     * Fields flushed in this transaction. Do not modify.
     */
    public BitSet getFlushed ();

    /**
     * Mark the given field dirty (second class objects call this).
     */
    public void dirty (int field);

    /**
     * Lock object of the lock manager.
     */
    public Object getLock ();

    /**
     * Replace the lock object kept for the lock manager.
     */
    public void setLock (Object lock);

    /**
     * Store-specific data for a field, returning the previous value.
     */
    public Object setImplData (int field, Object data);

    /**
     * The store-specific data last set for the given field.
     */
    public Object getImplData (int field);

    /**
     * Store-specific data for the whole instance.
     */
    public Object getImplData ();

    /**
     * Replace the store-specific data of the whole instance.
     */
    public void setImplData (Object data);

    /**
     * Intermediate value of an unloaded field (the related oid of a
     * relation, for example).
     */
    public Object getIntermediate (int field);

    /**
     * Set the intermediate value of an unloaded field.
     */
    public void setIntermediate (int field, Object val);

    /**
     * Return a new second class object proxy for the given field.
     */
    public Object newProxy (int field);

    /**
     * The external value of the field: its value after any externalizer.
     */
    public Object fetch (int field);

    /**
     * The value of the field, loading it first if <code>transitions</code>.
     */
    public Object fetchField (int field, boolean transitions);

    /**
     * Typed reads of a field value, one method per field type.
     */
    public boolean fetchBoolean (int field);

    public byte fetchByte (int field);

    public char fetchChar (int field);

    public double fetchDouble (int field);

    public float fetchFloat (int field);

    public int fetchInt (int field);

    public long fetchLong (int field);

    public short fetchShort (int field);

    public String fetchString (int field);

    public Object fetchObject (int field);

    /**
     * Store an external value, converting it to the field value first.
     */
    public void store (int field, Object extVal);

    /**
     * Store a field value (primitives as their wrappers) as loaded.
     */
    public void storeField (int field, Object val);

    /**
     * Typed writes of a field value, one method per field type.
     */
    public void storeBoolean (int field, boolean val);

    public void storeByte (int field, byte val);

    public void storeChar (int field, char val);

    public void storeDouble (int field, double val);

    public void storeFloat (int field, float val);

    public void storeInt (int field, int val);

    public void storeLong (int field, long val);

    public void storeShort (int field, short val);

    public void storeString (int field, String val);

    public void storeObject (int field, Object val);
}
