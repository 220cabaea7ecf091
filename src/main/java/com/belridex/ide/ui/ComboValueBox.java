package com.belridex.ide.ui;

import com.belridex.ide.ui.swing.XComboBox;
import com.belridex.ide.util.SLabel;

/**
 * A convenience component for maintaining a combo box that describes a set of values.
 * The central purpose of this class is to facilitate the maintenance of code/label
 * pairings in the {@link JComboBox}, so that the developer displays the label while
 * retaining a code. The code/label pairings are used as {@link Object} arrays,
 * instead of {@link Object}, so that the implied relationship is apparent. Example:
 *
 * <pre>
 *  final static Object[][] COLORS = {
 *  	{ "R", "Red" },
 *  	{ "G", "Green" },
 *  	{ "B", "Blue" }
 *  };
 *
 *  // initialize a combo box with these color values, choosing
 *  // Red when the box is first presented
 *  ComboValueBox box = new ComboValueBox (COLORS, "R");
 *  ...
 *  String code = (String)box.getCode (); // get "R"
 *  String label = (String)box.getLabel (); // get "Red"
 * </pre>
 *
 * <b>NOTE:</b> The selection of a value whose code and label are the same is a bit tricky,
 * simply because both the <tt>setSelectedCode</tt> and <tt>setSelectedLabel</tt> methods
 * will make the selection. Caution must be taken when using this class with values whose
 * labels and codes are the same, and only selection by label is suggested for such lists.
 *
 * @see	XComboBox
 */
public class ComboValueBox extends XComboBox
{
	/**
	 * Construct the box with code/label pairs and an initially-selected code.
	 */
	public ComboValueBox (Object[][] values, Object code)
	{
		// Each row is read as {code, label}; a row shorter than two elements throws, and a null
		// code or label is rejected by Combo.
		Combo[] combos = new Combo [values.length];
		for (int i = 0; i < values.length; i++)
			combos[i] = new Combo (values[i][0], values[i][1]);
		init (combos, code);
	}

	/**
	 * Construct the box with labels as codes and their descriptions as displayed
	 * labels, and an initially-selected code.
	 */
	public ComboValueBox (SLabel[] values, Object label)
	{
		// Each label becomes the code and its description the displayed text, so selection by code
		// matches the SLabel's label.
		Combo[] combos = new Combo [values.length];
		for (int i = 0; i < values.length; i++)
			combos[i] = new Combo (values[i].getLabel (), values[i].getDesc ());
		init (combos, label);
	}

	/**
	 * The second argument is matched against codes, not labels, despite its name.
	 */
	private void init (Combo[] values, Object label)
	{
		// An empty list is refused because getCode and getLabel cast the selected item and would
		// fail with nothing selected.
		if (values.length == 0)
			throw new IllegalStateException ("no values");
		for (int i = 0; i < values.length; i++)
			addItem (values[i]);

		// With a null initial code the combo keeps its own default selection.
		if (label != null)
			setSelectedCode (label);
	}

	/**
	 * Select the item with the given label.
	 */
	public void setSelectedLabel (Object label)
	{
		boolean found = false;
		for (int i = 0; i < getItemCount () && !found; i++)
		{
			Combo c = (Combo)getItemAt (i);
			// The first matching row wins; an unknown label leaves the current selection
			// unchanged.
			if (c.label.equals (label))
			{
				setSelectedItem (c);
				found = true;
			}
		}
	}

	/**
	 * Set the selected code.
	 */
	public void setSelectedCode (Object code)
	{
		boolean found = false;
		for (int i = 0; i < getItemCount () && !found; i++)
		{
			Combo c = (Combo)getItemAt (i);
			// Only the first row with an equal code is selected, so duplicate codes make later
			// rows unreachable by code.
			if (c.code.equals (code))
			{
				setSelectedItem (c);
				found = true;
			}
		}
	}

	/**
	 * Get the selected code.
	 */
	public Object getCode ()
	{
		return ((Combo)getSelectedItem ()).code;
	}

	/**
	 * Get the selected label.
	 */
	public Object getLabel ()
	{
		return ((Combo)getSelectedItem ()).label;
	}

	/**
	 * Single combo row.
	 */
	private class Combo
	{
		Object code;
		Object label;

		Combo (Object code, Object label)
		{
			if (code == null || label == null)
				throw new IllegalArgumentException ("code/label == null");
			this.code = code;
			this.label = label;
		}

		/**
		 * Equality is by code only, and a Combo also equals a bare code, so setSelectedItem can
		 * match on code alone.
		 */
		public boolean equals (Object other)
		{
			if (other instanceof Combo)
				return code.equals (((Combo)other).code);
			return code.equals (other);
		}

		/**
		 * The combo renders each row by its label.
		 */
		public String toString ()
		{
			return label.toString ();
		}
	}
}
