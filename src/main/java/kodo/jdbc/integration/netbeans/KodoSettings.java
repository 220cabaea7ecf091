/*
 * IDE options node for Kodo that owns one static JDBCConfiguration and one log level, shared by
 * every instance. The constructor attaches the sub-options produced by SubSettingsHelper as
 * children. getJDBCConfiguration gives callers a detached copy of the configuration, while
 * getMutableConfiguration hands out the shared object itself. Changes are announced through
 * notifySubOptionChange, which routes to the default instance and fires on the Swing event thread.
 * Persistence writes the configuration's properties followed by the log level.
 */
package kodo.jdbc.integration.netbeans;

import com.belridex.log.Log;
import com.belridex.log.LogFactoryImpl;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Properties;

import javax.swing.SwingUtilities;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;

import org.openide.ErrorManager;
import org.openide.TopManager;
import org.openide.options.ContextSystemOption;
import org.openide.options.SystemOption;
import org.openide.util.HelpCtx;
import org.openide.util.SharedClassObject;

import serp.util.Localizer;

/**
 * Implementation of system options for Kodo.
 */
public final class KodoSettings extends ContextSystemOption {

    /**
     * Must stay fixed so that settings stored earlier still deserialize.
     */
    static final long serialVersionUID = 8189162637660024369L;

    private static Localizer _loc = Localizer.forPackage
	((KodoSettings.kodoSettingsClass == null) ?
	    (kodoSettingsClass = classForName
		("kodo.jdbc.integration.netbeans.KodoSettings"))
	    : KodoSettings.kodoSettingsClass);

    /**
     * Static, so every KodoSettings instance and all static helpers read and write this one
     * configuration.
     */
    private static final JDBCConfiguration _conf = new JDBCConfigurationImpl();
    /**
     * Holds the INFO level name until setLogLevel or readExternal replaces it.
     */
    private static String _logLevel = LogFactoryImpl.getLevelName(Log.INFO);

    protected static HashSet _dirtyProps = null;

    /**
     * Constructs system options.
     */
    public KodoSettings() {
	SubSettingsHelper helper = new SubSettingsHelper();
	SystemOption[] options = helper.generateOptions();

	for (int i = 0; i < options.length; i++) {
	    addOption(options[i]);
	}
    }

    /**
     * Return the display name.
     */
    public String displayName() {
	String displayName = _loc.get("options-display-name");
	return displayName;
    }

    /**
     * Returns the help context.
     */
    public HelpCtx getHelpCtx() {
	return HelpCtx.DEFAULT_HELP;
    }

    /**
     * Returns the default instance.
     */
    public static KodoSettings getDefault() {
        // The true flag makes SharedClassObject create the instance if none exists yet.
        return (KodoSettings) SharedClassObject.findObject(
	    (kodoSettingsClass == null) ? (kodoSettingsClass = classForName
		("kodo.jdbc.integration.netbeans.KodoSettings"))
		: kodoSettingsClass,
	    true);
    }

    // setters/getters

    /**
     * Returns the log level name.
     */
    public String getLogLevel() {
        return _logLevel;
    }

    /**
     * @param value Level name.
     */
    public void setLogLevel(String value) {
        // Names that InputOutputLogImpl rejects are ignored silently: the level stays as it was
        // and no change event fires.
        if (InputOutputLogImpl.isValid(value)) {
            String oldVal = _logLevel;
            _logLevel = value;
            notifySubOptionChange("LogLevel", oldVal, _logLevel);
        }
    }

    public static JDBCConfiguration getJDBCConfiguration(){
        // we make a copy so we don't actually change the underlying
        // conf object during this operation
        JDBCConfiguration clone = new JDBCConfigurationImpl();
        // Round-tripping through properties yields a separate object, so the caller can change the
        // copy without touching _conf.
        clone.fromProperties(_conf.toProperties(false));
        // Only the copy gets InputOutputLogImpl's log factory; the shared configuration keeps its
        // own.
        clone.setLogFactory(InputOutputLogImpl.getLogFactory());
        return clone;
    }

    public static boolean checkConfiguration() {
	try {
	    // Any exception yields false rather than propagating. That covers building the copy,
	    // reading the license and the capability check.
	    getJDBCConfiguration ().getLicense ().assertCapabilities (512);
	    return true;
	}
	catch (Exception e) {
	    return false;
	}
    }

    static String cleanValue(String val) {
        // Treats null, blank text and the word null in any case as absent. For example, " NULL "
        // and "  " both give null, while " x " comes back untrimmed.
        return (val == null
                || "null".equals(val.toLowerCase().trim())
                || "".equals(val.trim())
                ) ? null : val;
    }

    // static access
    static JDBCConfiguration getMutableConfiguration(){
        return _conf;
    }

    // package propertyChange and subOptionChange support

    protected void doPropertyChange(final String name, final Object oldVal, final Object newVal) {
        // Deferred to the event thread and fired while holding getLock(), the same lock
        // writeExternal takes, so firing and writing do not overlap.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                synchronized(getLock()) {
                    firePropertyChange(name, oldVal, newVal);
                }
            }
        }
        );
    }

    static void notifySubOptionChange(String name, int oldVal, int newVal) {
        // Numbers are sent as strings, so 3 becomes "3". Listeners thus receive String values from
        // both primitive overloads.
        notifySubOptionChange(name, "" + oldVal, "" + newVal);
    }

    static void notifySubOptionChange(String name, boolean oldVal, boolean newVal) {
        notifySubOptionChange(name, "" + oldVal, "" + newVal);
    }

    static void notifySubOptionChange(String name, Object oldVal, Object newVal) {
        // Static callers have no instance, so these events are always fired from the shared
        // default instance.
        KodoSettings.getDefault().doPropertyChange(name, oldVal, newVal);
    }

    public void readExternal(ObjectInput in) throws IOException {
        Properties props = null;
        try {
            // The first object must be the Properties written by writeExternal. Any failure in
            // this outer block is reported as a warning and not rethrown.
            props = (Properties)in.readObject();
            _conf.fromProperties(props);
            try {
                // A missing or unreadable log level keeps the current level, and an invalid name
                // is dropped by setLogLevel.
                setLogLevel((String)in.readObject());
            } catch (Exception e) {
                // ignore here; the stream may not contain a log level
            }
        } catch (Exception ioe) {
            ErrorManager emgr = error();
            emgr.notify(ErrorManager.WARNING,
                emgr.annotate(ioe, _loc.get("options-serial-err")));
        }
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // Held under the option lock so that the properties and the level are written as one
        // consistent pair.
        synchronized(getLock()){
            Properties props = _conf.toProperties(false);
            out.writeObject(props);
            out.writeObject(_logLevel);
        }
    }

    static ErrorManager error() {
        return TopManager.getDefault()
            .getErrorManager();
    }

    static Class kodoSettingsClass;

    static Class classForName (String className) {
        try {
            return Class.forName (className);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError (ex.getMessage ());
        }
    }
}
