/*
 * Lets the user pick, edit, test and save a JDBC configuration properties file inside a multi-pane
 * dialog, and records the chosen file's absolute path in a Storage under the FILE key. At startup,
 * checkConfiguration resolves a path from an argument or from Storage and loads it directly; only
 * when there is no path or loading fails does it show an intro pane plus this pane, then calls
 * finish. The menu action built by installMenuItem runs changeConfiguration, which edits a copy of
 * the workbench configuration. Button handlers and editor dirty changes report validity through
 * fireValidationEvent.
 */
package kodo.jdbc.ide.meta;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.ui.MultiPane;
import com.belridex.ide.ui.MultiPaneComponent;
import com.belridex.ide.ui.SMenu;
import com.belridex.ide.ui.swing.XButton;
import com.belridex.ide.ui.swing.XFileChooser;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XTextField;
import com.belridex.ide.util.Dialogs;
import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyListener;
import com.belridex.ide.util.FontFactory;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.SFileFilter;
import com.belridex.ide.util.SLabel;
import com.belridex.ide.util.Storage;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.ide.configuration.ConfigurationComponent;

import serp.util.Localizer;
import serp.util.Maps;

public class ConfigurationFactory extends MultiPane.AbstractPane
	implements MultiPane, DirtyListener
{
	private static final Localizer _loc = Localizer.
		forPackage(ConfigurationFactory.class);

	/**
	 * Storage key whose value is the absolute path of the configuration file in use.
	 */
	static final String FILE = "conffactory-file";

	/**
	 * Placeholder text for the file field; finish compares the field's text against it to decide
	 * whether a file has been chosen.
	 */
	private static final String NONE = _loc.get("conffactory-none");

	private JPanel _panel;
	private JTextField _file;
	private final KodoWorkbench _workbench;
	private ConfigurationComponent _config;

	/**
	 * Builds the grid. Row 0 holds the label, a read-only file field that takes the spare width,
	 * and Select. Below it the configuration editor spans columns 0–1 and rows 1–4, while Write,
	 * New and Test stack in column 2, rows 1–3. A null conf starts the editor from a fresh
	 * workbench configuration.
	 */
	private ConfigurationFactory(final KodoWorkbench workbench, JDBCConfiguration conf) {
		super(_loc.get("conffactory-title"));
		_workbench = workbench;

		_panel = new XPanel(new GridBagLayout());
		_panel.setName(_loc.get("conffactory-title"));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets (2, 7, 2, 7);
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.NORTHWEST;

			JLabel label = SLabel.getJLabel(_loc, "conffactory-file");
			label.setAlignmentX(4.0F);
			label.setFont(FontFactory.inputLabelBold());
			_panel.add(label, gbc);
			gbc.gridx++;

			gbc.weightx = 1.0;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			_file = new XTextField(NONE);
			_file.setEditable(false);
			_panel.add(_file, gbc);
			gbc.gridx++;

			gbc.weightx = 0.0;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			JButton button = new XButton(IdeConstants.SELECT);
			button.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent ae) {
					handleSelect();
				}
			});
			_panel.add(button, gbc);

			// Moving to row 1 with gridheight 4 lets the editor sit beside all three stacked
			// buttons.
			gbc.gridy++;
			gbc.gridx = 0;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			gbc.gridwidth = 2;
			gbc.gridheight = 4;
			gbc.fill = GridBagConstraints.BOTH;
			if (conf == null) {
				_config = new ConfigurationComponent(_workbench.newConfiguration());
			}
			else {
				_config = new ConfigurationComponent(conf);
			}
			_panel.add(_config.getComponent(), gbc);

			gbc.gridx = 2;
			gbc.weightx = 0.0;
			gbc.weighty = 0.0;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			button = new XButton(_loc.get("conffactory-write"));
			button.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent ae) {
					handleWrite();
				}
			});
			_panel.add(button, gbc);

			gbc.gridy++;
			button = new XButton(IdeConstants.NEW);
			button.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent ae) {
					handleNew();
				}
			});
			_panel.add(button, gbc);

			gbc.gridy++;
			button = new XButton(_loc.get("conffactory-test"));
			button.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent ae) {
					handleTest();
				}
			});
			_panel.add(button, gbc);
	}

	/**
	 * Shows the path, or NONE for a null file, and reports the pane invalid without a file and
	 * valid with one. A null conf leaves the editor unchanged; checkConfiguration relies on this
	 * to display only a failed path.
	 */
	public void setFile(File file, JDBCConfiguration conf) {
		if (file == null) {
			_file.setText(NONE);
			if (conf != null)
				_config.fromConfiguration(conf);
			fireValidationEvent(false, this);
			return;
		}

		_file.setText(file.getPath());
		if (conf != null)
			_config.fromConfiguration(conf);
		fireValidationEvent(true, this);
	}

	/**
	 * Opens a chooser at the workbench's configuration directory. Cancelling changes nothing. On
	 * approval the file is loaded and shown through setFile; a load failure is reported and leaves
	 * the field and editor as they were.
	 */
	private void handleSelect() {
		JFileChooser chooser = new XFileChooser(_workbench.getConfig().getDirectory());
		chooser.setFileFilter(new SFileFilter(_loc, "conffactory-filter"));

		if (JFileChooser.APPROVE_OPTION
			!= chooser.showOpenDialog(_workbench.getManager().getFrame()))
			return;

		File file = chooser.getSelectedFile();
		try {
			JDBCConfiguration conf = load(_workbench, file);
			setFile(file, conf);
		}
		catch (IOException ioe) {
			_workbench.raiseError(_loc.get("conffactory-ioe", file, ioe), ioe);
		}
	}

	/**
	 * Resets the editor to a fresh configuration and clears the file field. Through setFile, this
	 * marks the pane invalid.
	 */
	private void handleNew() {
		JDBCConfiguration conf = (JDBCConfiguration)_workbench.newConfiguration();
		setFile(null, conf);
	}

	/**
	 * Reports the pane valid only if validateConfiguration returns without throwing; any exception
	 * is shown and reported as invalid.
	 */
	private void handleTest() {
		boolean valid = false;
		try {
			_config.validateConfiguration();
			valid = true;
		}
		catch (Exception e) {
			_workbench.raiseError(_loc.get("conffactory-valid", e), e);
		}

		fireValidationEvent(valid, this);
	}

	/**
	 * Saves the editor's current configuration as a properties file. Neither the file field nor
	 * Storage is updated, so the saved file does not become the recorded location.
	 */
	private void handleWrite() {
		JFileChooser chooser = new XFileChooser(_workbench.getConfig().getDirectory());
		chooser.setFileFilter(new SFileFilter(_loc, "conffactory-filter"));
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		if (JFileChooser.APPROVE_OPTION
			!= chooser.showSaveDialog(_workbench.getManager().getFrame()))
			return;

		File save = chooser.getSelectedFile();
		try {
			Properties props = _config.getConfiguration().
				toProperties(false);
			FileOutputStream fos = new FileOutputStream(save);
			props.store(fos, _loc.get("conffactory-save", new Date()));
			fos.close();
		}
		catch (IOException ioe) {
			_workbench.raiseError(_loc.get("conffactory-ioesave", save, ioe), ioe);
		}
	}

	/**
	 * Returns the edited configuration. It prompts for a save location only when the editor is
	 * dirty or no file is set; otherwise Storage is left alone. It returns null only when writing
	 * the chosen file fails.
	 */
	private JDBCConfiguration finish(Storage sto) {
		JDBCConfiguration conf = (JDBCConfiguration) _config.getConfiguration();
		if (_config.isDirty() || _file.getText().equals(NONE)) {
			JFileChooser chooser = new XFileChooser(_workbench.getConfig().getDirectory());
			chooser.setFileFilter(new SFileFilter(_loc, "conffactory-filter"));
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			// Preselects the current file so that confirming the dialog overwrites it.
			if (!_file.getText().equals(NONE)) {
				chooser.setSelectedFile(new File(_file.getText()));
			}
			int rc = chooser.showSaveDialog(_workbench.getManager().getFrame());
			File save = chooser.getSelectedFile();
			// 0 is JFileChooser.APPROVE_OPTION.
			if( rc == 0){
				try {
					Properties props = conf.toProperties(false);
					FileOutputStream fos = new FileOutputStream(save);
					props.store(fos, _loc.get("conffactory-save", new Date()));
					fos.close();
					// set to new location
					sto.setProperty(FILE, save.getAbsolutePath());
				}
				catch (IOException ioe) {
					_workbench.raiseError(_loc.get("conffactory-ioesave", save, ioe), ioe);
					return null;
				}
			}
			else {
				// On cancel, the path already in the field is still recorded, so an edited but
				// unsaved configuration is returned and the old location is kept.
				File file = new File(_file.getText());
				sto.setProperty(FILE, file.getAbsolutePath());
			}
		}
		return conf;
	}

	public void activate(Map args) {
	}

	public Map passivate() {
		return Maps.EMPTY_MAP;
	}

	public JComponent getComponent() {
		return _panel;
	}

	/**
	 * Treats the editor's dirty state as the pane's validity: pending edits make it valid, and a
	 * clean state makes it invalid.
	 */
	public void dirtyChanged(Dirty dirty) {
		fireValidationEvent(dirty.isDirty(), this);
	}

	/**
	 * Checks for existence first so that a missing file raises a localized IOException. The
	 * contents are read into a fresh workbench configuration.
	 */
	private static JDBCConfiguration load(final KodoWorkbench workbench, File file)
		throws IOException {
		if (!file.exists())
			throw new IOException(_loc.get("conffactory-nofile", file));

		JDBCConfiguration conf = (JDBCConfiguration)workbench.newConfiguration();
		conf.fromFile(file);

		return conf;
	}

	/**
	 * A non-empty arg overrides the stored path, and only such an arg is written back to Storage
	 * after a successful load. A path that is not a regular file is looked up on the context class
	 * path and replaced by the resource URL's file part. A successful load returns at once,
	 * without any dialog. With no path, a welcome intro is shown; on a load failure, a reconfigure
	 * intro showing the error is shown instead. The result is then whatever finish returns, which
	 * may be null.
	 */
	public static JDBCConfiguration checkConfiguration(final KodoWorkbench workbench,
		Storage sto, String arg) {
		MultiPane.HTMLComponentPane intro;
		boolean newArg = false;
		String title;
		String prop = sto.getProperty(FILE);
		if (!IdeUtils.isEmpty(arg)) {
			newArg = true;
			prop = arg;
		}
		if (prop == null) {
			intro = new MultiPane.HTMLComponentPane(_loc.get("conffactory-welcome"),
				"", ConfigurationFactory.class.getResource("welcome.rsrc"));
			title = _loc.get("conffactory-welcome");
		}
		else {
			try {
				File propFile = new File(prop);
				if (!propFile.isFile()) {
					// try to get resource from class path
					URL url = Thread.currentThread().getContextClassLoader().
						getResource(prop);
					if (url != null) {
						propFile = new File(url.getFile());
					}
				}
				JDBCConfiguration conf = load(workbench, propFile);
				if (newArg)
					sto.setProperty(FILE, propFile.getAbsolutePath());
				return conf;
			}
			catch (IOException ioe) {
				intro = new MultiPane.HTMLComponentPane(_loc.get("conffactory-reconfig"),
					"", _loc.get("conffactory-ioestart", ioe));
				title = _loc.get("conffactory-reconfig");
			}
		}

		intro.setTitle(title);
		intro.getComponent().setPreferredSize(new Dimension(500, 300));
		ConfigurationFactory confPane = new ConfigurationFactory(workbench, null);
		// Reached with a non-null prop only after a failed load, so the field shows the failing
		// path while the editor holds a fresh configuration.
		if (prop != null)
			confPane.setFile(new File(prop), null);
		MultiPaneComponent multi = new MultiPaneComponent(new MultiPane[] { intro,
			confPane }, true);
		multi.setMinimumSize(new Dimension(500, 300));
		multi.show(workbench.getManager().getFrame(), title);

		return confPane.finish(sto);
	}

	/**
	 * Adds the reconfigure item, with mnemonic C, under the menu that also has mnemonic C.
	 */
	public static void installMenuItem(final KodoWorkbench workbench, final Storage sto) {
		SMenu menu = workbench.getManager().getMenu();
		menu.get(_loc.get("conffactory-menu"), KeyEvent.VK_C).addItem(_loc.get("conffactory-item"),
			KeyEvent.VK_C, Integer.MIN_VALUE, null, new ActionListener() {

               public void actionPerformed(ActionEvent ae) {
					changeConfiguration(workbench, sto);
               }
		});
	}

	/**
	 * Copies the workbench configuration through its properties into a new instance and edits that
	 * copy, with the stored path shown as the file. Cancelling or a failed save ends here.
	 * Otherwise finish saves if needed and updates Storage, and the user is only told to reload;
	 * the returned configuration is not applied to the workbench.
	 */
	private static void changeConfiguration(final KodoWorkbench workbench, Storage sto) {
		JDBCConfiguration conf = (JDBCConfiguration) workbench.newConfiguration();
		conf.fromProperties(workbench.getConfiguration().toProperties(false));
		ConfigurationFactory confPane = new ConfigurationFactory(workbench, conf);
		confPane.setFile(new File(sto.getProperty(FILE)), conf);
		MultiPaneComponent multi = new MultiPaneComponent(new MultiPane[] {
			confPane}, true);
		multi.setMinimumSize(new Dimension(500, 300));
		Map map = multi.show(workbench.getManager().getFrame(),
			_loc.get("conffactory-reconfig"));
		if (map == MultiPaneComponent.CANCEL)
			return;

		conf = confPane.finish(sto);
		if (conf == null)
			return;

		Dialogs.showMessageDialog(workbench.getManager().getFrame(),
			_loc.get("conffactory-reload"));
	}
}
