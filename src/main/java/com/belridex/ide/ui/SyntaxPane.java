/*
 * Shows read-only text in a 12-point monospaced font with syntax highlighting from a pluggable
 * lexer, and sets tab stops sized to that font.
 */
package com.belridex.ide.ui;

import com.belridex.ide.ui.swing.XTextPane;
import com.belridex.ide.util.syntax.SyntaxDocument;
import com.belridex.ide.util.syntax.SyntaxLexer;

import java.awt.Font;

import javax.swing.JTextPane;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;

public class SyntaxPane
    extends XTextPane
{
    public SyntaxPane(SyntaxLexer lexer)
    {
        // The chained constructor sets the font first, so setLexer computes tab stops from the
        // 12-point size.
        this();
        setLexer(lexer);
    }
    
    public SyntaxPane()
    {
        setEditable(false);
        setFont(new Font("Monospaced", Font.PLAIN, 12));
    }
    
    public void setLexer(SyntaxLexer lexer)
    {
        // Replacing the document discards the earlier tab settings, so the tab stops are
        // configured again right after.
        setDocument(new SyntaxDocument(lexer));
        configureTabStops(this, 4);
    }
    
    public static void configureTabStops(JTextPane text, int tabstop)
    {
        // Each stop lies at tabstop*(size+size/tabstop)*(i+1)/2 in integer maths; for a size of 12
        // and a tabstop of 4 that is 4*15*(i+1)/2, giving stops at 30, 60, 90 and so on for 256
        // stops.
        int fontSize = text.getFont().getSize();
        TabStop[] ts = new TabStop[256];
        for (int i = 0; i < ts.length; i++)
            ts[i] = new TabStop(tabstop * (fontSize + fontSize / tabstop)
                * (i + 1) / 2);
        Style style = text.getLogicalStyle();
        StyleConstants.setTabSet(style, new TabSet(ts));
    }
}
