package com.belridex.ide.util;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.SortedSet;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

/**
 * Completes the word being typed into a text component with the first
 * candidate of its provider that starts with it; the completed part is
 * left selected, so typing on replaces it.
 */
public class TypeAheadListener
    extends KeyAdapter
{
    private final JTextComponent _text;
    private final TypeAheadProvider _provider;

    public TypeAheadListener (JTextComponent text, TypeAheadProvider provider)
    {
        _text = text;
        _provider = provider;
        text.addKeyListener (this);
    }

    public void keyTyped (KeyEvent e)
    {
        char c = e.getKeyChar ();
        // Only identifier characters and dots start a completion; ignorable control characters do
        // not.
        if ((Character.isJavaIdentifierPart (c)
            && !Character.isIdentifierIgnorable (c)) || c == '.')
        {
            // complete once the typed character is in the document
            SwingUtilities.invokeLater (new Runnable ()
            {
                public void run ()
                {
                    complete ();
                }
            });
        }
    }

    /**
     * Completes the word that ends at the caret.
     */
    void complete ()
    {
        int end = _text.getCaretPosition ();
        String text = _text.getText ();
        int start = end;
        // The word runs back over identifier characters and dots. For example, "java.ut" is taken
        // whole when the caret follows the t.
        while (start > 0 && (Character.isJavaIdentifierPart
            (text.charAt (start - 1)) || text.charAt (start - 1) == '.'))
            start--;
        String prefix = text.substring (start, end);
        if (prefix.length () == 0)
            return;

        String match = null;
        SortedSet candidates = _provider.getCandidates (this);
        // The set is locked while it is read; anything that changes it must hold the same lock.
        synchronized (candidates)
        {
            // The first element not below the prefix is the smallest candidate that could start
            // with it. For example, with "Str" in {"Stack", "String", "StringBuffer"}, this gives
            // "String".
            Iterator i = candidates.tailSet (prefix).iterator ();
            if (i.hasNext ())
                match = (String) i.next ();
        }
        // Nothing to do if no candidate has the prefix, or if the word is already complete.
        if (match == null || !match.startsWith (prefix)
            || match.length () == prefix.length ())
            return;

        try
        {
            _text.getDocument ().insertString (end,
                match.substring (prefix.length ()), null);
        }
        catch (BadLocationException ble)
        {
            return;
        }
        // Selects the inserted tail so further typing replaces it. For example, "Str" at 10 to 13
        // completed to "String" inserts "ing" and selects 13 to 16.
        _text.select (end, start + match.length ());
    }

    /**
     * Supplies the sorted completion candidates.
     */
    public static interface TypeAheadProvider
    {
        public SortedSet getCandidates (TypeAheadListener src);
    }
}
