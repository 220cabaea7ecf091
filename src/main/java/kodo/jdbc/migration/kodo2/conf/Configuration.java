package kodo.jdbc.migration.kodo2.conf;

import java.beans.BeanInfo;
import java.io.Serializable;
import java.util.Properties;

/**
 * Kodo comes with sophisticated runtime configuration. For simple configuration,
 * see the <code>PersistenceManagerFactory</code>. For more complicated options, you
 * must obtain a <code>Configuration</code> instance.
 * Note that runtime-specific capabilities (those above the standard JDO spec)
 * will often be exposed through this object, not the <code>PersistenceManagerFactory</code>.
 */
public interface Configuration
    extends Serializable, Cloneable, BeanInfo
{
    /**
     * Logging channel to use for all operations dealing with metadata.
     */
    public static final String LOG_METADATA = "kodo.MetaData";

    /**
     * Channel to use for configuration details.
     */
    public static final String LOG_CONF = "kodo.Configuration";


    /**
     * User name used to connect to database.
     */
    void setConnectionUserName(String connectionUserName);

    /**
     * User name used to connect to database.
     */
    String getConnectionUserName();

    /**
     * Password used to connect to database.
     */
    void setConnectionPassword(String connectionPassword);

    /**
     * Password used to connect to database.
     */
    String getConnectionPassword();

    /**
     * JDBC connection URL used to open a database connection.
     */
    void setConnectionURL(String connectionURL);

    /**
     * JDBC connection URL used to open a database connection.
     */
    String getConnectionURL();

    /**
     * Name of database connection driver to use.
     */
    void setConnectionDriverName(String connectionDriverName);

    /**
     * Name of database connection driver to use.
     */
    String getConnectionDriverName();

    /**
     * Name of connection factory to use.
     */
    void setConnectionFactoryName(String ds);

    /**
     * Name of connection factory to use.
     */
    String getConnectionFactoryName();

    /**
     * Connection factory to use.
     */
    void setConnectionFactory(Object ds);

    /**
     * Connection factory to use; looks up value specified in
     * {@link #getConnectionFactoryName} if none is set.
     */
    Object getConnectionFactory();

    /**
     * Name of second connection factory to use.
     */
    void setConnectionFactory2Name(String connectionFactoryName2);

    /**
     * Name of second connection factory to use.
     */
    String getConnectionFactory2Name();

    /**
     * Second connection factory to use.
     */
    void setConnectionFactory2(Object ds);

    /**
     * Second connection factory to use. Will look up the value specified in
     * {@link #getConnectionFactory2Name} if none has been manually set.
     */
    Object getConnectionFactory2();

    /**
     * Comma-separated list of properties names and values to set on any connection
     * factories created by name.
     */
    void setConnectionFactory2Properties(String connectionFactory2Props);

    /**
     * Comma-separated list of properties names and values to set on any connection
     * factories created by name.
     */
    String getConnectionFactory2Properties();

    /**
     * Return the {@link #getConnectionProperties} value as a {@link Properties}
     * instance.
     */
    Properties getConnectionPropertiesProps();

    /**
     * Raw properties used for constructing a JDBC connection driver.
     */
    void setConnectionProperties(String connectionProps);

    /**
     * Raw properties used for constructing a JDBC connection driver.
     */
    String getConnectionProperties();

    /**
     * A whitespace- or comma-separated list of classes that Kodo can handle
     * persistence for.
     */
    void setPersistentTypes(String persistentTypes);

    /**
     * A list of classes that Kodo can handle
     * persistence for.
     */
    String getPersistentTypes();

    /**
     * Return the list of persistent class names, or null if unrestricted.
     */
    String[] getPersistentTypeNames();

    /**
     * The license key used by the runtime.
     */
    void setLicenseKey(String licenseKey);

    /**
     * The license key used by the runtime.
     */
    String getLicenseKey();

    /**
     * Freeze this configuration so that its set* methods will
     * throw user exceptions.
     */
    void freeze();

    /**
     * Return whether {@link #freeze} has been called on this configuration.
     */
    boolean isFrozen();

    /**
     * Return the current configuration as a {@link Properties} instance.
     * The keys in this instance map to the Bean-defined property names.
     */
    Properties toProperties();

    /**
     * Load the given properties into this configuration instance. The properties
     * must represent the same structure as the object returned by
     * {@link #toProperties}.
     */
    void fromProperties(Properties props);

    /**
     * Copy this configuration and unfreeze the resulting object.
     */
    Configuration configurationClone();

    /**
     * Copy this configuration, ignoring freeze status.
     */
    Object clone();

}
