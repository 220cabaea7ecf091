/*
 * Pairs a text field with a "..." button that runs an action the subclass supplies, placed side by
 * side in a panel. Disabling the panel fires an "enabled" change that disables the field, whose
 * own listener then disables the button, so all three stay in step.
 */
package com.belridex.ide.ui;

import com.belridex.ide.ui.swing.XButton;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XTextField;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * Text field similar to a JFileChooser textfield. 
 **/
public abstract class ChooserTextField
    extends XTextField
{

    
    public ChooserTextField(String initialValue, int col)
    {
	super(initialValue, col);
    }
    

    public abstract Action getSelectAction();

    public static class SelectPanel
	extends XPanel
    {

	final ChooserTextField textField;

	public SelectPanel(ChooserTextField textField)
	{
	    super(new BorderLayout());
	    this.textField = textField;
	    add(textField, BorderLayout.CENTER);
	    // BorderLayout gives the east button its preferred width and lets the field in the centre
	    // take the remaining space.
	    add(textField.getSelectButton(), BorderLayout.EAST);
	    addPropertyChangeListener(new SelectPanelEnabledListener(this));    
	}

	public ChooserTextField getTextField()
	{
	    return textField;
	}

    }


    /**
     * Each call builds a new button and registers one more enabled listener on this field, tying
     * that button's enabled state to the field's.
     */
    public JButton getSelectButton()
    {
	final XButton button = 
	    new XButton(getSelectAction());
    
	button.setPreferredSize(new Dimension(30,15));
	button.setText("...");
	    
	addPropertyChangeListener(new PropertyChangeListener()
	    {
		public void propertyChange(PropertyChangeEvent e)
		{
		    if ("enabled".equals(e.getPropertyName()))
		    {
			button.setEnabled(isEnabled());
		    }
		}
	    });

	return button;
    
    }


    public SelectPanel getSelectPanel()
    {
        return new SelectPanel(this);
    }
}
