package com.belridex.ide.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * Round trip of a {@link Storage} file.
 */
public class StorageTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder ();

    @Test
    public void testRoundTrip ()
        throws Exception
    {
        File file = new File (tmp.getRoot (), "test.storage");
        Storage sto = new Storage (file, "test");
        // Property names are recorded in firing order; the second identical setProperty adds
        // nothing, so "name" appears once.
        final List events = new ArrayList ();
        sto.addChangeListener (new PropertyChangeListener ()
        {
            public void propertyChange (PropertyChangeEvent e)
            {
                events.add (e.getPropertyName ());
            }
        });
        sto.setProperty ("name", "value");
        sto.setProperty ("name", "value");
        sto.setProperty ("count", 3);
        sto.addArrayProperty ("list", "a");
        sto.addArrayProperty ("list", "b");
        sto.addArrayProperty ("list", "c");
        // Removing an element also fires "list", so "list" is reported four times: three adds and
        // one removal.
        sto.removeArrayProperty ("list", "b");
        sto.setObjectProperty ("object", new Integer (42));
        // an unchanged value is neither saved again nor reported
        assertEquals (Arrays.asList (new String[]{ "name", "count", "list",
            "list", "list", "list", "object" }), events);

        // A fresh Storage on the same file sees only what the first one wrote to disk.
        Storage read = new Storage (file, null);
        assertEquals ("value", read.getProperty ("name"));
        assertEquals (3, read.getIntProperty ("count"));
        assertEquals (Arrays.asList (new String[]{ "a", "c" }),
            Arrays.asList (read.getArrayProperty ("list")));
        assertTrue (read.hasArrayProperty ("list", "c"));
        assertEquals (new Integer (42), read.getObjectProperty ("object"));
        // An array property that was never set reads as an empty array, not null.
        assertEquals (0, read.getArrayProperty ("none").length);

        // Removal on the reading instance is written to the file too, so a third instance no
        // longer finds "name".
        read.removeProperty ("name");
        assertNull (new Storage (file, null).getProperty ("name"));
    }

    @Test
    public void testRemoveArrayTokenInsideAnother ()
        throws Exception
    {
        Storage sto = new Storage (new File (tmp.getRoot (), "a.storage"),
            "test");
        // "b" is a substring of "abc"; removing the element "b" must leave "abc" whole.
        sto.addArrayProperty ("list", "abc");
        sto.addArrayProperty ("list", "b");
        sto.removeArrayProperty ("list", "b");
        assertEquals (Arrays.asList (new String[]{ "abc" }),
            Arrays.asList (sto.getArrayProperty ("list")));
    }

    @Test
    public void testRemoveObjectProperty ()
        throws Exception
    {
        Storage sto = new Storage (new File (tmp.getRoot (), "o.storage"),
            "test");
        sto.setObjectProperty ("object", new Integer (42));
        // The removed value is returned.
        assertEquals (new Integer (42), sto.removeObjectProperty ("object"));
        assertNull (sto.getObjectProperty ("object"));
    }
}
