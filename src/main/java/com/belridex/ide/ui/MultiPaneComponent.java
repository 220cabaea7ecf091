package com.belridex.ide.ui;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.ui.swing.XButton;
import com.belridex.ide.ui.swing.XDialog;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XScrollPane;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.SLabel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import serp.util.Localizer;
import serp.util.Maps;

/**
 * A component that receives multiple panes and put them under
 * the visual control of a user. The user can navigate the panels
 * in any order they wish with the "back" and "forward" buttons.
 * At the end of the process, the user can click &quot;Finish&quot;
 * to return accumulated arguments from the individual panes. 
 * If the user clicks cancel, {@link #CANCEL} is returned.
 * 
 */
public class MultiPaneComponent
    implements ActionListener, MultiPane.ValidationListener
    {
    private static final Localizer _loc = Localizer.forPackage(MultiPaneComponent.class);
            
    /**
     * The special constant returned if the user clicks &quot;Cancel&quot;.
     */
    public static final Map CANCEL = new HashMap();
    
    private boolean _isChild;
    /**
     * The iterator over the panes this instance navigates.
     */
    private MultiPaneIterator _iterator;
    private Dimension _minSize;
    private Dimension _maxSize;
    private JDialog _dialog;
    private JButton _next;
    private JButton _prev;
    private JButton _finish;
    private JButton _cancel;
    private JPanel _panel;
    private JPanel _panePanel;
    private MultiPane _current;
    private boolean _valid;
    private Map _values;

    /*
     * Create an empty <code>MultiPaneComponent</code>.
     */
    public MultiPaneComponent()
        {
        // An empty pane list leaves no current pane to show; currentPane fails on index 0.
        this(new MultiPane[0]);
        }
    
    public MultiPaneComponent(MultiPaneIterator iterator)
        {
        // This constructor creates no Cancel button, so show disables the window's close box.
        setMultiPaneIterator(iterator);
        }

    /*
     * Create a <code>MultiPaneComponent</code> with the specified
     * list of sub-panes. A &quot;Cancel&quot; option will be
     * provided always.
     */
    public MultiPaneComponent(MultiPane[] panes)
        {
        this(panes, true);
        }

    /*
     * Create a <code>MultiPaneComponent</code> with the specified
     * list of sub-panes, optionally adding a &quot;Cancel&quot;
     * button.
     */
    public MultiPaneComponent(MultiPane[] panes, boolean allowCancel)
        {
        setPanes(panes);
        // Before show, refreshButtons returns early because the panel does not exist yet.
        if (allowCancel)
            _cancel = new XButton(getCancelText());
        }
        
    /*
     * The text to display for a cancel option.
     */
    protected String getCancelText()
        {
        return IdeConstants.CANCEL;
        }
        
    public void setMinimumSize(Dimension d)
        {
        _minSize = d;
        }

    public void setMaximumSize(Dimension d)
        {
        _maxSize = d;
        }   
    
    public void setMultiPaneIterator(MultiPaneIterator iterator)
        {
        _iterator = iterator;
        }
    
    /*
     * Set the list of sub-component panes to the specified array.
     */
    public void setPanes(MultiPane[] panes)
        {
        // Rewinds to the first pane but leaves _current unchanged until the next setPane.
        _iterator = new DefaultMultiPaneIterator(panes);
        refreshButtons();
        }

    /*
     * Set the enabled bits on the correct buttons.
     */
    public void refreshButtons()
        {
        // The buttons exist only after show. In child mode there are none.
        if (_panel == null || _isChild)
            return;
        if (_valid)
            {
            // Next is enabled only when the pane is valid and not last; Finish only when it is
            // valid and last. Previous stays usable either way.
            _next.setEnabled(_iterator.hasNext());
            _finish.setEnabled(!_iterator.hasNext());
            }
        else
            {
            _next.setEnabled(false);
            _finish.setEnabled(false);
            }
        _prev.setEnabled(_iterator.hasPrevious());
        }

    /*
     * Get the currently selected pane.
     */
    public MultiPane getCurrent()
        {
        return _current;
        }

    /*
     * Return true if there are panes ahead of the current cursor.
     */
    public boolean hasMorePanes()
        {
        return _iterator.hasNext();
        }

    /*
     * Return true if there are panes behind the current cursor.
     */
    public boolean hasPreviousPanes()
        {
        return _iterator.hasPrevious();
        }

    /*
     * Make the given pane current: passivate the previous pane,
     * activate the new one with its values and listen to its validation,
     * then display it.
     */
    private void setPane(MultiPane pane)
        {
        // The first pane gets an empty map. Each later pane receives what the previous pane
        // passivated, so values carry forward only if panes pass the map along.
        Map values = new HashMap();
        if (_current != null)
            {
            // The old pane is detached first, so its events from passivate or later are no longer
            // delivered.
            _current.removeValidationListener(this);
            values = _current.passivate();
            }
        _current = pane;
        // Reset before activation: the new pane must fire a validation event during activate, or
        // Next and Finish stay disabled.
        _valid = false;
        // The listener is added before activate so events fired from activate are counted.
        _current.addValidationListener(this);
        _current.activate(values);
        if (_isChild)
            return;

        _panePanel.removeAll();
        _panePanel.add(new InfoLabel(pane.getTitle(), pane.getDescription()), BorderLayout.NORTH);
        JComponent component = _current.getComponent();
        _panePanel.add(component, BorderLayout.CENTER);
        if (!IdeUtils.isEmpty(component.getName()))
            _dialog.setTitle(component.getName());
        _panePanel.revalidate();
        // Clamp the preferred size. For example, a 300x700 preferred size with minimum 400x200 and
        // maximum 800x600 becomes 400x600. The maximum is applied last, so it wins if the minimum
        // exceeds it.
        if (_minSize != null || _maxSize != null)
            {
            Dimension d = _panePanel.getPreferredSize();
            double width = d.getWidth();
            double height = d.getHeight();
            if (_minSize != null && width < _minSize.getWidth())
                width = _minSize.getWidth();
            if (_minSize != null && height < _minSize.getHeight())
                height = _minSize.getHeight();
            if (_maxSize != null && width > _maxSize.getWidth())
                width = _maxSize.getWidth();
            if (_maxSize != null && height > _maxSize.getHeight())
                height = _maxSize.getHeight();
            if (d.getWidth() != width
                || d.getHeight() != height)
                _panePanel.setPreferredSize(new Dimension((int)width, (int)height));
            }
        _panePanel.repaint();
        refreshButtons();
        _dialog.invalidate();
        }

    public void validateChanged(boolean valid, MultiPane pane)
        {
        // Ignores panes other than the current one, such as a pane already left.
        if (pane != _current) // someone's complaining from the past; ignore
            return;
        _valid = valid;
        refreshButtons();
        }

    // advance the current to the next item
    public void nextPane()
        {
        // At the last pane next() does nothing, so the same pane is passivated and reactivated.
        _iterator.next();
        setPane(_iterator.currentPane());
        }

    // rewind the current to the previous item
    public void prevPane()
        {
        _iterator.previous();
        setPane(_iterator.currentPane());
        }

    /*
     * Finish the process, keeping the values passivated
     * from the current pane.
     */
    public void finish()
        {
        if (_current == null)
            _values = Maps.EMPTY_MAP;
        else
            _values = _current.passivate();
        close();
        }

    /*
     * Cancel the user's actions by returning {@link #CANCEL}.
     */
    public void cancel()
        {
        // Callers must compare against CANCEL by identity. An empty result map equals it under
        // Map.equals.
        _values = CANCEL;
        close();
        }

    private void close()
        {
        // Hiding ends the modal show call. Child mode has no dialog to hide.
        if (!_isChild)
            _dialog.hide();
        }
    
    private MultiPane getFirstPane()
        {
        MultiPane pane = null;
        // Rewind to the first pane.
        while (_iterator.hasPrevious())
            _iterator.previous();
        return _iterator.currentPane();
        }

    public void activateAsChild()
        {
        // Child mode has no dialog or buttons. The host drives navigation through nextPane,
        // prevPane and finishAsChild.
        _isChild = true;
        setPane(getFirstPane());
        }

    public Map finishAsChild()
        {
        finish();
        return _values;
        }

    /*
     * Display this <code>MultiPaneComponent</code> to the user
     * with the specified owner.
     */
    public Map show(Component parent, String title)
        {
        _isChild = false;
        // A new modal dialog is built on every call.
        _dialog = new XDialog(IdeUtils.getFrameForComponent(parent),
            title, true);
        _dialog.setResizable(true);
        _panel = new XPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        _dialog.setContentPane(_panel);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.weighty = 1;
        // The pane area spans four rows and the full width. The buttons go in row 4, one column
        // each.
        gbc.gridheight = 4;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(0, 0, 20, 0);
        _panePanel = new XPanel(new BorderLayout());
        _panel.add(_panePanel, gbc);
        
        gbc.insets = new Insets(10, 10, 20, 10);
        gbc.gridx = 0;
        gbc.gridy += gbc.gridheight;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.SOUTHEAST;
        _prev = new XButton(_loc.get("multipane-previous"));
        _panel.add(_prev, gbc);
        _prev.addActionListener(this);
        _prev.setMnemonic('P');

        gbc.gridx ++;
        _next = new XButton(_loc.get("multipane-next"));
        _panel.add(_next, gbc);
        _next.addActionListener(this);
        _next.setMnemonic('N');

        gbc.gridx++;
        _finish = new XButton(IdeConstants.FINISH);
        _panel.add(_finish, gbc);
        _finish.addActionListener(this);
        _finish.setMnemonic('F');
        if (_cancel != null)
            {
            gbc.gridx++;
            _panel.add(_cancel, gbc);
            _cancel.addActionListener(this);
            _cancel.setMnemonic('C');
            }
        else // disable the close box
            _dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            
        setPane(getFirstPane());
        refreshButtons();
        // The dialog is modal. _values is set only by finish or cancel, which then hide it.
        IdeUtils.showDialog(_dialog);
        _dialog.dispose();
        // Null if the dialog closed any other way.
        return _values;
        }

    public void actionPerformed(final ActionEvent ae)
        {
        // handle the button press later on the event queue
        SwingUtilities.invokeLater(new Runnable()
            {
            public void run()
                {
                if (ae.getSource() == _next)
                    nextPane();
                else if (ae.getSource() == _prev)
                    prevPane();
                else if (ae.getSource() == _finish)
                    finish();
                else if (ae.getSource() == _cancel)
                    cancel();
                }
            });
            }
    
    public static void main(String[] args)
        {
        MultiPaneComponent comp = new MultiPaneComponent(
            new MultiPane[]
            {
            new MultiPane.HTMLComponentPane("Welcome to the Sample Wizard",
                "The sample wizard will demonstrate how a wizard works",
                "<html><strong>Welcome!</strong><p>This is a sample wizard</html>"),
            new MultiPane.SingleTextFieldPanel("Enter text field",
                "This is a single text field. You need to enter a value.",
                new SLabel("Field", "Field Descritpion"),
                "MyFieldProperty"),
            new MultiPane.AbstractComponentPane("Pick a class",
                "This section demonstrates a class picker in the wizard.",
                new XScrollPane(new ClassPicker.ClassPickerTree())),
            });
        Map results = comp.show(null, "Sample Wizard Title");
        System.out.println ("Got result: " + results);
        }
    
    public static class DefaultMultiPaneIterator
        implements MultiPaneIterator
        {
        private final List _panes;
        private int _cursor = 0;
        

        public DefaultMultiPaneIterator(MultiPane[] panes)
            {
            this(Arrays.asList(panes));
            }
            
        public DefaultMultiPaneIterator(List panes)
            {
            // Copies the list, so later changes to the caller's array or list do not affect
            // navigation.
            _panes = new ArrayList(panes);
            }
        
        public MultiPane currentPane()
            {
            // Fails if there are no panes.
            return (MultiPane)_panes.get(_cursor);
            }
        
        public boolean hasNext()
            {
            // With three panes, hasNext is false at cursor 2. With none, it is false because 0 <
            // -1 fails.
            return _cursor < _panes.size() - 1;
            }
        
        public void next()
            {
            // next and previous stop at the ends instead of failing.
            if (hasNext())
                _cursor++;
            }
            
            public boolean hasPrevious()
                {
                return _cursor > 0;
                }
                
                public void previous()
                    {
                    if (hasPrevious())
                        _cursor--;
                    }
            }
    
    public static interface MultiPaneIterator
        {
        public boolean hasNext();
        public void next();
        
        public boolean hasPrevious();
        public void previous();
        
        public MultiPane currentPane();
        }
    }
