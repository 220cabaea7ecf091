package kodo.jdbc.migration.kodo2;

import com.belridex.log.Log;
import com.belridex.log.LogFactory;
import com.belridex.log.LogFactoryImpl;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import kodo.jdbc.migration.kodo2.conf.Configuration;
import kodo.jdbc.migration.kodo2.conf.SimpleConfiguration;
import kodo.jdbc.migration.kodo2.conf.Value;

import serp.util.Localizer;

/**
 * Migrates an old configuration properties file to the keys of the
 * current configuration. Options the current configuration has no place
 * for are logged and left out.
 * Usage: <code>java kodo.jdbc.migration.kodo2.Kodo2Migrator
 * &lt;old properties file&gt; [&lt;new properties file&gt;]</code>
 */
public class Kodo2Migrator {

    private static final Localizer _loc = Localizer.forPackage
        (Kodo2Migrator.class);
    /**
     * Keys with this prefix move under the "kodo." prefix.
     */
    private static final String OLD_PREFIX = "com.belridex.kodo.";
    /**
     * Options that are warned about and left out of the result.
     */
    private static final String[] DROPPED = new String[]{
        "javax.jdo.option.MaxPool", "javax.jdo.option.MinPool",
        "javax.jdo.option.MsWait" };
    private static final LogFactory _factory = new LogFactoryImpl ();

    /**
     * The log factory of the migration.
     */
    public static LogFactory getFactory () {
        return _factory;
    }

    /**
     * The current configuration properties for the given old ones.
     */
    public static Properties migrate (Properties old) {
        SimpleConfiguration conf = new SimpleConfiguration (old);
        Properties vals = conf.toProperties ();
        Properties props = new Properties ();
        for (Iterator itr = vals.keySet ().iterator (); itr.hasNext ();) {
            String key = (String) itr.next ();
            // Dropped keys are skipped before any renaming.
            if (!isDropped (key))
                props.setProperty (toKey (key), vals.getProperty (key));
        }

        // Old keys that match no configuration value have no place in the result and get a
        // warning.
        Set known = new HashSet ();
        Value[] values = conf.getValues ();
        for (int i = 0; i < values.length; i++)
            known.add (values[i].getProperty ());
        Log log = _factory.getLog (Configuration.LOG_CONF);
        for (Iterator itr = old.keySet ().iterator (); itr.hasNext ();) {
            String key = (String) itr.next ();
            // This warns about both dropped and unknown keys, so every left-out key is logged
            // once.
            if (isDropped (key) || !known.contains (key))
                log.warn (_loc.get ("not-migrated", key));
        }
        return props;
    }

    private static boolean isDropped (String key) {
        for (int i = 0; i < DROPPED.length; i++)
            if (DROPPED[i].equals (key))
                return true;
        return false;
    }

    private static String toKey (String key) {
        // Keys outside the old prefix, such as "javax.jdo.option.X", pass through unchanged.
        if (!key.startsWith (OLD_PREFIX))
            return key;
        key = key.substring (OLD_PREFIX.length ());
        // For example, "com.belridex.kodo.PersistentTypes" gives "kodo.PersistentClasses", and
        // "com.belridex.kodo.Foo" gives "kodo.Foo".
        if ("PersistentTypes".equals (key))
            key = "PersistentClasses";
        return "kodo." + key;
    }

    public static void main (String[] args)
        throws IOException {
        // Takes one or two arguments; otherwise it prints usage and exits with status 1.
        if (args.length < 1 || args.length > 2) {
            System.err.println (_loc.get ("usage"));
            System.exit (1);
        }

        Properties old = new Properties ();
        InputStream in = new FileInputStream (args[0]);
        try {
            old.load (in);
        } finally {
            in.close ();
        }
        Properties props = migrate (old);
        // With only the input file given, the result goes to standard output.
        OutputStream out = (args.length == 2)
            ? new FileOutputStream (args[1]) : (OutputStream) System.out;
        try {
            props.store (out, _loc.get ("header", args[0]));
        } finally {
            // Standard output is left open for the rest of the process.
            if (out != System.out)
                out.close ();
        }
    }
}
