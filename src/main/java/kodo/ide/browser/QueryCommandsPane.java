/*
 * Read-only text pane that shows query strings as pretty-printed SQL with syntax highlighting, and
 * formats them again whenever the pane is resized. showQuery stores the strings, and
 * reformatQueryText formats each one with an SQLFormatter whose line length is fitted to the
 * pane's width in characters. The Java, XML and result methods of the consumer interface do
 * nothing here.
 */
package kodo.ide.browser;

import com.belridex.ide.ui.swing.XTextPane;
import com.belridex.ide.util.syntax.SyntaxDocument;
import com.belridex.ide.util.syntax.sql.SQLLexer;
import com.belridex.jdbc.SQLFormatter;

import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.jdo.Query;
import javax.swing.SwingUtilities;
import javax.swing.text.StyledDocument;

public class QueryCommandsPane
    extends XTextPane
    implements JDOQueryConsumer
{
    /**
     * The last queries shown, kept so that a resize can format them again at the new width.
     */
    private String[] queries = null;

    public QueryCommandsPane ()
    {
        super (new SyntaxDocument(new SQLLexer()));
        setFont (new Font ("Monospaced", Font.PLAIN, 12));
        setEditable (false);

        StyledDocument doc = (StyledDocument) getDocument();

        // Reformatting on resize keeps the line wrapping matched to the visible width.
        addComponentListener(new ComponentAdapter()
        {
            public void componentResized (ComponentEvent e)
            {
                reformatQueryText();
            }
        });
    }

    /**
     * Measures the width in characters using the width of "X". For example, 600 pixels at 7 pixels
     * per character gives 85. A zero character width returns 0 instead of dividing.
     */
    public int getColumns ()
    {
        int charWidth = SwingUtilities.computeStringWidth
          (getFontMetrics (getFont ()), "X");
        if (charWidth == 0) return 0;
        return getWidth () / charWidth;
    }

    public void showJava (Query q, Map params)
    {
    }

    public void showXML (String name, Query q, Map params)
    {
    }

    public void showQuery (String[] queries)
    {
        this.queries = queries;
        reformatQueryText ();
    }

    final void reformatQueryText ()
    {
        // No queries clears the pane.
        if (queries == null || queries.length == 0) {
            setText ("");
            return;
        }

        StringBuffer val = new StringBuffer ();
        for (int i = 0; i < queries.length; i++) {
            String query = queries[i];
            SQLFormatter formatter = new SQLFormatter ();
            // The line length is set only when more than 5 columns fit, leaving 3 spare; 85
            // columns gives 82. Narrower panes keep the formatter's default.
            if (getColumns () > 5)
                formatter.setLineLength (getColumns () - 3);
            query = formatter.prettyPrint (query).toString();
            // Each query is followed by two line separators, leaving a blank line between queries.
            val.append (query)
                .append (System.getProperty ("line.separator"))
                .append (System.getProperty ("line.separator"));
        }
        // Skips replacing unchanged text, so a resize that does not change the wrapping leaves the
        // caret and scroll position alone.
        if (getText () != null && getText ().equals (val.toString ())) return;
        setText (val.toString ());
        setCaretPosition (0);
    }

    public Collection getResults ()
    {
        // This pane shows commands only, so it never has results.
        return Collections.EMPTY_LIST;
    }

    public void setResults (Query q, Map params)
    {
    }
}
