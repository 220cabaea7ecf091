package com.belridex.conf;

import com.belridex.log.Log;
import com.belridex.log.LogFactory;

import java.beans.BeanInfo;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A set of configuration {@link Value}s, described as bean properties.
 */
public interface Configuration
    extends BeanInfo
{
    /**
     * The values, in the order of {@link #getPropertyDescriptors}.
     */
    public Value[] getValues ();

    /**
     * Return the value of the given property name, or null.
     */
    public Value getValue (String property);

    /**
     * Return the set values as properties.
     *
     * @param storeDefaults whether to include values equal to their default
     */
    public Properties toProperties (boolean storeDefaults);

    /**
     * Set the values named in the given properties.
     */
    public void fromProperties (Properties props);

    /**
     * Each change fires an event named by the value's full property, with its new string and a
     * null old value.
     */
    public void addPropertyChangeListener (PropertyChangeListener listener);

    public void removePropertyChangeListener
        (PropertyChangeListener listener);

    /**
     * ConfigurationImpl creates a default factory on first use if none was set.
     */
    public LogFactory getLogFactory ();

    /**
     * getLog asks whichever factory is current at the time of the call.
     */
    public void setLogFactory (LogFactory factory);

    /**
     * Return the log for the given channel.
     */
    public Log getLog (String channel);

    /**
     * Set the values named in the given properties file.
     */
    public void fromFile (File file)
        throws IOException;

    /**
     * Set the values named in the given properties stream, then close it.
     */
    public void fromStream (InputStream in)
        throws IOException;

    /**
     * Make the configuration read-only, or writable again.
     */
    public void setFrozen (boolean frozen);

    /**
     * While frozen, fromProperties and the file and stream loaders that use it throw before
     * setting any value.
     */
    public boolean isFrozen ();

    /**
     * Free the resources of this configuration.
     */
    public void close ();

    /**
     * Return a new configuration of the same class with the same values.
     */
    public Object clone ();
}
