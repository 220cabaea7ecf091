/*
 * Builds XML highlighting tokens on the generated scanner from AbstractLexer. The token method
 * takes either the matched yytext or a supplied compound object's text and stamps it with line and
 * character offsets. It records the type and chains the token to the previous one, and each
 * XMLToken maps its XMLConstants type to a style tag through getSyntaxTag.
 */
package com.belridex.ide.util.syntax.xml;

import com.belridex.ide.util.syntax.AbstractLexer;
import com.belridex.ide.util.syntax.AbstractToken;

public abstract class AbstractXMLLexer
    extends AbstractLexer
    implements XMLConstants
{
    protected int nextState = 0;
    protected int lastToken;
    protected XMLToken previousToken = null;
    protected StringBuffer string = new StringBuffer();

    /**
     * With a non-null compound, the span length comes from the compound's text, not from the
     * match.
     */
    XMLToken token( int token, Object compound )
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
        previousToken = new XMLToken( token, text, getLineIndex( ),
            startChar, endChar, previousToken );
        return previousToken;
    }

    XMLToken token( int token )
    {
        return token( token, null );
    }

    public class XMLToken
        extends AbstractToken
        implements XMLConstants
    {
        private final XMLToken previousToken;
        private Class fieldClass;

        XMLToken( final int tokenType, final String text, final int line,
            final int start, final int end, final XMLToken previousToken )
        {
            super( tokenType, text, line, start, end, 0 );
            this.previousToken = previousToken;
        }

        /**
         * NODE_NAME and NODE_CLOSE both get "reservedWord", and the declaration and DOCTYPE share
         * the "comment" tag. ERROR falls into the default, so both yield "error".
         */
        public String getSyntaxTag( )
        {
            switch( getType( ) )
            {
                case NODE_NAME:
                    return "reservedWord";

                case WHITESPACE:
                    return "whitespace";

                case XML_DECLARATION:
                case DOCTYPE:
                case COMMENT:
                    return "comment";

                case ATTRIBUTE_NAME:
                    return "identifier";

                case ATTRIBUTE_VALUE:
                    return "literal";

                case NODE_VALUE:
                    return "text";

                case NODE_CLOSE:
                    return "reservedWord";
                case ERROR:
                default:
                    return "error";
            }
        }
    }

    /**
     * token reads getLineIndex and getCharIndex to place every token.
     */
    public abstract char[] getBuffer( );

    public abstract int getLineIndex( );

    public abstract int getCharIndex( );

    public abstract int getColumnIndex( );
}
