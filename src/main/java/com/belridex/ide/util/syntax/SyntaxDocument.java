package com.belridex.ide.util.syntax;

import javax.swing.text.DefaultStyledDocument;

/**
 * A styled document that colors its text by the tokens of a lexer as
 * it changes.
 */
public class SyntaxDocument
    extends DefaultStyledDocument
{
    public SyntaxDocument (SyntaxLexer lexer)
    {
        // The highlighter listens to this document's own edits, so coloring follows every change.
        addDocumentListener (new SyntaxHighlighter (this, lexer));
    }
}
