package com.belridex.ide.util.syntax.sql;

import com.belridex.ide.util.syntax.LexerInput;
import com.belridex.ide.util.syntax.SyntaxToken;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Lexer for SQL: reserved words (in any case), identifiers, string,
 * bit string and numeric literals, operators, separators, comments and
 * whitespace.
 */
public class SQLLexer
    extends AbstractSQLLexer
{
    /**
     * Holds upper-case words only, so lookups must fold the text to upper case first.
     */
    private static final Set RESERVED = new HashSet (Arrays.asList (new String[] {
        "ADD", "ALL", "ALTER", "AND", "ANY", "AS", "ASC", "AVG", "BETWEEN",
        "BIGINT", "BINARY", "BIT", "BLOB", "BOOLEAN", "BY", "CASCADE", "CASE",
        "CHAR", "CHARACTER", "CHECK", "CLOB", "COLUMN", "COMMIT",
        "CONSTRAINT", "COUNT", "CREATE", "CROSS", "DATE", "DECIMAL",
        "DEFAULT", "DELETE", "DESC", "DISTINCT", "DOUBLE", "DROP", "ELSE",
        "END", "ESCAPE", "EXISTS", "FALSE", "FLOAT", "FOR", "FOREIGN", "FROM",
        "FULL", "GRANT", "GROUP", "HAVING", "IN", "INDEX", "INNER", "INSERT",
        "INT", "INTEGER", "INTO", "IS", "JOIN", "KEY", "LEFT", "LIKE", "MAX",
        "MIN", "NOT", "NULL", "NUMERIC", "ON", "OR", "ORDER", "OUTER",
        "PRECISION", "PRIMARY", "REAL", "REFERENCES", "REVOKE", "RIGHT",
        "ROLLBACK", "SELECT", "SEQUENCE", "SET", "SMALLINT", "SOME", "SUM",
        "TABLE", "THEN", "TIME", "TIMESTAMP", "TINYINT", "TRUE", "UNION",
        "UNIQUE", "UPDATE", "VALUES", "VARBINARY", "VARCHAR", "VARYING",
        "VIEW", "WHEN", "WHERE", "WITH",
    }));
    /**
     * Two-character operators come first so that "<=" is not split into "<" and "=". Keep that
     * order when adding entries.
     */
    private static final String[] OPERATORS = {
        "<>", "<=", ">=", "!=", "||", "=", "<", ">", "+", "-", "*", "/", "%",
    };
    private static final String SEPARATORS = "(),;.";

    private final LexerInput _in = new LexerInput ();

    public void yyreset (Reader r)
        throws IOException
    {
        _in.reset (r);
        // Cleared so that a token from the old input is not seen when lexing the new one.
        previousToken = null;
    }

    public SyntaxToken getNextToken ()
        throws IOException
    {
        // Every branch below advances before it returns, so repeated calls move through the input
        // and finish with this null.
        if (_in.atEnd ())
            return null;
        _in.begin ();
        // Read before whitespace is skipped. It is only used once skipWhitespace has returned
        // false, so it is still the token's first character as long as that call moves nothing.
        char c = _in.peek (0);
        if (_in.skipWhitespace ())
            return token (WHITE_SPACE);
        if (_in.lookingAt ("--"))
        {
            // The newline is left for the next token. A comment at the very end of the input stops
            // at atEnd instead.
            while (!_in.atEnd () && _in.peek (0) != '\n')
                _in.advance (1);
            return token (COMMENT_END_OF_LINE);
        }
        if (_in.lookingAt ("/*"))
        {
            _in.advance (2);
            _in.advancePast ("*/");
            return token (COMMENT_END_OF_LINE);
        }
        // Tested before identifiers, or B'0101' would become the identifier B followed by a
        // string. A lone "b" or "BIG" stays an identifier.
        if ((c == 'B' || c == 'b') && _in.peek (1) == '\'')
            return bitString ();
        if (Character.isLetter (c) || c == '_')
        {
            // '$' may continue an identifier but never start one.
            while (!_in.atEnd () && (Character.isLetterOrDigit (_in.peek (0))
                || _in.peek (0) == '_' || _in.peek (0) == '$'))
                _in.advance (1);
            return token (RESERVED.contains (_in.text ().toUpperCase ())
                ? RESERVED_WORD : IDENTIFIER);
        }
        if (c == '"')
        {
            _in.advance (1);
            return token (_in.advancePast ("\"") ? IDENTIFIER : ERROR);
        }
        if (c == '\'')
            return string ();
        // ".5" starts a number, but a lone '.' falls through to the separators.
        if (Character.isDigit (c)
            || (c == '.' && Character.isDigit (_in.peek (1))))
            return number ();
        for (int i = 0; i < OPERATORS.length; i++)
        {
            if (_in.lookingAt (OPERATORS[i]))
            {
                _in.advance (OPERATORS[i].length ());
                return token (OPERATOR);
            }
        }
        // Any other character becomes a one-character token: SEPARATOR if it is in SEPARATORS,
        // else ERROR. A single '!' or '|' is an ERROR.
        _in.advance (1);
        return token ((SEPARATORS.indexOf (c) != -1) ? SEPARATOR : ERROR);
    }

    /**
     * A quoted string, in which two quotes stand for one.
     */
    private SyntaxToken string ()
    {
        _in.advance (1);
        // Each quote found either ends the string or, when doubled, is stepped over. So 'it''s' is
        // one literal.
        while (_in.advancePast ("'"))
        {
            if (_in.peek (0) != '\'')
                return token (LITERAL_STRING);
            _in.advance (1);
        }
        return token (ERROR_UNCLOSED_STRING);
    }

    /**
     * A bit string such as B'0101'.
     */
    private SyntaxToken bitString ()
    {
        _in.advance (2);
        boolean bad = false;
        while (!_in.atEnd () && _in.peek (0) != '\'')
        {
            // Scanning goes on after a bad digit, so B'012' is still one token, marked
            // ERROR_BAD_BIT_STRING.
            bad |= _in.peek (0) != '0' && _in.peek (0) != '1';
            _in.advance (1);
        }
        if (_in.atEnd ())
            return token (ERROR_UNCLOSED_BIT_STRING);
        _in.advance (1);
        return token (bad ? ERROR_BAD_BIT_STRING : LITERAL_BIT_STRING);
    }

    /**
     * An integer, or a float with a fraction or an exponent.
     */
    private SyntaxToken number ()
    {
        boolean floating = false;
        // Reads nothing when the number starts with '.'.
        while (Character.isDigit (_in.peek (0)))
            _in.advance (1);
        if (_in.peek (0) == '.')
        {
            floating = true;
            _in.advance (1);
            while (Character.isDigit (_in.peek (0)))
                _in.advance (1);
        }
        char c = _in.peek (0);
        // An 'e' counts as an exponent only when a digit follows, possibly after a sign. Otherwise
        // "1e" is the integer 1 followed by the identifier e.
        if ((c == 'e' || c == 'E') && (Character.isDigit (_in.peek (1))
            || ((_in.peek (1) == '+' || _in.peek (1) == '-')
            && Character.isDigit (_in.peek (2)))))
        {
            floating = true;
            // Steps over the 'e' and then either the sign or the first digit. "1.5e-3" and "3."
            // are both LITERAL_FLOAT.
            _in.advance (2);
            while (Character.isDigit (_in.peek (0)))
                _in.advance (1);
        }
        return token (floating ? LITERAL_FLOAT : LITERAL_INTEGER);
    }

    public String yytext ()
    {
        return _in.text ();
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
