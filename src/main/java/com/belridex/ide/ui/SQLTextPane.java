/*
 * Shows SQL text read-only, highlighted by a syntax document that uses the SQL lexer. main
 * displays its first argument in an 800x600 scroll pane inside a message dialog.
 */
package com.belridex.ide.ui;

import com.belridex.ide.ui.swing.XScrollPane;
import com.belridex.ide.ui.swing.XTextPane;
import com.belridex.ide.util.Dialogs;
import com.belridex.ide.util.syntax.SyntaxDocument;
import com.belridex.ide.util.syntax.sql.SQLLexer;

import java.awt.Dimension;

public class SQLTextPane
    extends XTextPane
{
    public SQLTextPane(String sql)
    {
        this();
        setText(sql);
    }
    
    public SQLTextPane()
    {
        super(new SyntaxDocument(new SQLLexer()));
        setEditable(false);
    }
    
    public static void main(String[] args)
    {
        // main needs at least one argument; with none, reading args[0] throws
        // ArrayIndexOutOfBoundsException.
        XScrollPane pane = new XScrollPane(new SQLTextPane(args[0]));
        pane.setPreferredSize(new Dimension(800, 600));
        
        Dialogs.showMessageDialog(null, pane);
    }
}
