/*
 * Provides loading, copying, comparing and freezing for configurations whose state lives in the
 * Value objects returned by getValues. Loading merges a classpath properties resource with the JVM
 * system properties and passes the result to fromProperties, which hands one TypedProperties to
 * every Value; toProperties walks the same Values the other way. Setters in the subclass call
 * checkFrozen before changing anything. Copies are made by serializing the whole object and
 * reading it back, so only non-transient state survives a clone.
 */
package kodo.jdbc.migration.kodo2.conf;

import com.belridex.log.Log;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.MissingResourceException;
import java.util.Properties;

import kodo.jdbc.migration.kodo2.Kodo2Migrator;
import kodo.jdbc.migration.kodo2.util.FatalException;
import kodo.jdbc.migration.kodo2.util.FatalInternalException;
import kodo.jdbc.migration.kodo2.util.UserException;

import serp.util.Localizer;
import serp.util.TypedProperties;

/**
 * Base implementation of {@link Configuration} built on the
 * {@link Value}s returned by {@link #getValues}.
 */
public abstract class DefaultConfiguration
    implements Configuration, Cloneable {

    /**
     * Static, so it is not part of the serialized state; supplies the localized message for the
     * frozen check.
     */
    static Localizer _loc =
        Localizer.forPackage (DefaultConfiguration.class);

    /**
     * Transient, so a deserialized copy starts with null here and getLog fetches a log again on
     * first use.
     */
    transient Log _log = null;
    /**
     * Not transient: serialization copies it, which is why configurationClone clears it on the
     * copy.
     */
    private boolean _frozen = false;

    /**
     * Must run only after every Value exists, since fromProperties fills only the Values that
     * getValues already returns.
     */
    protected void loadDefaults () {
        loadProperties ();
    }

    protected Log getLog () {
        // Looked up lazily on the LOG_CONF channel, which also covers the null left in a
        // deserialized copy.
        if (_log == null)
            _log = Kodo2Migrator.getFactory ().getLog (LOG_CONF);
        return _log;
    }

    private boolean loadProperties () {
        String rsrc = "kodo.properties";
        try {
            // A system property with the same name can name another resource; if reading it throws
            // a SecurityException, the default name stays.
            rsrc = System.getProperty ("kodo.properties",
                "kodo.properties");
        } catch (SecurityException se) {
        }



        Properties props = new Properties ();
        // A missing resource gives null and is not an error; only the system properties are
        // applied then.
        InputStream in = Thread.currentThread ().getContextClassLoader ().
            getResourceAsStream (rsrc);
        if (in != null) {
            try {
                props.load (in);
            } catch (IOException ioe) {
                // A resource that exists but can't be read is fatal rather than skipped.
                throw new FatalException (ioe.toString (), ioe);
            } finally {
                try {
                    in.close ();
                } catch (Exception e) {
                }
            }
        }
        try {
            // Added after the resource, so a system property with the same key wins: a file entry
            // javax.jdo.option.ConnectionURL=a and a system property of that key set to b gives b.
            props.putAll (System.getProperties ());
        } catch (SecurityException se) {
        }
        fromProperties (props);
        // True only when the resource was found.
        return in != null;
    }

    public void setProperties (String resourceName)
        throws IOException {
        InputStream in = Thread.currentThread ().getContextClassLoader ().
            getResourceAsStream (resourceName);
        // Unlike loadProperties, a missing named resource is an error here.
        if (in == null)
            throw new MissingResourceException (resourceName,
                getClass ().getName (), resourceName);
        setPropertiesInputStream (in);
    }

    public void setPropertiesInputStream (InputStream in)
        throws IOException {
        Properties props = new Properties ();
        // Only the keys present in the stream reach fromProperties.
        props.load (in);
        fromProperties (props);
    }

    public void setPropertiesFile (File file)
        throws IOException {
        InputStream in =
            new FileInputStream (file);
        if (in == null)
            throw new MissingResourceException (file.getAbsolutePath (),
                getClass ().getName (), file.getAbsolutePath ());
        setPropertiesInputStream (in);
    }

    public void freeze () {
        // From now on, setters that call checkFrozen throw a UserException; nothing in this class
        // unfreezes the instance, only a copy made by configurationClone starts unfrozen.
        _frozen = true;
    }

    public boolean isFrozen () {
        return _frozen;
    }

    public Object clone () {
        // Delegates, so clone also returns an unfrozen copy.
        return configurationClone ();
    }

    public Configuration configurationClone () {
        try {
            // Deep copy by a serialization round trip: each non-transient field, the Values
            // included, is written and read back into a new object, while transient fields come
            // back null or false. An IOException, such as a field that can't be serialized, is
            // reported as a FatalInternalException.
            ByteArrayOutputStream bout = new ByteArrayOutputStream ();
            ObjectOutputStream out = new ObjectOutputStream (bout);
            out.writeObject (this);

            ByteArrayInputStream bin = new ByteArrayInputStream
                (bout.toByteArray ());
            ObjectInputStream in = new ObjectInputStream (bin);
            Object result = in.readObject ();

            DefaultConfiguration conf = (DefaultConfiguration) result;
            // The frozen flag was serialized with the rest, so the copy must be cleared
            // explicitly.
            conf._frozen = false;
            return conf;
        } catch (IOException c) {
            throw new FatalInternalException (c.toString (), c);
        } catch (ClassNotFoundException c) {
            throw new FatalInternalException (c.toString (), c);
        }
    }

    public final Properties toProperties () {
        // Each Value writes its own entry; final so equals and hashCode, both built on it, see one
        // mapping in every subclass.
        TypedProperties props = new TypedProperties ();
        Value[] values = getValues ();
        for (int i = 0; i < values.length; i++)
            values[i].setIntoProperties (props);
        return props;
    }

    public void fromProperties (Properties props) {
        // A null argument leaves every Value as it is.
        if (props == null)
            return;

        TypedProperties tprops;
        // Every Value reads from a TypedProperties, so a plain Properties is wrapped first.
        if (props instanceof TypedProperties)
            tprops = (TypedProperties) props;
        else
            tprops = new TypedProperties (props);

        Value[] values = getValues ();
        for (int i = 0; i < values.length; i++)
            values[i].setFromProperties (tprops);
    }

    protected void checkFrozen () {
        if (isFrozen ())
            throw new UserException (_loc.get ("frozen"));
    }

    public boolean equals (Object other) {
        if (other == this)
            return true;
        if (!(other instanceof Configuration))
            return false;

        Configuration conf = (Configuration) other;
        // Equality is by property contents, not by class: configurations of different classes with
        // the same entries are equal, and hashCode uses the same map so equal objects hash alike.
        return toProperties ().equals (conf.toProperties ());
    }

    public int hashCode () {
        return toProperties ().hashCode ();
    }

    /**
     * Return all values for this configuration.
     */
    public abstract Value[] getValues ();

    public abstract void setLicenseKey (String licenseKey);

    public abstract String getLicenseKey ();

    public abstract String[] getPersistentTypeNames ();

    public abstract String getPersistentTypes ();

    public abstract void setPersistentTypes (String persistentTypes);

    public abstract String getConnectionProperties ();

    public abstract void setConnectionProperties (String connectionProps);

    public abstract Properties getConnectionPropertiesProps ();

    public abstract void setConnectionFactory2Properties (String connectionFactory2Props);

    public abstract String getConnectionFactory2Properties ();

    public abstract void setConnectionFactory2 (Object ds2);

    public abstract Object getConnectionFactory2 ();

    public abstract void setConnectionFactory2Name (String connectionFactoryName2);

    public abstract String getConnectionFactory2Name ();

    public abstract void setConnectionFactory (Object ds);

    public abstract Object getConnectionFactory ();

    public abstract void setConnectionFactoryName (String ds);

    public abstract String getConnectionFactoryName ();

    public abstract void setConnectionDriverName (String connectionDriverName);

    public abstract String getConnectionDriverName ();

    public abstract void setConnectionURL (String connectionURL);

    public abstract String getConnectionURL ();

    public abstract void setConnectionPassword (String connectionPassword);

    public abstract String getConnectionPassword ();

    public abstract void setConnectionUserName (String connectionUserName);

    public abstract String getConnectionUserName ();

    public abstract Image getIcon (int kind);

    public abstract BeanInfo[] getAdditionalBeanInfo ();

    public abstract MethodDescriptor[] getMethodDescriptors ();

    public abstract int getDefaultPropertyIndex ();

    public abstract PropertyDescriptor[] getPropertyDescriptors ();

    public abstract int getDefaultEventIndex ();

    public abstract EventSetDescriptor[] getEventSetDescriptors ();

    public abstract BeanDescriptor getBeanDescriptor ();
}
