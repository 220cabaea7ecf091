package kodo.jdbc.ide.meta;

import javax.swing.SwingUtilities;

import kodo.conf.JDOConfigurationImpl;
import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataRepositoryImpl;
import kodo.runtime.Item;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The class metadata form writes its settings back to the metadata.
 */
public class ClassMetaDataComponentTest {

    /**
     * With no timeout entered, saving the form leaves the data cache
     * timeout unset, so no timeout is written to the metadata.
     */
    @Test
    public void testEmptyTimeoutStaysUnset ()
        throws Exception {
        // The metadata for Item comes from a fresh repository and configuration, so no timeout is
        // set beforehand.
        final ClassMetaData meta = new JDOMetaDataRepositoryImpl
            (new JDOConfigurationImpl ()).getMetaData (Item.class, null, true);
        // The form is built and saved on the event thread.
        SwingUtilities.invokeAndWait (new Runnable () {
            public void run () {
                new ClassMetaDataComponent (meta, null).setValues ();
            }
        });
        // -1 is what the metadata reports when no timeout is set.
        assertEquals (-1, meta.getDataCacheTimeout ());
        assertFalse (meta.hasExtension (ClassMetaData.DATA_CACHE_TIMEOUT));
    }
}
