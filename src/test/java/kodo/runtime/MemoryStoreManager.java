package kodo.runtime;

import com.belridex.rop.ListResultObjectProvider;
import com.belridex.rop.ResultObjectProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOHelper;

import kodo.meta.ClassMetaData;
import kodo.query.KodoQuery;
import kodo.util.Id;
import kodo.util.OptimisticVerificationException;

/**
 * Store manager keeping rows (class, field values, version) in a map shared
 * by all its instances; relations are kept as oids.
 */
class MemoryStoreManager
    implements StoreManager {

    static final Map ROWS = new HashMap ();
    private static long _next = 0;

    private KodoPersistenceManagerSPI _pm = null;
    private Map _tx = null;

    public void setPersistenceManager (KodoPersistenceManagerSPI pm) {
        _pm = pm;
    }

    public void begin () {
        _tx = new HashMap ();
    }

    public void commit () {
        synchronized (ROWS) {
            for (Iterator itr = _tx.entrySet ().iterator (); itr.hasNext ();) {
                Map.Entry e = (Map.Entry) itr.next ();
                if (e.getValue () == null)
                    ROWS.remove (e.getKey ());
                else
                    ROWS.put (e.getKey (), e.getValue ());
            }
        }
        _tx = null;
    }

    public void rollback () {
        _tx = null;
    }

    private Object[] row (Object oid) {
        if (_tx != null && _tx.containsKey (oid))
            return (Object[]) _tx.get (oid);
        synchronized (ROWS) {
            return (Object[]) ROWS.get (oid);
        }
    }

    public boolean exists (KodoStateManager sm, Object context) {
        return row (sm.getObjectId ()) != null;
    }

    public boolean initialize (KodoStateManagerSPI sm, JDOState state,
        FetchConfiguration fetch, Object context) {
        Object[] row = row (sm.getObjectId ());
        if (row == null)
            return false;
        sm.initialize ((Class) row[0], state);
        BitSet all = new BitSet ();
        all.set (0, ((Object[]) row[1]).length);
        return load (sm, all, fetch, 0, context);
    }

    public boolean load (KodoStateManager sm, BitSet fields,
        FetchConfiguration fetch, int lockLevel, Object context) {
        Object[] row = row (sm.getObjectId ());
        if (row == null)
            return false;
        Object[] vals = (Object[]) row[1];
        for (int i = 0; i < vals.length; i++) {
            if (!fields.get (i))
                continue;
            Object val = vals[i];
            if (val instanceof Id)
                val = _pm.getObjectById (val, false);
            sm.storeField (i, val);
        }
        sm.setVersion (row[2]);
        return true;
    }

    public Collection flush (Collection sms) {
        List exceps = new ArrayList ();
        for (Iterator itr = sms.iterator (); itr.hasNext ();) {
            KodoStateManager sm = (KodoStateManager) itr.next ();
            Object[] row = row (sm.getObjectId ());
            if (!sm.isNew () && (row == null || !row[2].equals
                (sm.getVersion ()))) {
                exceps.add (new OptimisticVerificationException
                    (sm.getPersistenceCapable ()));
                continue;
            }
            if (sm.isDeleted ()) {
                _tx.put (sm.getObjectId (), null);
                continue;
            }
            Object[] vals = new Object[sm.getMetaData ().getFields ().length];
            for (int i = 0; i < vals.length; i++) {
                if (!sm.getLoaded ().get (i))
                    vals[i] = ((Object[]) row[1])[i];
                else if (sm.getMetaData ().getField (i).getDeclaredTypeCode ()
                    == 15)
                    vals[i] = JDOHelper.getObjectId (sm.fetchObject (i));
                else if (sm.fetchField (i, false) instanceof Collection)
                    vals[i] = new ArrayList ((Collection) sm.fetchObject (i));
                else
                    vals[i] = sm.fetchField (i, false);
            }
            Long version = new Long ((row == null) ? 1
                : ((Long) row[2]).longValue () + 1);
            _tx.put (sm.getObjectId (), new Object[]{ sm.getMetaData ().
                getDescribedType (), vals, version });
            sm.setNextVersion (version);
        }
        return exceps;
    }

    public void assignObjectId (KodoStateManager sm) {
        synchronized (ROWS) {
            sm.setObjectId (new Id (sm.getMetaData ().getDescribedType (),
                ++_next));
        }
    }

    public Object newDataStoreId (Object val, ClassMetaData meta) {
        String str = val.toString ();
        int dash = str.indexOf ('-');
        return new Id (meta.getDescribedType (), Long.parseLong ((dash == -1)
            ? str : str.substring (0, dash)));
    }

    public Class getPersistenceCapableClass (Object oid) {
        return ((Id) oid).getType ();
    }

    public SequenceGenerator getSequenceGenerator (ClassMetaData meta) {
        return null;
    }

    public ResultObjectProvider executeExtent (ClassMetaData meta,
        boolean subclasses, FetchConfiguration fetch) {
        List objs = new ArrayList ();
        List oids;
        synchronized (ROWS) {
            oids = new ArrayList (ROWS.keySet ());
        }
        for (int i = 0; i < oids.size (); i++)
            if (row (oids.get (i)) != null && ((Id) oids.get (i)).getType ()
                == meta.getDescribedType ())
                objs.add (_pm.getObjectById (oids.get (i), false));
        return new ListResultObjectProvider (objs);
    }

    public KodoQuery newQuery (String language) {
        return null;
    }

    public FetchConfiguration newFetchConfiguration () {
        return new FetchConfiguration ();
    }

    public int compareVersion (KodoStateManager sm, Object v1, Object v2) {
        long l1 = (v1 == null) ? 0 : ((Long) v1).longValue ();
        long l2 = (v2 == null) ? 0 : ((Long) v2).longValue ();
        return (l1 == l2) ? VERSION_SAME : (l1 < l2) ? VERSION_EARLIER
            : VERSION_LATER;
    }

    public Object detachVersion (KodoStateManager sm) {
        return sm.getVersion ();
    }

    public Object attachVersion (KodoStateManager sm, Serializable detached) {
        return detached;
    }

    public Object getClientConnection () {
        return null;
    }

    public void close () {
    }
}
