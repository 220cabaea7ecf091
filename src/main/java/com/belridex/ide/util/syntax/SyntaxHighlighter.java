/*
 * Colorer bound to one styled document that, once registered as its DocumentListener, requests a
 * deferred recolor on each insertion or removal. Attribute changes are ignored, which also keeps
 * the colorer's own attribute edits from retriggering it.
 */
package com.belridex.ide.util.syntax;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.StyledDocument;

public class SyntaxHighlighter
    extends SyntaxColorer
    implements DocumentListener
{
    private final StyledDocument doc;

    public SyntaxHighlighter(StyledDocument doc, SyntaxLexer lexer) {
        super(lexer);
        setUpdateImmediately(false);
        this.doc = doc;
    }

    public StyledDocument getDocument() {
        return doc;
    }

	public void changedUpdate(DocumentEvent event) {}
		
    public void insertUpdate(DocumentEvent event)
        {	  
        // Events from any other document are ignored.
        if (event.getDocument() == doc)
        {
			getColorer().color(event.getOffset(), event.getLength());
        }
		}
		
    public void removeUpdate(DocumentEvent event)
        {	  
        if (event.getDocument() == doc)
        {
			getColorer().color(event.getOffset(), -1 * event.getLength());
        }
		}
}
