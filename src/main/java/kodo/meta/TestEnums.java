/*
 * JDO round-trip tests for the enum-typed fields of EnumerationFields. Each test persists a new
 * instance and reloads it by object id in a fresh PersistenceManager to check the stored values.
 * It then changes one value inside a transaction and reloads again to confirm that only that
 * change was saved. The tests cover top-level enums, an inner enum, a static nested enum, a set of
 * enums and a map with enum keys and RuntimeTest1 values.
 */
package kodo.meta;

import java.util.Map;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;

import kodo.runtime.RuntimeTest1;
import kodo.test.KodoTestCase;

public class TestEnums extends KodoTestCase {

    @Override
    public void setUp() {
        // Removes every stored EnumerationFields before each test, so no test sees rows left by
        // another.
        deleteAll(EnumerationFields.class);
    }

    public void testEnum1() {
        EnumerationFields e = new EnumerationFields();
        e.setEnum1_a(Enum1.VAL1);
        e.setEnum1_b(Enum1.VAL2);
        // Three distinct values across three fields catch any mix-up between columns when the
        // instance is reloaded.
        e.setEnum1_c(Enum1.VAL3);

        PersistenceManager pm = getPM();
        pm.currentTransaction().begin();
        pm.makePersistent(e);
        pm.currentTransaction().commit();

        // The object id is taken after the commit and before close, so the instance can be fetched
        // again through a new manager.
        Object oid = JDOHelper.getObjectId(e);
        pm.close();

        pm = getPM();
        // A new manager ensures the values come from the store and not from the first manager's
        // cache.
        e = (EnumerationFields) pm.getObjectById(oid, true);
        assertEquals(Enum1.VAL1, e.getEnum1_a());
        assertEquals(Enum1.VAL2, e.getEnum1_b());
        assertEquals(Enum1.VAL3, e.getEnum1_c());

        pm.currentTransaction().begin();
        // Only field a changes; b and c are checked afterward to show that the update touched
        // nothing else.
        e.setEnum1_a(Enum1.VAL3);
        pm.currentTransaction().commit();
        pm.close();

        pm = getPM();
        e = (EnumerationFields) pm.getObjectById(oid, true);
        assertEquals(Enum1.VAL3, e.getEnum1_a());
        assertEquals(Enum1.VAL2, e.getEnum1_b());
        assertEquals(Enum1.VAL3, e.getEnum1_c());
        pm.close();
    }

    /**
     * Same round trip for Enum2. After the update both fields hold VAL2, so two fields with the
     * same value must still be stored separately.
     */
    public void testEnum2() {
        EnumerationFields e = new EnumerationFields();
        e.setEnum2_a(Enum2.VAL1);
        e.setEnum2_b(Enum2.VAL2);

        PersistenceManager pm = getPM();
        pm.currentTransaction().begin();
        pm.makePersistent(e);
        pm.currentTransaction().commit();

        Object oid = JDOHelper.getObjectId(e);
        pm.close();

        pm = getPM();
        e = (EnumerationFields) pm.getObjectById(oid, true);
        assertEquals(Enum2.VAL1, e.getEnum2_a());
        assertEquals(Enum2.VAL2, e.getEnum2_b());

        pm.currentTransaction().begin();
        e.setEnum2_a(Enum2.VAL2);
        pm.currentTransaction().commit();
        pm.close();

        pm = getPM();
        e = (EnumerationFields) pm.getObjectById(oid, true);
        assertEquals(Enum2.VAL2, e.getEnum2_a());
        assertEquals(Enum2.VAL2, e.getEnum2_b());
        pm.close();
    }

    /**
     * Repeats the round trip with an enum declared inside EnumerationFields.
     */
    public void testInnerEnum() {
        EnumerationFields e = new EnumerationFields();
        e.setInner_a(EnumerationFields.InnerEnum.VAL1);
        e.setInner_b(EnumerationFields.InnerEnum.VAL2);

        PersistenceManager pm = getPM();
        pm.currentTransaction().begin();
        pm.makePersistent(e);
        pm.currentTransaction().commit();

        Object oid = JDOHelper.getObjectId(e);
        pm.close();

        pm = getPM();
        e = (EnumerationFields) pm.getObjectById(oid, true);
        assertEquals(EnumerationFields.InnerEnum.VAL1, e.getInner_a());
        assertEquals(EnumerationFields.InnerEnum.VAL2, e.getInner_b());

        pm.currentTransaction().begin();
        e.setInner_a(EnumerationFields.InnerEnum.VAL2);
        pm.currentTransaction().commit();
        pm.close();

        pm = getPM();
        e = (EnumerationFields) pm.getObjectById(oid, true);
        assertEquals(EnumerationFields.InnerEnum.VAL2, e.getInner_a());
        assertEquals(EnumerationFields.InnerEnum.VAL2, e.getInner_b());
        pm.close();
    }

