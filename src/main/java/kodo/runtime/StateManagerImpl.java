package kodo.runtime;

import java.util.BitSet;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.Detachable;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.util.ApplicationIds;
import kodo.util.ObjectNotFoundException;
import kodo.util.ProxyManager;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Manages the state of one persistent or transactional instance: field
 * loading through the store manager, dirty tracking and lifecycle states.
 */
public class StateManagerImpl
    implements KodoStateManagerSPI {

    private static final Localizer _loc = Localizer.forPackage
        (StateManagerImpl.class);

    // lifecycle event types
    static final int EVENT_CREATE = 0;
    /**
     * Events are fired through the persistence manager with a flag that is true before the change
     * and false after it; the load event is fired only after.
     */
    static final int EVENT_LOAD = 1;
    static final int EVENT_STORE = 2;
    static final int EVENT_CLEAR = 3;
    static final int EVENT_DELETE = 4;
    static final int EVENT_DIRTY = 5;
    static final int EVENT_DIRTY_FLUSHED = 6;

    private final PersistenceManagerImpl _pm;
    private final SingleFieldManager _single;
    private ClassMetaData _meta = null;
    private PersistenceCapable _pc = null;
    private Object _oid;
    private JDOState _state = JDOState.TRANSIENT;
    /**
     * These sets are indexed by field number in the metadata and stay null until setMetaData, so
     * most methods need an initialize call first.
     */
    private BitSet _loaded = null;
    private BitSet _dirty = null;
    /**
     * Dirty fields already written by a flush in this transaction; a field leaves it when set
     * again, and the whole set is cleared at transaction end.
     */
    private BitSet _flushed = null;
    /**
     * True once the instance was flushed in the current transaction; reset by endTransaction.
     */
    private boolean _flush = false;
    private Object _version = null;
    /**
     * Becomes the version at the next afterFlush and is dropped at transaction end.
     */
    private Object _nextVersion = null;
    private Object _lock = null;
    private Object _impl = null;
    /**
     * Created on first use with one slot per field; the intermediate value of a field is dropped
     * whenever that field is stored or set.
     */
    private Object[] _fieldImpl = null;
    private Object[] _inter = null;
    /**
     * Set only for embedded instances; loading and most transitions are then skipped, and a change
     * dirties the owner's field instead.
     */
    private StateManagerImpl _owner = null;
    private int _ownerField = -1;
    /**
     * Rollback image of the loaded fields, taken only when restore values is on and at most once
     * until cleared.
     */
    private ArrayFieldManager _saved = null;
    private BitSet _savedLoaded = null;
    /**
     * The manager the provided and replacing callbacks use; it is set only while provideField or
     * replaceField runs, and is null outside them.
     */
    private FieldManager _fm = null;
    private boolean _deref = false;

    /**
     * The object id may be null here; getObjectId can later assign one by flushing.
     */
    StateManagerImpl (Object oid, PersistenceManagerImpl pm) {
        _oid = oid;
        _pm = pm;
        _single = new SingleFieldManager (this, pm);
    }

    /**
     * Manage the given instance, moving it to the given state.
     */
    void initialize (PersistenceCapable pc, ClassMetaData meta,
        JDOState state) {
        _pc = pc;
        setMetaData (meta);
        // The state manager goes in before the flags are replaced, since the instance asks it for
        // the flags.
        pc.jdoReplaceStateManager (this);
        pc.jdoReplaceFlags ();
        // The new state is handed this object, so metadata and instance must already be in place.
        setJDOState (state);
    }

    public void initialize (Class cls, JDOState state) {
        ClassMetaData meta = _pm.getMetaData (cls);
        try {
            // Initializes the class so it registers with JDOImplHelper before newInstance is asked
            // for it.
            Class.forName (cls.getName (), true, cls.getClassLoader ());
        } catch (ClassNotFoundException cnfe) {
        }
        JDOImplHelper helper = JDOImplHelper.getInstance ();
        boolean app = meta.getIdentityType () == ClassMetaData.ID_APPLICATION;
        // With application identity and a known id, the new instance gets its key fields from that
        // id.
        _pc = (app && _oid != null) ? helper.newInstance (cls, this, _oid)
            : helper.newInstance (cls, this);
        setMetaData (meta);
        // Those key fields now hold values, so they count as loaded; this must follow setMetaData,
        // which creates the bit sets.
        if (app) {
            FieldMetaData[] pks = meta.getPrimaryKeyFields ();
            for (int i = 0; i < pks.length; i++)
                _loaded.set (pks[i].getIndex ());
        }
        _pc.jdoReplaceFlags ();
        setJDOState (state);
    }

    /**
     * Make this the state manager of an embedded instance.
     */
    void setOwner (StateManagerImpl owner, int field) {
        _owner = owner;
        _ownerField = field;
    }

    private void setMetaData (ClassMetaData meta) {
        _meta = meta;
        // All three sets are replaced, so a second call forgets any loaded, dirty or flushed
        // state.
        int fields = meta.getFields ().length;
        _loaded = new BitSet (fields);
        _dirty = new BitSet (fields);
        _flushed = new BitSet (fields);
    }

    void setJDOState (JDOState state) {
        // Re-entering the current state does nothing, so the state's initialize runs only on a
        // real change.
        if (state == _state)
            return;
        _state = state;
        _pm.stateChanged (this);
        state.initialize (this);
    }

    ///////////////////////////
    // KodoStateManager members
    ///////////////////////////

    public PersistenceCapable getPersistenceCapable () {
        return _pc;
    }

    public KodoPersistenceManager getPersistenceManager () {
        return _pm;
    }

    public ClassMetaData getMetaData () {
        return _meta;
    }

    public JDOState getJDOState () {
        return _state;
    }

    public Object getObjectId () {
        return _oid;
    }

    public Object getObjectId (boolean copy, boolean assign) {
        // A new top-level instance without an id gets one only by flushing; embedded instances
        // never cause a flush here.
        if (_oid == null && assign && _state.isNew () && _owner == null)
            _pm.flush ();
        // For application identity a copy is built by turning the id into key values and back;
        // other ids are returned as held.
        if (copy && _oid != null
            && _meta.getIdentityType () == ClassMetaData.ID_APPLICATION)
            return ApplicationIds.fromPKValues (ApplicationIds.toPKValues
                (_oid, _meta), _meta);
        return _oid;
    }

    public void setObjectId (Object oid) {
        Object old = _oid;
        _oid = oid;
        _pm.objectIdChanged (this, old);
    }

    public Object getVersion () {
        return _version;
    }

    public void setVersion (Object version) {
        _version = version;
    }

    public void setNextVersion (Object version) {
        _nextVersion = version;
    }

    public boolean isNew () {
        return _state.isNew ();
    }

    public boolean isDeleted () {
        return _state.isDeleted ();
    }

    public boolean isEmbedded () {
        return _owner != null;
    }

    public boolean isFlushed () {
        return _flush;
    }

    /**
     * True only after a flush with fields dirtied since. For example, dirty {1,3} and flushed {1}
     * leave {3}, so the result is true. The clone keeps andNot from altering the dirty set.
     */
    public boolean isFlushedDirty () {
        if (!_flush)
            return false;
        BitSet dirty = (BitSet) _dirty.clone ();
        dirty.andNot (_flushed);
        return dirty.length () > 0;
    }

    public BitSet getLoaded () {
        return _loaded;
    }

    public BitSet getDirty () {
        return _dirty;
    }

    public BitSet getFlushed () {
        return _flushed;
    }

    public StateManagerImpl getOwner () {
        return _owner;
    }

    public int getOwnerField () {
        return _ownerField;
    }

    public Object getLock () {
        return _lock;
    }

    public void setLock (Object lock) {
        _lock = lock;
    }

    /**
     * Returns the previous value; the array is sized to the field count on first use.
     */
    public Object setImplData (int field, Object data) {
        if (_fieldImpl == null)
            _fieldImpl = new Object[_meta.getFields ().length];
        Object prev = _fieldImpl[field];
        _fieldImpl[field] = data;
        return prev;
    }

    public Object getImplData (int field) {
        // Null for every field until a value is set.
        return (_fieldImpl == null) ? null : _fieldImpl[field];
    }

    public Object getImplData () {
        return _impl;
    }

    public void setImplData (Object data) {
        _impl = data;
    }

    public Object getIntermediate (int field) {
        return (_inter == null) ? null : _inter[field];
    }

    public void setIntermediate (int field, Object val) {
        if (_inter == null)
            _inter = new Object[_meta.getFields ().length];
        _inter[field] = val;
    }

    public Object newProxy (int field) {
        return newFieldProxy (field);
    }

    /**
     * A new, unowned proxy for the given collection, map or date field, of
     * the field's proxy or declared type, else of its general kind.
     */
    public Object newFieldProxy (int field) {
        FieldMetaData fmd = _meta.getField (field);
        ProxyManager mgr = _pm.getConfiguration ().getProxyManagerInstance ();
        // A configured proxy type takes precedence over the declared type.
        Class type = (fmd.getProxyType () == null) ? fmd.getDeclaredType ()
            : fmd.getProxyType ();
        Object proxy = null;
        switch (fmd.getDeclaredTypeCode ()) {
            case 12:
                proxy = mgr.newCollectionProxy (type, fmd.getElementType (),
                    fmd.getComparator ());
                // When the manager gives no proxy for that type, a Set proxy is used if the type
                // is a Set, otherwise a List proxy.
                if (proxy == null)
                    proxy = mgr.newCollectionProxy ((Set.class.
                        isAssignableFrom (type)) ? Set.class : List.class,
                        fmd.getElementType (), fmd.getComparator ());
                break;
            case 13:
                proxy = mgr.newMapProxy (type, fmd.getKeyType (),
                    fmd.getElementType (), fmd.getComparator ());
                // Falls back to a plain Map proxy when the type gets none.
                if (proxy == null)
                    proxy = mgr.newMapProxy (Map.class, fmd.getKeyType (),
                        fmd.getElementType (), fmd.getComparator ());
                break;
            case 14:
                proxy = mgr.newDateProxy (type);
                // Falls back to a plain Date proxy when the type gets none.
                if (proxy == null)
                    proxy = mgr.newDateProxy (Date.class);
                break;
        }
        // Type codes other than these three give null.
        return proxy;
    }

    /**
     * Runs the same transitions and dirty marking as a field write, without changing the value.
     */
    public void dirty (int field) {
        settingField (field);
    }

    //////////////////////
    // Field access by the store
    //////////////////////

    /**
     * Make the instance provide a field to the given field manager.
     */
    void provideField (PersistenceCapable pc, FieldManager fm, int field) {
        // The previous manager is put back even on failure, so a nested call leaves the outer one
        // in place.
        FieldManager prev = _fm;
        _fm = fm;
        try {
            pc.jdoProvideField (field);
        } finally {
            _fm = prev;
        }
    }

    /**
     * Make the instance replace a field from the given field manager.
     */
    void replaceField (PersistenceCapable pc, FieldManager fm, int field) {
        // Restored in finally for the same reason as in provideField.
        FieldManager prev = _fm;
        _fm = fm;
        try {
            pc.jdoReplaceField (field);
        } finally {
            _fm = prev;
        }
    }

    /**
     * Applies the field's external value conversion, without lifecycle transitions.
     */
    public Object fetch (int field) {
        return _meta.getField (field).getExternalValue (fetchField (field,
            false), _pm);
    }

    public Object fetchField (int field, boolean transitions) {
        // The field is checked and loaded only with transitions; otherwise whatever the instance
        // holds is returned, even if unloaded.
        if (transitions) {
            beforeRead (field);
            loadField (field);
        }
        switch (_meta.getField (field).getDeclaredTypeCode ()) {
            // Primitives are boxed by type code; codes not listed are fetched as objects.
            case 0:
                return (fetchBooleanField (field)) ? Boolean.TRUE
                    : Boolean.FALSE;
            case 1:
                return new Byte (fetchByteField (field));
            case 2:
                return new Character (fetchCharField (field));
            case 3:
                return new Double (fetchDoubleField (field));
            case 4:
                return new Float (fetchFloatField (field));
            case 5:
                return new Integer (fetchIntField (field));
            case 6:
                return new Long (fetchLongField (field));
            case 8:
                return new Short (fetchShortField (field));
            case 9:
                return fetchStringField (field);
            default:
                return fetchObjectField (field);
        }
    }

    public boolean fetchBooleanField (int field) {
        provideField (_pc, _single, field);
        return _single.fetchBooleanField (field);
    }

    public byte fetchByteField (int field) {
        provideField (_pc, _single, field);
        return _single.fetchByteField (field);
    }

    public char fetchCharField (int field) {
        provideField (_pc, _single, field);
        return _single.fetchCharField (field);
    }

    public double fetchDoubleField (int field) {
        provideField (_pc, _single, field);
        return _single.fetchDoubleField (field);
    }

    public float fetchFloatField (int field) {
        provideField (_pc, _single, field);
        return _single.fetchFloatField (field);
    }

    public int fetchIntField (int field) {
        provideField (_pc, _single, field);
        return _single.fetchIntField (field);
    }

    public long fetchLongField (int field) {
        provideField (_pc, _single, field);
        return _single.fetchLongField (field);
    }

    public short fetchShortField (int field) {
        provideField (_pc, _single, field);
        return _single.fetchShortField (field);
    }

    public String fetchStringField (int field) {
        provideField (_pc, _single, field);
        return _single.fetchStringField (field);
    }

    public Object fetchObjectField (int field) {
        provideField (_pc, _single, field);
        return _single.fetchObjectField (field);
    }

    public boolean fetchBoolean (int field) {
        return fetchBooleanField (field);
    }

    public byte fetchByte (int field) {
        return fetchByteField (field);
    }

    public char fetchChar (int field) {
        return fetchCharField (field);
    }

    public double fetchDouble (int field) {
        return fetchDoubleField (field);
    }

    public float fetchFloat (int field) {
        return fetchFloatField (field);
    }

    public int fetchInt (int field) {
        return fetchIntField (field);
    }

    public long fetchLong (int field) {
        return fetchLongField (field);
    }

    public short fetchShort (int field) {
        return fetchShortField (field);
    }

    public String fetchString (int field) {
        return fetchStringField (field);
    }

    public Object fetchObject (int field) {
        return fetchObjectField (field);
    }

    public void store (int field, Object extVal) {
        // The external value is converted to a field value before it is stored.
        storeField (field, _meta.getField (field).getFieldValue (extVal,
            _pm));
    }

    public void storeField (int field, Object val) {
        switch (_meta.getField (field).getDeclaredTypeCode ()) {
            case 0:
                // For a boolean field anything but Boolean.TRUE, null included, is stored as
                // false.
                storeBoolean (field, Boolean.TRUE.equals (val));
                break;
            case 1:
                // A null for a numeric or char field is stored as zero.
                storeByte (field, (val == null) ? 0
                    : ((Number) val).byteValue ());
                break;
            case 2:
                storeChar (field, (val == null) ? 0
                    : ((Character) val).charValue ());
                break;
            case 3:
                storeDouble (field, (val == null) ? 0
                    : ((Number) val).doubleValue ());
                break;
            case 4:
                storeFloat (field, (val == null) ? 0
                    : ((Number) val).floatValue ());
                break;
            case 5:
                storeInt (field, (val == null) ? 0
                    : ((Number) val).intValue ());
                break;
            case 6:
                storeLong (field, (val == null) ? 0
                    : ((Number) val).longValue ());
                break;
            case 8:
                storeShort (field, (val == null) ? 0
                    : ((Number) val).shortValue ());
                break;
            case 9:
                storeString (field, (String) val);
                break;
            default:
                storeObject (field, val);
        }
    }

    public void storeBoolean (int field, boolean val) {
        _single.storeBooleanField (field, val);
        stored (field);
    }

    public void storeByte (int field, byte val) {
        _single.storeByteField (field, val);
        stored (field);
    }

    public void storeChar (int field, char val) {
        _single.storeCharField (field, val);
        stored (field);
    }

    public void storeDouble (int field, double val) {
        _single.storeDoubleField (field, val);
        stored (field);
    }

    public void storeFloat (int field, float val) {
        _single.storeFloatField (field, val);
        stored (field);
    }

    public void storeInt (int field, int val) {
        _single.storeIntField (field, val);
        stored (field);
    }

    public void storeLong (int field, long val) {
        _single.storeLongField (field, val);
        stored (field);
    }

    public void storeShort (int field, short val) {
        _single.storeShortField (field, val);
        stored (field);
    }

    public void storeString (int field, String val) {
        _single.storeStringField (field, val);
        stored (field);
    }

    public void storeObject (int field, Object val) {
        _single.storeObjectField (field, val);
        // Object values may be swapped for a proxy before going into the instance, as in
        // proxyFields.
        _single.proxy (true);
        stored (field);
    }

    /**
     * Put the value held by the single field manager into the instance as
     * a loaded value.
     */
    private void stored (int field) {
        // Stores bypass transitions and dirty marking: the field becomes loaded but not dirty, and
        // its stale intermediate value is dropped.
        replaceField (_pc, _single, field);
        // Cleared after each use so the single manager holds no value between calls.
        _single.clear ();
        _loaded.set (field);
        if (_inter != null)
            _inter[field] = null;
    }

    ////////////////
    // Field loading
    ////////////////

    /**
     * Lifecycle transitions before a field is read.
     */
    private void beforeRead (int field) {
        // Embedded instances get no read transitions.
        if (_owner != null)
            return;
        // For deleted instances the state is consulted but the state it returns is not applied.
        if (_state.isDeleted ())
            _state.beforeRead (this, field);
        else if (_pm.isActive ()) {
            // Only pessimistic transactions change state on read, and only from non-transactional
            // states.
            if (!_pm.getOptimistic () && !_state.isTransactional ())
                setJDOState (_state.beforeRead (this, field));
        } else if (_state.isPersistent () && !_pm.getNontransactionalRead ())
            throw new UserException (_loc.get ("nontrans-read",
                _pc.getClass ()), _pc);
    }

    /**
     * Load the given field if needed, with the rest of the default fetch
     * group when it belongs to it.
     */
    private void loadField (int field) {
        // Nothing is loaded for already loaded fields, embedded, transient or new instances.
        if (_loaded.get (field) || _owner != null || !_state.isPersistent ()
            || _state.isNew ())
            return;
        BitSet fields = new BitSet ();
        fields.set (field);
        // A default fetch group field brings the whole group and the configured fetch fields in
        // the same load.
        if (_meta.getField (field).isInDefaultFetchGroup ())
            fields.or (getFetchFields (_pm.getFetchConfiguration (), 0));
        loadFields (fields, null, _pm.getReadLockLevel (), null, false);
    }

    /**
     * The fields of the default fetch group and the fetch configuration
     * (mode 0), or all fields (mode 1).
     */
    private BitSet getFetchFields (FetchConfiguration fetch, int mode) {
        // Any mode other than 1 behaves as mode 0.
        FieldMetaData[] fmds = _meta.getFields ();
        BitSet fields = new BitSet (fmds.length);
        for (int i = 0; i < fmds.length; i++)
            if (mode == 1 || fmds[i].isInDefaultFetchGroup ()
                || fetch.hasField (fmds[i].getFullName ()))
                fields.set (i);
        return fields;
    }

    /**
     * True when the class has no default fetch group fields.
     */
    private boolean isDefaultFetchGroupLoaded () {
        FieldMetaData[] fmds = _meta.getDefaultFetchGroupFields ();
        for (int i = 0; i < fmds.length; i++)
            if (!_loaded.get (fmds[i].getIndex ()))
                return false;
        return true;
    }

    /**
     * Load the given fields that are not loaded through the store manager.
     */
    public void loadFields (BitSet fields, FetchConfiguration fetch,
        int lockLevel, Object sdata, boolean forWrite) {
        if (_owner != null || !_state.isPersistent () || _state.isNew ())
            return;
        // Cloned so andNot does not strip bits from the caller's set.
        fields = (BitSet) fields.clone ();
        fields.andNot (_loaded);
        // Returns before any store access when every requested field is loaded.
        if (fields.length () == 0)
            return;
        if (fetch == null)
            fetch = _pm.getFetchConfiguration ();
        // Sampled before the load, so the load event fires only for the load that completes the
        // default fetch group.
        boolean dfg = isDefaultFetchGroupLoaded ();
        // A false result means the store no longer holds the instance.
        if (!_pm.getStoreManager (false).load (this, fields, fetch, lockLevel,
            sdata))
            throw new ObjectNotFoundException (_loc.get ("del-instance",
                _oid), _oid);
        // The lock is taken only after a successful load.
        _pm.lock (this, lockLevel);
        if (_state == JDOState.HOLLOW)
            setJDOState (JDOState.PNONTRANS);
        if (!dfg && isDefaultFetchGroupLoaded ())
            _pm.fireLifecycleEvent (_pc, EVENT_LOAD, false);
    }

    /**
     * A loadMode of 1 asks for every field; exclude then removes fields from that set.
     */
    public void load (FetchConfiguration fetch, int loadMode, BitSet exclude,
        Object sdata, boolean forWrite) {
        if (fetch == null)
            fetch = _pm.getFetchConfiguration ();
        BitSet fields = getFetchFields (fetch, loadMode);
        if (exclude != null)
            fields.andNot (exclude);
        loadFields (fields, fetch, _pm.getReadLockLevel (), sdata, forWrite);
    }

    /////////////////////
    // Field changes
    /////////////////////

    /**
     * Transitions, locking and dirty marking before a field is changed.
     */
    private void settingField (int field) {
        // An embedded instance only dirties the owner's field, then records its own field below.
        if (_owner != null)
            _owner.dirty (_ownerField);
        else if (_pm.isActive ()) {
            if (_state == JDOState.HOLLOW)
                load (null, 0, null, null, true);
            // Dirty is sampled before and after the transition, so both dirty events fire only
            // when the instance first becomes dirty.
            boolean dirty = _state.isDirty ();
            if (!dirty)
                _pm.fireLifecycleEvent (_pc, EVENT_DIRTY, true);
            setJDOState ((_pm.getOptimistic ())
                ? _state.beforeOptimisticWrite (this, field, true)
                : _state.beforeWrite (this, field, true));
            // Pessimistic transactions write-lock a persistent instance on every write.
            if (!_pm.getOptimistic () && _state.isPersistent ())
                _pm.lock (this, _pm.getFetchConfiguration ().
                    getWriteLockLevel ());
            if (!dirty && _state.isDirty ())
                _pm.fireLifecycleEvent (_pc, EVENT_DIRTY, false);
        } else if (_state.isDeleted ())
            _state.beforeWrite (this, field, true);
        else if (_state.isPersistent () && !_pm.getNontransactionalWrite ())
            throw new UserException (_loc.get ("nontrans-write",
                _pc.getClass ()), _pc);
        // Every path that does not throw ends here: the field becomes dirty and loaded, and is due
        // to be written again at the next flush.
        _dirty.set (field);
        _flushed.clear (field);
        _loaded.set (field);
        if (_inter != null)
            _inter[field] = null;
    }

    /**
     * Release the old value of an object field being replaced.
     */
    private void releaseValue (int field, Object old) {
        // The old value is put into the single manager first, as each following step works on it;
        // the manager is cleared last.
        _single.storeObjectField (field, old);
        _single.unproxy ();
        _single.releaseEmbedded ();
        _single.dereferenceDependent ();
        _single.clear ();
    }

    private void setValue (int field) {
        replaceField (_pc, _single, field);
        _single.clear ();
    }

    /////////////////////
    // Lifecycle operations
    /////////////////////

    void persist () {
        setJDOState (_state.persist (this));
    }

    void deletePersistent () {
        // A second delete does nothing and fires no events.
        if (_state.isDeleted ())
            return;
        _pm.fireLifecycleEvent (_pc, EVENT_DELETE, true);
        FieldMetaData[] fmds = _meta.getFields ();
        for (int i = 0; i < fmds.length; i++) {
            // Only embedded or dependent fields need work; each is loaded first so its value can
            // be deleted or dereferenced.
            if (!fmds[i].isEmbedded () && !fmds[i].isDependent ()
                && !fmds[i].isElementDependent () && !fmds[i].isKeyDependent ())
                continue;
            loadField (i);
            provideField (_pc, _single, i);
            // A value that deleteEmbedded does not handle is provided again and dereferenced as a
            // dependent.
            if (!_single.deleteEmbedded ()) {
                provideField (_pc, _single, i);
                _single.dereferenceDependent ();
            }
            _single.clear ();
        }
        // Pessimistic transactions write-lock the instance before the state changes.
        if (!_pm.getOptimistic () && _pm.isActive ())
            _pm.lock (this, _pm.getFetchConfiguration ().getWriteLockLevel ());
        setJDOState (_state.deletePersistent (this));
        _pm.fireLifecycleEvent (_pc, EVENT_DELETE, false);
    }

    void makeTransactional () {
        setJDOState (_state.makeTransactional (this));
    }

    void makeNontransactional () {
        setJDOState (_state.makeNontransactional (this));
    }

    /**
     * Stop managing the instance.
     */
    void makeTransient () {
        // A dirty top-level instance cannot be made transient; embedded ones can.
        if (_state.isDirty () && _owner == null)
            throw new UserException (_loc.get ("dirty-transient",
                _pc.getClass ()), _pc);
        setJDOState (JDOState.TRANSIENT);
    }

    void evict () {
        setJDOState (_state.evict (this));
    }

    /**
     * Reload the loaded fields from the store, dropping changes.
     */
    void refresh () {
        // Only stored, not deleted, top-level persistent instances have anything to reload.
        if (!_state.isPersistent () || _state.isNew () || _state.isDeleted ()
            || _owner != null)
            return;
        // Copied before clearFields empties it and used as the reload list; key fields stay
        // loaded, so they are not fetched again.
        BitSet fields = (BitSet) _loaded.clone ();
        clearFields ();
        // With changes dropped the instance is clean: transactional ones become persistent-clean.
        setJDOState ((_state.isTransactional ()) ? JDOState.PCLEAN
            : JDOState.PNONTRANS);
        loadFields (fields, null, _pm.getReadLockLevel (), null, false);
    }

    /**
     * Load the default fetch group, or all fields.
     */
    void retrieve (boolean dfgOnly) {
        if (!_state.isPersistent () || _state.isNew ())
            return;
        // Field -1 names no particular field, so only state-level read checks apply.
        beforeRead (-1);
        load (null, (dfgOnly) ? 0 : 1, null, null, false);
    }

    /**
     * Whether values stay loaded at the end of a transaction.
     */
    boolean retainValues (boolean commit) {
        // On rollback the restore-values setting decides; on commit, retain values does, or its
        // optimistic variant in an optimistic transaction.
        if (!commit)
            return _pm.getRestoreValues ();
        return _pm.getRetainValues () || (_pm.getOptimistic ()
            && _pm.getRetainValuesInOptimistic ());
    }

    /**
     * End of transaction transitions.
     */
    void endTransaction (boolean commit) {
        JDOState next = (commit) ? _state.commit (this)
            : _state.rollback (this);
        // Embedded instances that would stay persistent become persistent-nontransactional.
        if (_owner != null && next != JDOState.TRANSIENT
            && next.isPersistent ())
            next = JDOState.PNONTRANS;
        setJDOState (next);
        // Flush, lock and pending version data are reset whether the transaction commits or rolls
        // back.
        _flush = false;
        _flushed.clear ();
        _lock = null;
        _nextVersion = null;
        clearSavedFields ();
    }

    /////////////////
    // Flushing
    /////////////////

    /**
     * Persistence by reachability, sequences, embedded values and inverse
     * relations of the loaded fields before a flush.
     */
    void preFlush () {
        boolean del = _state.isDeleted ();
        // Deleted instances fire no store event and get no flush preparation.
        if (_state.isDirty () && !del)
            _pm.fireLifecycleEvent (_pc, EVENT_STORE, true);
        if (del || !_state.isPersistent ())
            return;
        // A repeat flush of a dirty instance fires the dirty-flushed before event.
        if (_flush && _state.isDirty ())
            _pm.fireLifecycleEvent (_pc, EVENT_DIRTY_FLUSHED, true);
        FieldMetaData[] fmds = _meta.getFields ();
        for (int i = 0; i < fmds.length; i++) {
            // Unloaded fields are skipped, since their values are not in the instance.
            if (!_loaded.get (i) || fmds[i].getManagement () != 3)
                continue;
            provideField (_pc, _single, i);
            // A value the single manager changes is written back and marked dirty, but only for
            // dirty fields or new instances.
            if (_single.preFlush () && (_dirty.get (i) || _state.isNew ())) {
                setValue (i);
                _dirty.set (i);
            }
            _single.clear ();
        }
        // A new application identity instance takes its id from its key fields on the first flush
        // only; after that, key changes do not alter the id here.
        if (_state.isNew () && !_flush
            && _meta.getIdentityType () == ClassMetaData.ID_APPLICATION) {
            Object oid = ApplicationIds.create (_pc);
            if (oid != null && !oid.equals (_oid))
                setObjectId (oid);
        }
    }

    /**
     * Whether the store has to write this instance.
     */
    boolean needsFlush () {
        // Embedded and non-persistent instances never need a flush of their own.
        if (_owner != null || !_state.isPersistent ())
            return false;
        // A deleted instance needs writing when flushing would move it to another state.
        if (_state.isDeleted ())
            return _state.flush (this) != _state;
        // Otherwise it needs writing when new and not yet flushed, dirty and not yet flushed, or
        // dirtied again after a flush.
        return _state.isNew () && !_flush || _state.isDirty ()
            && isFlushedDirty () || _state.isDirty () && !_flush;
    }

    /**
     * Record a successful flush.
     */
    void afterFlush () {
        // Computed before _flush is set, so it is true only for a repeat flush.
        boolean dirtyFlushed = _flush && _state.isDirty ()
            && !_state.isDeleted ();
        _flush = true;
        // Every dirty field counts as written.
        _flushed.or (_dirty);
        // The pending version takes effect only when one was set.
        if (_nextVersion != null) {
            _version = _nextVersion;
            _nextVersion = null;
        }
        setJDOState (_state.flush (this));
        // Deleted instances fire no store events.
        if (_state.isDeleted ())
            return;
        _pm.fireLifecycleEvent (_pc, EVENT_STORE, false);
        if (dirtyFlushed)
            _pm.fireLifecycleEvent (_pc, EVENT_DIRTY_FLUSHED, false);
    }

    boolean isDereferencedDependent () {
        return _deref;
    }

    void setDereferencedDependent (boolean deref, boolean notify) {
        // A repeat call with the same value does nothing, so the persistence manager hears of each
        // change once.
        if (_deref == deref)
            return;
        _deref = deref;
        if (notify)
            _pm.setDereferencedDependent (this, deref);
    }

    ////////////////////////////
    // Field images
    ////////////////////////////

    /**
     * Mark all fields loaded.
     */
    void setLoaded (boolean loaded) {
        // Sets bits from 0 to the field count minus one; with 5 fields, bits 0 through 4.
        if (loaded)
            _loaded.set (0, _meta.getFields ().length);
        else
            _loaded.clear ();
    }

    /**
     * Mark all fields dirty or clean.
     */
    void setDirty (boolean dirty) {
        if (dirty)
            _dirty.set (0, _meta.getFields ().length);
        else
            _dirty.clear ();
    }

    /**
     * Replace the collection, map and date values of loaded fields with
     * proxies owned by this instance.
     */
    void proxyFields (boolean reset) {
        FieldMetaData[] fmds = _meta.getFields ();
        for (int i = 0; i < fmds.length; i++) {
            int code = fmds[i].getDeclaredTypeCode ();
            // Only loaded fields with the proxied type codes are touched.
            if (!_loaded.get (i) || (code != 10 && (code < 12 || code > 14)))
                continue;
            provideField (_pc, _single, i);
            // The value is written back only when proxying reports a change.
            if (_single.proxy (reset))
                replaceField (_pc, _single, i);
            _single.clear ();
        }
    }

    /**
     * Save an image of the loaded fields to restore on rollback.
     */
    void saveFields () {
        // Keeps the first image taken; later calls do nothing until clearSavedFields.
        if (_saved != null || _meta == null || !_pm.getRestoreValues ())
            return;
        _saved = save ();
        // The loaded set is saved with the image, so restore can unload fields loaded afterwards.
        _savedLoaded = (BitSet) _loaded.clone ();
    }

    /**
     * Return copies of the loaded field values.
     */
    private ArrayFieldManager save () {
        ArrayFieldManager fm = new ArrayFieldManager (_meta.getFields ().
            length);
        for (int i = 0; i < fm.values.length; i++)
            if (_loaded.get (i))
                provideField (_pc, fm, i);
        fm.copyMutables (_pm.getConfiguration ().getProxyManagerInstance ());
        return fm;
    }

    /**
     * Put the given image back into the instance.
     */
    private void restore (ArrayFieldManager fm, BitSet loaded) {
        // Fields loaded in the image get their saved values; fields loaded only since then are
        // reset to defaults and unloaded.
        for (int i = 0; i < fm.values.length; i++) {
            if (loaded.get (i))
                replaceField (_pc, fm, i);
            else if (_loaded.get (i))
                clearField (i);
        }
        _loaded = (BitSet) loaded.clone ();
        // The restored values are proxied again as they go back into the instance.
        proxyFields (true);
    }

    /**
     * Restore the saved image, if any.
     */
    void restoreFields () {
        if (_saved != null)
            restore (_saved, _savedLoaded);
        clearSavedFields ();
    }

    void clearSavedFields () {
        _saved = null;
        _savedLoaded = null;
    }

    /**
     * The state of this instance for a savepoint.
     */
    Object[] getSavepointImage () {
        // setSavepointImage reads the elements in this order: state, loaded, dirty, version, field
        // values, saved image, saved loaded set.
        return new Object[]{ _state, _loaded.clone (), _dirty.clone (),
            _version, save (), _saved, _savedLoaded };
    }

    /**
     * Return to the given savepoint state.
     */
    void setSavepointImage (Object[] image) {
        // The state is set directly, so the state's initialize does not run.
        _state = (JDOState) image[0];
        _pm.stateChanged (this);
        restore ((ArrayFieldManager) image[4], (BitSet) image[1]);
        // The dirty set is cloned so the same image can be applied again.
        _dirty = (BitSet) ((BitSet) image[2]).clone ();
        _version = image[3];
        _saved = (ArrayFieldManager) image[5];
        _savedLoaded = (BitSet) image[6];
    }

    /**
     * Unload all fields but the primary key fields, clearing their values.
     */
    void clearFields () {
        if (_pc == null)
            return;
        boolean loaded = false;
        FieldMetaData[] fmds = _meta.getFields ();
        for (int i = 0; i < fmds.length; i++)
            loaded |= _loaded.get (i) && !fmds[i].isPrimaryKey ();
        if (loaded)
            _pm.fireLifecycleEvent (_pc, EVENT_CLEAR, true);
        for (int i = 0; i < fmds.length; i++) {
            // Primary key fields stay loaded and keep their values.
            if (!_loaded.get (i) || fmds[i].isPrimaryKey ())
                continue;
            provideField (_pc, _single, i);
            // Each value is unproxied before it is replaced by its default.
            _single.unproxy ();
            _single.clear ();
            clearField (i);
        }
        _dirty.clear ();
        _fieldImpl = null;
        _inter = null;
        clearSavedFields ();
        if (loaded)
            _pm.fireLifecycleEvent (_pc, EVENT_CLEAR, false);
    }

    /**
     * Set the field to its default value and mark it unloaded.
     */
    private void clearField (int field) {
        // Integer and char codes share storeLongField with zero, and the two floating codes share
        // storeDoubleField with zero.
        switch (_meta.getField (field).getDeclaredTypeCode ()) {
            case 0:
                _single.storeBooleanField (field, false);
                break;
            case 1:
            case 2:
            case 5:
            case 6:
            case 8:
                _single.storeLongField (field, 0);
                break;
            case 3:
            case 4:
                _single.storeDoubleField (field, 0);
                break;
            default:
                _single.storeObjectField (field, null);
        }
        setValue (field);
        _loaded.clear (field);
    }

    /**
     * Stop managing the instance.
     */
    void release () {
        if (_pc == null)
            return;
        // Loaded values are unproxied before the instance loses its state manager.
        FieldMetaData[] fmds = _meta.getFields ();
        for (int i = 0; i < fmds.length; i++) {
            if (!_loaded.get (i))
                continue;
            provideField (_pc, _single, i);
            _single.unproxy ();
            _single.clear ();
        }
        _pm.released (this);
        _pc.jdoReplaceStateManager (null);
    }

    ////////////////////////////
    // javax.jdo.spi.StateManager
    ////////////////////////////

    public byte replacingFlags (PersistenceCapable pc) {
        // LOAD_REQUIRED makes the instance call back here for every field read.
        return PersistenceCapable.LOAD_REQUIRED;
    }

    public StateManager replacingStateManager (PersistenceCapable pc,
        StateManager sm) {
        // A Finder offered as replacement is handed this manager and refused, so the instance
        // keeps it; any other replacement is accepted.
        if (sm instanceof Finder) {
            ((Finder) sm).found = this;
            return this;
        }
        return sm;
    }

    /**
     * The state manager of a managed instance, which hands itself to a
     * {@link Finder} offered as its replacement.
     */
    static StateManagerImpl getStateManager (PersistenceCapable pc) {
        Finder finder = new Finder ();
        pc.jdoReplaceStateManager (finder);
        // If nothing filled the finder, the instance had no state manager and accepted the finder,
        // so it is reset to none.
        if (finder.found == null)
            pc.jdoReplaceStateManager (null);
        return finder.found;
    }

    /**
     * Offered to instances to find their state manager; also provides the
     * fields of instances that have none.
     */
    static class Finder
        extends StateManagerImpl {

        StateManagerImpl found = null;

        Finder () {
            super (null, null);
        }
    }

    public boolean isDirty (PersistenceCapable pc) {
        return _state.isDirty ();
    }

    public boolean isTransactional (PersistenceCapable pc) {
        return _state.isTransactional ();
    }

    public boolean isPersistent (PersistenceCapable pc) {
        return _state.isPersistent ();
    }

    public boolean isNew (PersistenceCapable pc) {
        return _state.isNew ();
    }

    public boolean isDeleted (PersistenceCapable pc) {
        return _state.isDeleted ();
    }

    public PersistenceManager getPersistenceManager (PersistenceCapable pc) {
        return _pm;
    }

    public void makeDirty (PersistenceCapable pc, String name) {
        // Only the part after the last dot is looked up, so "a.B.name" looks up "name", and a
        // plain name is used whole.
        FieldMetaData fmd = _meta.getField (name.substring
            (name.lastIndexOf ('.') + 1));
        if (fmd == null)
            throw new UserException (_loc.get ("no-field", name,
                _pc.getClass ()), _pc);
        dirty (fmd.getIndex ());
    }

    public Object getObjectId (PersistenceCapable pc) {
        // Non-persistent instances report no id; otherwise an id may be assigned by flushing.
        if (!_state.isPersistent ())
            return null;
        return getObjectId (_pm.getConfiguration ().getCopyObjectIds (), true);
    }

    public Object getTransactionalObjectId (PersistenceCapable pc) {
        return getObjectId (pc);
    }

    public Object getVersion (PersistenceCapable pc) {
        return _version;
    }

    public boolean isLoaded (PersistenceCapable pc, int field) {
        // The read transition runs even when only asking whether the field is loaded.
        beforeRead (field);
        return _loaded.get (field);
    }

    public void preSerialize (PersistenceCapable pc) {
        // Loads every field before the instance is serialized.
        load (null, 1, null, null, false);
    }

    public Object[] replacingDetachedState (Detachable pc, Object[] state) {
        return state;
    }

    public boolean getBooleanField (PersistenceCapable pc, int field,
        boolean cur) {
        // Loads on demand without the beforeRead transitions; the passed value is ignored and the
        // field read back from the instance.
        loadField (field);
        return fetchBooleanField (field);
    }

    public char getCharField (PersistenceCapable pc, int field, char cur) {
        loadField (field);
        return fetchCharField (field);
    }

    public byte getByteField (PersistenceCapable pc, int field, byte cur) {
        loadField (field);
        return fetchByteField (field);
    }

    public short getShortField (PersistenceCapable pc, int field,
        short cur) {
        loadField (field);
        return fetchShortField (field);
    }

    public int getIntField (PersistenceCapable pc, int field, int cur) {
        loadField (field);
        return fetchIntField (field);
    }

    public long getLongField (PersistenceCapable pc, int field, long cur) {
        loadField (field);
        return fetchLongField (field);
    }

    public float getFloatField (PersistenceCapable pc, int field,
        float cur) {
        loadField (field);
        return fetchFloatField (field);
    }

    public double getDoubleField (PersistenceCapable pc, int field,
        double cur) {
        loadField (field);
        return fetchDoubleField (field);
    }

    public String getStringField (PersistenceCapable pc, int field,
        String cur) {
        loadField (field);
        return fetchStringField (field);
    }

    public Object getObjectField (PersistenceCapable pc, int field,
        Object cur) {
        loadField (field);
        return fetchObjectField (field);
    }

    public void setBooleanField (PersistenceCapable pc, int field,
        boolean cur, boolean next) {
        // Transitions and dirty marking happen before the new value goes into the instance.
        settingField (field);
        _single.storeBooleanField (field, next);
        setValue (field);
    }

    public void setCharField (PersistenceCapable pc, int field, char cur,
        char next) {
        settingField (field);
        _single.storeCharField (field, next);
        setValue (field);
    }

    public void setByteField (PersistenceCapable pc, int field, byte cur,
        byte next) {
        settingField (field);
        _single.storeByteField (field, next);
        setValue (field);
    }

    public void setShortField (PersistenceCapable pc, int field, short cur,
        short next) {
        settingField (field);
        _single.storeShortField (field, next);
        setValue (field);
    }

    public void setIntField (PersistenceCapable pc, int field, int cur,
        int next) {
        settingField (field);
        _single.storeIntField (field, next);
        setValue (field);
    }

    public void setLongField (PersistenceCapable pc, int field, long cur,
        long next) {
        settingField (field);
        _single.storeLongField (field, next);
        setValue (field);
    }

    public void setFloatField (PersistenceCapable pc, int field, float cur,
        float next) {
        settingField (field);
        _single.storeFloatField (field, next);
        setValue (field);
    }

    public void setDoubleField (PersistenceCapable pc, int field,
        double cur, double next) {
        settingField (field);
        _single.storeDoubleField (field, next);
        setValue (field);
    }

    public void setStringField (PersistenceCapable pc, int field,
        String cur, String next) {
        settingField (field);
        _single.storeStringField (field, next);
        setValue (field);
    }

    public void setObjectField (PersistenceCapable pc, int field,
        Object cur, Object next) {
        settingField (field);
        // The old value is released only when a different, non-null object replaces it.
        if (cur != next && cur != null)
            releaseValue (field, cur);
        _single.storeObjectField (field, next);
        _single.proxy (true);
        setValue (field);
    }

    public void providedBooleanField (PersistenceCapable pc, int field,
        boolean cur) {
        // Forwards to the manager that provideField or replaceField installed.
        _fm.storeBooleanField (field, cur);
    }

    public void providedCharField (PersistenceCapable pc, int field,
        char cur) {
        _fm.storeCharField (field, cur);
    }

    public void providedByteField (PersistenceCapable pc, int field,
        byte cur) {
        _fm.storeByteField (field, cur);
    }

    public void providedShortField (PersistenceCapable pc, int field,
        short cur) {
        _fm.storeShortField (field, cur);
    }

    public void providedIntField (PersistenceCapable pc, int field,
        int cur) {
        _fm.storeIntField (field, cur);
    }

    public void providedLongField (PersistenceCapable pc, int field,
        long cur) {
        _fm.storeLongField (field, cur);
    }

    public void providedFloatField (PersistenceCapable pc, int field,
        float cur) {
        _fm.storeFloatField (field, cur);
    }

    public void providedDoubleField (PersistenceCapable pc, int field,
        double cur) {
        _fm.storeDoubleField (field, cur);
    }

    public void providedStringField (PersistenceCapable pc, int field,
        String cur) {
        _fm.storeStringField (field, cur);
    }

    public void providedObjectField (PersistenceCapable pc, int field,
        Object cur) {
        _fm.storeObjectField (field, cur);
    }

    public boolean replacingBooleanField (PersistenceCapable pc, int field) {
        return _fm.fetchBooleanField (field);
    }

    public char replacingCharField (PersistenceCapable pc, int field) {
        return _fm.fetchCharField (field);
    }

    public byte replacingByteField (PersistenceCapable pc, int field) {
        return _fm.fetchByteField (field);
    }

    public short replacingShortField (PersistenceCapable pc, int field) {
        return _fm.fetchShortField (field);
    }

    public int replacingIntField (PersistenceCapable pc, int field) {
        return _fm.fetchIntField (field);
    }

    public long replacingLongField (PersistenceCapable pc, int field) {
        return _fm.fetchLongField (field);
    }

    public float replacingFloatField (PersistenceCapable pc, int field) {
        return _fm.fetchFloatField (field);
    }

    public double replacingDoubleField (PersistenceCapable pc, int field) {
        return _fm.fetchDoubleField (field);
    }

    public String replacingStringField (PersistenceCapable pc, int field) {
        return _fm.fetchStringField (field);
    }

    public Object replacingObjectField (PersistenceCapable pc, int field) {
        return _fm.fetchObjectField (field);
    }

    public String toString () {
        return "StateManagerImpl[" + _state + ", " + _oid + "]";
    }
}
