package com.belridex.ide.util.syntax.xml;

import com.belridex.ide.util.syntax.LexerInput;
import com.belridex.ide.util.syntax.SyntaxToken;

import java.io.IOException;
import java.io.Reader;

/**
 * Lexer for XML: declarations, doctypes, comments, start and end tags
 * with their attributes, text and whitespace. The brackets of a tag take
 * the tag's token type.
 */
public class XMLLexer
    extends AbstractXMLLexer
{
    private final LexerInput _in = new LexerInput ();
    /**
     * NODE_NAME inside a start tag, NODE_CLOSE inside an end tag, else 0.
     */
    private int _tag = 0;

    public void yyreset (Reader r)
        throws IOException
    {
        _in.reset (r);
        _tag = 0;
        previousToken = null;
    }

    public SyntaxToken getNextToken ()
        throws IOException
    {
        if (_in.atEnd ())
            return null;
        _in.begin ();
        // Set by the start and end tag branches. Attributes and the closing bracket are only
        // recognised in this mode.
        if (_tag != 0)
            return inTag ();
        // The longer openers are tested before "<!", which would otherwise read comments and CDATA
        // as doctypes. "<?" and "</" come before plain '<' for the same reason.
        if (_in.lookingAt ("<!--"))
            return token (_in.advancePast ("-->") ? COMMENT : ERROR);
        if (_in.lookingAt ("<![CDATA["))
            return token (_in.advancePast ("]]>") ? NODE_VALUE : ERROR);
        if (_in.lookingAt ("<?"))
            return token (_in.advancePast ("?>") ? XML_DECLARATION : ERROR);
        if (_in.lookingAt ("<!"))
            return doctype ();
        if (_in.lookingAt ("</"))
        {
            _in.advance (2);
            name ();
            // The assignment both enters tag mode and types "</name" as NODE_CLOSE.
            return token (_tag = NODE_CLOSE);
        }
        if (_in.peek (0) == '<')
        {
            _in.advance (1);
            name ();
            return token (_tag = NODE_NAME);
        }
        // Whitespace is a token of its own only when it runs to a tag or to the end. Otherwise it
        // joins the text after it, so "  a<" gives one NODE_VALUE.
        if (_in.skipWhitespace () && (_in.atEnd () || _in.peek (0) == '<'))
            return token (WHITESPACE);
        while (!_in.atEnd () && _in.peek (0) != '<')
            _in.advance (1);
        return token (NODE_VALUE);
    }

    /**
     * The next token inside a tag.
     */
    private SyntaxToken inTag ()
    {
        if (_in.skipWhitespace ())
            return token (WHITESPACE);
        char c = _in.peek (0);
        // Both ">" and "/>" close either kind of tag. The bracket takes the tag's type, and then
        // tag mode ends.
        if (c == '>' || _in.lookingAt ("/>"))
        {
            _in.advance ((c == '>') ? 1 : 2);
            int type = _tag;
            _tag = 0;
            return token (type);
        }
        if (c == '"' || c == '\'')
        {
            _in.advance (1);
            return token (_in.advancePast (String.valueOf (c))
                ? ATTRIBUTE_VALUE : ERROR);
        }
        // '=' is typed ATTRIBUTE_NAME on its own. When c is '=', name is not called.
        if (c == '=' || name ())
        {
            if (c == '=')
                _in.advance (1);
            return token (ATTRIBUTE_NAME);
        }
        // Consumes one character so that a stray one cannot stall the lexer.
        _in.advance (1);
        return token (ERROR);
    }

    /**
     * A doctype or other declaration, with any internal subset.
     */
    private SyntaxToken doctype ()
    {
        // Brackets are counted so that a '>' inside the internal subset does not end the token.
        // <!DOCTYPE a [<!ENTITY b "c">]> is one token.
        int depth = 0;
        while (!_in.atEnd ())
        {
            char c = _in.peek (0);
            _in.advance (1);
            if (c == '[')
                depth++;
            else if (c == ']')
                depth--;
            else if (c == '>' && depth <= 0)
                return token (DOCTYPE);
        }
        return token (ERROR);
    }

    /**
     * Advances over a name; returns whether there was one.
     */
    private boolean name ()
    {
        int n = 0;
        for (char c; !_in.atEnd (); n++, _in.advance (1))
        {
            c = _in.peek (0);
            // Digits, '-' and '.' are accepted even as the first character.
            if (!Character.isLetterOrDigit (c) && c != '_' && c != ':'
                && c != '-' && c != '.')
                break;
        }
        return n > 0;
    }

    public String yytext ()
    {
        return _in.text ();
    }

    public char[] getBuffer ()
    {
        return _in.getBuffer ();
    }

    public int getLineIndex ()
    {
        return _in.getLine ();
    }

    public int getCharIndex ()
    {
        return _in.getStart ();
    }

    public int getColumnIndex ()
    {
        return _in.getColumn ();
    }
}
