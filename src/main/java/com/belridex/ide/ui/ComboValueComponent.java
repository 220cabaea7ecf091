package com.belridex.ide.ui;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.ui.swing.XLabel;
import com.belridex.ide.ui.swing.XOptionPane;
import com.belridex.ide.ui.swing.XTextArea;
import com.belridex.ide.util.FontFactory;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import serp.util.Localizer;

/**
 * A combo box that selects a value by code, gives a short description
 * by label, and has an extended description.
 */
public abstract class ComboValueComponent implements ItemListener
{
	private static final Localizer _loc = Localizer.forPackage (ComboValueComponent.class);

	private GridPanel _panel;
	private ComboValueBox _box;
	private JTextArea _desc;
	private String _default;

	public ComboValueComponent ()
	{
		this (null);
	}

	public ComboValueComponent (String defCode)
	{
		_default = defCode;
	}

	public JComponent getComponent ()
	{
		// The panel is built lazily on first request, and only once.
		if (_panel == null)
			init();
		return _panel;
	}

	public String getCodeValue ()
	{
		// The box exists only after getComponent has built the panel.
		if (_panel == null)
			throw new IllegalStateException ("<init>");
		return (String)_box.getCode ();
	}

	/**
	 * Initialize the panel containing the description box and combo, and
	 * set the text of the description box for the selected code.
	 */
	private void init ()
	{
		_panel = new GridPanel ();

		// The panel's shared constraints are mutated before each add, so the order of assignments
		// and adds sets each child's cell.
		GridBagConstraints gbc = _panel.gbc;
		gbc.insets = new Insets (10, 5, 10, 5);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.ipady = 10;

		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.weighty = 0.0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;

		_panel.add (new XLabel (getLabel ()));

		gbc.gridx = 2;

		// A null default leaves the combo's first row selected.
		_box = new ComboValueBox (getValues (), _default);
		_box.addItemListener (this);
		_panel.add (_box);

		// The description spans three columns on the second row and takes all spare space.
		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.gridwidth = 3;
		gbc.fill = GridBagConstraints.BOTH;

		_desc = new XTextArea (5, 30);
		_desc.setBorder (BorderFactory.createTitledBorder (IdeConstants.DESC));
		_desc.setEditable (false);
		_desc.setFont (FontFactory.inputLabelBold ());
		_desc.setLineWrap (true);
		_desc.setWrapStyleWord (true);
		// Matching the panel background makes the read-only text look like a label rather than an
		// input.
		_desc.setBackground (_panel.getBackground ());
		_panel.add (_desc); 

		// Fills the description for the initial selection, since no item event fires for it.
		checkCombo ();
	}

	/**
	 * Update description text.
	 */
	private void checkCombo()
	{
		// Codes are cast to String, so getValues must supply String codes.
		String code = (String)_box.getCode ();
		_desc.setText(getDescription (code));
		// Scrolls back to the top so a long description starts at its first line.
		_desc.setCaretPosition (0);
	}

	/**
	 * Get the label for the component.
	 */
	protected abstract String getLabel ();

	/**
	 * Get the description of a code.
	 */
	protected abstract String getDescription (String code);

	/**
	 * Get the combo box codes/labels pairs.
	 */
	protected abstract Object[][] getValues ();

	/**
	 * Both the deselect and select events trigger an update; the second one leaves the new
	 * description.
	 */
	public void itemStateChanged(ItemEvent ie)
	{
		checkCombo();
	}

	// //////////////////////////////////////////////////////////////////////
	// Utilities for performing simple action-code forms.
	// //////////////////////////////////////////////////////////////////////

	/**
	 * Open a dialog using this component, and return a value.
	 */
	public static String selectByDialog (Component parent, String title, String label,
		String def, String[][] values, Localizer loc, String pre, String post)
	{
		return selectByDialog (parent, title, label, def, values,
			new LocalizerDescriptor (loc, pre, post));
	}

	/**
	 * Open a dialog using this component, and return a value.
	 */
	public static String selectByDialog (Component parent, String title, final String label,
		String def, final String[][] values, final Descriptor desc)
	{
		final ComboValueComponent sel = new ComboValueComponent (def)
		{
			public String getLabel ()
			{
				return label;
			}

			public Object[][] getValues ()
			{
				return values;
			}

			public String getDescription (String code)
			{
				return desc.getDescription (code);
			}
		};

		// The component is built here, before the dialog shows, so getCodeValue is valid
		// afterwards.
		JOptionPane pane = new XOptionPane (sel.getComponent (), JOptionPane.PLAIN_MESSAGE,
			JOptionPane.OK_CANCEL_OPTION);
		pane.createDialog (parent, title).show ();
		Object val = pane.getValue ();
		// A closed window gives a null or non-option value; only OK returns the code, so any
		// other way of closing the dialog returns null.
		if (new Integer (JOptionPane.OK_OPTION).equals (val))
			return sel.getCodeValue ();
		return null;
	}

	/**
	 * Descriptor from a localizer using a prefix/postfix.
	 */
	public static class LocalizerDescriptor implements Descriptor
	{
		private Localizer _loc;
		private String _pre;
		private String _post;

		public LocalizerDescriptor (Localizer loc, String pre, String post)
		{
			_loc = loc;
			_pre = pre;
			_post = post;
		}
				
		public String getDescription (String code)
		{
			// The lookup key is prefix, code and suffix joined; with pre "mode-", code "A" and
			// post "-desc" the key is "mode-A-desc".
			return _loc.get (_pre + code + _post);
		}
	}

	/**
	 * Description interface.
	 */
	public interface Descriptor
	{
		public String getDescription (String code);
	}
}
