/*
 * Blanks a text component's text and swaps in a lighter background while it is disabled, then
 * restores both when it is enabled again. install registers the listener on the component;
 * propertyChange reacts only to that component's "enabled" changes, saving the text and background
 * into fields before clearing them.
 */
package com.belridex.ide.ui;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

/**
 * Listener that clears out text and color when a component is disabled.
 */
public class DisabledTextListener
	implements PropertyChangeListener
{
	private final JTextComponent _comp;
	private String _text = null;
	private Color _background = null;

	public static DisabledTextListener install (JTextComponent comp)
	{
		DisabledTextListener listener = new DisabledTextListener (comp);
		comp.addPropertyChangeListener (listener);
		return listener;
	}

	private DisabledTextListener (JTextComponent comp)
	{
		_comp = comp;
	}

	public void propertyChange (PropertyChangeEvent event)
	{
		if (event == null)
			return;
		if (!"enabled".equals (event.getPropertyName ()))
			return;
		if (event.getSource () != _comp)
			return;

		if (_comp.isEnabled ())
		{
			// if disabled before, restore values
			if (_text != null)
				_comp.setText (_text);
			if (_background != null)
				_comp.setBackground (_background);
		}
		else if (!_comp.isEnabled ())
		{
			// clear values
			_text = _comp.getText ();
			_background = _comp.getBackground ();
			_comp.setText ("");
			// If no background was saved, or the look and feel has no option-pane background, the
			// current background stays unchanged.
			if (_background != null)
			{
				Color background = UIManager.getColor ("OptionPane.background");
				if (background != null)
					_comp.setBackground (background.brighter ());
			}
		}
	}
}
