package kodo.xmlstore;

import com.belridex.conf.PluginValue;

import kodo.conf.JDOConfigurationImpl;
import kodo.runtime.SequenceGenerator;

/**
 * XML data store configuration implementation.
 *
 */
public class XMLConfiguration
    extends JDOConfigurationImpl {

    /**
     * Field initializers run only after the superclass constructor returns, so this plugin does
     * not exist during super(false).
     */
    private final PluginValue _seqPlugin =
        addPlugin("kodo.xmlstore.SequenceGenerator");

    private XMLStore _store;
    private XMLFileHandler _handler;
    private SequenceGenerator _seq;

    public XMLConfiguration() {
        this(true);
    }

    /**
     * Construct a configuration instance and specify whether or not to
     * load default properties.
     */
    public XMLConfiguration(boolean loadDefaults) {
        // defaults are loaded below, after our own plugin settings
        super(false);

        // add our time seeded sequence before loading defaults
        _seqPlugin.addAlias("time",
            TimeSeededSequenceGenerator.class.getName());
        // The value is set as well as the default, so the alias is already in effect when defaults
        // load.
        _seqPlugin.setString("time");
        _seqPlugin.setDefault("time");

        // use the single-JVM lock manager
        lockManagerPlugin.setDefault("sjvm");
        lockManagerPlugin.setString("sjvm");

        if (loadDefaults)
            loadDefaults();
    }

    /**
     * Return the file handler for this configuration, creating it on
     * first use.
     */
    public synchronized XMLFileHandler getFileHandler() {
        // One handler per configuration, created under the lock so concurrent callers share it.
        if (_handler == null)
            _handler = new XMLFileHandler(this);
        return _handler;
    }

    /**
     * Return the store for this configuration, creating it on first use.
     */
    public synchronized XMLStore getStore() {
        if (_store == null)
            _store = new XMLStore(this);
        return _store;
    }

    public synchronized SequenceGenerator getSequenceGeneratorInstance() {
        // Created once; a later setSequenceGenerator does not replace an instance already
        // returned.
        if (_seq == null)
            _seq = (SequenceGenerator) _seqPlugin.instantiate
                (SequenceGenerator.class, this);
        return _seq;
    }

    public String getSequenceGenerator() {
        return _seqPlugin.getString();
    }

    public void setSequenceGenerator(String seq) {
        assertNotFrozen();
        _seqPlugin.setString(seq);
    }
}
