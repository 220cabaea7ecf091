/*
 * Shows a modal dialog with three choices for adding database tables to a GraphManager: import the
 * workbench repository's whole schema group, reference a single table typed by name, or import the
 * schemas and tables picked in a tree. handleImport builds the dialog with init and shows it, and
 * the radio buttons' action commands decide which input field or tree is enabled. OK calls finish,
 * which reads the selected command and either references the named table or calls doImport. Cancel
 * closes the dialog without changing the graph.
 */
package kodo.jdbc.ide.meta.editor;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.ui.swing.XButton;
import com.belridex.ide.ui.swing.XDialog;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XRadioButton;
import com.belridex.ide.ui.swing.XScrollPane;
import com.belridex.ide.ui.swing.XTextArea;
import com.belridex.ide.ui.swing.XTextField;
import com.belridex.ide.ui.swing.XTree;
import com.belridex.ide.util.FontFactory;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.SLabel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.WindowConstants;

import kodo.jdbc.ide.meta.KodoWorkbench;
import kodo.jdbc.ide.meta.visual.GraphManager;
import kodo.jdbc.ide.meta.visual.TableNode;
import kodo.jdbc.ide.schema.SchemaGroupTreeModel;
import kodo.jdbc.ide.schema.SchemaTreeCellRenderer;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;

import serp.util.Localizer;

/**
 * Allows the user to specify what table to import from the database.
 *
 */
