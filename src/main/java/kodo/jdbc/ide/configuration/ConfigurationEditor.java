/*
 * Builds a Swing panel for editing a Configuration and wires its Load, Save and Validate buttons
 * to the editor's actions. The constructor wraps a filtered copy of the IDE's configuration in a
 * ConfigurationComponent, and every action works on that shared component. Load replaces its
 * contents from a properties file, save writes its current configuration out, and validate passes
 * it to a ValidationWorker. The panel is built lazily on the first getComponent call. The owning
 * ConfigurationIde must already hold a configuration and a class loader when the editor is
 * constructed.
 */
package kodo.jdbc.ide.configuration;

import com.belridex.conf.Configuration;
import com.belridex.ide.IdeException;
import com.belridex.ide.ui.GridPanel;
import com.belridex.ide.ui.swing.XButton;
import com.belridex.ide.ui.swing.XFileChooser;
import com.belridex.ide.ui.swing.XTextArea;
import com.belridex.ide.util.FontFactory;
import com.belridex.ide.util.IdeWorker;
import com.belridex.ide.util.SFileFilter;
import com.belridex.ide.util.StatusTask;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;

import serp.util.Files;
import serp.util.Localizer;

/**
 * Provides the basic UI for editing a {@link com.belridex.conf.Configuration}.
 *
 */
public class ConfigurationEditor
{
    /**
     * Package-visible so ValidationWorker can look up its messages through the same localizer.
     */
    static final Localizer _loc = Localizer.forPackage(
        ConfigurationEditor.class);

    /**
     * Stays null until the first getComponent call builds it.
     */
    private GridPanel _panel;

    // the configuration being edited
    final ConfigurationComponent _configuration;

    // the class of the configuration being edited
    private final Class _confClass;

    // the ide
    final ConfigurationIde _ide;

    /**
     * Constructor. Supply the ide whose configuration is edited.
     */
    public ConfigurationEditor(ConfigurationIde ide) {
        _ide = ide;
        // Remembered so that load can create a fresh configuration of the same concrete class the
        // IDE started with.
        _confClass = ide.getConfiguration().getClass();
        // The editor works on a filtered copy, so edits made here do not go into the IDE's own
        // configuration object.
        _configuration = new ConfigurationComponent(filterConfiguration
            (ide.getConfiguration()), ide.getClassLoader(), true);
    }

    /**
     * Return the component for this view.
     */
    public JComponent getComponent() {
        if (_panel == null)
            init();

        return _panel;
    }

    /**
     * Validate the configuration that we are displaying. If invalid, an
     * error will be reported to the user.
     */
    private synchronized void validate() {
        // The status task is opened here and closed in the worker's finally block, so the status
        // display clears whether validation passes or fails.
        StatusTask task = _ide.getManager().getStatus().addTask
            (_loc.get("editor-validating"));
        IdeWorker w = new ValidationWorker(this, task);
        w.start();
    }

    /**
     * Load a configuration from the specified file.
     */
    private void load() {
        JFileChooser chooser = new XFileChooser(_ide.getConfig()
            .getDirectory());
        chooser.setFileFilter(SFileFilter.getFileFilter(_loc, 
            "editor-filter"));
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        if (JFileChooser.APPROVE_OPTION != 
            chooser.showOpenDialog(_ide.getManager().getFrame()))
            return;

        File f = chooser.getSelectedFile();
        InputStream is = null;
        try {
	    is = new FileInputStream(f);
            // Calls the remembered class's public constructor that takes a single boolean, passing
            // false; if the class lacks that constructor, the failure goes to the error report
            // below.
            Configuration conf = (Configuration) _confClass.getConstructor
                (new Class[]{ boolean.class }).newInstance(new Object[]
                { Boolean.FALSE });
            conf.fromStream(is);
            // Loaded values pass through filterConfiguration before they replace the editor's
            // contents, the same way the constructor treats the initial configuration.
            _configuration.fromConfiguration(filterConfiguration(conf));
        } catch (Exception e) {
            // Any failure, such as an unreadable file or a missing constructor, is reported to the
            // user with the chosen file in the message.
            _ide.getManager().raiseError(_loc.get("editor-ioe-load", f), e);
        } finally {
            try { is.close(); } catch (Exception e) {}
        }
    }

