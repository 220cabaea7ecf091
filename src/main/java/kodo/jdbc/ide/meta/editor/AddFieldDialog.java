/*
 * Lets the user pick inherited fields to add to a class mapping. handleAddition collects the
 * candidate fields and shows them in a two-column table inside this dialog. After the dialog is
 * shown, it adds each selected field to the mapping through the MappingInfoManager. Candidates are
 * fields of the class metadata whose owner type differs from the mapped type and whose
 * owner-qualified name is not yet in the mapping. Cancel clears the table selection so nothing is
 * added; OK keeps it.
 */
package kodo.jdbc.ide.meta.editor;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.ui.swing.XButton;
import com.belridex.ide.ui.swing.XDialog;
import com.belridex.ide.ui.swing.XScrollPane;
import com.belridex.ide.ui.swing.XTable;
import com.belridex.ide.util.FontFactory;
import com.belridex.ide.util.IdeUtils;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import kodo.jdbc.ide.meta.MappingInfoManager;
import kodo.jdbc.meta.ClassMappingInfo;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * Choose fields to be included in the fields collection.
 *
 */
class AddFieldDialog 
	extends XDialog 
{
    private static final Localizer _loc = Localizer.forPackage
        (AddFieldDialog.class);

    /**
     * Table of candidate fields; its Model holds one FieldMetaData per row in the order they were
     * added, which is the sorted order from getFields.
     */
    private JTable _fields;

    private AddFieldDialog(Frame owner, ClassMappingInfo info, FieldMetaData[] fmds) 
	{
        super(owner, _loc.get("addfield-title", info.getClassName()), true);
        init(info, fmds);
    }

    private void init(ClassMappingInfo classMappingInfo, FieldMetaData[] fmds) {
        getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        // add the description
        gbc.gridx = 0;
        // Row 0 is the description spanning both button columns; gridwidth stays 2 for the table
        // row as well.
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.insets = new Insets(6, 14, 6, 14);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        JTextArea desc = IdeUtils.getTextArea
        		(_loc.get("addfield-desc", classMappingInfo.getClassName()), 3, 20);
        desc.setFont(FontFactory.bold());
        getContentPane().add(desc, gbc);

        // add the field choices
        gbc.weighty = .5;
        // Only the table row gets vertical weight, so extra height goes to the field list.
        gbc.gridy++;
        _fields = new XTable(new Model(this));
        _fields.setColumnSelectionAllowed(false);
        _fields.setSelectionMode(ListSelectionModel.
        		MULTIPLE_INTERVAL_SELECTION);
        // Rows are appended in candidate order, each insertion firing its own table event.
        for (int i = 0; i < fmds.length; i++)
            getModel().add(fmds[i]);
        JScrollPane pane = new XScrollPane(_fields,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        pane.setBorder(BorderFactory.createTitledBorder(_loc.get("addfield-fields")));
        pane.setPreferredSize(new Dimension(350, 150));
        getContentPane().add(pane, gbc);

        // add the okay and cancel buttons
        gbc.gridy++;
        // Row 2 holds Cancel in column 0 and OK in column 1, each at natural size and centred.
        gbc.weightx = .1;
        gbc.weighty = 0;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.CENTER;
        JButton button = new XButton(IdeConstants.CANCEL);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                finish(true);
            }
        });
        getContentPane().add(button, gbc);

        gbc.gridx++;
        gbc.anchor = GridBagConstraints.CENTER;
        button = new XButton(IdeConstants.OK);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                finish(false);
            }
        });
        getContentPane().add(button, gbc);
    }

    /**
     * Close the dialog, clearing the selection if canceled.
     */
    private synchronized void finish(boolean cancel) {
        // Clearing the selection on cancel makes getSelected return an empty array, so
        // handleAddition adds nothing.
        if (cancel)
            _fields.getSelectionModel().clearSelection();

        hide();
    }

    /**
     * Return the selected fields.
     */
    public FieldMetaData[] getSelected() {
        // Walks every row and keeps the selected ones, so the result follows table order, not the
        // order the user clicked.
        Collection cols = new LinkedList();
        Model model = getModel();
        ListSelectionModel sel = _fields.getSelectionModel();
        for (int i = 0; i < model.getRowCount(); i++)
            if (sel.isSelectedIndex(i))
                cols.add(model.getRow(i));

        return (FieldMetaData[]) cols.toArray
            (new FieldMetaData[cols.size()]);
    }

    private Model getModel() {
        return (Model) _fields.getModel();
    }

    /**
     * Let the user choose inherited fields to add to the given class
     * mapping.
     */
    public static void handleAddition(Frame owner, MappingInfoManager mgr,
        ClassMetaData meta, ClassMappingInfo info) {
        // get the fields that can be added
        FieldMetaData[] fields = getFields(meta, info);
        // With no candidates the dialog is never built.
        if (fields.length == 0)
            return;

        // present the user with a choice of fields
        AddFieldDialog dialog = new AddFieldDialog(owner, info, fields);
        IdeUtils.showDialog(dialog);

        // add the fields they've selected
        fields = dialog.getSelected();
        // Each field is registered under its owner-qualified name, as built by getMappedName.
        for (int i = 0; i < fields.length; i++)
            mgr.addField(info, getMappedName(fields[i]), "none");

        // The dialog is disposed only after the selection has been read from its table.
        dialog.dispose();
    }

    /**
     * Return true if addition of mappings should be handled by this
     * object.
     */
    public static boolean shouldHandle(ClassMetaData meta,
        ClassMappingInfo info) {
        // Builds the same candidate list as handleAddition, so it is true exactly when that method
        // would show the dialog.
        return getFields(meta, info).length > 0;
    }

    /**
     * Return the possible fields for the given mapping.
     */
    private static FieldMetaData[] getFields(ClassMetaData meta, ClassMappingInfo info) 
	{
        FieldMetaData[] all = meta.getFields();
        // The TreeSet orders candidates by owner class name, then field name; two fields equal on
        // both count as one, so only the first is kept.
        Collection ret = new TreeSet(new Comparator() 
		{
            public int compare(Object o1, Object o2) 
			{		
            	FieldMetaData f1 = (FieldMetaData) o1;
                FieldMetaData f2 = (FieldMetaData) o2;

                int val = f1.getOwner().getDescribedType().getName().
                    compareTo(f2.getOwner().getDescribedType().getName());
                if (val != 0)
                    return val;

                return f1.getName().compareTo(f2.getName());
            }
        });

        // Besides the owner test, a field already mapped under its qualified name is skipped, so
        // re-opening the dialog offers only what is still missing.
        for (int i = 0; i < all.length; i++) 
		{
            // only show fields not declared in the mapped class
            if (!all[i].getOwner().getDescribedType().equals
                (meta.getDescribedType()) && info.getField
                (getMappedName(all[i])) == null)
                ret.add(all[i]);
        }

        return (FieldMetaData[]) ret.toArray
            (new FieldMetaData[ret.size()]);
    }

    private static String getMappedName(FieldMetaData meta) 
	{
        // Qualifies the field by its owner's full class name; for example, field id declared in
        // example.Base becomes example.Base.id.
        return meta.getOwner().getDescribedType().getName() + "." + meta.getName();
    }

    /**
     * Model of excluded fields.
     */
    private static class Model
        extends AbstractTableModel {
        private List _fields;
        private final AddFieldDialog dialog;

        private Model(AddFieldDialog dialog) {
            super();
			this.dialog = dialog;
            _fields = new LinkedList();
        }

        public int getColumnCount() {
            // Column 0 shows the short name of the owning class and column 1 the field name.
            return 2;
        }

        public FieldMetaData getRow(int row) {
            return (FieldMetaData) _fields.get(row);
        }

        public String getColumnName(int col) {
            if (col == 0)
                return _loc.get("addfield-class");
            else
                return _loc.get("addfield-name");
        }

        public int getRowCount() {
            return _fields.size();
        }

        public void add(FieldMetaData meta) {
            _fields.add(meta);
            // Reports just the appended row, at index size minus one, to the table's listeners.
            fireTableRowsInserted(_fields.size() - 1, _fields.size() - 1);
        }

        public Object getValueAt(int row, int col) {
            FieldMetaData meta = (FieldMetaData) _fields.get(row);
            // Any column other than 0 falls through to the field name.
            if (col == 0)
                return Strings.getClassName(meta.getOwner().getDescribedType());
            else
                return meta.getName();
        }
    }
}