public class VisualTableImporter
    implements ActionListener {
    private static Localizer _loc = Localizer.forPackage(VisualTableImporter.
        class);
    /**
     * Action commands of the three radio buttons; finish and actionPerformed compare against them.
     */
    private static final String ALL = "all";
    private static final String TABLE = "table";
    private static final String SELECT = "select";

    private final KodoWorkbench _workbench;
    private GraphManager _manager;
    /**
     * Holds the three radios so only one is selected; init clicks the "all" radio, so a selection
     * always exists when finish runs.
     */
    private ButtonGroup _buttons = new ButtonGroup();
    private JDialog _dialog;
    /**
     * The repository's schema group, read once at construction; it backs the tree and the "all"
     * import.
     */
    private SchemaGroup _group;
    private JTextField _table;
    private SchemaGroupTreeModel _model;
    private JTree _tree;

    /**
     * Prompt the user for what to import, and perform the necessary
     * actions.
     */
    public static void handleImport(KodoWorkbench workbench,
        GraphManager manager) {
        VisualTableImporter importer = new VisualTableImporter(workbench,
            manager);
        importer.handleSelect();
    }

    private VisualTableImporter(KodoWorkbench workbench, GraphManager manager) {
        _workbench = workbench;
        _group = workbench.getRepository().getSchemaGroup();
        _manager = manager;
    }

    private void handleSelect() {
        init();
        IdeUtils.showDialog(_dialog);
    }

    private void finish() {
        // The dialog is hidden before the import runs and disposed only once the import is done.
        _dialog.hide();

        String sel = _buttons.getSelection().getActionCommand();
        if (TABLE.equals(sel)) {
            String name = _table.getText();
            // An empty name imports nothing; a name the graph already references is left as is.
            if (!IdeUtils.isEmpty(name)) {
                // reference the table unless the graph already has it
                TableNode table = (TableNode) _manager.getReference(name);
                if (table == null)
                    _manager.reference(_manager, name);
            }
        }
        else
            doImport(ALL.equals(sel));
        _dialog.dispose();
    }

    /**
     * Import into the graph the given schemas and tables.
     *
     * @param all whether all the schemas should be imported.
     */
    private void doImport(boolean all) {
        // With all set, the repository's group goes to the graph unchanged; otherwise a new group
        // holds only the tree selection.
        SchemaGroup group = _group;
        if (!all) {
            group = new SchemaGroup();
            // Schemas are imported first so that a selected table whose schema was also selected
            // is added to that imported schema rather than to a new one.
            Object[] selected = _model.getSchemaObjects(_tree.
                getSelectionPaths());
            for (int i = 0; i < selected.length; i++)
                if (selected[i] instanceof Schema)
                    group.importSchema((Schema) selected[i]);

            Schema schema;
            for (int i = 0; i < selected.length; i++)
                if (selected[i] instanceof Table) {
                    Table table = (Table) selected[i];
                    // A table whose schema was not selected gets a schema made from its schema
                    // name; selecting schema S and table T of schema R gives a group with S and
                    // with R holding T.
                    schema = group.getSchema(table.getSchemaName());
                    if (schema == null)
                        schema = group.addSchema(table.getSchemaName());
                    schema.importTable(table);
                }
        }
        _manager.importSchema(group);
    }

    /**
     * Create the gui.
     */
    private void init() {
        // Lays out rows top to bottom: help text, then one row per radio with its description or
        // input panel beside it, then the buttons.
        JPanel panel = new XPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        // The help text spans both columns of the first row.
        gbc.insets = new Insets(10, 8, 10, 8);
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridheight = 1;
        gbc.gridwidth = 2;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weighty = 0;

        JTextArea help = IdeUtils.getTextArea(_loc.get("vimport-help"));
        help.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
        help.setFont(FontFactory.bold());
        panel.add(help, gbc);

        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridy++;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.gridwidth = 1;

        JRadioButton radio = new XRadioButton();
        radio.setActionCommand(ALL);
        radio.addActionListener(this);
        _buttons.add(radio);
        panel.add(radio, gbc);

        gbc.gridx++;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        JTextArea area = new XTextArea(_loc.get("vimport-all"), 2, 20);
        area.setEditable(false);
        area.setBackground(panel.getBackground());
        area.setWrapStyleWord(true);
        area.setLineWrap(true);
        area.setFont(FontFactory.plain());
        area.setBorder(BorderFactory.createCompoundBorder(BorderFactory.
            createEtchedBorder(), BorderFactory.createEmptyBorder(4, 3, 4, 3)));
        panel.add(area, gbc);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        radio = new XRadioButton();
        radio.setActionCommand(TABLE);
        radio.addActionListener(this);
        _buttons.add(radio);
        panel.add(radio, gbc);

        JPanel sub = getTablePanel();
        sub.setBorder(BorderFactory.createEtchedBorder());

        gbc.gridx++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        panel.add(sub, gbc);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        radio = new XRadioButton();
        radio.setActionCommand(SELECT);
        radio.addActionListener(this);
        _buttons.add(radio);
        panel.add(radio, gbc);

        sub = getSchemaPanel();
        sub.setBorder(BorderFactory.createEtchedBorder());

        gbc.gridx++;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        // Only the tree row takes extra height, so resizing the dialog grows the tree.
        gbc.weighty = 1;
        panel.add(sub, gbc);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.gridwidth = 2;

        sub = getButtonPanel();
        sub.setBorder(BorderFactory.createEmptyBorder());
        panel.add(sub, gbc);

        // Clicking the "all" radio selects it and fires actionPerformed, disabling the table field
        // and tree; it must run after both are created above.
        Enumeration e = _buttons.getElements();
        while (e.hasMoreElements()) {
            radio = (JRadioButton) e.nextElement();
            if (ALL.equals(radio.getActionCommand()))
                radio.doClick();
        }

        _dialog = new XDialog(_workbench.getManager().getFrame());
        _dialog.setTitle(_loc.get("vimport-title"));
        // The window's close control does nothing, so the dialog closes only through OK or Cancel.
        _dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        _dialog.setContentPane(panel);
        _dialog.setModal(true);
    }

    /**
     * Get the panel for selecting a table manually.
     */
    private JPanel getTablePanel() {
        JPanel panel = new XPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 3, 4, 3);
        gbc.gridx = 0;
        // RELATIVE then REMAINDER place the label and text field in one row, with the field taking
        // the remaining width.
        gbc.gridwidth = GridBagConstraints.RELATIVE;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;

        JLabel help = SLabel.getJLabel(_loc, "vimport-table");
        help.setFont(FontFactory.plain());
        panel.add(help, gbc);

        gbc.gridx++;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;

        _table = new XTextField(25);
        help.setLabelFor(_table);
        panel.add(_table, gbc);
        return panel;
    }

    /**
     * Get the panel for selecting schemas.
     */
    private JPanel getSchemaPanel() {
        JPanel panel = new XPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 3, 4, 3);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weighty = 0;

        JLabel help = SLabel.getJLabel(_loc, "vimport-select");
        help.setFont(FontFactory.plain());
        panel.add(help, gbc);

        // The tree shows the repository's schema group down to table level, with the root hidden
        // so schemas appear as top nodes.
        _model = new SchemaGroupTreeModel(_group, null,
            SchemaGroupTreeModel.TABLE);
        _tree = new XTree(_model);
        IdeUtils.setDefaults(_tree);
        _tree.setCellRenderer(new SchemaTreeCellRenderer());
        _tree.setRootVisible(false);
        JScrollPane scroll = new XScrollPane(_tree, JScrollPane.
            VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.
            HORIZONTAL_SCROLLBAR_NEVER);
        // Preferred size 250 by 175; long names are not given a horizontal scroll bar.
        scroll.setPreferredSize(new Dimension(250, 175));

        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        gbc.weighty = 1;
        panel.add(scroll, gbc);
        return panel;
    }

    /**
     * Get the panel for the Ok/cancel buttons.
     */
    private JPanel getButtonPanel() {
        JPanel panel = new XPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.NONE;

        JButton butt = new XButton(IdeConstants.CANCEL);
        butt.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    // Cancel closes the dialog without importing anything.
                    _dialog.hide();
                    _dialog.dispose();
                }
            });
        panel.add(butt, gbc);
        gbc.gridx++;

        butt = new XButton(IdeConstants.OK);
        butt.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    finish();
                }
            });
        panel.add(butt, gbc);
        return panel;
    }

    /**
     * Enables the table field only for the table choice and the tree only for the select choice;
     * the null checks cover events that arrive before either is created.
     */
    public void actionPerformed(ActionEvent ae) {
        String action = ae.getActionCommand();
        if (_table != null)
            _table.setEnabled(TABLE.equals(action));
        if (_tree != null)
            _tree.setEnabled(SELECT.equals(action));
    }
}
