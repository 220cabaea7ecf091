package kodo.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kodo.runtime.KodoStateManager;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Change tracking and owner notification of the proxies.
 */
public class ProxyChangeTrackingTest {

    /**
     * JUnit makes a new test instance per method, so this list starts empty in every test and
     * records the dirty arguments in call order.
     */
    private final List _dirtied = new ArrayList();

    /**
     * A state manager that records the fields made dirty.
     */
    private KodoStateManager owner() {
        // The handler returns null for every call, so only methods returning void or an object may
        // be called; a primitive return type would throw NullPointerException.
        return (KodoStateManager) java.lang.reflect.Proxy.newProxyInstance
            (getClass().getClassLoader(), new Class[]{ KodoStateManager.class },
            new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args) {
                    if (m.getName().equals("dirty"))
                        _dirtied.add(args[0]);
                    return null;
                }
            });
    }

    /**
     * The contents go in before tracking starts, so the initial elements are not reported as
     * added.
     */
    private static ProxyCollection tracked(Class type, Collection contents) {
        ProxyCollection proxy = new ProxyManagerImpl().newCollectionProxy
            (type, null, null);
        ((Collection) proxy).addAll(contents);
        proxy.getChangeTracker().startTracking();
        return proxy;
    }

    @Test
    public void testListTracking() {
        ProxyCollection proxy = tracked(List.class, Arrays.asList
            (new Object[]{ "a", "b", "c", "d" }));
        List list = (List) proxy;
        assertTrue(proxy instanceof ProxyArrayList);
        ChangeTracker ct = proxy.getChangeTracker();
        // The four elements loaded before tracking already advance the sequence to 4.
        assertEquals(4, ct.getNextSequence());

        // The owner is set only after loading, so just the four changes below reach dirty, each
        // with index 3.
        proxy.setOwner(owner(), 3);
        list.add("e");
        list.remove("b");
        // "f" is added and removed again, so it ends in neither list, though dirty is still called
        // for both changes.
        list.add("f");
        list.remove("f");
        assertEquals(Arrays.asList(new Object[]{ "e" }), ct.getAdded());
        // Compared through a TreeSet so that only the contents count, not the order or the
        // collection type.
        assertEquals(Collections.singleton("b"), new TreeSet(ct.getRemoved()));
        assertEquals(Arrays.asList(new Object[]{ new Integer(3),
            new Integer(3), new Integer(3), new Integer(3) }), _dirtied);

        // an insertion before the end changes the order of the stored rows
        list.add(0, "x");
        // Stopping also clears the added elements.
        assertFalse(ct.isTracking());
        assertTrue(ct.getAdded().isEmpty());
    }

    @Test
    public void testDuplicateRemovalStopsTracking() {
        // With "a" present twice, remove takes only one of them, and the tracker stops rather than
        // record it.
        ProxyCollection proxy = tracked(List.class, Arrays.asList
            (new Object[]{ "a", "a", "b", "c" }));
        ((List) proxy).remove("a");
        assertFalse(proxy.getChangeTracker().isTracking());
    }

    @Test
    public void testLinkedListIterator() {
        ProxyCollection proxy = tracked(LinkedList.class, Arrays.asList
            (new Object[]{ "a", "b", "c", "d" }));
        // The iterator removes "b", then adds "e" only after the last element, so the addition is
        // an append like list.add.
        ListIterator itr = ((List) proxy).listIterator();
        itr.next();
        itr.next();
        itr.remove();
        while (itr.hasNext())
            itr.next();
        itr.add("e");
        ChangeTracker ct = proxy.getChangeTracker();
        assertEquals(Arrays.asList(new Object[]{ "e" }), ct.getAdded());
        assertEquals(Collections.singleton("b"), new TreeSet(ct.getRemoved()));
    }

    @Test
    public void testSetTracking() {
        ProxyCollection proxy = tracked(Set.class, Arrays.asList
            (new Object[]{ "a", "b", "c" }));
        Set set = (Set) proxy;
        ChangeTracker ct = proxy.getChangeTracker();
        // Removing and re-adding the same element cancels out, leaving both lists empty.
        set.remove("a");
        set.add("a");
        assertTrue(ct.getRemoved().isEmpty());
        assertTrue(ct.getAdded().isEmpty());

        // A removal through the iterator is tracked like Set.remove.
        for (Iterator itr = set.iterator(); itr.hasNext();)
            if ("b".equals(itr.next()))
                itr.remove();
        assertEquals(Collections.singleton("b"), new TreeSet(ct.getRemoved()));

        // changing all elements costs no less than rewriting them
        set.remove("c");
        // With "b", "c" and now "a" removed, every original element has changed, so tracking
        // stops.
        set.remove("a");
        assertFalse(ct.isTracking());
    }

    @Test
    public void testMapTracking() {
        ProxyMap proxy = new ProxyManagerImpl().newMapProxy(Map.class, null,
            null, null);
        Map map = (Map) proxy;
        for (int i = 0; i < 5; i++)
            map.put("k" + i, new Integer(i));
        ChangeTracker ct = proxy.getChangeTracker();
        // Tracking starts after the five puts, so k0 to k4 are not reported as added.
        ct.startTracking();

        // A put on an existing key counts as a change, not an addition.
        map.put("k0", "new");
        // A new key removed again appears in no list.
        map.put("n", "n");
        map.remove("n");
        // Removing a key and putting it back counts as a change, not a removal plus an addition.
        map.remove("k1");
        map.put("k1", "back");
        for (Iterator itr = map.keySet().iterator(); itr.hasNext();)
            if ("k2".equals(itr.next()))
                itr.remove();
        Map.Entry entry;
        // Entry.setValue writes through to the map and is tracked as a change.
        for (Iterator itr = map.entrySet().iterator(); itr.hasNext();) {
            entry = (Map.Entry) itr.next();
            if ("k3".equals(entry.getKey()))
                entry.setValue("set");
        }

        assertTrue(ct.getAdded().isEmpty());
        assertEquals(new TreeSet(Arrays.asList(new Object[]{ "k0", "k1",
            "k3" })), new TreeSet(ct.getChanged()));
        assertEquals(Collections.singleton("k2"), new TreeSet(ct.getRemoved()));
        assertEquals("set", map.get("k3"));
    }

    @Test
    public void testProxyManager() {
        ProxyManager mgr = new ProxyManagerImpl();
        // The reverse-order comparator makes "b" first, which the proxy and its copy must keep.
        TreeSet orig = new TreeSet(Collections.reverseOrder());
        orig.addAll(Arrays.asList(new Object[]{ "a", "b" }));
        Proxy proxy = mgr.newCustomProxy(orig);
        assertTrue(proxy instanceof ProxyTreeSet);
        assertEquals("b", ((TreeSet) proxy).first());
        assertNull(proxy.getOwner());

        Collection copy = mgr.copyCollection((Collection) proxy);
        assertEquals(TreeSet.class, copy.getClass());
        assertEquals("b", ((TreeSet) copy).first());
        // A null proxy comes back for Collections.EMPTY_LIST and for a type such as Iterator that
        // is no collection.
        assertNull(mgr.newCustomProxy(Collections.EMPTY_LIST));
        assertNull(mgr.newCollectionProxy(Iterator.class, null, null));
        assertTrue(mgr.newDateProxy(java.sql.Timestamp.class)
            instanceof java.sql.Timestamp);
    }

    @Test(expected = UserException.class)
    public void testElementType() {
        ((Collection) new ProxyHashSet(String.class, true)).add
            (new Integer(1));
    }

    @Test
    public void testLRSCollection() {
        final List stored = new ArrayList(Arrays.asList(new Object[]{ "a",
            "b" }));
        AbstractLRSProxyCollection lrs = new AbstractLRSProxyCollection
            (null, false) {
            protected int count() {
                return stored.size();
            }

            protected boolean has(Object val) {
                return stored.contains(val);
            }

            protected Iterator itr() {
                return stored.iterator();
            }
        };
        // Size and iteration combine the stored rows with the pending changes: 2 stored + 1 added
        // - 1 removed = 2, giving "b" then "c".
        lrs.add("c");
        lrs.remove("a");
        // An element neither stored nor added gives false, and no removal is recorded.
        assertFalse(lrs.remove("x"));
        assertEquals(2, lrs.size());
        assertEquals(Arrays.asList(new Object[]{ "b", "c" }),
            new ArrayList(lrs));
        assertEquals(Arrays.asList(new Object[]{ "c" }),
            new ArrayList(lrs.getChangeTracker().getAdded()));
        assertEquals(Arrays.asList(new Object[]{ "a" }),
            new ArrayList(lrs.getChangeTracker().getRemoved()));
    }
}
