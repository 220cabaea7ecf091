package kodo.datacache;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.spi.PersistenceCapable;

import kodo.meta.ClassMetaData;
import kodo.runtime.FetchConfiguration;
import kodo.runtime.KodoStateManager;
import kodo.runtime.PCData;

/**
 * The cached data of a persistent instance: its loaded field values, with
 * related instances kept as oids and collections, maps and dates copied;
 * its version and store data; and the time it expires.
 */
public class DataCachePCData
    implements PCData, Serializable
{
    private final Object _oid;
    private final Class _type;
    private final Object[] _data;
    private final Object[] _impl;
    private final Object[] _inter;
    private final BitSet _loaded;
    private Object _implData = null;
    private Object _version = null;
    private long _expiration = -1;

    /**
     * Data for the given oid, expiring after the data cache timeout of
     * the class.
     */
    public DataCachePCData (Object oid, ClassMetaData meta)
    {
        _oid = oid;
        _type = meta.getDescribedType ();
        int fields = meta.getFields ().length;
        _data = new Object[fields];
        _impl = new Object[fields];
        _inter = new Object[fields];
        _loaded = new BitSet (fields);

        int timeout = meta.getDataCacheTimeout ();
        if (timeout < 0 && meta.getRepository () != null)
            timeout = meta.getRepository ().getConfiguration ().
                getDataCacheTimeout ();
        if (timeout >= 0)
            _expiration = System.currentTimeMillis () + timeout;
    }

    /**
     * Whether this data has expired.
     */
    public boolean isTimedOut ()
    {
        return _expiration != -1 && _expiration <= System.currentTimeMillis ();
    }

    public Object getObjectId ()
    {
        return _oid;
    }

    public Class getType ()
    {
        return _type;
    }

    public synchronized Object getData (int index)
    {
        return _data[index];
    }

    public synchronized void setData (int index, Object val)
    {
        _data[index] = val;
        _loaded.set (index);
    }

    public synchronized void clearData (int index)
    {
        _data[index] = null;
        _loaded.clear (index);
    }

    public Object getImplData ()
    {
        return _implData;
    }

    public void setImplData (Object val)
    {
        _implData = val;
    }

    public synchronized Object getImplData (int index)
    {
        return _impl[index];
    }

    public synchronized void setImplData (int index, Object val)
    {
        _impl[index] = val;
    }

    public synchronized Object getIntermediate (int index)
    {
        return _inter[index];
    }

    public synchronized void setIntermediate (int index, Object val)
    {
        _inter[index] = val;
    }

    public synchronized boolean isLoaded (int index)
    {
        return _loaded.get (index);
    }

    public synchronized void setLoaded (int index, boolean loaded)
    {
        if (loaded)
            _loaded.set (index);
        else
            _loaded.clear (index);
    }

    public Object getVersion ()
    {
        return _version;
    }

    public void setVersion (Object version)
    {
        _version = version;
    }

    public void load (KodoStateManager sm, FetchConfiguration fetch,
        Object context)
    {
        load (sm, (BitSet) _loaded.clone (), fetch, context);
    }

    /**
     * Load the given fields that this data holds and the instance lacks.
     */
    public synchronized void load (KodoStateManager sm, BitSet fields,
        FetchConfiguration fetch, Object context)
    {
        if (_version != null)
            sm.setVersion (_version);
        if (_implData != null)
            sm.setImplData (_implData);

        BitSet loaded = sm.getLoaded ();
        for (int i = fields.nextSetBit (0); i >= 0 && i < _data.length;
            i = fields.nextSetBit (i + 1))
        {
            if (!_loaded.get (i) || loaded.get (i))
                continue;
            sm.storeField (i, toFieldValue (sm, i, _data[i]));
            if (_impl[i] != null)
                sm.setImplData (i, _impl[i]);
        }
    }

    public void store (KodoStateManager sm)
    {
        store (sm, sm.getLoaded ());
    }

    /**
     * Take the given loaded fields of the instance.
     */
    public synchronized void store (KodoStateManager sm, BitSet fields)
    {
        _version = sm.getVersion ();
        _implData = sm.getImplData ();

        BitSet loaded = sm.getLoaded ();
        Object val;
        for (int i = fields.nextSetBit (0); i >= 0 && i < _data.length;
            i = fields.nextSetBit (i + 1))
        {
            _inter[i] = sm.getIntermediate (i);
            if (!loaded.get (i))
                continue;
            val = toData (sm.fetchField (i, false));
            if (val == UNCACHEABLE)
                clearData (i);
            else
            {
                setData (i, val);
                _impl[i] = sm.getImplData (i);
            }
        }
    }

    private static final Object UNCACHEABLE = new Object ();

    /**
     * The cacheable form of a field value.
     */
    private static Object toData (Object val)
    {
        if (val instanceof PersistenceCapable)
        {
            Object oid = JDOHelper.getObjectId (val);
            return (oid == null) ? UNCACHEABLE : new OidRef (oid);
        }
        if (val instanceof Date)
            return new Date (((Date) val).getTime ());
        if (val instanceof Map)
        {
            Map map = new HashMap ();
            Map.Entry entry;
            for (Iterator itr = ((Map) val).entrySet ().iterator ();
                itr.hasNext ();)
            {
                entry = (Map.Entry) itr.next ();
                Object key = toData (entry.getKey ());
                Object value = toData (entry.getValue ());
                if (key == UNCACHEABLE || value == UNCACHEABLE)
                    return UNCACHEABLE;
                map.put (key, value);
            }
            return map;
        }
        if (val instanceof Collection)
        {
            Collection coll = (val instanceof Set) ? (Collection) new HashSet ()
                : new ArrayList ();
            Object elem;
            for (Iterator itr = ((Collection) val).iterator (); itr.hasNext ();)
            {
                elem = toData (itr.next ());
                if (elem == UNCACHEABLE)
                    return UNCACHEABLE;
                coll.add (elem);
            }
            return coll;
        }
        if (val != null && val.getClass ().isArray ())
        {
            int len = Array.getLength (val);
            Object copy = Array.newInstance (val.getClass ().
                getComponentType (), len);
            for (int i = 0; i < len; i++)
            {
                // related instances are not cached live; the field loads from the store
                if (Array.get (val, i) instanceof PersistenceCapable)
                    return UNCACHEABLE;
                Array.set (copy, i, Array.get (val, i));
            }
            return copy;
        }
        return val;
    }

    /**
     * The field value for cached data, made with the given state manager.
     */
    private static Object toFieldValue (KodoStateManager sm, int field,
        Object data)
    {
        if (data instanceof Date)
        {
            Date date = (Date) sm.newProxy (field);
            if (date == null)
                date = new Date ();
            date.setTime (((Date) data).getTime ());
            return date;
        }
        if (data instanceof Map)
        {
            Map map = (Map) sm.newProxy (field);
            if (map == null)
                map = new HashMap ();
            Map.Entry entry;
            for (Iterator itr = ((Map) data).entrySet ().iterator ();
                itr.hasNext ();)
            {
                entry = (Map.Entry) itr.next ();
                map.put (toValue (sm, entry.getKey ()),
                    toValue (sm, entry.getValue ()));
            }
            return map;
        }
        if (data instanceof Collection)
        {
            Collection coll = (Collection) sm.newProxy (field);
            if (coll == null)
                coll = (data instanceof Set) ? (Collection) new HashSet ()
                    : new ArrayList ();
            for (Iterator itr = ((Collection) data).iterator (); itr.hasNext ();)
                coll.add (toValue (sm, itr.next ()));
            return coll;
        }
        if (data != null && data.getClass ().isArray ())
            return toData (data);
        return toValue (sm, data);
    }

    private static Object toValue (KodoStateManager sm, Object data)
    {
        if (data instanceof OidRef)
            return ((PersistenceManager) sm.getPersistenceManager ()).
                getObjectById (((OidRef) data).oid, false);
        return data;
    }

    /**
     * The oid of a related instance.
     */
    private static class OidRef
        implements Serializable
    {
        public final Object oid;

        public OidRef (Object oid)
        {
            this.oid = oid;
        }
    }
}
