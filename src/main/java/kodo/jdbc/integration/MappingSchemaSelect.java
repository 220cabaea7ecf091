/*
 * Collects the options for a mapping-tool run: a schema action, three flags (drop unused
 * components, ignore errors, read schema) and two output paths. The panel is built lazily on the
 * first getComponent call. Every getter checks it first and throws IllegalStateException if it has
 * not been built. configureByDialog shows the panel in an OK/Cancel option pane and returns the
 * selection, or null on cancel. configureTool copies the choices onto a MappingTool and opens a
 * writer for the schema file.
 */
package kodo.jdbc.integration;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.ui.GridPanel;
import com.belridex.ide.ui.swing.XButton;
import com.belridex.ide.ui.swing.XCheckBox;
import com.belridex.ide.ui.swing.XFileChooser;
import com.belridex.ide.ui.swing.XOptionPane;
import com.belridex.ide.ui.swing.XTextField;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.SLabel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.ide.schema.SchemaActionSelect;
import kodo.jdbc.meta.MappingTool;

import serp.util.Localizer;

public class MappingSchemaSelect {
    static final Localizer _loc = Localizer.forPackage
        (MappingSchemaSelect.class);

    private SchemaActionSelect _schema;
    private JCheckBox _read;
    private JCheckBox _dropUnused;
    private JCheckBox _ignore;
    private JTextField _file;
    private JTextField _sqlFile;
    private JPanel _panel;

    public MappingSchemaSelect(String defaultAction) {
	_schema = new SchemaActionSelect(defaultAction, true);
    }

    public Component getComponent() {
	if (_panel == null)
	    init();
	return _panel;
    }

    /**
     * Guards the getters, because the checkboxes and text fields are only created in init.
     */
    private void assertInit() {
	if (_panel == null)
	    throw new IllegalStateException("<init>");
    }

    public String getSchemaAction() {
	assertInit();
	return _schema.getSchemaAction();
    }

    public String getSchemaFile() {
	assertInit();
	return _file.getText();
    }

    public String getSQLFile() {
	assertInit();
	return _sqlFile.getText();
    }

    public boolean getReadSchema() {
	assertInit();
	return _read.isSelected();
    }

    public boolean getDropUnusedComponents() {
	assertInit();
	return _dropUnused.isSelected();
    }

    public boolean getIgnoreErrors() {
	assertInit();
	return _ignore.isSelected();
    }

    /**
     * Returns the writer it opened, or null when no schema file was given. The writer is buffered,
     * so output reaches the file only once the caller flushes or closes it.
     */
    public Writer configureTool(MappingTool tool)
        throws IOException {
	Writer writer = null;
	tool.setSchemaAction(getSchemaAction());
	tool.setReadSchema(getReadSchema());
	tool.setIgnoreErrors(getIgnoreErrors());
	tool.setDropUnusedComponents(getDropUnusedComponents());

	String file = getSchemaFile();
	// An empty path means no schema output. A non-empty path is opened with FileWriter, which
	// creates or truncates the file; an IOException propagates to the caller.
	if (!IdeUtils.isEmpty(file)) {
	    File f = new File(file);
	    writer = new BufferedWriter(new FileWriter(f));
	    tool.setSchemaWriter(writer);
	}

	return writer;
    }

