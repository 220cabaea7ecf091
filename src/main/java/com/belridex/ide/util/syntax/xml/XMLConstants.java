/*
 * Defines the XML lexer's short token codes, 1 to 11 with 6 unassigned.
 */
package com.belridex.ide.util.syntax.xml;

public interface XMLConstants
{
    short ATTRIBUTE_NAME = 1;
    short ATTRIBUTE_VALUE = 2;
    short NODE_NAME = 3;
    short COMMENT = 4;
    short WHITESPACE = 5;
    short ERROR = 7;
    short XML_DECLARATION = 8;
    short DOCTYPE = 9;
    short NODE_CLOSE = 10;
    short NODE_VALUE = 11;
}
