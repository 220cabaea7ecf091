/*
 * Holds one field value at a time for a StateManagerImpl, serving as the slot through which field
 * values are stored and fetched. Values share three slots: boolean, byte, char, short, int and
 * long go into a long; float and double go into a double; and objects and strings go into one
 * object slot. _field remembers which field was stored last. The helpers (proxy, unproxy,
 * releaseEmbedded, deleteEmbedded, dereferenceDependent, preFlush) all look up that field's
 * metadata, so a store must come before them. They may replace the held object with a proxy, an
 * embedded instance or a sequence value, which a later fetch returns.
 */
package kodo.runtime;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import kodo.meta.FieldMetaData;
import kodo.util.ChangeTracker;
import kodo.util.FatalInternalException;
import kodo.util.Proxies;
import kodo.util.Proxy;
import kodo.util.ProxyManager;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * This field manager stores a single field value.
 *
 * @nojavadoc
 */
class SingleFieldManager
    extends FieldManager{

    /**
     * Supplies localized messages for this package; used for the "null-value" error in preFlush.
     */
    private static final Localizer _loc = Localizer.forPackage
        (SingleFieldManager.class);

    /**
     * The state manager whose metadata is consulted, and which becomes the owner of proxies and
     * the checked owner of embedded values.
     */
    private final StateManagerImpl _sm;
    private final PersistenceManagerImpl _pm;
    /**
     * Slot for float and double values; floats are widened on store and narrowed on fetch, so they
     * come back unchanged.
     */
    private double _double = 0.0;
    /**
     * Slot for every integral, char and boolean value; booleans are kept as 1 or 0.
     */
    private long _long = 0L;
    /**
     * Slot for object and string values, and for any replacement value produced by proxy, preFlush
     * or assignSequence.
     */
    private Object _object = null;
    /**
     * Index of the field last stored. Every metadata lookup below uses it, and the fetch methods
     * ignore their own field argument.
     */
    private int _field = 0;

    public SingleFieldManager (StateManagerImpl sm, PersistenceManagerImpl pm) {
        _sm = sm;
        _pm = pm;
    }

    public boolean fetchBooleanField (int field) {
        // Only a stored 1 reads as true, which matches storeBooleanField writing 1 or 0.
        return _long == 1;
    }

    public byte fetchByteField (int field) {
        return (byte) _long;
    }

    public char fetchCharField (int field) {
        return (char) _long;
    }

    public double fetchDoubleField (int field) {
        return _double;
    }

    public float fetchFloatField (int field) {
        return (float) _double;
    }

    public int fetchIntField (int field) {
        return (int) _long;
    }

    public long fetchLongField (int field) {
        return _long;
    }

    public Object fetchObjectField (int field) {
        // Fetching an object also empties the slot, so this manager does not keep the reference
        // and a second fetch returns null.
        Object val = _object;
        _object = null;
        return val;
    }

    public short fetchShortField (int field) {
        return (short) _long;
    }

    public String fetchStringField (int field) {
        return (String) _object;
    }

    public void storeBooleanField (int field, boolean curVal) {
        _field = field;
        _long = (curVal) ? 1 : 0;
    }

    public void storeByteField (int field, byte curVal) {
        _field = field;
        _long = curVal;
    }

    public void storeCharField (int field, char curVal) {
        _field = field;
        _long = curVal;
    }

    public void storeDoubleField (int field, double curVal) {
        _field = field;
        _double = curVal;
    }

    public void storeFloatField (int field, float curVal) {
        _field = field;
        _double = curVal;
    }

    public void storeIntField (int field, int curVal) {
        _field = field;
        _long = curVal;
    }

    public void storeLongField (int field, long curVal) {
        _field = field;
        _long = curVal;
    }

    public void storeObjectField (int field, Object curVal) {
        _field = field;
        _object = curVal;
    }

    public void storeShortField (int field, short curVal) {
        _field = field;
        _long = curVal;
    }

    public void storeStringField (int field, String curVal) {
        _field = field;
        _object = curVal;
    }

    /**
     * Empties only the object slot; the numeric slots and _field keep their values.
     */
    public void clear () {
        _object = null;
    }

    /**
     * Makes the held value transient only if it is embedded (declared code 15, management 3) and
     * its state manager is owned by this state manager through this same field; values owned
     * elsewhere are left alone.
     */
    public void releaseEmbedded () {
        if (_object == null)
            return;

        FieldMetaData fmd = _sm.getMetaData().getField(_field);
        if (fmd.getManagement() != 3
            || fmd.getDeclaredTypeCode() != 15
            || !fmd.isEmbedded())
            return;

        StateManagerImpl sm = (StateManagerImpl) _pm.getStateManager(_object);
        if (sm != null && sm.getOwner() == _sm && sm.getOwnerField() == _field)
            sm.makeTransient();
    }

    /**
     * Returns true only when a new proxy was built. An existing proxy owned by this field, or by
     * no one, is reused with a result of false, but it still gets this owner and, if reset is set,
     * restarted tracking. For example, a plain collection under code 12 is copied into a new field
     * proxy, and the method returns true.
     */
    public boolean proxy (boolean reset) {
        if (_object == null)
            return false;

        FieldMetaData fmd = _sm.getMetaData().getField(_field);
        Proxy proxy = null;
        boolean ret = false;

        switch (fmd.getDeclaredTypeCode()) {
            case 10:
                proxy = checkProxy();
                if (proxy == null) {
                    ProxyManager mgr = _pm.getConfiguration().
                        getProxyManagerInstance();
                    proxy = mgr.newCustomProxy(_object);
                    // The proxy manager may return null; then ret stays false and the held value
                    // is unchanged.
                    ret = proxy != null;
                }
                break;
            case 12:
                proxy = checkProxy();
                if (proxy == null) {
                    proxy = (Proxy) _sm.newFieldProxy(_field);
                    ((Collection) proxy).addAll((Collection) _object);
                    ret = true;
                }
                break;
            case 13:
                proxy = checkProxy();
                if (proxy == null) {
                    proxy = (Proxy) _sm.newFieldProxy(_field);
                    ((Map) proxy).putAll((Map) _object);
                    ret = true;
                }
                break;
            case 14:
                proxy = checkProxy();
                if (proxy == null) {
                    proxy = (Proxy) _sm.newFieldProxy(_field);
                    ((Date) proxy).setTime(((Date) _object).getTime());
                    ret = true;
                }
                break;
        }

        if (proxy != null) {
            // The owner is set for reused proxies too, so a proxy that had no owner becomes bound
            // to this field.
            proxy.setOwner(_sm, _field);
            if (reset && proxy.getChangeTracker() != null)
                proxy.getChangeTracker().startTracking();
            _object = proxy;
        }
        return ret;
    }

    /**
     * If our stored value is a proxy and it is owned by us or no one,
     * return the proxy.
     */
    private Proxy checkProxy () {
        // Any other value, or a proxy owned by a different state manager or field, gives null, so
        // the caller builds a fresh proxy instead of sharing one.
        if (!(_object instanceof Proxy))
            return null;

        Proxy proxy = (Proxy) _object;
        if (proxy.getOwner() == null
            || Proxies.isOwner(proxy, _sm, _field))
            return proxy;
        return null;
    }

    /**
     * For codes 10, 12, 13 and 14, a held proxy is detached by clearing its owner to null and -1
     * and stopping its tracking. The proxy itself stays in the slot.
     */
    public void unproxy () {
        if (_object == null)
            return;

        FieldMetaData fmd = _sm.getMetaData().getField(_field);
        switch (fmd.getDeclaredTypeCode()) {
            case 10:
            case 12:
            case 13:
            case 14:
                if (_object instanceof Proxy) {
                    Proxy proxy = (Proxy) _object;
                    proxy.setOwner(null, -1);
                    if (proxy.getChangeTracker() != null)
                        proxy.getChangeTracker().stopTracking();
                }
                break;
        }
    }

    /**
     * Deletes the embedded value only when this state manager owns it through this field, and
     * returns true only then. Unlike releaseEmbedded, the management setting is not checked.
     */
    public boolean deleteEmbedded () {
        if (_object == null)
            return false;

        FieldMetaData fmd = _sm.getMetaData().getField(_field);
        if (fmd.getDeclaredTypeCode() == 15 && fmd.isEmbedded()) {
            StateManagerImpl sm = (StateManagerImpl)
                _pm.getStateManager(_object);
            if (sm != null && sm.getOwner() == _sm
                && sm.getOwnerField() == _field) {
                sm.deletePersistent();
                return true;
            }
        }
        return false;
    }

    /**
     * Marks objects reached from the external value as dereferenced. A dependent field marks the
     * value itself and stops there. Otherwise, map keys and then elements (array, collection or
     * map values, by type code 11, 12 or 13) are marked when their flags are set.
     */
    public void dereferenceDependent () {
        if (_object == null)
            return;

        FieldMetaData fmd = _sm.getMetaData().getField(_field);
        // val is shared so that a field with both key and element dependence converts its external
        // value once.
        Object val = null;
        if (fmd.isDependent()) {
            dereferenceDependent(fmd.getExternalValue(_object, _pm));
            return;
        }

        if (fmd.isKeyDependent()) {
            val = fmd.getExternalValue(_object, _pm);
            if (val == null)
                return;
            dereferenceDependent(((Map) val).keySet());
        }
        if (fmd.isElementDependent()) {
            if (val == null) {
                val = fmd.getExternalValue(_object, _pm);
                if (val == null)
                    return;
            }
            switch (fmd.getTypeCode()) {
                case 11:
                    dereferenceDependent(Arrays.asList((Object[]) val));
                    break;
                case 12:
                    dereferenceDependent((Collection) val);
                    break;
                case 13:
                    dereferenceDependent(((Map) val).values());
                    break;
            }
        }
    }

    private void dereferenceDependent (Collection objs) {
        Iterator itr = objs.iterator();
        while (itr.hasNext())
            dereferenceDependent (itr.next());
    }

    /**
     * Null entries and objects without a state manager are skipped.
     */
    private void dereferenceDependent (Object obj) {
        if (obj == null)
            return;

        StateManagerImpl sm = (StateManagerImpl) _pm.getStateManager(obj);
        if (sm != null)
            sm.setDereferencedDependent (true, true);
    }

    /**
     * For a new, not yet flushed instance with a sequence-assigned field, only the sequence is
     * assigned. Otherwise only declared codes 9 and up are processed, and relations are then
     * corrected with the possibly replaced _object. Returns true when _object was replaced.
     */
    public boolean preFlush () {
        FieldMetaData fmd = _sm.getMetaData().getField(_field);
        if (_sm.getJDOState().isNew() && !_sm.isFlushed()
            && fmd.isSequenceAssigned())
            return assignSequence(fmd);

        if (fmd.getDeclaredTypeCode() == 9
            || fmd.getDeclaredTypeCode() >= 10) {
            boolean ret = preFlush(fmd);
            InverseManager manager = _pm.getInverseManager();
            if (manager != null)
                manager.correctRelations(_sm, fmd, _object);
            return ret;
        }
        return false;
    }

    private boolean preFlush (FieldMetaData fmd) {
        // A null value throws a UserException naming the field and instance when the null-value
        // setting is 2; any other setting returns false.
        if (_object == null) {
            if (fmd.getNullValue() == 2)
                throw new UserException(_loc.get("null-value", fmd.getName(),
                    _sm.getPersistenceCapable()));
            return false;
        }
        if (fmd.getManagement() != 3)
            return false;

        // The declared-type pass runs first; if it replaced the value, the external pass is
        // skipped.
        if (preFlush(fmd, fmd.getDeclaredTypeCode(),
            fmd.getDeclaredKeyTypeCode(), fmd.getDeclaredElementTypeCode(),
            false))
            return true;
        if (fmd.isExternalized())
            preFlush(fmd, fmd.getTypeCode(), fmd.getKeyTypeCode(),
                fmd.getElementTypeCode(), true);
        return false;
    }

    /**
     * Makes related objects persistent when the type, key or element code is 15 or 27. With
     * external set, the value is first converted by getExternalValue, and a null result ends with
     * false.
     */
    private boolean preFlush (FieldMetaData fmd, int type, int keyType,
        int elemType, boolean external) {
        Object val = _object;
        if (val == null)
            return false;

        switch (type) {
            case 11:
                if (elemType != 15 && elemType != 27)
                    break;
                if (external) {
                    val = fmd.getExternalValue(val, _pm);
                    if (val == null)
                        return false;
                }
                preFlushFCOs(Arrays.asList((Object[]) val));
                break;
            case 12:
                if (elemType != 15 && elemType != 27)
                    break;
                boolean flushed = false;
                if (external) {
                    val = fmd.getExternalValue(val, _pm);
                    if (val == null)
                        return false;
                } else if (val instanceof Proxy) {
                    ChangeTracker ct = ((Proxy) val).getChangeTracker();
                    if (ct != null && ct.isTracking()) {
                        preFlushFCOs(ct.getAdded());
                        preFlushFCOs(ct.getChanged());
                        flushed = true;
                    }
                }
                if (!flushed)
                    preFlushFCOs((Collection) val);
                break;
            case 13:
                if (keyType == 15 || keyType == 27) {
                    flushed = false;
                    if (external) {
                        val = fmd.getExternalValue(val, _pm);
                        // Clearing external keeps the value pass below from converting the already
                        // converted map a second time.
                        external = false;
                        if (val == null)
                            return false;
                    } else if (val instanceof Proxy) {
                        ChangeTracker ct = ((Proxy) val).getChangeTracker();
                        if (ct != null && ct.isTracking()) {
                            preFlushFCOs(ct.getAdded());
                            preFlushFCOs(ct.getChanged());
                            flushed = true;
                        }
                    }

                    if (!flushed)
                        preFlushFCOs(((Map) val).keySet());
                }
                if (elemType != 15 && elemType != 27)
                    break;
                flushed = false;
                if (external) {
                    val = fmd.getExternalValue(val, _pm);
                    if (val == null)
                        return false;
                } else if (val instanceof Proxy) {
                    ChangeTracker ct = ((Proxy) val).getChangeTracker();
                    if (ct != null && ct.isTracking()) {
                        // Here the tracker's added and changed entries are looked up in the map to
                        // reach their values.
                        preFlushFCOs(ct.getAdded(), (Map) val);
                        preFlushFCOs(ct.getChanged(), (Map) val);
                        flushed = true;
                    }
                }
                if (!flushed)
                    preFlushFCOs(((Map) val).values());
                break;
            case 15:
                if (external) {
                    val = fmd.getExternalValue(val, _pm);
                    if (val == null)
                        return false;
                }
                if (fmd.isEmbedded()) {
                    // Only the declared pass swaps in the embedded instance owned by this state
                    // manager at the field's index; an external embedded value is left as it is.
                    if (!external) {
                        _object = _pm.makeEmbedded(val, null, _sm,
                            fmd.getIndex()).getPersistenceCapable();
                        return true;
                    }
                } else
                    preFlushFCO(val);
                break;
            case 27:
                if (external) {
                    val = fmd.getExternalValue(val, _pm);
                    if (val == null)
                        return false;
                }
                preFlushFCO(val);
                break;
        }
        return false;
    }

    /**
     * Each key is looked up in the map; null values are skipped by preFlushFCO.
     */
    private void preFlushFCOs (Collection keys, Map map) {
        Iterator itr = keys.iterator();
        while (itr.hasNext())
            preFlushFCO(map.get(itr.next()));
    }

    private void preFlushFCOs (Collection objs) {
        Iterator itr = objs.iterator();
        while (itr.hasNext())
            preFlushFCO(itr.next());
    }

    private void preFlushFCO (Object obj) {
        if (obj == null)
            return;

        // Making the object persistent and then clearing its dereferenced-dependent flag undoes a
        // mark that dereferenceDependent may have set, because this field references the object
        // again.
        KodoStateManager sm = _pm.makePersistent(obj, null);
        if (sm != null)
            ((StateManagerImpl) sm).setDereferencedDependent(false, true);
    }

    /**
     * Assigns a value only when the field is unset: 0 in the long slot for codes 5, 6 and 8, or a
     * null object for codes 21, 22 and 23. Returns true when a value is assigned; any other type
     * code throws FatalInternalException.
     */
    boolean assignSequence (FieldMetaData fmd) {
        SequenceGenerator gen = _pm.getStoreManager(false).
            getSequenceGenerator(_sm.getMetaData());
        long next;
        switch (fmd.getTypeCode()) {
            case 5:
            case 6:
            case 8:
                if (_long != 0)
                    return false;
                _long = gen.next();
                return true;
            case 21:
                if (_object != null)
                    return false;
                next = gen.next();
                // The long is narrowed to int, so sequence values above Integer.MAX_VALUE wrap.
                _object = new Integer((int) next);
                return true;
            case 22:
                if (_object != null)
                    return false;
                _object = gen.getNext();
                return true;
            case 23:
                if (_object != null)
                    return false;
                next = gen.next();
                // Narrowed to short; a sequence value of 70000 is stored as 70000 - 65536 = 4464.
                _object = new Short((short) next);
                return true;
        }
        throw new FatalInternalException();
    }
}
