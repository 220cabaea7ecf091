/*
 * Contract for lexer tokens: a syntax tag string that selects the style, the token text, its
 * character span and a lexer-specific type.
 */
package com.belridex.ide.util.syntax;

public interface SyntaxToken
{
	/**
	 * Each tag value is a key in SyntaxColorer's default style map, which has an entry for every
	 * one of them.
	 */
	public final static String TAG_BODY = "body";
	public final static String TAG_REFERENCE = "reference";
	public final static String TAG_NAME = "name";
	public final static String TAG_RESERVEDWORD = "reservedWord";
	public final static String TAG_TAG = "tag";
	public final static String TAG_ENDTAG = "endtag";
	public final static String TAG_IDENTIFIER = "identifier";
	public final static String TAG_LITERAL = "literal";
	public final static String TAG_VALUE = "value";
	public final static String TAG_TEXT = "text";
	public final static String TAG_SEPARATOR = "separator";
	public final static String TAG_OPERATOR = "operator";
	public final static String TAG_COMMENT = "comment";
	public final static String TAG_PREPROCESSOR = "preprocessor";
	public final static String TAG_WHITESPACE = "whitespace";
	public final static String TAG_ERROR = "error";
	public final static String TAG_UNKNOWN = "unknown";

	public String getSyntaxTag();
												  
	public String getText();
	/**
	 * Offsets index the lexed text, with charEnd one past the last character.
	 */
	public int getCharStart();
	public int getCharEnd();
	
	public int getType();
}
