package kodo.enhance;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import kodo.conf.JDOConfiguration;
import kodo.conf.JDOConfigurationImpl;
import kodo.util.UserException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * Enhancing a class and driving the result through a state manager.
 */
public class JDOEnhancerTest {

    private static final String TARGET = "kodo.enhance.EnhanceTarget";

    @Rule
    public TemporaryFolder _dir = new TemporaryFolder();

    private final JDOConfiguration _conf = new JDOConfigurationImpl();

    @Test
    public void testEnhance() throws Exception {
        File dir = _dir.getRoot();
        assertTrue(JDOEnhancer.run(_conf, new String[]{ TARGET }, null, dir,
            getClass().getClassLoader(), null, true, true));

        // load the enhanced class file rather than the original
        ClassLoader loader = new URLClassLoader(new URL[]{ dir.toURI().
            toURL() }, getClass().getClassLoader()) {
            // Only the target is loaded child-first from the folder. Every other class,
            // PersistenceCapable included, comes from the parent, so the casts below hold.
            protected Class loadClass(String name, boolean resolve)
                throws ClassNotFoundException {
                if (!TARGET.equals(name))
                    return super.loadClass(name, resolve);
                // A second request must return the class already defined, since defining the same
                // class twice in one loader fails.
                Class cls = findLoadedClass(name);
                return (cls != null) ? cls : findClass(name);
            }
        };
        // Initializing the class runs its registration with JDOImplHelper, which getFieldNames
        // needs.
        Class cls = Class.forName(TARGET, true, loader);
        assertTrue(PersistenceCapable.class.isAssignableFrom(cls));
        assertEquals(2, JDOImplHelper.getInstance().getFieldNames(cls).length);

        PersistenceCapable pc = (PersistenceCapable) cls.getConstructor
            (String.class, int.class).newInstance("a", 1);
        final Map<Object, Object> provided = new HashMap<Object, Object>();
        pc.jdoReplaceStateManager((StateManager) Proxy.newProxyInstance
            (getClass().getClassLoader(), new Class[]{ StateManager.class },
            new InvocationHandler() {
                // This records each field handed over, keyed by field number: args[1] is the
                // number and the last argument is the value.
                public Object invoke(Object proxy, Method m, Object[] args) {
                    String name = m.getName();
                    // getName reads through the state manager, which answers this in place of the
                    // stored "a".
                    if (name.equals("getStringField"))
                        return "loaded";
                    if (name.equals("setIntField") || name.startsWith
                        ("provided"))
                        provided.put(args[1], args[args.length - 1]);
                    // Answering false for boolean methods such as isLoaded sends field reads and
                    // writes through to the state manager.
                    return (m.getReturnType() == boolean.class)
                        ? Boolean.FALSE : null;
                }
            }));
        assertEquals("loaded", cls.getMethod("getName").invoke(pc));
        cls.getMethod("setCount", int.class).invoke(pc, 7);
        // setCount reaches the state manager as field 0 with the new value 7.
        assertEquals(7, provided.get(0));
        pc.jdoProvideFields(new int[]{ 1 });
        assertEquals("a", provided.get(1));
    }

    @Test(expected = UserException.class)
    public void testEnumRefused() throws Exception {
        // Meta data naming an enum is refused with a UserException.
        JDOEnhancer.run(_conf, new String[]{
            "kodo/meta/noenhance/RegisteredEnum.jdo" }, null, _dir.getRoot(),
            getClass().getClassLoader(), null, true, true);
    }
}