    private void init() {
	GridPanel panel = new GridPanel();
	GridBagConstraints gbc = panel.gbc;
	// The schema-action component takes a 3x3 block of grid cells and stretches both ways. The
	// rows below it start at gridy + 3, so with gridy at 0 the first checkbox row lands on row 3.
	gbc.insets = new Insets(4, 2, 4, 2);

	gbc.weightx = 1;
	gbc.weighty = 1;
	gbc.gridheight = 3;
	gbc.gridwidth = 3;
	gbc.fill = GridBagConstraints.BOTH;
	panel.add(_schema.getComponent());

	// Each checkbox row puts a right-aligned label in column 0 and a left-aligned checkbox in
	// column 1.
	gbc.anchor = GridBagConstraints.EAST;
	gbc.gridx = 0;
	gbc.gridy += gbc.gridheight;
	gbc.fill = GridBagConstraints.NONE;
	gbc.gridwidth = 1;
	gbc.gridheight = 1;
	gbc.weightx = 0;
	gbc.weighty = 0;

	panel.add(SLabel.getJLabel(_loc, "mappingschema-drop"));
	_dropUnused = new XCheckBox();
	gbc.anchor = GridBagConstraints.WEST;
	gbc.gridx++;
	panel.add(_dropUnused);

	gbc.anchor = GridBagConstraints.EAST;
	gbc.gridx = 0;
	gbc.gridy++;
	panel.add(SLabel.getJLabel(_loc, "mappingschema-ignore"));
	_ignore = new XCheckBox();
	gbc.anchor = GridBagConstraints.WEST;
	gbc.gridx++;
	panel.add(_ignore);

	gbc.anchor = GridBagConstraints.EAST;
	gbc.gridx = 0;
	// gridheight is already 1 here, so this moves down one row, just as gridy++ did for the
	// previous row.
	gbc.gridy += gbc.gridheight;
	gbc.fill = GridBagConstraints.NONE;
	gbc.gridwidth = 1;
	gbc.gridheight = 1;
	gbc.weightx = 0;
	gbc.weighty = 0;

	panel.add(SLabel.getJLabel(_loc, "mappingschema-read"));
	_read = new XCheckBox();
	gbc.anchor = GridBagConstraints.WEST;
	gbc.gridx++;
	panel.add(_read);

	gbc.gridx = 0;
	gbc.gridy += gbc.gridheight;
	gbc.weighty = 0;
	gbc.weightx = 0;
	gbc.gridheight = 1;
	gbc.gridwidth = 1;
	// Each file row has a label, a text field that takes all extra width (weightx 1) and a select
	// button in column 2.
	gbc.fill = GridBagConstraints.HORIZONTAL;
	panel.add(SLabel.getJLabel(_loc, "mappingschema-file"));
	gbc.gridx++;
	gbc.weightx = 1;
	_file = new XTextField(10);
	panel.add(_file);
	gbc.gridx++;
	gbc.weightx = 0;
	gbc.anchor = GridBagConstraints.CENTER;
	gbc.fill = GridBagConstraints.NONE;
	JButton button = new XButton(IdeConstants.SELECT);
	button.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent ae) {
		handleFile();
	    }
	});
	panel.add(button);

	gbc.gridx = 0;
	gbc.gridy += gbc.gridheight;
	gbc.weighty = 0;
	gbc.weightx = 0;
	gbc.gridheight = 1;
	gbc.gridwidth = 1;
	gbc.fill = GridBagConstraints.HORIZONTAL;
	panel.add(SLabel.getJLabel(_loc, "mappingschema-sqlfile"));
	gbc.gridx++;
	gbc.weightx = 1;
	_sqlFile = new XTextField(10);
	panel.add(_sqlFile);
	gbc.gridx++;
	gbc.weightx = 0;
	gbc.anchor = GridBagConstraints.CENTER;
	gbc.fill = GridBagConstraints.NONE;
	button = new XButton(IdeConstants.SELECT);
	button.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent ae) {
		handleSQLFile();
	    }
	});
	panel.add(button);

	_panel = panel;
    }

    private void handleFile() {
	JFileChooser chooser = new XFileChooser();
	// Only directories and files whose lowercased name ends with the localized extension are
	// shown. The match is case-insensitive only when that extension is itself lowercase.
	chooser.setFileFilter(new FileFilter() {
	    public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith
		    (_loc.get("mappingschema-ext"));
	    }

	    public String getDescription() {
		return _loc.get("mappingschema-desc");
	    }
	});
	// A save dialog is used so that the user can type a name for a file that does not exist yet.
	// Cancelling leaves the text field unchanged.
	if (JFileChooser.APPROVE_OPTION != chooser.showSaveDialog(_panel.getParent()))
	    return;
	_file.setText(chooser.getSelectedFile().getPath());
    }

    private void handleSQLFile() {
	JFileChooser chooser = new XFileChooser();
	// Works like handleFile but uses the SQL extension and description keys and fills the SQL file
	// field.
	chooser.setFileFilter(new FileFilter() {
	    public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith
		    (_loc.get("mappingschema-sqlext"));
	    }

	    public String getDescription() {
		return _loc.get("mappingschema-sqldesc");
	    }
	});
	if (JFileChooser.APPROVE_OPTION != chooser.showSaveDialog(_panel.getParent()))
	    return;
	_sqlFile.setText(chooser.getSelectedFile().getPath());
    }

    public static MappingSchemaSelect configureByDialog(Component owner,
        String defaultAction) {
	MappingSchemaSelect sel = new MappingSchemaSelect(defaultAction);
	// getComponent builds the panel here, which the getters need later.
	JOptionPane pane = new XOptionPane(sel.getComponent(),
	    JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
	pane.createDialog(owner, _loc.get("mappingschema-title")).show();
	Object val = pane.getValue();
	// Closing the dialog gives a null value and Cancel gives CANCEL_OPTION; both return null. Any
	// other value counts as confirmation.
	if (val == null || new Integer(JOptionPane.CANCEL_OPTION).equals(val))
	    return null;
	return sel;
    }

    /**
     * Returns false when the dialog was cancelled. The writer returned by configureTool is not
     * kept here.
     */
    public static boolean configureByDialog(Component owner, MappingTool tool,
        String defaultAction)
        throws IOException {
	MappingSchemaSelect sel = configureByDialog(owner, defaultAction);
	if (sel == null)
	    return false;
	sel.configureTool(tool);
	return true;
    }

    public static void main(String[] args)
        throws Exception {
	// Opens the dialog with a new configuration and the "refresh" action, then exits so the Swing
	// threads do not keep the JVM running.
	MappingTool tool = new MappingTool(new JDBCConfigurationImpl());
	configureByDialog(null, tool, "refresh");
	System.exit(0);
    }
}
