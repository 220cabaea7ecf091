/*
 * Defines the SQL lexer's short token codes, 0 to 15 with 11 and 12 unassigned; each must stay
 * distinct for getSyntaxTag's switch.
 */
package com.belridex.ide.util.syntax.sql;

public interface SQLConstants
{
    short LITERAL_BIT_STRING = 0;
    short SEPARATOR = 1;
    short LITERAL_INTEGER = 2;
    short ERROR = 3;
    short RESERVED_WORD = 4;
    short WHITE_SPACE = 5;
    short COMMENT_END_OF_LINE = 6;
    short LITERAL_FLOAT = 7;
    short ERROR_UNCLOSED_STRING = 8;
    short ERROR_UNCLOSED_BIT_STRING = 9;
    short ERROR_BAD_BIT_STRING = 10;
    short OPERATOR = 13;
    short IDENTIFIER = 14;
    short LITERAL_STRING = 15;
}
