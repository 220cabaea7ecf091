package com.belridex.ide;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import serp.util.Options;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * The directories of the IDE's configuration, from the command line and
 * the saved configuration file.
 */
public class IdeConfigTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder ();

    /**
     * A working directory given on the command line wins over the one
     * saved in the configuration file.
     */
    @Test
    public void testCommandLineDirectoryOverSaved ()
        throws Exception
    {
        File storage = tmp.newFolder ("saved");
        File work = new File (tmp.getRoot (), "given");
        Properties saved = new Properties ();
        saved.setProperty ("com.belridex.ide.WorkingDirectory",
            tmp.newFolder ("old").getPath ());
        FileOutputStream out = new FileOutputStream (new File (storage,
            "belridex.properties"));
        saved.store (out, "");
        out.close ();
        Options opts = new Options ();
        opts.setFromCmdLine (new String[]{ "-storage", storage.getPath (),
            "-directory", work.getPath () });
        IdeConfig config = new IdeConfig ();
        config.validate (opts);
        assertEquals (work, config.getWorkingDirectory ());
        assertTrue (work.isDirectory ());
    }
}
