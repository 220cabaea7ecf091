package kodo.jdbc.ide.meta;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import kodo.jdbc.ide.meta.repos.SavingMappingInfoRepository;
import kodo.jdbc.meta.ClassMappingInfo;
import kodo.jdbc.meta.FieldMappingInfo;
import kodo.jdbc.meta.MappingInfo;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Edits of mapping infos through the manager, and their copies kept to
 * roll edits back.
 */
public class MappingInfoManagerTest {

    @Test
    public void testEvents () {
        final List events = new ArrayList ();
        MappingInfoManager mgr = new MappingInfoManager ();
        mgr.addInfoListener (new MappingInfoAdapter () {
            public void attributeChanged (MappingInfo mi, String key,
                String old, String value) {
                events.add (key + ":" + old + "->" + value);
            }

            public void attributeRemoved (MappingInfo mi, String key,
                String old) {
                events.add (key + ":" + old + "->");
            }
        });
        MappingInfo info = new MappingInfo ();
        mgr.setAttribute (info, "column", "A");
        mgr.setAttribute (info, "column", "A");
        mgr.setAttribute (info, "column", "B");
        mgr.setAttribute (info, "column", null);
        mgr.removeAttribute (info, "column");
        assertEquals ("[column:null->A, column:A->B, column:B->]",
            events.toString ());
        assertNull (info.getAttribute ("column"));
    }

    @Test
    public void testCopies () {
        ClassMappingInfo info = new ClassMappingInfo ("a.B");
        info.setMappingType ("base");
        info.addAttribute ("table", "B");
        MappingInfo vers = new MappingInfo ();
        vers.setMappingType ("version-number");
        info.setVersionIndicator (vers);
        FieldMappingInfo field = new FieldMappingInfo ("x");
        field.setMappingType ("value");
        field.addAttribute ("column", "X");
        info.addField (field);

        ClassMappingInfo copy = (ClassMappingInfo) MappingInfoUtils.clone
            (info);
        assertTrue (MappingInfoUtils.equals (info, copy));
        assertNotSame (field, copy.getField ("x"));
        assertTrue (MappingInfoUtils.equals (vers,
            copy.getVersionIndicator ()));

        info.addAttribute ("pk-column", "ID");
        field.addAttribute ("column", "Y");
        assertFalse (MappingInfoUtils.equals (info, copy));
        MappingInfoUtils.transfer (copy, info);
        assertTrue (MappingInfoUtils.equals (info, copy));
        assertNull (info.getAttribute ("pk-column"));
        assertEquals ("X", info.getField ("x").getAttribute ("column"));
    }

    /**
     * A mapping of a class that the workbench can't load rolls back to its
     * saved copy.
     */
    @Test
    public void testRollbackUnloadableClass () {
        WorkbenchSupport wb = (WorkbenchSupport) Proxy.newProxyInstance
            (getClass ().getClassLoader (), new Class[]{
            WorkbenchSupport.class }, new InvocationHandler () {
            public Object invoke (Object proxy, Method m, Object[] args) {
                return "getClassLoader".equals (m.getName ())
                    ? getClass ().getClassLoader () : null;
            }
        });
        SavingMappingInfoRepository repos = new SavingMappingInfoRepository
            (wb, null);
        ClassMappingInfo info = new ClassMappingInfo ("no.such.Type");
        info.setMappingType ("base");
        info.addAttribute ("table", "A");
        repos.addMappingInfo (info);
        info.addAttribute ("table", "B");
        assertTrue (repos.isDirty (info));
        repos.rollback (info);
        assertEquals ("A", info.getAttribute ("table"));
    }
}
