package kodo.jdbc.migration.kodo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Properties;

import org.junit.Test;

public class Kodo2MigratorTest {

    @Test
    public void testMigrate () {
        // Covers a key that is kept, two that are renamed, one empty value and one pool setting.
        Properties old = new Properties ();
        old.setProperty ("javax.jdo.option.ConnectionURL", "jdbc:hsqldb:mem:x");
        old.setProperty ("javax.jdo.option.ConnectionFactoryName", "");
        old.setProperty ("com.belridex.kodo.PersistentTypes", "a.B, c.D");
        old.setProperty ("com.belridex.kodo.LicenseKey", "key");
        old.setProperty ("javax.jdo.option.MaxPool", "20");

        Properties props = Kodo2Migrator.migrate (old);
        assertEquals ("jdbc:hsqldb:mem:x",
            props.getProperty ("javax.jdo.option.ConnectionURL"));
        assertEquals ("a.B, c.D", props.getProperty ("kodo.PersistentClasses"));
        assertEquals ("key", props.getProperty ("kodo.LicenseKey"));
        assertNull (props.getProperty ("javax.jdo.option.ConnectionFactoryName"));
        assertNull (props.getProperty ("javax.jdo.option.MaxPool"));
        // Only the URL and the two renamed keys remain, so the empty value and MaxPool are dropped
        // rather than copied.
        assertEquals (3, props.size ());
    }

    /**
     * A pool setting that is not a number fails the whole migration instead of being skipped.
     */
    @Test(expected = NumberFormatException.class)
    public void testBadNumber () {
        Properties old = new Properties ();
        old.setProperty ("javax.jdo.option.MinPool", "many");
        Kodo2Migrator.migrate (old);
    }
}
