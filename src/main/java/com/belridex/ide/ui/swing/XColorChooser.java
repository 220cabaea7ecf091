/*
 * Color chooser whose three constructors pass no argument, a starting color or a selection model
 * straight to AliasComponents.ColorChooser.
 */
package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

import java.awt.Color;

import javax.swing.colorchooser.ColorSelectionModel;

public class XColorChooser extends AliasComponents.ColorChooser
{
    public XColorChooser ()
    {
	super ();
    }

    public XColorChooser (Color color)
    {
	super (color);
    }

    public XColorChooser (ColorSelectionModel model)
    {
	super (model);
    }
}
