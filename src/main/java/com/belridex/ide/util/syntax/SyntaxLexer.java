package com.belridex.ide.util.syntax;

import java.io.IOException;
import java.io.Reader;
import java.util.Set;

/**
   Defines the interface for a lexer returning syntax tokens.

   @see SyntaxToken
   @see SyntaxHighlighter
   @see SyntaxCompletor
*/
public interface SyntaxLexer
{
    /**
     * Must restart lexing from the start of the given reader; callers lex a fresh copy of the text
     * on every pass.
     */
    public void reset(Reader r)
        throws IOException;
    


    /**
     *  The next token; returns null when exhausted tokens.
     */
    public SyntaxToken getNextToken ()
        throws IOException;

	/**
	 * May return null or an empty set, and the caller then offers nothing; the token may be null
	 * when there is no text before the caret.
	 */
	public Set complete(SyntaxToken tok);
	/**
	 * True means the item replaces the token's text; false means it is inserted after the token.
	 */
	public boolean isReplaceable(SyntaxToken tok, String item);

}
