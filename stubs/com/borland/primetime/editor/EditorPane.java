// Stand-in of the JBuilder OpenTools API (host IDE, not served): a source editor.
package com.borland.primetime.editor;

import javax.swing.JEditorPane;

public class EditorPane
    extends JEditorPane
{
}
