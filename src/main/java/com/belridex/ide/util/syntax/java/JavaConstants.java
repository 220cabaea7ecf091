/*
 * Defines the short type codes that the Java lexer gives its tokens and that
 * JavaToken.getSyntaxTag switches over.
 */
package com.belridex.ide.util.syntax.java;

public interface JavaConstants
{
	/**
	 * Codes 1 to 97 run in alphabetical order of name. Each value must stay unique, because
	 * getSyntaxTag uses them as case labels and a duplicate would not compile.
	 */
	short ABSTRACT = 1;
	short AND = 2;
	short ANDAND = 3;
	short ANDEQ = 4;
	short BOOLEAN = 5;
	short BOOLEAN_LITERAL = 6;
	short BREAK = 7;
	short BYTE = 8;
	short CASE = 9;
	short CATCH = 10;
	short CHAR = 11;
	short CHARACTER_LITERAL = 12;
	short CHARLITERAL = 13;
	short CLASS = 14;
	short COLON = 15;
	short COMMA = 16;
	short COMP = 17;
	short CONST = 18;
	short CONTINUE = 19;
	short DEFAULT = 20;
	short DIV = 21;
	short DIVEQ = 22;
	short DOT = 23;
	short DOUBLE = 24;
	short ELSE = 25;
	short EQEQ = 26;
	short EXTENDS = 27;
	short FINAL = 28;
	short FINALLY = 29;
	short FLOAT = 30;
	short FLOATING_POINT_LITERAL = 31;
	short FOR = 32;
	short GOTO = 33;
	short GTEQ = 34;
	short IDENTIFIER = 35;
	short IMPLEMENTS = 36;
	short IMPORT = 37;
	short INSTANCEOF = 38;
	short INT = 39;
	short INTEGER_LITERAL = 40;
	short INTERFACE = 41;
	short LBRACE = 42;
	short LBRACK = 43;
	short LONG = 44;
	short LPAREN = 45;
	short LSHIFT = 46;
	short LSHIFTEQ = 47;
	short LTEQ = 48;
	short MINUS = 49;
	short MINUSEQ = 50;
	short MINUSMINUS = 51;
	short MOD = 52;
	short MODEQ = 53;
	short MULT = 54;
	short MULTEQ = 55;
	short NATIVE = 56;
	short NEW = 57;
	short NOT = 58;
	short NOTEQ = 59;
	short NULL_LITERAL = 60;
	short OREQ = 61;
	short OROR = 62;
	short PACKAGE = 63;
	short PLUS = 64;
	short PLUSEQ = 65;
	short PLUSPLUS = 66;
	short PRIVATE = 67;
	short PROTECTED = 68;
	short PUBLIC = 69;
	short QUESTION = 70;
	short RBRACE = 71;
	short RBRACK = 72;
	short RETURN = 73;
	short RPAREN = 74;
	short RSHIFT = 75;
	short RSHIFTEQ = 76;
	short SEMICOLON = 77;
	short SHORT = 78;
	short STATIC = 79;
	short STRICTFP = 80;
	short STRING = 81;
	short STRING_LITERAL = 82;
	short SUPER = 83;
	short SWITCH = 84;
	short SYNCHRONIZED = 85;
	short THIS = 86;
	short THROW = 87;
	short THROWS = 88;
	short TRANSIENT = 89;
	short TRY = 90;
	short URSHIFT = 91;
	short URSHIFTEQ = 92;
	short VOID = 93;
	short VOLATILE = 94;
	short WHILE = 95;
	short XOR = 96;
	short XOREQ = 97;

	/**
	 * Codes 98 to 103 follow the alphabetical run out of order, so a name's position in the
	 * alphabet does not predict its value.
	 */
	short OR = 98;
	short LT = 99;
	short GT = 100;
	short EQ = 101;
	short IF = 102;
	short DO = 103;

	/**
	 * These error codes have no case in getSyntaxTag and reach its default, which tags them
	 * "error".
	 */
	short ERROR_ILLEGAL_ESCAPE = 104;
	short ERROR_UNTERMINATED_STRING = 105;
	short ERROR_UNTERMINATED_LITERAL = 106;
	short ERROR_ILLEGAL_CHARACTER = 107;

	/**
	 * COMMENT and WHITESPACE come last, at 108 and 109, and get their own "comment" and
	 * "whitespace" tags.
	 */
	short COMMENT = 108;
	short WHITESPACE = 109;
}
