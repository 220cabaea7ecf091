/*
 * Builds SQL highlighting tokens on the generated scanner from AbstractLexer, like the Java and
 * XML lexers but without a compound-text form. Each token call records the type and wraps yytext
 * with line and character offsets. It then links the new SQLToken to the previous one, and
 * getSyntaxTag later maps its type to a style tag.
 */
package com.belridex.ide.util.syntax.sql;

import com.belridex.ide.util.syntax.AbstractLexer;
import com.belridex.ide.util.syntax.AbstractToken;

public abstract class AbstractSQLLexer
    extends AbstractLexer
    implements SQLConstants
{
    protected int nextState = 0;
    protected int lastToken;
    protected SQLToken previousToken = null;

    /**
     * The text is always the matched yytext, so a match of "SELECT" at offset 10 spans 10 to 16.
     */
    SQLToken token( int token )
    {
        lastToken = token;
        String text = yytext( );
        int startChar = getCharIndex( );
        int endChar = getCharIndex( ) + text.length( );
        previousToken = new SQLToken( token, text, getLineIndex( ), startChar,
            endChar, previousToken );
        return previousToken;
    }

    public class SQLToken
        extends AbstractToken
        implements SQLConstants
    {
        private final SQLToken previousToken;
        private Class fieldClass;

        SQLToken( final int tokenType, final String text, final int line,
            final int start, final int end, final SQLToken previousToken )
        {
            super( tokenType, text, line, start, end, 0 );
            this.previousToken = previousToken;
        }

        /**
         * Whitespace is tagged "text" here, not "whitespace". The three ERROR_ codes for unclosed
         * or bad strings have no case and get the default "error".
         */
        public String getSyntaxTag( )
        {
            switch( getType( ) )
            {
                case RESERVED_WORD:
                    return "reservedWord";

                case WHITE_SPACE:
                    return "text";

                case OPERATOR:
                case SEPARATOR:
                    return "operator";
    
                case ERROR:
                    return "error";

                case IDENTIFIER:
                    return "identifier";

                case COMMENT_END_OF_LINE:
                    return "comment";

                case LITERAL_INTEGER:
                case LITERAL_FLOAT:
                case LITERAL_STRING:
                case LITERAL_BIT_STRING:
                    return "literal";
                default:
                    return "error";
            }
        }
    }

    public abstract int getLineIndex( );

    public abstract int getCharIndex( );

    public abstract int getColumnIndex( );
}
