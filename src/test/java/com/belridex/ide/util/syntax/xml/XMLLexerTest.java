package com.belridex.ide.util.syntax.xml;

import com.belridex.ide.util.syntax.SyntaxToken;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class XMLLexerTest
{
    private static List lex (String text)
        throws Exception
    {
        XMLLexer lexer = new XMLLexer ();
        lexer.reset (new StringReader (text));
        List tokens = new ArrayList ();
        for (SyntaxToken t; (t = lexer.getNextToken ()) != null;)
            if (t.getType () != XMLConstants.WHITESPACE)
                tokens.add (t.getSyntaxTag () + ":" + t.getText ());
        return tokens;
    }

    @Test
    public void testTokens ()
        throws Exception
    {
        // Prolog, DOCTYPE with its bracketed subset, and comment each lex as one comment token;
        // "=" is tagged identifier and the entity reference stays inside the text.
        assertEquals ("[comment:<?xml version=\"1.0\"?>, "
            + "comment:<!DOCTYPE jdo [<!ENTITY a \"b\">]>, comment:<!-- c -->, "
            + "reservedWord:<jdo, identifier:name, identifier:=, "
            + "literal:'x', reservedWord:>, text:a &amp; b, "
            + "reservedWord:<br, reservedWord:/>, reservedWord:</jdo, "
            + "reservedWord:>]",
            lex ("<?xml version=\"1.0\"?>\n<!DOCTYPE jdo [<!ENTITY a \"b\">]>"
            + "<!-- c --><jdo name='x'>a &amp; b<br/></jdo >").toString ());
    }

    @Test
    public void testErrors ()
        throws Exception
    {
        // An unclosed attribute value becomes one error token running to the end of input.
        assertEquals ("[reservedWord:<a, identifier:b, identifier:=, "
            + "error:\"open]", lex ("<a b=\"open").toString ());
        // An unclosed comment is one error token as well.
        assertEquals ("[error:<!-- open]", lex ("<!-- open").toString ());
    }
}
