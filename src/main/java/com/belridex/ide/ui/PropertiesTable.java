/*
 * Shows a Properties object as a read-only key/value table with whole-row selection and no grid
 * lines. createTableModel copies the entries once, sorted by key, so later changes to the
 * Properties do not appear. updateUI reapplies the look and feel's list font whenever the UI is
 * refreshed.
 */
package com.belridex.ide.ui;

import com.belridex.ide.ui.swing.XScrollPane;
import com.belridex.ide.ui.swing.XTable;
import com.belridex.ide.util.Dialogs;

import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import serp.util.Localizer;

public class PropertiesTable
    extends XTable
{
    private static final Localizer _loc = Localizer.forPackage (PropertiesTable.class);

    public PropertiesTable(Properties props)
    {
        super();
        setModel(createTableModel(props));
        setColumnSelectionAllowed(false);
        setRowSelectionAllowed(true);
        setShowGrid(false);
        updateUI();
    }

    private static TableModel createTableModel(Properties props)
    {
        // TreeSet sorts the keys, so keys b and a give rows a then b. getProperty returns null for
        // a non-String value.
        Set keys = new TreeSet(props.keySet());
        Object[][] data = new Object[keys.size()][2];
        int row = 0;
        for (Iterator i = keys.iterator(); i.hasNext(); row++)
        {
            String key = i.next().toString();
            data[row][0] = key;
            data[row][1] = props.getProperty(key);
        }
        DefaultTableModel tm = new DefaultTableModel(data, new Object[]
        { _loc.get("prop-column-key"), _loc.get("prop-column-value") })
        {
            // Every cell refuses editing, whatever the row or column.
            public boolean isCellEditable(int row, int column)
            {
                return false;
            }
        };

        return tm;
    }

    public void updateUI()
    {
        super.updateUI();
        // Keeps the default table font when the look and feel defines no List.font.
        if (UIManager.getFont("List.font") != null)
            setFont(UIManager.getFont("List.font"));
    }

    /**
     * Used for testing.
     */
    public static void main(String[] args)
    {
        Dialogs.showMessageDialog(
            null,
            new XScrollPane(new PropertiesTable(System.getProperties())));
    }
}
