package com.belridex.ide.util.syntax.sql;

import com.belridex.ide.util.syntax.SyntaxToken;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class SQLLexerTest
{
    private static List lex (String text)
        throws Exception
    {
        SQLLexer lexer = new SQLLexer ();
        lexer.reset (new StringReader (text));
        List tokens = new ArrayList ();
        for (SyntaxToken t; (t = lexer.getNextToken ()) != null;)
            if (t.getType () != SQLConstants.WHITE_SPACE)
                tokens.add (t.getType () + ":" + t.getText ());
        return tokens;
    }

    @Test
    public void testTokens ()
        throws Exception
    {
        // Keywords get type 4 in any case, a quoted identifier gets 14 like a plain name, and a
        // doubled quote stays inside the string.
        assertEquals ("[4:select, 14:NAME, 1:,, 7:1.5E2, 4:FROM, "
            + "14:\"My Table\", 4:where, 14:x, 13:<>, 15:'it''s', "
            + "6:-- note, 0:B'01', 2:42, 1:;]",
            lex ("select NAME, 1.5E2 FROM \"My Table\" where x <> 'it''s' "
            + "-- note\nB'01' 42;").toString ());
    }

    @Test
    public void testErrors ()
        throws Exception
    {
        // A bit string holding a digit other than 0 or 1 is type 10; without its closing quote it
        // is 9.
        assertEquals ("[10:B'012']", lex ("B'012'").toString ());
        assertEquals ("[9:b'01]", lex ("b'01").toString ());
        // The final '' is read as an escaped quote, so the string never closes.
        assertEquals ("[8:'abc'']", lex ("'abc''").toString ());
        assertEquals ("[3:?]", lex ("?").toString ());
    }
}
