/*
 * Keeps the Kodo JDBC settings as IDE global properties, in a static map keyed by property name,
 * and edits them in the global properties dialog. The first constructor call, or the first
 * getConfiguration call, runs initProperties, which fills the map once from a bundled defaults
 * resource. readProperties builds the UI on its first call and afterwards only refreshes it.
 * writeProperties copies UI values back into the map and can also save them to the active project.
 * getConfiguration rebuilds a new JDBCConfiguration from the map on every call, which is how the
 * actions see current settings. The log level is stored in the same map under its own key.
 */
package kodo.jdbc.integration.jbuilder;

import com.borland.primetime.help.HelpTopic;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.properties.GlobalProperty;
import com.borland.primetime.properties.PropertyPage;
import com.belridex.ide.ui.ExceptionPanel;
import com.belridex.ide.ui.NumberValue;
import com.belridex.ide.ui.NumberValueBox;
import com.belridex.ide.ui.swing.XCheckBox;
import com.belridex.ide.ui.swing.XLabel;
import com.belridex.ide.util.IdeUtils;
import com.belridex.log.Log;
import com.belridex.util.FormatPreservingProperties;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.SwingConstants;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.ide.configuration.ConfigurationComponent;

import serp.util.Localizer;

/**
 * Manages global Kodo/JDBC properties and allows a user to set them through the
 * global properties dialog box.
 * 
 * @nojavadoc
 */
