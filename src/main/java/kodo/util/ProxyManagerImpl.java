package kodo.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Default {@link ProxyManager}: proxies for the standard collection, map
 * and date types; an interface type gets the proxy of its usual
 * implementation. Proxies track their changes.
 */
public class ProxyManagerImpl
    implements ProxyManager
{
    private final Map _protos = new HashMap();

    public ProxyManagerImpl() {
        ProxyCollection list = new ProxyArrayList();
        _protos.put(Collection.class, list);
        _protos.put(List.class, list);
        _protos.put(ArrayList.class, list);
        _protos.put(LinkedList.class, new ProxyLinkedList());
        _protos.put(Vector.class, new ProxyVector());
        ProxyCollection set = new ProxyHashSet();
        _protos.put(Set.class, set);
        _protos.put(HashSet.class, set);
        ProxyCollection sorted = new ProxyTreeSet();
        _protos.put(SortedSet.class, sorted);
        _protos.put(TreeSet.class, sorted);
        ProxyMap map = new ProxyHashMap();
        _protos.put(Map.class, map);
        _protos.put(HashMap.class, map);
        _protos.put(Hashtable.class, new ProxyHashtable());
        ProxyMap sortedMap = new ProxyTreeMap();
        _protos.put(SortedMap.class, sortedMap);
        _protos.put(TreeMap.class, sortedMap);
    }

    public ProxyCollection newCollectionProxy(Class type, Class elementType,
        Comparator compare) {
        Object proto = _protos.get(type);
        if (!(proto instanceof ProxyCollection))
            return null;
        return ((ProxyCollection) proto).newInstance(elementType, compare,
            true);
    }

    public ProxyMap newMapProxy(Class type, Class keyType, Class valueType,
        Comparator compare) {
        Object proto = _protos.get(type);
        if (!(proto instanceof ProxyMap))
            return null;
        return ((ProxyMap) proto).newInstance(keyType, valueType, compare,
            true);
    }

    public Proxy newDateProxy(Class type) {
        if (type == Date.class)
            return new ProxyDate();
        if (type == java.sql.Date.class)
            return new ProxySQLDate();
        if (type == java.sql.Time.class)
            return new ProxyTime();
        if (type == java.sql.Timestamp.class)
            return new ProxyTimestamp();
        return null;
    }

    public Proxy newCustomProxy(Object orig) {
        if (orig instanceof Collection) {
            Comparator compare = (orig instanceof SortedSet)
                ? ((SortedSet) orig).comparator() : null;
            ProxyCollection proxy = newCollectionProxy(orig.getClass(),
                null, compare);
            if (proxy != null)
                ((Collection) proxy).addAll((Collection) orig);
            return proxy;
        }
        if (orig instanceof Map) {
            Comparator compare = (orig instanceof SortedMap)
                ? ((SortedMap) orig).comparator() : null;
            ProxyMap proxy = newMapProxy(orig.getClass(), null, null,
                compare);
            if (proxy != null)
                ((Map) proxy).putAll((Map) orig);
            return proxy;
        }
        if (orig instanceof Date) {
            Proxy proxy = newDateProxy(orig.getClass());
            if (proxy != null)
                ((Date) proxy).setTime(((Date) orig).getTime());
            if (proxy instanceof java.sql.Timestamp)
                ((java.sql.Timestamp) proxy).setNanos
                    (((java.sql.Timestamp) orig).getNanos());
            return proxy;
        }
        return null;
    }

    public Collection copyCollection(Collection orig) {
        if (orig == null)
            return null;
        if (orig instanceof Proxy)
            return (Collection) ((Proxy) orig).copy(orig);
        if (orig instanceof SortedSet)
            return new TreeSet((SortedSet) orig);
        try {
            Collection copy = (Collection) orig.getClass().newInstance();
            copy.addAll(orig);
            return copy;
        } catch (Exception e) {
            return null;
        }
    }

    public Map copyMap(Map orig) {
        if (orig == null)
            return null;
        if (orig instanceof Proxy)
            return (Map) ((Proxy) orig).copy(orig);
        if (orig instanceof SortedMap)
            return new TreeMap((SortedMap) orig);
        try {
            Map copy = (Map) orig.getClass().newInstance();
            copy.putAll(orig);
            return copy;
        } catch (Exception e) {
            return null;
        }
    }
}