    /**
     * Save a configuration to the specified file.
     */
    private void save() {
        JFileChooser chooser = new XFileChooser(_ide.getConfig()
            .getDirectory());
        chooser.setFileFilter(SFileFilter.getFileFilter(_loc, 
            "editor-filter"));
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        if (JFileChooser.APPROVE_OPTION !=
            chooser.showSaveDialog(_ide.getManager().getFrame()))
            return;

        File f = chooser.getSelectedFile();
        OutputStream os = null;
        try {
            // The existing file is backed up before it is overwritten.
            Files.backup(f);
            os = new FileOutputStream(f);
            Configuration conf = _configuration.getConfiguration();
            // Only the properties returned by toProperties(false) are written, which is the same
            // call filterConfiguration uses to choose values.
            Properties props = conf.toProperties(false);
            props.store(os, _loc.get("editor-comment"));
            os.flush();
            os.close();
            // Clearing the reference after a successful close stops the finally block from closing
            // the stream again, so it closes the stream only when writing failed partway.
            os = null;
        } catch (Exception e) {
            _ide.getManager().raiseError(_loc.get("editor-ioe-save", f), e);
        } finally {
            try { if (os != null) os.close(); } catch (Exception e) {}
        }
    }

    /**
     * Create the main panel.
     */
    private void init() {
        _panel = new GridPanel();
        GridBagConstraints gbc = _panel.gbc;
        // Layout: the help text spans both columns; below it, the configuration component sits in
        // the first column spanning four rows, and the Load, Save and Validate buttons are stacked
        // beside it in the second column.
        gbc.gridwidth = 2;
        gbc.insets = new Insets(10, 20, 10, 20);
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.BOTH;

        JTextArea area = new XTextArea(_loc.get("editor-help"), 2, 20);
        area.setBackground(_panel.getBackground());
        area.setEditable(false);
        area.setFont(FontFactory.plain());
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        _panel.add(area);

        // The constraints object is shared and changed in place between adds, so each setting
        // carries over to every later component until it is reset.
        gbc.gridwidth = 1;
        // With weighty 1 and fill BOTH, the configuration component takes all spare width and
        // height; the buttons reset the weights to 0 and keep their natural height.
        gbc.weighty = 1;
        gbc.gridy++;
        gbc.gridheight = 4;
        JComponent component = _configuration.getComponent();
        component.setBorder(BorderFactory.createCompoundBorder
            (BorderFactory.createEtchedBorder(), BorderFactory
            .createEmptyBorder(5, 10, 5, 10)));
        _panel.add(component);

        // The buttons go in the second column, starting on the component's first row, and gridy
        // advances one row for each button.
        gbc.gridx = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridheight = 1;
        JButton button = new XButton(_loc.get("editor-load"));
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                load();
            }
        });
        _panel.add(button);

        gbc.gridy++;
        button = new XButton(_loc.get("editor-save"));
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                save();
            }
        });
        _panel.add(button);

        gbc.gridy++;
        button = new XButton(_loc.get("editor-validate"));
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                validate();
            }
        });
        _panel.add(button);
    }

    /**
     * Create a copy of the specified configuration without the defaults
     * and with only the values set programatically.
     */
    private static Configuration filterConfiguration(Configuration conf) {
        // create an empty configuration
        Configuration clone;
        try {
            // Requires a public no-argument constructor; any failure is wrapped in an IdeException
            // with the key "no-cons".
            clone = (Configuration) conf.getClass ().newInstance ();
        } catch (Exception e) {
            throw new IdeException("no-cons", e);
        }

        // copy over only the user props
        clone.fromProperties(conf.toProperties(false));
        return clone;
    }
}
