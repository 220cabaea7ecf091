package com.belridex.ide.util.syntax.java;

import com.belridex.ide.util.syntax.LexerInput;
import com.belridex.ide.util.syntax.SyntaxToken;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

/**
 * Lexer for Java source: keywords, identifiers, literals, operators,
 * separators, comments and whitespace.
 */
public class JavaLexer
    extends AbstractJavaLexer
{
    /**
     * Maps each keyword, and true, false and null, to its token type; filled once below.
     */
    private static final Map KEYWORDS = new HashMap ();
    /**
     * Operators, longest first so the longest match wins.
     */
    private static final Object[][] OPERATORS = {
        { ">>>=", new Integer (URSHIFTEQ) }, { ">>>", new Integer (URSHIFT) },
        { "<<=", new Integer (LSHIFTEQ) }, { ">>=", new Integer (RSHIFTEQ) },
        { "==", new Integer (EQEQ) }, { "<=", new Integer (LTEQ) },
        { ">=", new Integer (GTEQ) }, { "!=", new Integer (NOTEQ) },
        { "&&", new Integer (ANDAND) }, { "||", new Integer (OROR) },
        { "++", new Integer (PLUSPLUS) }, { "--", new Integer (MINUSMINUS) },
        { "+=", new Integer (PLUSEQ) }, { "-=", new Integer (MINUSEQ) },
        { "*=", new Integer (MULTEQ) }, { "/=", new Integer (DIVEQ) },
        { "&=", new Integer (ANDEQ) }, { "|=", new Integer (OREQ) },
        { "^=", new Integer (XOREQ) }, { "%=", new Integer (MODEQ) },
        { "<<", new Integer (LSHIFT) }, { ">>", new Integer (RSHIFT) },
        { "=", new Integer (EQ) }, { "<", new Integer (LT) },
        { ">", new Integer (GT) }, { "!", new Integer (NOT) },
        { "~", new Integer (COMP) }, { "?", new Integer (QUESTION) },
        { ":", new Integer (COLON) }, { "+", new Integer (PLUS) },
        { "-", new Integer (MINUS) }, { "*", new Integer (MULT) },
        { "/", new Integer (DIV) }, { "&", new Integer (AND) },
        { "|", new Integer (OR) }, { "^", new Integer (XOR) },
        { "%", new Integer (MOD) }, { "(", new Integer (LPAREN) },
        { ")", new Integer (RPAREN) }, { "{", new Integer (LBRACE) },
        { "}", new Integer (RBRACE) }, { "[", new Integer (LBRACK) },
        { "]", new Integer (RBRACK) }, { ";", new Integer (SEMICOLON) },
        { ",", new Integer (COMMA) }, { ".", new Integer (DOT) },
    };

    static
    {
        Object[] words = {
            "abstract", new Integer (ABSTRACT), "boolean", new Integer (BOOLEAN),
            "break", new Integer (BREAK), "byte", new Integer (BYTE),
            "case", new Integer (CASE), "catch", new Integer (CATCH),
            "char", new Integer (CHAR), "class", new Integer (CLASS),
            "const", new Integer (CONST), "continue", new Integer (CONTINUE),
            "default", new Integer (DEFAULT), "do", new Integer (DO),
            "double", new Integer (DOUBLE), "else", new Integer (ELSE),
            "extends", new Integer (EXTENDS), "final", new Integer (FINAL),
            "finally", new Integer (FINALLY), "float", new Integer (FLOAT),
            "for", new Integer (FOR), "goto", new Integer (GOTO),
            "if", new Integer (IF), "implements", new Integer (IMPLEMENTS),
            "import", new Integer (IMPORT), "instanceof", new Integer (INSTANCEOF),
            "int", new Integer (INT), "interface", new Integer (INTERFACE),
            "long", new Integer (LONG), "native", new Integer (NATIVE),
            "new", new Integer (NEW), "package", new Integer (PACKAGE),
            "private", new Integer (PRIVATE), "protected", new Integer (PROTECTED),
            "public", new Integer (PUBLIC), "return", new Integer (RETURN),
            "short", new Integer (SHORT), "static", new Integer (STATIC),
            "strictfp", new Integer (STRICTFP), "super", new Integer (SUPER),
            "switch", new Integer (SWITCH), "synchronized", new Integer (SYNCHRONIZED),
            "this", new Integer (THIS), "throw", new Integer (THROW),
            "throws", new Integer (THROWS), "transient", new Integer (TRANSIENT),
            "try", new Integer (TRY), "void", new Integer (VOID),
            "volatile", new Integer (VOLATILE), "while", new Integer (WHILE),
            "true", new Integer (BOOLEAN_LITERAL),
            "false", new Integer (BOOLEAN_LITERAL),
            "null", new Integer (NULL_LITERAL),
        };
        // Words and types alternate, so the loop steps by two.
        for (int i = 0; i < words.length; i += 2)
            KEYWORDS.put (words[i], words[i + 1]);
    }

    private final LexerInput _in = new LexerInput ();

    public void yyreset (Reader r)
        throws IOException
    {
        _in.reset (r);
        // Forgets the token of the previous input.
        previousToken = null;
    }

    public SyntaxToken getNextToken ()
        throws IOException
    {
        // Null marks the end of input.
        if (_in.atEnd ())
            return null;
        // Every branch below consumes at least one character, so each call makes progress.
        _in.begin ();
        char c = _in.peek (0);
        if (_in.skipWhitespace ())
            return token (WHITESPACE);
        // A line comment stops before its newline, which then starts the next whitespace token.
        if (_in.lookingAt ("//"))
        {
            while (!_in.atEnd () && _in.peek (0) != '\n')
                _in.advance (1);
            return token (COMMENT);
        }
        if (_in.lookingAt ("/*"))
        {
            _in.advance (2);
            // An unclosed comment runs to the end of input.
            _in.advancePast ("*/");
            return token (COMMENT);
        }
        if (Character.isJavaIdentifierStart (c))
        {
            // peek gives 0 at the end, and 0 counts as an identifier part, so the end check is
            // needed.
            while (Character.isJavaIdentifierPart (_in.peek (0))
                && !_in.atEnd ())
                _in.advance (1);
            Integer type = (Integer) KEYWORDS.get (_in.text ());
            return token ((type == null) ? IDENTIFIER : type.intValue ());
        }
        // ".5" is a number, while a dot not followed by a digit is the DOT operator.
        if (Character.isDigit (c)
            || (c == '.' && Character.isDigit (_in.peek (1))))
            return number ();
        if (c == '"')
            return quoted ('"', STRING_LITERAL, ERROR_UNTERMINATED_STRING);
        if (c == '\'')
            return quoted ('\'', CHARACTER_LITERAL,
                ERROR_UNTERMINATED_LITERAL);
        // The first match wins, so longer operators must come before their prefixes: ">>>=" before
        // ">>>" before ">>".
        for (int i = 0; i < OPERATORS.length; i++)
        {
            String op = (String) OPERATORS[i][0];
            if (_in.lookingAt (op))
            {
                _in.advance (op.length ());
                return token (((Integer) OPERATORS[i][1]).intValue ());
            }
        }
        // Any other character becomes a one-character error token, so scanning goes on.
        _in.advance (1);
        return token (ERROR_ILLEGAL_CHARACTER);
    }

    /**
     * A decimal, hex or octal integer or a floating point literal.
     */
    private SyntaxToken number ()
    {
        // Octal literals are scanned as plain decimal digits.
        boolean hex = _in.lookingAt ("0x") || _in.lookingAt ("0X");
        boolean floating = false;
        if (hex)
            _in.advance (2);
        for (char c; !_in.atEnd (); _in.advance (1))
        {
            c = _in.peek (0);
            // Underscores are accepted anywhere in the digits; in hex, the letters a to f also
            // count as digits.
            if (Character.isDigit (c) || c == '_'
                || (hex && Character.digit (c, 16) != -1))
                continue;
            // a dot before a name ends the number, as in 0.length
            if (!hex && !floating && c == '.'
                && !Character.isJavaIdentifierStart (_in.peek (1)))
            {
                // Only one dot is taken. For example, "1.2.3" gives "1.2", then ".3" as a second
                // number.
                floating = true;
                continue;
            }
            if (!hex && (c == 'e' || c == 'E'))
            {
                floating = true;
                // Takes the sign; the loop step then passes the sign. For example, "1e-5" is read
                // whole.
                if (_in.peek (1) == '+' || _in.peek (1) == '-')
                    _in.advance (1);
                continue;
            }
            break;
        }
        // In hex, f and d are digits and were already consumed by the loop, so only L can follow a
        // hex literal.
        char suffix = Character.toLowerCase (_in.peek (0));
        if (suffix == 'l')
            _in.advance (1);
        else if (!hex && (suffix == 'f' || suffix == 'd'))
        {
            _in.advance (1);
            floating = true;
        }
        return token (floating ? FLOATING_POINT_LITERAL : INTEGER_LITERAL);
    }

    /**
     * A string or character literal, which must close on its line.
     */
    private SyntaxToken quoted (char quote, int type, int error)
    {
        _in.advance (1);
        while (!_in.atEnd () && _in.peek (0) != '\n')
        {
            char c = _in.peek (0);
            // A backslash also consumes the character after it, so \" and \\ do not end the
            // literal.
            _in.advance ((c == '\\') ? 2 : 1);
            // The quote is tested before the advance, so an escaped quote never matches here.
            if (c == quote)
                return token (type);
        }
        // A newline or the end of input before the closing quote gives an error token; the newline
        // is left for the next token.
        return token (error);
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
        // The offset of the token's start in the whole text.
        return _in.getStart ();
    }

    public int getColumnIndex ()
    {
        return _in.getColumn ();
    }
}
