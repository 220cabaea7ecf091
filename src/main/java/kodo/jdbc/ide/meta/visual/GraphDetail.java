/*
 * Exposes six graph display flags as getters and setters that read and write straight through to a
 * WorkbenchConfiguration, keeping no state of its own. configureByDialog builds a two-column form
 * of localized labels and check boxes seeded from the current flags, shows it modally, and writes
 * every box back unless Cancel was chosen. createFromDialog wraps this to return a configured
 * instance or null, and main runs the dialog standalone and prints the resulting flags.
 */
package kodo.jdbc.ide.meta.visual;

import com.belridex.ide.ui.swing.XCheckBox;
import com.belridex.ide.ui.swing.XOptionPane;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.util.SLabel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import kodo.jdbc.ide.configuration.WorkbenchConfiguration;

import serp.util.Localizer;

/**
 * Stores configurable graph detail options via a workbench configuration.
 */
public class GraphDetail
{
    private static final Localizer _loc = Localizer.forPackage(GraphDetail.class);

    /**
     * Every getter and setter delegates here, so a change is seen by anything else holding the
     * same configuration object.
     */
    private final WorkbenchConfiguration _config;

    /**
     * Constructor, supply backing configuration.
     */
    public GraphDetail(WorkbenchConfiguration config)
    {
        _config = config;
    }

    /**
     * Whether to show primary keys.
     */
    public boolean getShowPrimaryKey()
    {
        return _config.getShowPrimaryKeys();
    }

    /**
     * Whether to show primary keys.
     */
    public void setShowPrimaryKey(boolean show)
    {
        _config.setShowPrimaryKeys(show);
    }

    /**
     * Whether to show reference mappings.
     */
    public boolean getShowReferenceMappings()
    {
        return _config.getShowReferenceMappings();
    }

    /**
     * Whether to show reference mappings.
     */
    public void setShowReferenceMappings(boolean show)
    {
        _config.setShowReferenceMappings(show);
    }

    /**
     * Whether to show column mappings.
     */
    public boolean getShowColumnMappings()
    {
        return _config.getShowColumnMappings();
    }

    /**
     * Whether to show columnmappings.
     */
    public void setShowColumnMappings(boolean show)
    {
        _config.setShowColumnMappings(show);
    }

    /**
     * Whether to show superclasses.
     */
    public boolean getShowSuperclass()
    {
        return _config.getShowSuperclasses();
    }

    /**
     * Whether to show superclasses.
     */
    public void setShowSuperclass(boolean show)
    {
        _config.setShowSuperclasses(show);
    }

    /**
     * Whether to show persistent relations.
     */
    public boolean getShowFCOType()
    {
        return _config.getShowPersistentRelations();
    }

    /**
     * Whether to show persistent relations.
     */
    public void setShowFCOType(boolean show)
    {
        _config.setShowPersistentRelations(show);
    }

    /**
     * Whether to show schema names.
     */
    public boolean getShowSchema()
    {
        return _config.getShowSchemas();
    }

    /**
     * Whether to show schema names.
     */
    public void setShowSchema(boolean show)
    {
        _config.setShowSchemas(show);
    }

    /**
     * Configures this detail by a modal dialog.  If the dialog is
     * cancelled returns false.
     */
    public boolean configureByDialog(Component owner)
    {
        JPanel panel = new XPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        // Each row gets 10 pixels above and below and 5 at the sides; zero weights keep the form
        // at its preferred size, with labels left-aligned.
        gbc.insets = new Insets(10, 5, 10, 5);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // Each row puts its label at gridx 0 and its check box at gridx 1, then resets gridx and
        // moves down one gridy; the boxes start from the current flag values.
        panel.add(SLabel.getJLabel(_loc, "graph-detail-refs"), gbc);
        gbc.gridx++;
        // The cast selects the constructor taking a String label, here with no text, since the
        // label sits in its own cell.
        JCheckBox refs = new XCheckBox((String) null, getShowReferenceMappings());
        panel.add(refs, gbc);
        gbc.gridx = 0;
        gbc.gridy++;

        panel.add(SLabel.getJLabel(_loc, "graph-detail-column"), gbc);
        gbc.gridx++;
        JCheckBox column = new XCheckBox((String) null, getShowColumnMappings());
        panel.add(column, gbc);
        gbc.gridx = 0;
        gbc.gridy++;

        panel.add(SLabel.getJLabel(_loc, "graph-detail-pk"), gbc);
        gbc.gridx++;
        JCheckBox pk = new XCheckBox((String) null, getShowPrimaryKey());
        panel.add(pk, gbc);
        gbc.gridx = 0;
        gbc.gridy++;

        panel.add(SLabel.getJLabel(_loc, "graph-detail-fco"), gbc);
        gbc.gridx++;
        JCheckBox fco = new XCheckBox((String) null, getShowFCOType());
        panel.add(fco, gbc);
        gbc.gridx = 0;
        gbc.gridy++;

        panel.add(SLabel.getJLabel(_loc, "graph-detail-super"), gbc);
        gbc.gridx++;
        JCheckBox superBox = new XCheckBox((String) null, getShowSuperclass());
        panel.add(superBox, gbc);
        gbc.gridx = 0;
        gbc.gridy++;

        panel.add(SLabel.getJLabel(_loc, "graph-detail-schema"), gbc);
        gbc.gridx++;
        JCheckBox schema = new XCheckBox((String) null, getShowSchema());
        // The last row does not advance gridx or gridy since nothing follows it.
        panel.add(schema, gbc);

        JOptionPane pane = new XOptionPane(panel, JOptionPane.PLAIN_MESSAGE,
            JOptionPane.OK_CANCEL_OPTION);
        // The dialog is modal, so show blocks until it closes and getValue then holds the chosen
        // option.
        pane.createDialog(owner, _loc.get("graph-detail-title")).show();
        Object val = pane.getValue();
        // Only the Cancel button's value is compared here; any other result, including the window
        // being closed, falls through and saves the boxes.
        if (new Integer(JOptionPane.CANCEL_OPTION).equals(val))
            return false;

        // Flags are written only after the dialog closes, so the configuration stays untouched
        // while the user edits the boxes.
        setShowPrimaryKey(pk.isSelected());
        setShowColumnMappings(column.isSelected());
        setShowReferenceMappings(refs.isSelected());
        setShowSuperclass(superBox.isSelected());
        setShowFCOType(fco.isSelected());
        setShowSchema(schema.isSelected());

        return true;
    }

    /**
     * Creates a GraphDetail after showing a dialog.  Returns null if the
     * dialog is cancelled.
     */
    public static GraphDetail createFromDialog(WorkbenchConfiguration config,
        Component owner)
    {
        GraphDetail detail = new GraphDetail(config);
        // Returning null on cancel lets callers tell a cancelled dialog from a configured one; the
        // flags are left unchanged in that case.
        if (!detail.configureByDialog(owner))
            return null;
        return detail;
    }

    public static void main(String[] args)
    {
        // System.exit is called on both paths because the AWT threads started by the dialog would
        // otherwise keep the JVM running.
        GraphDetail detail = createFromDialog(new WorkbenchConfiguration(),
            null);
        if (detail == null)
        {
            System.out.println("Cancel");
            System.exit(0);
        }

        System.out.println("Column:" + detail.getShowColumnMappings());
        System.out.println("Refs:" + detail.getShowReferenceMappings());
        System.out.println("Super:" + detail.getShowSuperclass());
        System.out.println("FCO:" + detail.getShowFCOType());
        System.out.println("Schema:" + detail.getShowSchema());
        System.exit(0);
    }
}
