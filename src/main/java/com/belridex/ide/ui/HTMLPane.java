package com.belridex.ide.ui;

import com.belridex.ide.ui.swing.XEditorPane;
import com.belridex.ide.util.URLLauncher;

import java.io.IOException;
import java.net.URL;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * A read-only pane showing HTML; links open in the browser.
 */
public class HTMLPane
    extends XEditorPane
    implements HyperlinkListener
{
    /**
     * Show the given HTML text.
     */
    public HTMLPane (String html)
    {
        super ("text/html", html);
        init ();
    }

    /**
     * Show the page at the given URL.
     */
    public HTMLPane (URL url)
        throws IOException
    {
        super (url);
        init ();
    }

    private void init ()
    {
        // Hyperlink events fire only while the pane is not editable, so this must stay false for
        // hyperlinkUpdate to be called.
        setEditable (false);
        addHyperlinkListener (this);
    }

    public void hyperlinkUpdate (HyperlinkEvent e)
    {
        // Hover events (ENTERED, EXITED) are ignored. A link whose target does not form a URL has
        // a null URL and is skipped.
        if (e.getEventType () == HyperlinkEvent.EventType.ACTIVATED
            && e.getURL () != null)
            URLLauncher.launch (e.getURL ());
    }
}
