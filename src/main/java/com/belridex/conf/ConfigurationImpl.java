package com.belridex.conf;

import com.belridex.log.Log;
import com.belridex.log.LogFactory;
import com.belridex.log.LogFactoryImpl;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.MethodDescriptor;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;

import serp.util.Localizer;

/**
 * Base {@link Configuration}: subclasses add their {@link Value}s with the
 * <code>add</code> methods and expose them through bean getters and
 * setters. Each value is described by the messages
 * <code>&lt;property&gt;-name</code>, <code>-desc</code>, <code>-cat</code>
 * and <code>-expert</code> of the localizer of the configuration class or
 * one of its superclasses.
 */
public class ConfigurationImpl
    implements Configuration
{
    private static final Localizer _loc = Localizer.forPackage
        (ConfigurationImpl.class);

    protected LogFactory logFactory = null;

    private final List _values = new ArrayList ();
    private final PropertyChangeSupport _changes =
        new PropertyChangeSupport (this);
    private boolean _frozen = false;
    private PropertyDescriptor[] _pds = null;

    public ConfigurationImpl ()
    {
        this (true);
    }

    /**
     * @param loadDefaults whether to set each value to its default now
     */
    public ConfigurationImpl (boolean loadDefaults)
    {
        if (loadDefaults)
            loadDefaults ();
    }

    /**
     * Set every value that has a default to that default.
     */
    public void loadDefaults ()
    {
        // Values without a default keep their current state.
        Value[] values = getValues ();
        for (int i = 0; i < values.length; i++)
            if (values[i].getDefault () != null)
                values[i].setString (values[i].getDefault ());
    }

    /**
     * The product name, used to name stored files.
     */
    protected String getProductName ()
    {
        return "belridex";
    }

    public Value addValue (Value value)
    {
        _values.add (value);
        value.setOwner (this);
        // Drops the cached descriptors so the next getPropertyDescriptors call describes the new
        // value too.
        _pds = null;
        return value;
    }

    public StringValue addString (String prop)
    {
        return (StringValue) addValue (new StringValue (prop));
    }

    public IntValue addInt (String prop)
    {
        return (IntValue) addValue (new IntValue (prop));
    }

    public BooleanValue addBoolean (String prop)
    {
        return (BooleanValue) addValue (new BooleanValue (prop));
    }

    public FileValue addFile (String prop)
    {
        return (FileValue) addValue (new FileValue (prop));
    }

    public StringListValue addStringList (String prop)
    {
        return (StringListValue) addValue (new StringListValue (prop));
    }

    public PluginValue addPlugin (String prop)
    {
        return (PluginValue) addValue (new PluginValue (prop));
    }

    public PluginListValue addPluginList (String prop)
    {
        return (PluginListValue) addValue (new PluginListValue (prop));
    }

    public Value[] getValues ()
    {
        // A new array on each call, so changing it does not reorder the values.
        return (Value[]) _values.toArray (new Value[_values.size ()]);
    }

    /**
     * Exact full property name. If two values share a name, the first one added wins.
     */
    public Value getValue (String property)
    {
        for (Iterator itr = _values.iterator (); itr.hasNext ();)
        {
            Value val = (Value) itr.next ();
            if (val.getProperty ().equals (property))
                return val;
        }
        return null;
    }

    public Properties toProperties (boolean storeDefaults)
    {
        Properties props = new Properties ();
        for (Iterator itr = _values.iterator (); itr.hasNext ();)
        {
            Value val = (Value) itr.next ();
            String str = val.getString ();
            // Unset values are never stored, even when storeDefaults is true.
            if (str == null)
                continue;
            if (storeDefaults || !isDefault (val, str))
                props.setProperty (val.getProperty (), str);
        }
        return props;
    }

    /**
     * Both sides go through unalias, so an alias and the name it stands for count as equal. A
     * value without a default is never at its default.
     */
    private static boolean isDefault (Value val, String str)
    {
        String def = val.getDefault ();
        if (def == null)
            return false;
        String full = val.unalias (def);
        return full == null ? val.unalias (str) == null
            : full.equals (val.unalias (str));
    }

    /**
     * Set the values named in the given properties. Other names for which
     * {@link #isInvalidProperty} holds are logged as warnings.
     */
    public void fromProperties (Properties props)
    {
        // Null is a no-op and is accepted even when frozen.
        if (props == null)
            return;
        // Checked before the loop, so a frozen configuration is left unchanged.
        assertNotFrozen ();
        for (Enumeration e = props.propertyNames (); e.hasMoreElements ();)
        {
            String key = (String) e.nextElement ();
            Value val = getValue (key);
            if (val != null)
                val.setString (props.getProperty (key));
            else if (isInvalidProperty (key))
                getConfigurationLog ().warn (_loc.get ("invalid-property",
                    key));
        }
    }

    public void fromFile (File file)
        throws IOException
    {
        // fromStream closes the file stream.
        fromStream (new FileInputStream (file));
    }

    public void fromStream (InputStream in)
        throws IOException
    {
        Properties props = new Properties ();
        try
        {
            // The stream is closed even if loading fails. Values are set only after a full load,
            // so a broken stream changes nothing.
            props.load (in);
        }
        finally
        {
            in.close ();
        }
        fromProperties (props);
    }

    /**
     * Whether the given unknown property name is an error.
     */
    protected boolean isInvalidProperty (String propName)
    {
        // Unknown names are ignored by default. Subclasses return true to have them logged as
        // warnings.
        return false;
    }

    public void addPropertyChangeListener (PropertyChangeListener listener)
    {
        _changes.addPropertyChangeListener (listener);
    }

    public void removePropertyChangeListener
        (PropertyChangeListener listener)
    {
        _changes.removePropertyChangeListener (listener);
    }

    /**
     * Called by a value of this configuration when it changes.
     */
    void valueChanged (Value val)
    {
        // With a null old value, PropertyChangeSupport fires even when the new string equals the
        // previous one.
        _changes.firePropertyChange (new PropertyChangeEvent (this,
            val.getProperty (), null, val.getString ()));
    }

    public void setFrozen (boolean frozen)
    {
        _frozen = frozen;
    }

    public boolean isFrozen ()
    {
        return _frozen;
    }

    /**
     * Throw an exception if the configuration is frozen.
     */
    public void assertNotFrozen ()
    {
        if (_frozen)
            throw getConfigurationException (_loc.get ("frozen"), null);
    }

    public LogFactory getLogFactory ()
    {
        if (logFactory == null)
            logFactory = new LogFactoryImpl ();
        return logFactory;
    }

    public void setLogFactory (LogFactory factory)
    {
        logFactory = factory;
    }

    public Log getLog (String channel)
    {
        return getLogFactory ().getLog (channel);
    }

    /**
     * The log for messages about the configuration itself.
     */
    public Log getConfigurationLog ()
    {
        return getLog ("com.belridex.Configuration");
    }

    /**
     * Return the exception to throw for a configuration error.
     */
    public RuntimeException getConfigurationException (String msg,
        Throwable nested)
    {
        // Subclasses may return another type. Configurations also reports plugin errors through
        // this method.
        RuntimeException re = new IllegalStateException (msg);
        if (nested != null)
            re.initCause (nested);
        return re;
    }

    public void close ()
    {
    }

    public Object clone ()
    {
        try
        {
            // Needs a public no-argument constructor. It loads defaults, then every set value is
            // copied over them. The frozen flag and listeners are not copied.
            ConfigurationImpl clone = (ConfigurationImpl) getClass ().
                newInstance ();
            clone.fromProperties (toProperties (true));
            clone.logFactory = logFactory;
            return clone;
        }
        catch (Exception e)
        {
            throw getConfigurationException (e.toString (), e);
        }
    }

    /**
     * Whether the running Java has the Java 5 language classes.
     */
    protected boolean hasJava5 ()
    {
        try
        {
            // This class exists only from Java 5 on.
            Class.forName ("java.lang.Enum");
            return true;
        }
        catch (ClassNotFoundException cnfe)
        {
            return false;
        }
    }

    public BeanDescriptor getBeanDescriptor ()
    {
        return new BeanDescriptor (getClass ());
    }

    /**
     * Describe each value, in the order of {@link #getValues}. Attribute
     * <code>propertyCategory</code> and <code>propertyType</code> hold the
     * category, <code>allowedValues</code> the aliases, if any.
     */
    public synchronized PropertyDescriptor[] getPropertyDescriptors ()
    {
        // The cache is built once under the lock and rebuilt after addValue clears it.
        if (_pds == null)
        {
            Value[] values = getValues ();
            _pds = new PropertyDescriptor[values.length];
            for (int i = 0; i < values.length; i++)
                _pds[i] = describe (values[i]);
        }
        // Callers get a copy of the array, so the cached order cannot be changed. The descriptors
        // themselves are shared.
        return (PropertyDescriptor[]) _pds.clone ();
    }

    private PropertyDescriptor describe (Value val)
    {
        String prop = val.getProperty ();
        // The bean name is the text after the last dot: "a.b.MaxSize" gives "MaxSize". With no
        // dot, the whole property is used.
        String name = prop.substring (prop.lastIndexOf ('.') + 1);
        PropertyDescriptor pd;
        try
        {
            pd = new PropertyDescriptor (name, getClass ());
        }
        catch (IntrospectionException ie)
        {
            try
            {
                // Without matching bean accessors, the descriptor has no read or write method but
                // still carries the messages.
                pd = new PropertyDescriptor (name, null, null);
            }
            catch (IntrospectionException ie2)
            {
                throw getConfigurationException (ie2.toString (), ie2);
            }
        }
        String display = getMessage (prop + "-name");
        pd.setDisplayName ((display == null) ? name : display);
        pd.setShortDescription (getMessage (prop + "-desc"));
        // Only the exact lowercase text "true" marks a property as expert.
        pd.setExpert ("true".equals (getMessage (prop + "-expert")));
        String cat = getMessage (prop + "-cat");
        if (cat == null)
            cat = _loc.get ("default-category");
        pd.setValue ("propertyCategory", cat);
        // The category is stored under both keys.
        pd.setValue ("propertyType", cat);
        String[] aliases = val.getAliases ();
        if (aliases.length > 0)
        {
            // Only the even positions become allowed values. Four entries give two, taken from
            // positions 0 and 2; an odd last entry is dropped.
            String[] allowed = new String[aliases.length / 2];
            for (int i = 0; i < allowed.length; i++)
                allowed[i] = aliases[i * 2];
            pd.setValue ("allowedValues", allowed);
        }
        return pd;
    }

    /**
     * Return the message for the key from the localizers of this class and
     * its superclasses, or null.
     */
    private String getMessage (String key)
    {
        // Starts at the runtime class, so a subclass message hides a superclass one. Object's
        // package is never searched.
        for (Class cls = getClass (); cls != Object.class;
            cls = cls.getSuperclass ())
        {
            try
            {
                // A missing key throws MissingResourceException, which moves the search on to the
                // superclass.
                return Localizer.forPackage (cls).getFatal (key);
            }
            catch (MissingResourceException mre)
            {
            }
        }
        return null;
    }

    public BeanInfo[] getAdditionalBeanInfo ()
    {
        return new BeanInfo[0];
    }

    public int getDefaultEventIndex ()
    {
        return -1;
    }

    public int getDefaultPropertyIndex ()
    {
        return -1;
    }

    public EventSetDescriptor[] getEventSetDescriptors ()
    {
        return new EventSetDescriptor[0];
    }

    public Image getIcon (int kind)
    {
        return null;
    }

    public MethodDescriptor[] getMethodDescriptors ()
    {
        return new MethodDescriptor[0];
    }
}
