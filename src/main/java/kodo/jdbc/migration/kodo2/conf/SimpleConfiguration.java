/*
 * Registers one typed Value per option, with its property key, default, allowed choices, category
 * and expert flag, and backs each getter and setter with those Values. Registration order fixes
 * the order of getValues and of the bean property descriptors: the driver name is added by its
 * field initializer, before the constructor body adds the rest. Setters of stored options call
 * checkFrozen before changing a Value, while the two connection factory objects sit in transient
 * fields and are looked up by name on first use. The no-argument constructor then loads defaults
 * from the properties resource and system properties; the Properties constructor skips that and
 * applies only the given map.
 */
package kodo.jdbc.migration.kodo2.conf;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import serp.util.Services;

/**
 * The default Kodo runtime configuration. Exposes all Kodo options as
 * Bean properties.
 */
public class SimpleConfiguration
    extends DefaultConfiguration {

    /**
     * Passed as the expert flag of each Value to mark an option as advanced or basic.
     */
    protected final static boolean EXPERT_OPTION = true;
    protected final static boolean BASIC_OPTION = false;

    // configuration categories
    protected final static String TYPE_GENERAL = "config-general";
    /**
     * Category strings stored with each Value.
     */
    protected final static String TYPE_JDO = "config-jdo";
    protected final static String TYPE_CONNECTING = "config-connecting";
    protected final static String TYPE_OPTIMIZATION = "config-optimization";

    /**
     * Transient caches: a clone or deserialized copy has null here, so its getters look the
     * factory up again by name.
     */
    private transient Object _connectionFactory = null;
    private transient Object _connectionFactory2 = null;
    private transient PrintWriter _logWriter = null;

    /**
     * Remembers the constructor's choice for initDefaults; transient, so a deserialized copy reads
     * false.
     */
    private transient boolean _loadDefaults = false;

    // non-transient variables
    private final List values = new LinkedList ();
    private final StringValue connectionProperties;
    private final StringValue connectionUserName;
    private final StringValue connectionPassword;
    private final StringValue connectionURL;
    /**
     * This initializer runs before the constructor body, so the driver name is the first
     * registered Value; it depends on the values list being declared above it, because field
     * initializers run in textual order. The (Class) null cast selects the ClassValue overload
     * that takes an explicit choice list, so the field holds a ClassValue. getKnownDriverList is
     * called during construction, so a subclass override runs before that subclass's own fields
     * are set.
     */
    private final StringValue connectionDriverName =
        addValue ("javax.jdo.option.ConnectionDriverName", Configuration.class,
        null, getKnownDriverList (), (Class) null, TYPE_CONNECTING, BASIC_OPTION);
    private final StringValue connectionFactoryName;
    private final StringValue connectionFactoryName2;
    private final IntegerValue maxPool;
    private final IntegerValue minPool;
    private final IntegerValue msWait;
    private final StringValue persistentTypes;
    private final StringValue connectionFactory2Properties;
    private final StringValue licenseKey;

    public SimpleConfiguration () {
        this (true);
    }

    public SimpleConfiguration (boolean loadDefaults) {
        // The six-argument String overload stores getKnownConnectionURLList as the allowed
        // choices; like the driver list, an override of it runs before any subclass field is
        // initialized.
        connectionURL =
            addValue ("javax.jdo.option.ConnectionURL", Configuration.class,
            null, getKnownConnectionURLList (),
            TYPE_CONNECTING, false);

        connectionUserName =
            addValue ("javax.jdo.option.ConnectionUserName", Configuration.class, null,
            TYPE_CONNECTING, false);
        connectionPassword =
            addValue ("javax.jdo.option.ConnectionPassword", Configuration.class, null,
            TYPE_CONNECTING, false);
        connectionProperties =
            addValue ("com.belridex.kodo.ConnectionProperties", Configuration.class, null,
            TYPE_CONNECTING, false);
        connectionFactory2Properties =
            addValue ("com.belridex.kodo.ConnectionFactory2Properties", Configuration.class,
            null,
            TYPE_CONNECTING, EXPERT_OPTION);
        connectionFactoryName =
            addValue ("javax.jdo.option.ConnectionFactoryName", Configuration.class,
            null, TYPE_CONNECTING, false);
        connectionFactoryName.setGetEmpty ((short) 1);
        connectionFactoryName2 =
            addValue ("javax.jdo.option.ConnectionFactory2Name", Configuration.class, null,
            TYPE_CONNECTING, EXPERT_OPTION);
        connectionFactoryName2.setGetEmpty ((short) 1);
        // An int default selects the IntegerValue overload; the defaults are 10 for MaxPool, 0 for
        // MinPool and 30000 for MsWait.
        maxPool =
            addValue ("javax.jdo.option.MaxPool", Configuration.class, 10,
            TYPE_OPTIMIZATION, EXPERT_OPTION);
        minPool =
            addValue ("javax.jdo.option.MinPool", Configuration.class, 0,
            TYPE_OPTIMIZATION, EXPERT_OPTION);
        msWait =
            addValue ("javax.jdo.option.MsWait", Configuration.class, 30000, TYPE_CONNECTING,
            EXPERT_OPTION);

        persistentTypes =
            addValue ("com.belridex.kodo.PersistentTypes", Configuration.class, null,
            TYPE_GENERAL, EXPERT_OPTION);

        licenseKey =
            addValue ("com.belridex.kodo.LicenseKey", Configuration.class, null, TYPE_GENERAL,
            EXPERT_OPTION);

        // Stored before initDefaults, which reads it; that call comes last so every Value above
        // already exists when fromProperties fills them.
        _loadDefaults = loadDefaults;
        initDefaults ();
    }
    
    /**
     * Public, so it can run again later to re-read the resource and system properties; it does
     * nothing when the object was built with false.
     */
    public void initDefaults () {
        if (_loadDefaults)
            loadDefaults ();
    }

    public SimpleConfiguration (Properties props) {
        // this(false) skips the defaults, so only the keys in props are applied on top of the
        // defaults given in the constructor.
        this (false);
        fromProperties (props);
    }

    public Value[] getValues () {
        // Returns a new array in registration order; callers can't change the list through it.
        return (Value[]) values.toArray (new Value[values.size ()]);
    }

    private void addValue (Value value) {
        values.add (value);
    }

    /**
     * Each overload creates the Value, appends it to values and returns it typed so a field can
     * keep it; the argument types alone pick the Value class, for example an int default gives an
     * IntegerValue.
     */
    protected StringValue addValue (String property, Class clazz,
        String def, String type, boolean expert) {
        return addValue (property, clazz, def, (String[]) null, type, expert);
    }

    protected ClassValue addValue (String property, Class clazz, String def,
        Class intf, String type, boolean expert) {
        // The allowed choices are whatever Services.getImplementors reports for intf.
        return addValue (property, clazz, def, Services.getImplementors (intf),
            intf, type, expert);
    }

    protected ClassValue addValue (String property, Class clazz, String def,
        String[] implementors, Class intf, String type, boolean expert) {
        ClassValue ret = new ClassValue (property, def, implementors,
            clazz, expert, type);
        addValue (ret);
        return ret;
    }

    protected StringValue addValue (String property, Class clazz, String def,
        String[] allowed, String type, boolean expert) {
        StringValue ret = new StringValue (property, def, allowed,
            clazz, expert, type);
        addValue (ret);
        return ret;
    }

    protected IntegerValue addValue (String property, Class clazz, int def,
        String type, boolean expert) {
        IntegerValue ret = new IntegerValue (property, def,
            clazz, expert, type);
        addValue (ret);
        return ret;
    }

    protected DoubleValue addValue (String property, Class clazz, double def,
        String type, boolean expert) {
        DoubleValue ret = new DoubleValue (property, def,
            clazz, expert, type);
        addValue (ret);
        return ret;
    }

    protected BooleanValue addValue (String property, Class clazz, boolean def,
        String type, boolean expert) {
        BooleanValue ret = new BooleanValue (property, def,
            clazz, expert, type);
        addValue (ret);
        return ret;
    }

    public void setConnectionUserName (String connectionUserName) {
        // checkFrozen runs before the change, so a frozen configuration throws and keeps its old
        // value.
        checkFrozen ();
        this.connectionUserName.set (connectionUserName);
    }

    public String getConnectionUserName () {
        return connectionUserName.get ();
    }

    public void setConnectionPassword (String connectionPassword) {
        checkFrozen ();
        this.connectionPassword.set (connectionPassword);
    }

    public String getConnectionPassword () {
        return connectionPassword.get ();
    }

    public void setConnectionURL (String connectionURL) {
        checkFrozen ();
        this.connectionURL.set (connectionURL);
    }

    public String getConnectionURL () {
        return connectionURL.get ();
    }

    public void setConnectionDriverName (String driverName) {
        checkFrozen ();
        connectionDriverName.set (driverName);
    }

    public String getConnectionDriverName () {
        return connectionDriverName.get ();
    }

    protected String[] getKnownDriverList () {
        return new String[]{
            "",};
    }

    protected String[] getKnownConnectionURLList () {
        return new String[]{
            "",};
    }

    public void setMaxPool (int maxPool) {
        checkFrozen ();
        this.maxPool.set (maxPool);
    }

    public void setMaxPool (Integer maxPool) {
        // A null Integer leaves the current value; otherwise the int setter runs, with its frozen
        // check.
        if (maxPool != null)
            setMaxPool (maxPool.intValue ());
    }

    public int getMaxPool () {
        return maxPool.get ();
    }

    public void setMinPool (int minPool) {
        checkFrozen ();
        this.minPool.set (minPool);
    }

    public void setMinPool (Integer minPool) {
        if (minPool != null)
            setMinPool (minPool.intValue ());
    }

    public int getMinPool () {
        return minPool.get ();
    }

    public void setMsWait (int msWait) {
        checkFrozen ();
        this.msWait.set (msWait);
    }

    public void setMsWait (Integer msWait) {
        if (msWait != null)
            setMsWait (msWait.intValue ());
    }

    public int getMsWait () {
        return msWait.get ();
    }

    public void setConnectionFactoryName (String connectionFactoryName) {
        checkFrozen ();
        this.connectionFactoryName.set (connectionFactoryName);
    }

    public String getConnectionFactoryName () {
        return connectionFactoryName.get ();
    }

    public void setConnectionFactory (Object factory) {
        // Stored in the transient cache, so getConnectionFactory returns it without a lookup; it
        // is carried by neither toProperties nor a clone.
        _connectionFactory = factory;
    }

    public void setPersistentTypes (String persistentTypes) {
        checkFrozen ();
        this.persistentTypes.set (persistentTypes);
    }

    public String getPersistentTypes () {
        return persistentTypes.get ();
    }

    public String[] getPersistentTypeNames () {
        // Null and empty both end in null: null becomes "" and yields no tokens, empty returns at
        // once, and a string of only separators also gives null. Tokens split on comma, space, tab
        // and newline, so "a.B, c.D\tE" gives {"a.B", "c.D", "E"}.
        String types = persistentTypes.get ();
        if (types == null)
            types = "";
        else if (types.length () == 0)
            return null;

        List typeList = new LinkedList ();
        StringTokenizer tok = new StringTokenizer (types, ", \t\n");
        while (tok.hasMoreTokens ())
            typeList.add (tok.nextToken ());
        if (typeList.size () == 0)
            return null;
        return (String[]) typeList.toArray (new String[typeList.size ()]);
    }

    public synchronized Object getConnectionFactory () {
        // The lookup and the cache write happen under the instance lock; a null from
        // Configurations.lookup leaves the cache empty, so the next call looks up again, while a
        // cached object is kept even if the name changes later.
        if (_connectionFactory == null && getConnectionFactoryName () != null) {
            _connectionFactory = Configurations.lookup (getConnectionFactoryName ());
        }
        return _connectionFactory;
    }

    public void setConnectionFactory2Name (String connectionFactoryName2) {
        checkFrozen ();
        this.connectionFactoryName2.set (connectionFactoryName2);
    }

    public String getConnectionFactory2Name () {
        return connectionFactoryName2.get ();
    }

    public void setConnectionFactory2 (Object factory) {
        _connectionFactory2 = factory;
    }

    public synchronized Object getConnectionFactory2 () {
        // Same caching rule as getConnectionFactory, but for the second factory name.
        if (_connectionFactory2 == null && getConnectionFactory2Name () != null) {
            // try to retrieve an instance of the connection factory
            _connectionFactory2 = Configurations.lookup (getConnectionFactory2Name ());
        }
        return _connectionFactory2;
    }

    public Properties getConnectionPropertiesProps () {
        String propStr = getConnectionProperties ();
        // A null or empty string gives null rather than an empty Properties; otherwise the parsed
        // options are copied into a new Properties.
        if (propStr == null || propStr.length () == 0)
            return null;

        // parse string
        Properties props = new Properties ();
        props.putAll (Configurations.parseOptions (propStr));
        return props;
    }

    public void setConnectionProperties (String connectionProperties) {
        checkFrozen ();
        this.connectionProperties.set (connectionProperties);
    }

    public String getConnectionProperties () {
        return connectionProperties.get ();
    }

    public void setConnectionFactory2Properties (String connectionFactory2Properties) {
        checkFrozen ();
        this.connectionFactory2Properties.set (connectionFactory2Properties);
    }

    public String getConnectionFactory2Properties () {
        return connectionFactory2Properties.get ();
    }

    public void setLicenseKey (String licenseKey) {
        checkFrozen ();
        this.licenseKey.set (licenseKey);
    }

    public String getLicenseKey () {
        return licenseKey.get ();
    }

    public BeanInfo[] getAdditionalBeanInfo () {
        return new BeanInfo[0];
    }

    public BeanDescriptor getBeanDescriptor () {
        // Uses the runtime class, so a subclass is described as itself.
        return new BeanDescriptor (getClass ());
    }

    public int getDefaultEventIndex () {
        return 0;
    }

    public int getDefaultPropertyIndex () {
        // Index 0 is the first registered Value, the driver name.
        return 0;
    }

    public EventSetDescriptor[] getEventSetDescriptors () {
        return new EventSetDescriptor[0];
    }

    public Image getIcon (int kind) {
        return null;
    }

    public MethodDescriptor[] getMethodDescriptors () {
        return new MethodDescriptor[0];
    }

    public PropertyDescriptor[] getPropertyDescriptors () {
        // One descriptor per Value, in the same order as getValues, so positions in the two arrays
        // match.
        PropertyDescriptor[] descs = new PropertyDescriptor[values.size ()];
        int index = 0;
        for (Iterator i = values.iterator (); i.hasNext();)
            descs[index++] = ((Value) i.next ()).getDescriptor ();
        return descs;
    }
}
