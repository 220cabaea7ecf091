/*
 * Presents read-only, word-wrapped bold text in a borderless scroll pane that scrolls only
 * vertically and takes the look-and-feel's label background, so it reads like a multi-line label.
 * The text area sits as the viewport's view, and every text access goes through getTextArea.
 */
package com.belridex.ide.ui;

import com.belridex.ide.ui.swing.XScrollPane;
import com.belridex.ide.ui.swing.XTextArea;
import com.belridex.ide.util.FontFactory;

import javax.swing.BorderFactory;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;

public class TextLabel
    extends XScrollPane
{
    public TextLabel()
    {
        // Horizontal scrolling is turned off so line wrapping fits text to the width; a vertical
        // bar appears only when the rows overflow.
        super( new XTextArea(), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        configureTextArea(getTextArea());
        this.setBorder(BorderFactory.createEmptyBorder());

	}

    public TextLabel(String text)
    {
        this();
        setText(text);
    }
    
    public void updateUI()
    {
        super.updateUI();
        // Runs again on each look-and-feel change, so the pane and its viewport keep matching the
        // current label background.
        setBackground(UIManager.getColor("Label.background"));
        getViewport().setBackground(getBackground());
    }
    
    public TextLabel(String text, int rows, int cols)
    {
        this(text);
        // rows and columns set the text area's preferred size, which the scroll pane uses for its
        // own size.
        getTextArea().setRows(rows);
        getTextArea().setColumns(cols);
    }

    public TextLabel(int rows, int cols)
    {
        this();
        getTextArea().setRows(rows);
        getTextArea().setColumns(cols);
    }
        
    protected void configureTextArea(XTextArea area)
    {
        area.setEditable(false);
        area.setFont(FontFactory.inputLabelBold());
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        // Takes the pane's background as it stands during construction; later updateUI calls do
        // not change the area's background.
        area.setBackground(getBackground());
	}
	
	public void setText(String text)
	{
        getTextArea().setText(text);
        // Moving the caret to 0 keeps the view scrolled to the top of newly set text.
        getTextArea().setCaretPosition(0);
    }

    public String getText()
    {
        return getTextArea().getText();
    }

    public XTextArea getTextArea()
    {
        // The cast assumes the viewport's view is still the XTextArea given in the constructor.
        return (XTextArea)this.getViewport().getView();
	}
}
