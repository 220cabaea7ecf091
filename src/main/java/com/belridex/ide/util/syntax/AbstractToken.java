/*
 * Immutable token holding its type, text, line, character span and a state value passed in by the
 * lexer. Subclasses supply only the syntax tag, which toString prints alongside every field for
 * debugging.
 */
package com.belridex.ide.util.syntax;

public abstract class AbstractToken
	implements SyntaxToken
{
	private final int type;
	private final String text;
	private final int line;
	private final int charStart;
	/**
	 * One past the last character: SyntaxColorer and SyntaxCompletor both take charEnd minus
	 * charStart as the span length.
	 */
	private final int charEnd;
	/**
	 * This class only stores and prints this value.
	 */
	private final int nextState;

	public AbstractToken(final int type, final String text, final int line, final int charStart, final int charEnd, final int nextState)
	{
		this.type = type;
		this.text = text;
		this.line = line;
		this.charStart = charStart;
		this.charEnd = charEnd;
		this.nextState = nextState;
	}

	public int getType()
	{
		return type;
	}

	public String getText()
	{	return text;
	}

	public int getLine()
	{	return line;
	}

	public int getCharStart()
	{	return charStart;
	}

	public int getCharEnd()
	{	return charEnd;
	}

	public int getNextState()
	{	return nextState;
	}

	public abstract String getSyntaxTag();

	public String toString()
	{
		return super.toString() +
			"[" +
			"syntaxTag=" + getSyntaxTag() +
			",type=" + getType() +
			",text=" + getText() +
			",line=" + getLine() +
			",charStart=" + getCharStart() +
			",charEnd=" + getCharEnd() +
			",nextState=" + getNextState() +
			"]";
	}
}
