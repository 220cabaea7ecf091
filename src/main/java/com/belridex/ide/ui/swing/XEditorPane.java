/*
 * Editor pane whose four constructors forward to AliasComponents.EditorPane; the URL and
 * string-URL forms declare IOException, so callers of those two must catch or declare it.
 */
package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

import java.io.IOException;
import java.net.URL;

public class XEditorPane extends AliasComponents.EditorPane
{
    public XEditorPane ()
    {
	super ();
    }

    public XEditorPane (URL initialPage) throws IOException
    {
	super (initialPage);
    }

    public XEditorPane (String url) throws IOException
    {
	super (url);
    }

    public XEditorPane (String type, String text)
    {
	super (type, text);
    }
}