    /**
     * Repeats the round trip with the static nested enum type of EnumerationFields.
     */
    public void testInnerStaticEnum() {
        EnumerationFields e = new EnumerationFields();
        e.setInnerStatic_a(EnumerationFields.InnerStaticEnum.VAL1);
        e.setInnerStatic_b(EnumerationFields.InnerStaticEnum.VAL2);

        PersistenceManager pm = getPM();
        pm.currentTransaction().begin();
        pm.makePersistent(e);
        pm.currentTransaction().commit();

        Object oid = JDOHelper.getObjectId(e);
        pm.close();

        pm = getPM();
        e = (EnumerationFields) pm.getObjectById(oid, true);
        assertEquals(EnumerationFields.InnerStaticEnum.VAL1,
            e.getInnerStatic_a());
        assertEquals(EnumerationFields.InnerStaticEnum.VAL2,
            e.getInnerStatic_b());

        pm.currentTransaction().begin();
        e.setInnerStatic_a(EnumerationFields.InnerStaticEnum.VAL2);
        pm.currentTransaction().commit();
        pm.close();

        pm = getPM();
        e = (EnumerationFields) pm.getObjectById(oid, true);
        assertEquals(EnumerationFields.InnerStaticEnum.VAL2,
            e.getInnerStatic_a());
        assertEquals(EnumerationFields.InnerStaticEnum.VAL2,
            e.getInnerStatic_b());
        pm.close();
    }

    public void testSetOfEnums() {
        EnumerationFields e = new EnumerationFields();
        e.getEnum1s().add(Enum1.VAL1);
        // VAL2 is left out on purpose, so the reload can confirm that no extra element appears.
        e.getEnum1s().add(Enum1.VAL3);

        PersistenceManager pm = getPM();
        pm.currentTransaction().begin();
        pm.makePersistent(e);
        pm.currentTransaction().commit();

        Object oid = JDOHelper.getObjectId(e);
        pm.close();

        pm = getPM();
        e = (EnumerationFields) pm.getObjectById(oid, true);
        assertEquals(2, e.getEnum1s().size());
        assertTrue(e.getEnum1s().contains(Enum1.VAL1));
        assertFalse(e.getEnum1s().contains(Enum1.VAL2));
        assertTrue(e.getEnum1s().contains(Enum1.VAL3));

        pm.currentTransaction().begin();
        // The set is changed in place inside a transaction, so the removal must be tracked and
        // written at commit.
        e.getEnum1s().remove(Enum1.VAL1);
        pm.currentTransaction().commit();
        pm.close();

        pm = getPM();
        e = (EnumerationFields) pm.getObjectById(oid, true);
        // After removing VAL1, only VAL3 should remain; the size of 1 rules out duplicates.
        assertEquals(1, e.getEnum1s().size());
        assertFalse(e.getEnum1s().contains(Enum1.VAL1));
        assertFalse(e.getEnum1s().contains(Enum1.VAL2));
        assertTrue(e.getEnum1s().contains(Enum1.VAL3));
        pm.close();
    }

    public void testEnumKeyMap() {
        EnumerationFields e = new EnumerationFields();
        Map m = e.getEnum1ToRuntimeTest1s();
        // The RuntimeTest1 values are never made persistent directly; they are stored through the
        // map when e is persisted.
        m.put(Enum1.VAL1, new RuntimeTest1("rt1-a", 10));
        m.put(Enum1.VAL3, new RuntimeTest1("rt1-b", 30));

        PersistenceManager pm = getPM();
        pm.currentTransaction().begin();
        pm.makePersistent(e);
        pm.currentTransaction().commit();

        Object oid = JDOHelper.getObjectId(e);
        pm.close();

        pm = getPM();
        e = (EnumerationFields) pm.getObjectById(oid, true);
        m = e.getEnum1ToRuntimeTest1s();
        assertEquals(2, m.size());
        assertTrue(m.containsKey(Enum1.VAL1));
        assertFalse(m.containsKey(Enum1.VAL2));
        assertTrue(m.containsKey(Enum1.VAL3));

        // Checking the string field of each value shows that values stayed paired with the right
        // enum keys.
        RuntimeTest1 rt1_a = (RuntimeTest1) m.get(Enum1.VAL1);
        assertEquals("rt1-a", rt1_a.getStringField());
        RuntimeTest1 rt1_b = (RuntimeTest1) m.get(Enum1.VAL3);
        assertEquals("rt1-b", rt1_b.getStringField());

        pm.currentTransaction().begin();
        // Removes one map entry inside a transaction; the reload must show the key gone and the
        // other entry unchanged.
        m.remove(Enum1.VAL1);
        pm.currentTransaction().commit();
        pm.close();

        pm = getPM();
        e = (EnumerationFields) pm.getObjectById(oid, true);
        m = e.getEnum1ToRuntimeTest1s();
        assertEquals(1, m.size());
        assertFalse(m.containsKey(Enum1.VAL1));
        assertFalse(m.containsKey(Enum1.VAL2));
        assertTrue(m.containsKey(Enum1.VAL3));
        // VAL3 must still map to the same "rt1-b" value after the other key was removed.
        rt1_b = (RuntimeTest1) m.get(Enum1.VAL3);
        assertEquals("rt1-b", rt1_b.getStringField());
        pm.close();
    }
}