public class ConfigurationPage
	extends PropertyPage {
	static Class configurationPageClass;

	private static final Localizer _loc = Localizer
		.forPackage(configurationPageClass == null
			? (configurationPageClass = classForName
				("kodo.jdbc.integration.jbuilder.ConfigurationPage"))
			: configurationPageClass);

	/**
	 * Category under which every GlobalProperty created here is filed.
	 */
	private static final String PROPERTY_CATEGORY = "kodo3";

	/**
	 * Map key for the log level. getConfiguration keeps this key out of the properties it passes
	 * to the configuration.
	 */
	private static final String LOG_LEVEL = "kodo.jb.loglevel";

	/**
	 * Shared by all page instances. Values are GlobalProperty objects keyed by configuration
	 * property name, plus LOG_LEVEL.
	 */
	private static final Map _globalProps = new HashMap ();
	/**
	 * Guards the one-time default load. initProperties is synchronized, so concurrent first calls
	 * load only once.
	 */
	private static boolean _initialized = false;
	/**
	 * Cached level. It is overwritten by setConfiguration and by every getConfiguration call.
	 */
	private static int _logLevel = Log.DEBUG;

	private JCheckBox _write = null;
	private NumberValueBox _log = null;
	private ConfigurationComponent _config = null;

	public ConfigurationPage() {
		super(new GridBagLayout());
		initProperties();
	}

	/**
	 * Init the default property factory & reader.
	 */
	private static synchronized void initProperties() {
		// Every call after the first returns here without touching the map.
		if (_initialized)
			return;
		JDBCConfiguration config = new JDBCConfigurationImpl();
		config.setLogFactory(JBuilderLogFactory.getInstance());
		// bring in the basics from the default configuration file
		try {
			// The defaults resource is looked up relative to this class's package. Any exception
			// while reading it is logged, and setup continues with whatever the configuration
			// already holds.
			config.fromStream((configurationPageClass == null
				? (configurationPageClass = classForName
					("kodo.jdbc.integration.jbuilder.ConfigurationPage"))
				: configurationPageClass)
					.getResourceAsStream("jbuilder-default.properties"));
		}
		catch (Exception ioe) {
			JBLog.log("Error reading defaults", ioe);
		}
		// With init true, only keys not yet in the map are created, using getDefaultValue, and
		// existing values are left alone. The log level is set to 2.
		setConfiguration(config, 2, true);
		_initialized = true;
	}

	/**
	 * Read in the properties from the global set and update the UI.
	 */
	public void readProperties() {
		// After the first call the components already exist, so they are only refreshed from the
		// current global values.
		if (_config != null) {
			_config.fromConfiguration(getConfiguration());
			_log.setIntValue(_logLevel);
			return;
		}

		// Layout: the configuration component fills row 0 across both columns; the save-to-project
		// row is row 2 and the log-level row is row 3, with labels in column 0 and controls in
		// column 1.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.BOTH;

		_config = new ConfigurationComponent(getConfiguration(),
			new JBClassLoader(true), true);
		add(_config.getComponent(), gbc);

		gbc.anchor = GridBagConstraints.EAST;
		gbc.gridwidth = 1;
		gbc.gridy = 2;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		add(new XLabel(_loc.get("config-write-project"), SwingConstants.RIGHT),
			gbc);

		gbc.gridx = 1;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.CENTER;
		_write = new XCheckBox();
		add(_write, gbc);

		gbc.anchor = GridBagConstraints.EAST;
		gbc.weightx = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 3;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		add(new XLabel(_loc.get("config-log"), SwingConstants.RIGHT), gbc);

		gbc.gridx = 1;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.WEST;
		// A combo box listing the six levels from TRACE to FATAL.
		_log = new NumberValueBox(NumberValueBox.COMBO);
		_log.getPicker().addItem(
			new NumberValue(_loc.get("config-log-trace"), Log.TRACE));
		_log.getPicker().addItem(
			new NumberValue(_loc.get("config-log-debug"), Log.DEBUG));
		_log.getPicker().addItem(
			new NumberValue(_loc.get("config-log-info"), Log.INFO));
		_log.getPicker().addItem(
			new NumberValue(_loc.get("config-log-warn"), Log.WARN));
		_log.getPicker().addItem(
			new NumberValue(_loc.get("config-log-error"), Log.ERROR));
		_log.getPicker().addItem(
			new NumberValue(_loc.get("config-log-fatal"), Log.FATAL));
		// Preselects the level read from the global properties.
		_log.setIntValue(_logLevel);
		add(_log, gbc);
		// Components are added after the page exists, so the layout has to be recomputed and the
		// page repainted.
		revalidate();
		repaint();
	}

	/**
	 * Write from the UI into the properties.
	 */
	public void writeProperties() {
		// The global values are stored first, whether or not the checkbox is set.
		setConfiguration((JDBCConfiguration) _config.getConfiguration(), _log
			.getIntValue());
		// When the project save fails, the error is shown, but the global values written above
		// stay in place.
		if (_write.isSelected()) {
			try {
				KodoTools.saveProperties(Browser.getActiveBrowser()
					.getActiveProject(),
					(JDBCConfiguration) _config.getConfiguration());
			}
			catch (Exception e) {
				JBLog.debug(e.toString(), e);
				ExceptionPanel.showErrorDialog(null, _loc.get("config-save-ioe"),
					IdeUtils.parseThrowable(e));
			}
		}
	}

	/**
	 * Return the log level as configured by the user.
	 */
	public static int getLogLevel() {
		// ensure initialization
		getConfiguration();
		// Holds the value just refreshed by getConfiguration from the map.
		return _logLevel;
	}

	/**
	 * Return a configuration built from the current properties.
	 */
	public static JDBCConfiguration getConfiguration() {
		// Ensures the map is populated before it is read.
		initProperties();
		Properties props = new FormatPreservingProperties();
		// Map entries that are not GlobalProperty objects are skipped.
		for (Iterator i = _globalProps.keySet().iterator(); i.hasNext();) {
			Object key = i.next();
			Object value = _globalProps.get(key);
			if (!(value instanceof GlobalProperty))
				continue;
			String val = ((GlobalProperty) value).getValue();
			// The log-level entry is parsed into _logLevel rather than copied into the properties;
			// a null value gives 2. A non-numeric value makes parseInt throw
			// NumberFormatException.
			if (LOG_LEVEL.equals(key))
				_logLevel = (val == null) ? 2 : Integer
					.parseInt(val);
			else if (val != null && props.get(key.toString()) == null)
				props.setProperty(key.toString(), val);
		}

		// Each call returns a new instance, so callers such as the actions can set a class
		// resolver on it without affecting later calls.
		JDBCConfiguration conf = new JDBCConfigurationImpl();
		conf.fromProperties(props);
		conf.setLogFactory(JBuilderLogFactory.getInstance());
		return conf;
	}

	/**
	 * Store the given config and log level.
	 */
	private void setConfiguration(JDBCConfiguration config, int log) {
		setConfiguration(config, log, false);
	}

	/**
	 * Store the given config and log level.
	 */
	private static void setConfiguration(JDBCConfiguration config, int log,
		boolean init) {
		Properties props = config.toProperties(false);
		for (Iterator i = props.keySet().iterator(); i.hasNext();) {
			String key = (String) i.next();
			Object value = props.get(key);
			// Keys already in the map reuse their GlobalProperty, so values persist across calls.
			GlobalProperty prop = (GlobalProperty) _globalProps.get(key);
			if (prop == null) {
				// A new key takes its localized default when one exists; otherwise it takes the
				// configuration's own value.
				String val = getDefaultValue(key, value.toString());
				prop = new GlobalProperty(PROPERTY_CATEGORY, key, val);
				_globalProps.put(key, prop);
			}
			// During initialization, existing entries keep their stored values; otherwise the
			// configuration's value replaces them.
			if (!init && value != null)
				prop.setValue(value.toString());
		}

		// The level is stored as a decimal string; for example, 3 is stored as "3".
		_logLevel = log;
		GlobalProperty prop = (GlobalProperty) _globalProps.get(LOG_LEVEL);
		if (prop == null) {
			prop = new GlobalProperty(PROPERTY_CATEGORY, LOG_LEVEL,
				_logLevel + "");
			_globalProps.put(LOG_LEVEL, prop);
		} else
			prop.setValue(_logLevel + "");
	}

	/**
	 * Return the default value for the given key.
	 */
	private static String getDefaultValue(String key, String value) {
		try {
			// The user's home directory, ending in a separator, is passed as the message argument,
			// so a default can be built under it. If the lookup throws any exception, the supplied
			// value is returned.
			String home = System.getProperty("user.home") + File.separator;
			return _loc.getFatal("configdef-" + key, home);
		}
		catch (Exception e) {
			return value;
		}
	}

	/**
	 * This method returns the Help Topic used by the property page.
	 * 
	 * @return HelpTopic for this property page
	 */
	public HelpTopic getHelpTopic() {
		return KodoTools.getHelpTopic("jbuilder_configuration");
	}

	public boolean isPageValid() {
		// Checks run in order, and the first failure stops them. A license failure goes to the
		// validation panel; a configuration failure is shown in an error dialog.
		if (!super.isPageValid())
			return false;
		if (!validateLicenseKey((JDBCConfiguration) _config.getConfiguration()))
			return false;
		try {
			_config.validateConfiguration();
			return true;
		} catch (Exception e) {
			ExceptionPanel.showErrorDialog(null, _loc.get("config-valid", e
				.getMessage()), e);
			return false;
		}
	}

	/**
	 * Validate the configured license key.
	 */
	private boolean validateLicenseKey(JDBCConfiguration config) {
		try {
			// Any exception from the capability check marks the license key as invalid.
			config.getLicense().assertCapabilities(512);
			return true;
		}
		catch (Exception e) {
			reportValidationError("config-license", e);
			return false;
		}
	}

	/**
	 * Add an error to the validation panel.
	 */
	private void reportValidationError(String msgKey, Throwable t) {
		// The full stack trace becomes the message argument, and the text is wrapped as HTML at 80
		// columns for the panel.
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer, true));
		String msg = _loc.get(msgKey, writer);
		super
			.reportValidationError(null, IdeUtils.wrapHtmlText(msg,80));
	}
	
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
}
