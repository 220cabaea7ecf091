/*
 * Copies a select panel's enabled state onto its text field whenever the panel reports an
 * "enabled" property change; other property changes are ignored.
 */
package com.belridex.ide.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class SelectPanelEnabledListener
    implements PropertyChangeListener
{
    private final ChooserTextField.SelectPanel selectPanel;


    SelectPanelEnabledListener(final ChooserTextField.SelectPanel selectPanel)
    {
        this.selectPanel = selectPanel;
    }


    public void propertyChange(PropertyChangeEvent e)
    {
        if ("enabled".equals(e.getPropertyName()))
        {
            selectPanel.getTextField().setEnabled(selectPanel.isEnabled());
        }
    }


}
