package com.belridex.conf;

import com.belridex.log.LogFactory;
import com.belridex.log.LogFactoryImpl;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Values, plugin strings and properties round trips of a configuration.
 */
public class ConfigurationImplTest
{
    public static class TestConf
        extends ConfigurationImpl
    {
        final IntValue mode = addInt ("test.Mode");
        final BooleanValue flag = addBoolean ("test.Flag");
        final PluginValue log = addPlugin ("test.Log");
        final PluginListValue logs = addPluginList ("test.Logs");

        public TestConf ()
        {
            super (false);
            // Aliases come in pairs of alias and value: "none" stands for 0 and "all" for 2.
            String[] aliases = { "none", "0", "all", "2" };
            mode.setAliases (aliases);
            mode.setDefault ("none");
            // "false" maps to null, so that plugin yields no instance; "kodo" maps to
            // LogFactoryImpl.
            aliases = new String[] { "false", null,
                "kodo", LogFactoryImpl.class.getName () };
            log.setAliases (aliases);
            log.setDefault ("kodo");
            logs.setAliases (aliases);
            // Defaults are loaded only after the aliases and defaults are set, so they resolve
            // through the aliases.
            loadDefaults ();
        }
    }

    @Test
    public void testPluginStrings ()
    {
        String plugin = "a.B(X=1, Y=\"c, d\")";
        assertEquals ("a.B", Configurations.getClassName (plugin));
        // A comma inside quotes does not split properties, and parsing strips the quotes.
        assertEquals ("X=1, Y=\"c, d\"", Configurations.getProperties (plugin));
        assertNull (Configurations.getProperties ("a.B"));
        // Only commas outside parentheses separate plugins, which gives two here.
        assertEquals (2, Configurations.splitPlugins (plugin + ", c.D").length);
        Properties props = Configurations.parseProperties ("X=1, Y=\"c, d\"");
        assertEquals ("c, d", props.getProperty ("Y"));
    }

    @Test
    public void testAliasesAndInstantiate ()
    {
        TestConf conf = new TestConf ();
        assertEquals (0, conf.mode.get ());
        conf.mode.setString ("all");
        assertEquals (2, conf.mode.get ());
        assertEquals ("all", conf.mode.getString ());

        conf.log.setString ("kodo(DefaultLevel=WARN)");
        assertEquals (LogFactoryImpl.class.getName (), conf.log.getClassName ());
        // The string keeps the alias form, while the class name is resolved.
        assertEquals ("kodo(DefaultLevel=WARN)", conf.log.getString ());
        LogFactory factory = (LogFactory) conf.log.instantiate
            (LogFactory.class, conf);
        // DefaultLevel=WARN turns info logging off and leaves warn on.
        assertFalse (factory.getLog ("x").isInfoEnabled ());
        assertTrue (factory.getLog ("x").isWarnEnabled ());

        conf.logs.setString ("false, kodo");
        LogFactory[] all = (LogFactory[]) conf.logs.instantiate
            (LogFactory.class, conf);
        assertNull (all[0]);
        assertTrue (all[1] instanceof LogFactoryImpl);
    }

    @Test
    public void testBadPlugins ()
    {
        TestConf conf = new TestConf ();
        conf.log.setString ("kodo(NoSuchProperty=1)");
        try
        {
            conf.log.instantiate (LogFactory.class, conf);
            fail ();
        }
        catch (IllegalStateException ise)
        {
            // An unknown property name must appear in the message.
            assertTrue (ise.getMessage (), ise.getMessage ().
                indexOf ("NoSuchProperty") != -1);
        }
        // A class that is not a LogFactory is rejected.
        conf.log.setString ("java.lang.String");
        try
        {
            conf.log.instantiate (LogFactory.class, conf);
            fail ();
        }
        catch (IllegalStateException ise)
        {
        }
    }

    @Test
    public void testPropertiesRoundTrip ()
    {
        TestConf conf = new TestConf ();
        final List changed = new ArrayList ();
        conf.addPropertyChangeListener (new PropertyChangeListener ()
        {
            public void propertyChange (PropertyChangeEvent evt)
            {
                changed.add (evt.getPropertyName ());
            }
        });
        conf.flag.set (true);
        conf.log.setString ("false");
        // Exactly one event per change, in the order the changes were made.
        assertEquals (2, changed.size ());
        assertEquals ("test.Flag", changed.get (0));

        Properties props = conf.toProperties (false);
        // Without defaults, a value left at its default is left out; passing true includes it.
        assertNull (props.getProperty ("test.Mode"));
        assertEquals ("false", props.getProperty ("test.Log"));
        assertEquals ("none", conf.toProperties (true).
            getProperty ("test.Mode"));

        TestConf copy = (TestConf) conf.clone ();
        assertTrue (copy.flag.get ());
        assertNull (copy.log.getClassName ());
        assertEquals (props, copy.toProperties (false));
        // The allowed values list only the aliases, not the values they stand for.
        assertArrayEquals (new String[] { "none", "all" }, (String[])
            copy.getPropertyDescriptors ()[0].getValue ("allowedValues"));
        assertEquals ("General", copy.getPropertyDescriptors ()[0].
            getValue ("propertyCategory"));

        conf.setFrozen (true);
        try
        {
            // A frozen configuration rejects changes.
            conf.assertNotFrozen ();
            fail ();
        }
        catch (IllegalStateException ise)
        {
        }
    }
}
