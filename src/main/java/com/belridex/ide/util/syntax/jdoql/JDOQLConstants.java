/*
 * Lists integer codes for JDOQL token kinds, each a distinct power of two from 4 up to 33554432.
 */
package com.belridex.ide.util.syntax.jdoql;

public interface JDOQLConstants
{
    /**
     * Each value is a single bit, so several codes OR'd into one int can be told apart again with
     * &. The bits for 1 and 2 are not used.
     */
    int JDOQLMETHOD = 4;

    int WHITESPACE = 8;
    int KEYWORD = 16;
    int OPERATOR = 32;

    int LITERAL_STRING = 64;
    int UNCLOSED_STRING = 128;
    int MALFORMED_UNCLOSED_STRING = 256;

    int MALFORMED_STRING = 512;

    int LITERAL_CHAR = 1024;              // CharLiteral
    int UNCLOSED_CHARACTER = 2048;
    int MALFORMED_UNCLOSED_CHARACTER = 4096;
    int MALFORMED_CHAR = 8192;

    int DIGIT = 16384;
    int LETTER = 32768;
    int STRING = 65536;
    int IDENTIFIER = 131072;
    int ERROR_IDENTIFIER = 262144;
    int INVALID_CHARACTER = 524288;
    int BLOCK_OPEN = 1048576;
    int BLOCK_CLOSE = 2097152;
	int DOT = 4194304;
	int INVALID_IDENTIFIER = 8388608;
    int NUMBER = 16777216;
	int COMMA = 33554432;
}
