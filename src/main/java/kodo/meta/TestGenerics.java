/*
 * Checks that generic collection and map fields of GenericFields are stored and reloaded
 * correctly. One test reads the metadata for a Set<String> field. The others round-trip a
 * Set<String>, a Map<String,Date> and a Map<Integer,Boolean> through a fresh PersistenceManager,
 * and setUp deletes stored instances before each test.
 */
package kodo.meta;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;

import kodo.runtime.KodoHelper;
import kodo.test.KodoTestCase;

public class TestGenerics extends KodoTestCase {

    @Override
    public void setUp() {
        deleteAll(GenericFields.class);
    }

    public void testGenericsMetaData() {
        // Both the resolved and the declared element type must be String, taken from the field's
        // generic type argument.
        ClassMetaData meta = KodoHelper.getMetaData(getPM(), GenericFields.class);
        FieldMetaData fmd = meta.getField("stringSet");
        assertEquals(String.class, fmd.getElementType());
        assertEquals(String.class, fmd.getDeclaredElementType());
    }

    /*
     * Tests saving and loading a Set<String>.
     */
    public void testGenericStringSet() {
        GenericFields g = new GenericFields();
        g.getStringSet().add("foo");
        g.getStringSet().add("bar");

        PersistenceManager pm = getPM();
        pm.currentTransaction().begin();
        pm.makePersistent(g);
        pm.currentTransaction().commit();

        Object oid = JDOHelper.getObjectId(g);
        pm.close();

        pm = getPM();
        g = (GenericFields) pm.getObjectById(oid, true);
        assertEquals(2, g.getStringSet().size());
        assertTrue(g.getStringSet().contains("foo"));
        assertTrue(g.getStringSet().contains("bar"));

        // Assigning each element to a String makes the loop fail with a ClassCastException if any
        // element was loaded as another type.
        Set<String> set = g.getStringSet();
        Iterator<String> iter = set.iterator();
        String s = iter.next();
        s = iter.next();
    }

    /*
     * Tests saving and loading a Map<String,Date>.
     */
    public void testStringDateMap() {
        GenericFields g = new GenericFields();
        // Dates of 10000 ms and 0 ms after the epoch are later compared with Date.equals, which
        // checks exact milliseconds.
        g.getStringDateMap().put("foo", new Date(10000));
        g.getStringDateMap().put("bar", new Date(0));

        PersistenceManager pm = getPM();
        pm.currentTransaction().begin();
        pm.makePersistent(g);
        pm.currentTransaction().commit();

        Object oid = JDOHelper.getObjectId(g);
        pm.close();

        pm = getPM();
        g = (GenericFields) pm.getObjectById(oid, true);

        Map<String, Date> m = g.getStringDateMap();
        assertEquals(2, m.size());
        assertTrue(m.containsKey("foo"));
        assertTrue(m.containsKey("bar"));

        Date d = m.get("foo");
        assertEquals(new Date(10000), d);
        d = m.get("bar");
        assertEquals(new Date(0), d);
    }

    /*
     * Tests saving and loading a Map<Integer,Boolean>.
     */
    public void testIntBooleanMap() {
        GenericFields g = new GenericFields();
        // The int keys and boolean values are autoboxed to Integer and Boolean to fit the map's
        // type arguments.
        g.getIntBooleanMap().put(5, true);
        g.getIntBooleanMap().put(7, true);
        g.getIntBooleanMap().put(10, false);

        PersistenceManager pm = getPM();
        pm.currentTransaction().begin();
        pm.makePersistent(g);
        pm.currentTransaction().commit();

        Object oid = JDOHelper.getObjectId(g);
        pm.close();

        pm = getPM();
        g = (GenericFields) pm.getObjectById(oid, true);

        Map<Integer, Boolean> m = g.getIntBooleanMap();
        assertEquals(3, m.size());
        assertTrue(m.containsKey(5));
        assertTrue(m.containsKey(7));
        assertTrue(m.containsKey(10));

        // m.get is unboxed straight to boolean, so a missing value would show up as a
        // NullPointerException rather than a false.
        assertTrue(m.get(5));
        assertTrue(m.get(7));
        assertFalse(m.get(10));
    }
}
