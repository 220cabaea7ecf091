/*
 * Builds, once per instance, a non-modal, fixed-size legend dialog that pairs a colored 20-pixel
 * swatch with a localized description for each graph element key, two entries per row. Colors and
 * texts are looked up through the localizer as the key plus "-color" and the key plus "-desc".
 * show centers the dialog on a component only the first time, then packs and displays it unless it
 * is already visible; dispose releases it.
 */
package kodo.jdbc.ide.meta.visual;

import com.belridex.ide.ui.swing.XDialog;
import com.belridex.ide.ui.swing.XFrame;
import com.belridex.ide.ui.swing.XLabel;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.util.IdeUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import serp.util.Localizer;

/**
 * Shows the legend of graph colors and icons.
 */
public class GraphLegend
    implements GraphConstants
{
    private static final Localizer _loc = Localizer.forPackage(GraphLegend.class);

    private JDialog _dialog;
    /**
     * Set after the first positioning, so later show calls do not move the dialog again.
     */
    private boolean _set = false;

    public GraphLegend(Frame owner)
    {
        createDialog(owner);
    }

    private void createDialog(Frame owner)
    {
        if (_dialog != null)
            return;

        _dialog = new XDialog(owner, _loc.get("legend-title"));
        _dialog.setModal(false);
        _dialog.setResizable(false);
        _dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        JPanel panel = new XPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        _dialog.setContentPane(panel);

        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(2, 1, 2, 1);
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 0;
        gbc.gridy = 0;

        String[] keys = new String[]
            {
                INHERIT,
                PK_COL,
                CLASS_MAP,
                FIELD_MAP,
                REF_TARGET,
                DATA_COL,
                KEY_COL,
                RELATION_TYPE
            };
        // Entries alternate between columns 0-1 and 2-3: if the last description went to gridx 1,
        // this entry starts at column 2 on the same row, otherwise it wraps to column 0 of the
        // next row. Because gridy starts at 0 and is bumped first, row 0 stays empty and the eight
        // keys fill rows 1 to 4.
        for (int i = 0; i < keys.length; i++)
        {
            if (gbc.gridx == 1)
            {
                gbc.gridx = 2;
            }
            else
            {
                gbc.gridx = 0;
                gbc.gridy++;
            }

            JLabel label = new XLabel();
            label.setOpaque(true);
            Color color = IdeUtils.getColor(_loc, keys[i] + "-color");
            label.setForeground(color);
            label.setBackground(color);
            // Setting minimum, maximum and preferred size to 20x20 fixes the swatch size; opaque
            // is needed for the background color to paint.
            label.setMinimumSize(new Dimension(20, 20));
            label.setMaximumSize(new Dimension(20, 20));
            label.setPreferredSize(new Dimension(20, 20));
            panel.add(label, gbc);
            label = new XLabel(_loc.get(keys[i] + "-desc"));
            label.setAlignmentY(JLabel.TOP_ALIGNMENT);
            label.setAlignmentX(JLabel.LEFT);
            gbc.gridx++;
            panel.add(label, gbc);
        }
    }

    /**
     * Show the legend in the center of the component.
     */
    public void show(Component c)
    {
        // Returning early while visible avoids repacking or repositioning a legend already on
        // screen.
        if (_dialog.isVisible())
            return;

        if (c != null && !_set)
        {
            _dialog.setLocationRelativeTo(c);
            _set = true;
        }
        _dialog.pack();
        _dialog.show();
    }

    public void dispose()
    {
        _dialog.dispose();
    }

    public static void main(String[] args)
    {
        GraphLegend leg = new GraphLegend(new XFrame());
        leg.show(null);
    }
}
