/*
 * Stacks an etched, optionally coloured label over a body component in a two-row GridBagLayout:
 * the label row only stretches sideways while the body row takes all extra width and height. The
 * body row's constraints are kept so setBody can put a replacement in the same cell.
 */
package com.belridex.ide.ui;

import com.belridex.ide.ui.swing.XLabel;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.util.SLabel;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * <p>A labeled container for an arbitrary component.</p>
 */
 
public class LabelPanel
	extends XPanel
{
	private Component	_body;
	private JLabel		_label;
	private GridBagConstraints _bodyConstraints;

	public LabelPanel (Icon label, String name, Color bgColor, Component body)
	{
		this (label, name, null, bgColor, body);
	}

	public LabelPanel (Icon label, SLabel sl, Color bgColor, Component body)
	{
		this (label, sl.getLabel (), sl.getDesc (), bgColor, body);
	}

	public LabelPanel (Icon icon, String name, String desc, Color bgColor,
		Component body)
	{
		super (new GridBagLayout ());

		GridBagConstraints gbc = new GridBagConstraints ();
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;

		_label = new XLabel (name, icon, XLabel.LEFT);
		// The tooltip is set only when a description exists and differs from the name; name must
		// not be null when desc is given.
		if (desc != null && !name.equals (desc))
			_label.setToolTipText (desc);
		_label.setBorder (BorderFactory.createCompoundBorder
			(BorderFactory.createEtchedBorder (),
			BorderFactory.createEmptyBorder (2, 2, 2, 2)));
		_label.setOpaque (true);
		if (bgColor != null)
			_label.setBackground (bgColor);
		add (_label,gbc);

		_body = body;
		gbc.gridy++;
		gbc.weighty = 1.0; 
		gbc.fill = GridBagConstraints.BOTH;
		// The same constraints object now describes row 1, so it is copied to let setBody add
		// later components with exactly these settings.
		_bodyConstraints = (GridBagConstraints) gbc.clone ();
		add (body, gbc);
	}

	/**
	 * Get the component in the body.
	 */
	public Component getBody ()
	{
		return _body;
	}

	/**
	 * Set the body component.
	 */
	public void setBody (Component body)
	{
		remove (_body);
		_body = body;
		add (body, _bodyConstraints);
		// Revalidation lets the layout size the new component; repaint clears what the old one
		// drew.
		revalidate ();
		repaint ();
	}
    
    /**
     * Sets the visibility of both the label and the body to the given value.
     */
    public void setTransparent(boolean arg) {
        // True shows both the label and the body, false hides both.
        _label.setVisible(arg);
        _body.setVisible(arg);
    }
}
