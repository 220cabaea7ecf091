package com.belridex.ide.util.syntax;

import java.io.IOException;
import java.io.Reader;

/**
 * The text a hand-written lexer scans: the whole input, the current
 * position and the start, line and column of the current token.
 */
public class LexerInput
{
    /**
     * Starts empty, so atEnd() is true before the first reset.
     */
    private char[] _buf = new char[0];
    private int _pos = 0;
    private int _line = 0;
    private int _lineStart = 0;
    private int _start = 0;
    private int _startLine = 0;
    private int _startColumn = 0;

    /**
     * Reads all of the given text and goes back to its start.
     */
    public void reset (Reader r)
        throws IOException
    {
        StringBuffer buf = new StringBuffer ();
        // Reads in chunks of 4096 characters to the end; the reader is not closed here.
        char[] chars = new char[4096];
        for (int n; (n = r.read (chars)) != -1;)
            buf.append (chars, 0, n);
        _buf = buf.toString ().toCharArray ();
        // Lines and columns count from zero.
        _pos = _line = _lineStart = 0;
        begin ();
    }

    public boolean atEnd ()
    {
        return _pos >= _buf.length;
    }

    /**
     * The character the given distance past the position, or 0 past the
     * end.
     */
    public char peek (int ahead)
    {
        int i = _pos + ahead;
        // Returns 0 past the end. Callers should test atEnd(), because 0 can also appear in the
        // text.
        return (i < _buf.length) ? _buf[i] : 0;
    }

    /**
     * Whether the text at the position starts with the given string.
     */
    public boolean lookingAt (String s)
    {
        for (int i = 0; i < s.length (); i++)
            if (peek (i) != s.charAt (i))
                return false;
        return true;
    }

    /**
     * Moves the position on by up to n characters, counting lines.
     */
    public void advance (int n)
    {
        // Stops at the end of the buffer, so n may be more than what remains.
        for (; n > 0 && _pos < _buf.length; n--)
            if (_buf[_pos++] == '\n')
            {
                _line++;
                // The line starts just after its newline; columns are measured from here.
                _lineStart = _pos;
            }
    }

    /**
     * Advances to just past the given string, or to the end; returns
     * whether the string was found.
     */
    public boolean advancePast (String s)
    {
        // When the string is not found, the position ends at the end of the text.
        while (!atEnd ())
        {
            if (lookingAt (s))
            {
                advance (s.length ());
                return true;
            }
            advance (1);
        }
        return false;
    }

    /**
     * Advances over whitespace; returns whether there was any.
     */
    public boolean skipWhitespace ()
    {
        int pos = _pos;
        while (!atEnd () && Character.isWhitespace (peek (0)))
            advance (1);
        return _pos > pos;
    }

    /**
     * Starts a new token at the position.
     */
    public void begin ()
    {
        _start = _pos;
        _startLine = _line;
        _startColumn = _pos - _lineStart;
    }

    /**
     * The text of the current token.
     */
    public String text ()
    {
        // The text from the last begin() up to the current position.
        return new String (_buf, _start, _pos - _start);
    }

    public int getStart ()
    {
        return _start;
    }

    public int getLine ()
    {
        return _startLine;
    }

    public int getColumn ()
    {
        return _startColumn;
    }

    public char[] getBuffer ()
    {
        // The array itself, so changes to it show through.
        return _buf;
    }
}
