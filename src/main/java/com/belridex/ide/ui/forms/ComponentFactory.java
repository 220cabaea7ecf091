package com.belridex.ide.ui.forms;

import javax.swing.JComponent;
import javax.swing.JLabel;

public interface ComponentFactory
{
    public JLabel createLabel ( String text );

    public JLabel createTitle ( String text );

    /**
     * Create a separator component for a particular orientation.
     */
    public JComponent createSeparator ( String title, int orientation );
}
