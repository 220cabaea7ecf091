/*
 * Builds syntax-highlighting tokens for Java source on the generated scanner inherited from
 * AbstractLexer. Scan actions call token, which takes the text from yytext or from a supplied
 * compound object. It stamps that text with offsets from the abstract index accessors and links
 * the new token to the one built before it. Each JavaToken then maps its JavaConstants type to a
 * style tag through getSyntaxTag, and parseLong turns digit text in a given radix into a long.
 */
package com.belridex.ide.util.syntax.java;

import com.belridex.ide.util.syntax.AbstractLexer;
import com.belridex.ide.util.syntax.AbstractToken;

public abstract class AbstractJavaLexer
    extends AbstractLexer
    implements JavaConstants
{
    protected int nextState = 0;
    /**
     * Type code of the newest token; token overwrites it on every call.
     */
    protected int lastToken;
    /**
     * Head of a backward chain: each new token stores the current value and then replaces it, so
     * this holds the newest token and is null until the first call.
     */
    protected JavaToken previousToken = null;
    protected StringBuffer string = new StringBuffer();

    /**
     * A non-null compound replaces the matched text, so its toString gives both the token text and
     * the span. For example, a six-character compound with getCharIndex at 40 gives start 40 and
     * end 46, whatever the real match length was.
     */
    JavaToken token( int token, Object compound )
    {
        lastToken = token;

        String text;
        if( compound != null )
        {
            text = compound.toString( );
        }
        else
        {
            text = yytext( );
        }

        int startChar = getCharIndex( );
        int endChar = getCharIndex( ) + text.length( );
        previousToken = new JavaToken( token, text, getLineIndex( ),
            startChar, endChar, previousToken );
        return previousToken;
    }

    JavaToken token( int token )
    {
        return token( token, null );
    }

    /**
     * As a non-static inner class, every JavaToken keeps a hidden reference to the lexer that
     * built it.
     */
    public class JavaToken
        extends AbstractToken
        implements JavaConstants
    {
        private final JavaToken previousToken;
        private Class fieldClass;

        JavaToken( final int tokenType, final String text, final int line,
            final int start, final int end, final JavaToken previousToken )
        {
            super( tokenType, text, line, start, end, 0 );
            this.previousToken = previousToken;
        }

        /**
         * Every JavaConstants code has a case except the four ERROR_ codes, 104 to 107. Those
         * codes, and any value outside the interface, reach the default and yield "error".
         */
        public String getSyntaxTag( )
        {
            switch( getType( ) )
            {
                case ABSTRACT:
                case BREAK:
                case BYTE:
                case CASE:
                case CATCH:
                case CHAR:
                case CLASS:
                case CONST:
                case CONTINUE:
                case DEFAULT:
                case DOUBLE:
                case ELSE:
                case EXTENDS:
                case FINAL:
                case FLOAT:
                case FOR:
                case GOTO:
                case IMPLEMENTS:
                case IMPORT:
                case INSTANCEOF:
                case INT:
                case LONG:
                case NATIVE:
                case NEW:
                case PACKAGE:
                case PRIVATE:
                case PROTECTED:
                case PUBLIC:
                case RETURN:
                case SHORT:
                case STATIC:
                case SUPER:
                case SWITCH:
                case THIS:
                case THROW:
                case TRY:
                case WHILE:
                case VOID:
                // STRING is tagged as a reserved word; string contents use STRING_LITERAL, which
                // is tagged "literal".
                case STRING:
                case INTERFACE:
                case DO:
                case IF:
                case TRANSIENT:
                case VOLATILE:
                case SYNCHRONIZED:
                case FINALLY:
                case THROWS:
                case STRICTFP:
                case BOOLEAN:
                    return "reservedWord";

                case IDENTIFIER:
                    return "identifier";

                case COMMENT:
                    return "comment";

                case MINUSEQ:
                case LSHIFTEQ:
                case RSHIFTEQ:
                case COLON:
                case COMMA:
                case QUESTION:
                case MULTEQ:
                case DIVEQ:
                case MODEQ:
                case COMP:
                case NOT:
                case LPAREN:
                case RPAREN:
                case LBRACE:
                case RBRACE:
                case LBRACK:
                case RBRACK:
                case SEMICOLON:
                case RSHIFT:
                case LSHIFT:
                case LTEQ:
                case EQEQ:
                case GTEQ:
                case NOTEQ:
                case OREQ:
                case OROR:
                case DOT:
                case DIV:
                case MULT:
                case MINUS:
                case MINUSMINUS:
                case MOD:
                    return "separator";

                case ANDAND:
                case ANDEQ:
                case PLUS:
                case PLUSEQ:
                case PLUSPLUS:
                case URSHIFT:
                case URSHIFTEQ:
                case XOREQ:
                    return "operator";

                case CHARLITERAL:
                case CHARACTER_LITERAL:
                case BOOLEAN_LITERAL:
                case NULL_LITERAL:
                case INTEGER_LITERAL:
                case STRING_LITERAL:
                case FLOATING_POINT_LITERAL:
                    return "literal";
                // These return the same "operator" tag as the earlier group, so the split into two
                // groups does not change any result.
                case JavaConstants.XOR:
                case JavaConstants.AND:
                case JavaConstants.EQ:
                case JavaConstants.LT:
                case JavaConstants.GT:
                case JavaConstants.OR:
                    return "operator";

                case WHITESPACE:
                    return "whitespace";
                default:
                    return "error";
            }
        }
    }

    /**
     * Accumulates digits as result = result * radix + digit. The digits are read from str's own
     * characters. For example, "1F" with radix 16 gives
     * 1 * 16 + 15 = 31. Character.digit returns -1 for a non-digit, and overflow wraps silently.
     */
    long parseLong( String str, int radix )
    {
        // An empty string skips the loop and returns 0.
        int len = str.length( );
        long result = 0;
        long mul = radix;

        for( int i = 0; i < len; i++ )
        {
            // Nothing is checked, so a non-digit adds -1: "1G" in radix 16 gives 1 * 16 - 1 = 15.
            long value = Character.digit( str.charAt( i ), radix );
            result *= mul;
            result += value;
        }

        return result;
    }


    /**
     * Character array the lexer scans.
     */
    public abstract char[] getBuffer( );

    /**
     * token reads getLineIndex and getCharIndex for each new token, taking the character index as
     * its start offset.
     */
    public abstract int getLineIndex( );

    public abstract int getCharIndex( );

    public abstract int getColumnIndex( );
}
