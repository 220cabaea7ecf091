package com.belridex.ide.ui;

import com.belridex.ide.ui.swing.XLabel;
import com.belridex.ide.ui.swing.XPanel;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A panel with a title bar above its content. The title bar shows an
 * icon, a bold title and a subtitle.
 */
public class HeaderPanel
    extends XPanel
{
    /**
     * Kept so setSubtitle can change the text after the bar is built.
     */
    private final JLabel _subtitle;
    private JComponent _content;

    public HeaderPanel (String title)
    {
        this (null, title, null, null);
    }

    /**
     * @param subtitle text shown after the title, or null
     * @param content the body of the panel, or null
     */
    public HeaderPanel (Icon icon, String title, String subtitle,
        JComponent content)
    {
        super (new BorderLayout ());
        JLabel label = new XLabel (title, icon, JLabel.LEFT);
        // Bold is derived from the label's own font, so size and family still follow the look and
        // feel.
        label.setFont (label.getFont ().deriveFont (Font.BOLD));
        _subtitle = new XLabel (subtitle);

        JComponent bar = new XPanel (new BorderLayout (8, 0));
        // The one-pixel bottom line in the look and feel's shadow colour separates the bar from
        // the body. The empty border pads the text.
        bar.setBorder (BorderFactory.createCompoundBorder
            (BorderFactory.createMatteBorder (0, 0, 1, 0,
            UIManager.getColor ("controlShadow")),
            BorderFactory.createEmptyBorder (2, 4, 2, 4)));
        bar.add (label, BorderLayout.WEST);
        // In CENTER, the subtitle takes the width left after the title.
        bar.add (_subtitle, BorderLayout.CENTER);
        add (bar, BorderLayout.NORTH);
        setContent (content);
    }

    public void setSubtitle (String subtitle)
    {
        _subtitle.setText (subtitle);
    }

    /**
     * Replace the body of the panel.
     */
    public void setContent (JComponent content)
    {
        // The old body is removed first; otherwise it would stay a child of the panel beside the
        // new one.
        if (_content != null)
            remove (_content);
        _content = content;
        if (content != null)
            add (content, BorderLayout.CENTER);
        // Needed when the panel is already showing, so the new body is laid out and drawn.
        revalidate ();
        repaint ();
    }

    /**
     * Keep the subtitle showing the title of the selected tab.
     */
    public void synchronizeTabbedPane (final JTabbedPane tabs)
    {
        ChangeListener l = new ChangeListener ()
        {
            public void stateChanged (ChangeEvent e)
            {
                int i = tabs.getSelectedIndex ();
                setSubtitle (i < 0 ? null : tabs.getTitleAt (i));
            }
        };
        tabs.addChangeListener (l);
        // Run once by hand so the subtitle matches the current tab before any change. The null
        // event is never read. With no selection, the index is -1 and the subtitle is cleared.
        l.stateChanged (null);
    }
}
