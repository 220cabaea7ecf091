package com.belridex.ide.ui;

import com.belridex.ide.ui.swing.XSplitPane;

import javax.swing.BorderFactory;
import javax.swing.plaf.SplitPaneUI;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * SplitPane w/ no borders.
 */
public class PlainSplitPane
    extends XSplitPane
{
    /**
     * Same orientation rules as JSplitPane.
     */
    public PlainSplitPane (int orientation)
    {
        // false turns continuous layout off, so the halves are laid out only when the divider drag
        // ends.
        super(orientation, false);
        setBorder(BorderFactory.createEmptyBorder());
        setOneTouchExpandable(false);
    }

    /**
     * We override this method to make sure the dividing line between the two
     * halves of the split pane is also left without borders.
     */
    public void updateUI()
    {
        // The look and feel rebuilds the divider with its own border on each updateUI, so the
        // empty border is set again after it.
        super.updateUI();
        SplitPaneUI ui = getUI();
        // Only BasicSplitPaneUI exposes the divider; other UIs keep their divider border.
        if (ui instanceof BasicSplitPaneUI)
            ((BasicSplitPaneUI)ui).getDivider().setBorder
                (BorderFactory.createEmptyBorder());
    }
}
