package com.belridex.ide.ui;

import com.belridex.ide.ui.swing.XPanel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

/**
 * A panel laid out by a {@link GridBagLayout}. Components added with
 * {@link #add(Component)} are placed by the current state of the public
 * constraints {@link #gbc}, which callers change between adds.
 */
public class GridPanel
    extends XPanel
{
    /**
     * The constraints for the next added component; starts at cell 0, 0.
     */
    public final GridBagConstraints gbc = new GridBagConstraints ();

    public GridPanel ()
    {
        super (new GridBagLayout ());
        // gridx and gridy start at 0 rather than the RELATIVE default, so the first component
        // lands in the top-left cell.
        gbc.gridx = 0;
        gbc.gridy = 0;
    }

    /**
     * Add the component with a copy of the current constraints.
     */
    public Component add (Component comp)
    {
        // GridBagLayout stores its own copy of the constraints, so callers can change gbc for the
        // next add without moving this component.
        add (comp, gbc);
        return comp;
    }
}
