package kodo.jdbc.meta;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import kodo.conf.JDOConfigurationImpl;
import kodo.enhance.JDOEnhancer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * Instances of every class and field mapping the mapping tool chooses by
 * default are persisted in HSQLDB, found, changed and deleted.
 */
public class MappingPersistenceTest {

    @Rule
    public TemporaryFolder _dir = new TemporaryFolder();

    @Test
    public void testPersistence()
        throws Exception {
        String[] names = new String[MappingToolTest.CLASSES.length];
        final Set own = new HashSet();
        own.add(MappingScenario.class.getName());
        for (int i = 0; i < names.length; i++)
            own.add(names[i] = MappingToolTest.CLASSES[i].getName());
        File dir = _dir.getRoot();
        assertTrue(JDOEnhancer.run(new JDOConfigurationImpl(), names, null,
            dir, getClass().getClassLoader(), null, true, true));

        // the enhanced classes and the scenario using them are loaded
        // before the originals
        URL classes = MappingScenario.class.getProtectionDomain().
            getCodeSource().getLocation();
        ClassLoader loader = new URLClassLoader(new URL[]{ dir.toURI().
            toURL(), classes }, getClass().getClassLoader()) {
            protected Class loadClass(String name, boolean resolve)
                throws ClassNotFoundException {
                if (!own.contains(name))
                    return super.loadClass(name, resolve);
                Class cls = findLoadedClass(name);
                return (cls != null) ? cls : findClass(name);
            }
        };
        Thread thread = Thread.currentThread();
        ClassLoader ctx = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            assertEquals("ok", ((Callable) loader.loadClass
                (MappingScenario.class.getName()).newInstance()).call());
        } finally {
            thread.setContextClassLoader(ctx);
        }
    }
}
