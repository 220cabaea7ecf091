/*
 * Base lexer that routes reset through yyreset and leaves token production and matched text to
 * subclasses. By default it offers no completions and reports no item as replaceable. dumpTokens
 * drains getNextToken until it returns null, printing each token.
 */
package com.belridex.ide.util.syntax;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.util.Set;

public abstract class AbstractLexer
    implements SyntaxLexer
{
    public void reset (Reader r)
        throws IOException
    {
        yyreset (r);
    }

    public abstract void yyreset (Reader r)
        throws IOException;

    public abstract SyntaxToken getNextToken ()
        throws IOException;

    public abstract String yytext ();

    protected void dumpTokens (PrintStream outs)
        throws IOException
    {
        SyntaxToken tok = getNextToken ();
        while (tok != null)
        {
            outs.println (tok);
            tok = getNextToken ();
        }
    }

    /**
     * Reports by printing a stack trace, then returns so lexing can continue.
     */
    protected void error (String err)
    {
        new Exception (err).printStackTrace ();
    }


	public Set complete(SyntaxToken tok) {
		return null;
	}

	public boolean isReplaceable(SyntaxToken tok, String item) {
		return false;
	}
}
