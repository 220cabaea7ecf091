package com.belridex.ide.util.syntax.java;

import com.belridex.ide.util.syntax.SyntaxToken;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class JavaLexerTest
{
    /**
     * Lexes the text into "tag:text" strings, leaving out whitespace.
     */
    static List lex (JavaLexer lexer, String text)
        throws Exception
    {
        // Resetting lets one lexer be reused for a new text; getNextToken returns null at the end
        // of input.
        lexer.reset (new StringReader (text));
        List tokens = new ArrayList ();
        for (SyntaxToken t; (t = lexer.getNextToken ()) != null;)
            if (t.getType () != JavaConstants.WHITESPACE)
                tokens.add (t.getSyntaxTag () + ":" + t.getText ());
        return tokens;
    }

    @Test
    public void testTokens ()
        throws Exception
    {
        JavaLexer lexer = new JavaLexer ();
        // The escaped quote stays inside the string literal, ">>>=" is one operator, and "null"
        // counts as a literal.
        assertEquals ("[reservedWord:int, identifier:x, operator:=, "
            + "literal:0x1F, separator:;, comment:// c, "
            + "literal:\"a\\\"b\", operator:>>>=, literal:1.5e3f, "
            + "identifier:a, separator:[, literal:0, separator:], "
            + "separator:., identifier:length, literal:null]",
            lex (lexer, "int x = 0x1F; // c\n\"a\\\"b\" >>>= 1.5e3f "
            + "a[0].length null").toString ());
    }

    @Test
    public void testOffsetsAndErrors ()
        throws Exception
    {
        JavaLexer lexer = new JavaLexer ();
        // "a" spans 0 to 1 and the newline and space follow, so the comment starts at offset 3.
        lexer.reset (new StringReader ("a\n /* x */ \"open\n#"));
        SyntaxToken t = lexer.getNextToken ();
        assertEquals (0, t.getCharStart ());
        assertEquals (1, t.getCharEnd ());
        // Skips the whitespace between "a" and the comment.
        lexer.getNextToken ();
        t = lexer.getNextToken ();
        assertEquals (JavaConstants.COMMENT, t.getType ());
        assertEquals (3, t.getCharStart ());
        assertEquals (1, lexer.getLineIndex ());
        assertEquals (1, lexer.getColumnIndex ());
        // Skips the space after the comment; the string then runs to the line end without a
        // closing quote.
        lexer.getNextToken ();
        assertEquals (JavaConstants.ERROR_UNTERMINATED_STRING,
            lexer.getNextToken ().getType ());
        // Skips the newline before "#".
        lexer.getNextToken ();
        t = lexer.getNextToken ();
        assertEquals (JavaConstants.ERROR_ILLEGAL_CHARACTER, t.getType ());
        assertEquals ("error", t.getSyntaxTag ());
        // Null marks the end of input, after the error token.
        assertNull (lexer.getNextToken ());
    }
}
