package com.belridex.jdbc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lays SQL out for reading: each clause starts a line, and lines longer
 * than the line length wrap with an indent. In multi-line mode the text
 * may hold several statements separated by semicolons, each laid out on
 * its own lines, with a blank line between them when double spacing.
 */
public class SQLFormatter {

    /**
     * Compared after upper-casing. A clause word that follows another clause word does not break
     * again, so "LEFT OUTER JOIN" starts only one line.
     */
    private static final List CLAUSES = Arrays.asList (new String[]{
        "FROM", "WHERE", "ORDER", "GROUP", "HAVING", "VALUES", "SET",
        "UNION", "INNER", "LEFT", "RIGHT", "OUTER", "CROSS", "JOIN" });
    private static final String INDENT = "    ";
    private static final String NL = System.getProperty ("line.separator");

    private int _lineLength = 72;
    private boolean _multiLine = false;
    private boolean _doubleSpace = false;

    public void setLineLength (int lineLength) {
        _lineLength = lineLength;
    }

    public void setMultiLine (boolean multiLine) {
        _multiLine = multiLine;
    }

    public void setDoubleSpace (boolean doubleSpace) {
        _doubleSpace = doubleSpace;
    }

    public Object prettyPrint (String sql) {
        StringBuffer buf = new StringBuffer ();
        List stmts = new ArrayList ();
        List words = tokenize (sql, stmts);
        // In single-line mode every word forms one statement and no semicolon is written. "a; b"
        // becomes "a b".
        if (!_multiLine) {
            stmts.clear ();
            stmts.add (words);
        }
        for (int i = 0; i < stmts.size (); i++) {
            // A separator goes before each statement except the first. Double spacing adds a blank
            // line.
            if (i > 0)
                buf.append (NL).append (_doubleSpace ? NL : "");
            layout ((List) stmts.get (i), buf);
            if (_multiLine)
                buf.append (";");
        }
        return buf;
    }

    /**
     * Split into words, quoted parts kept whole. Return all words; add
     * the words of each statement to the given list.
     */
    private static List tokenize (String sql, List stmts) {
        List all = new ArrayList ();
        List stmt = new ArrayList ();
        StringBuffer word = new StringBuffer ();
        char quote = 0;
        // Runs one place past the end with a synthetic ';' so that the last word and the last
        // statement are flushed. ";;" adds no empty statement.
        for (int i = 0; i <= sql.length (); i++) {
            char c = (i == sql.length ()) ? ';' : sql.charAt (i);
            // Inside quotes, whitespace and ';' are kept in the word. 'it''s' closes and reopens
            // with nothing between, so it stays one word.
            if (quote != 0) {
                word.append (c);
                if (c == quote)
                    quote = 0;
            } else if (c == '\'' || c == '"') {
                word.append (c);
                quote = c;
            } else if (Character.isWhitespace (c) || c == ';') {
                if (word.length () > 0) {
                    all.add (word.toString ());
                    stmt.add (word.toString ());
                    word.setLength (0);
                }
                if (c == ';' && !stmt.isEmpty ()) {
                    stmts.add (stmt);
                    stmt = new ArrayList ();
                }
            } else
                word.append (c);
        }
        return all;
    }

    private void layout (List words, StringBuffer buf) {
        // Where the current line starts in buf. The indent after a break counts toward that line's
        // length.
        int lineStart = buf.length ();
        for (int i = 0; i < words.size (); i++) {
            String word = (String) words.get (i);
            int lineLen = buf.length () - lineStart;
            // && binds tighter than ||. A break happens at a clause start, or when the word would
            // pass the line length and the line holds more than the indent. A word longer than the
            // limit therefore does not break again onto a line of its own.
            if (i > 0 && (CLAUSES.contains (word.toUpperCase ())
                && !CLAUSES.contains (((String) words.get (i - 1))
                .toUpperCase ()) || lineLen + 1 + word.length () > _lineLength
                && lineLen > INDENT.length ())) {
                buf.append (NL);
                lineStart = buf.length ();
                buf.append (INDENT);
            } else if (i > 0)
                buf.append (' ');
            buf.append (word);
        }
    }
}
