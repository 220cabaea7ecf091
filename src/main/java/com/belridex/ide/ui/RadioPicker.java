/*
 * Presents items as mutually exclusive radio buttons laid out in a horizontal or vertical box,
 * behind the Picker methods. _items and _buttons are parallel lists, so an item and its button
 * share an index, and the ButtonGroup keeps at most one button selected. Clicks go through
 * ButtonActionListener to fireButtonClicked. It notifies item listeners only when the clicked
 * button differs from the one recorded in _current.
 */
package com.belridex.ide.ui;

import com.belridex.ide.ui.swing.XLabel;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XRadioButton;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.EventListenerList;

/**
 * Implements a picker as a group of radio buttons.
 */
public class RadioPicker
    extends ComponentPicker
    implements Picker
{
    private final Box _box;
    private final List _items = new ArrayList (); // <Object>
    private final List _buttons = new ArrayList (); // <JRadioButton>
    private final ButtonGroup _group = new ButtonGroup ();
    private final EventListenerList _listeners = new EventListenerList ();
    private JRadioButton _current;

    public RadioPicker (boolean horizontal)
    {
        setLayout (new BorderLayout ());
        _box = new Box (horizontal ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS);
        // Placed at WEST so the buttons keep their preferred width and sit on the left.
        add (_box, BorderLayout.WEST);
    }

    public RadioPicker (boolean horizontal, Object[] items)
    {
        this (horizontal);

        // A null array adds nothing.
        for (int i = 0; items != null && i < items.length; i++)
            addItem (items[i]);
    }

    public JComponent getComponent ()
    {
        return this;
    }

    public JRadioButton[] getButtons ()
    {
        return (JRadioButton[])_buttons.toArray
            (new JRadioButton[_buttons.size ()]);
    }

    public void addItem (Object item)
    {
        addItem (item, null);
    }

    public void addItem (Object item, Icon icon)
    {
        // Null items are ignored, so no button is made; the button label is the item's toString.
        if (item == null)
            return;

        JRadioButton radio = new XRadioButton (item.toString ());
        radio.addActionListener (new ButtonActionListener (radio));
        _group.add (radio);

        // if there's an icon, add it to the east of the button so that all
        // the other buttons line up on the west
        JPanel internal = new XPanel (new BorderLayout ());

        if (icon != null)
        {
            XLabel label = new XLabel (icon);
            label.setBorder (BorderFactory.createEmptyBorder (0, 10, 0, 0));
            internal.add (label, BorderLayout.EAST);
        }

        internal.add (radio, BorderLayout.CENTER);
        // The wrapper panel goes into the box, while the button and item are appended to their
        // lists at the same index.
        _box.add (internal);
        _buttons.add (radio);
        _items.add (item);
    }

    public void addItemListener (ItemListener l)
    {
        _listeners.add (ItemListener.class, l);
    }

    public void removeItemListener (ItemListener l)
    {
        _listeners.remove (ItemListener.class, l);
    }

    protected void fireButtonClicked (JRadioButton button)
    {
        // Clicking the already-current button fires nothing.
        if (button == _current)
            return;

        _current = button;

        Object[] listeners = _listeners.getListenerList ();
        ItemEvent event = null;

        // EventListenerList stores class/listener pairs in one flat array; stepping back by two
        // from the end notifies listeners in reverse order of registration. The event is built
        // once, with id 0 and the selected item.
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == ItemListener.class)
            {
                if (event == null)
                {
                    Object ob = getSelectedItem ();
                    event = new ItemEvent (this, 0, ob,
                        ItemEvent.SELECTED);
                }
                ((ItemListener)listeners[i + 1]).itemStateChanged (event);
            }
        }
    }

    public void setSelectedItem (Object item)
    {
        if (item == null)
            return;

        // indexOf uses equals, so with duplicate items the first match is chosen.
        int index = _items.indexOf (item);

        if (index != -1)
        {
            // should use contract of setSelected to deselect others in group
            JRadioButton button = (JRadioButton)_buttons.get (index);

            if (button != null)
            {
                // Programmatic selection fires no action event. Recording _current means a later
                // click on this same button is ignored.
                button.setSelected (true);
                _current = button;
            }
        }
    }

    public int getItemCount ()
    {
        return _items.size ();
    }

    public Object getItemAt (int index)
    {
        // Throws for an index outside 0 to getItemCount() - 1.
        return _items.get (index);
    }

    public Object[] getSelectedObjects ()
    {
        Object ob = getSelectedItem ();
        // Empty when nothing is selected, otherwise a one-element array.
        if (ob == null)
            return new Object[0];
        return new Object[] { ob };
    }

    public Object getSelectedItem ()
    {
        // Returns the item whose button is selected, or null before any click or setSelectedItem.
        for (int i = 0; i < _buttons.size (); i++)
            if (((JRadioButton)_buttons.get (i)).isSelected ())
                return _items.get (i);
        return null;
    }

    public void setEnabled (boolean enabled)
    {
        super.setEnabled (enabled);

        // Enabling or disabling the picker applies to every button.
        for (Iterator i = _buttons.iterator (); i.hasNext ();)
            ((JRadioButton)i.next ()).setEnabled (enabled);
    }

    private class ButtonActionListener
        implements ActionListener
    {
        private final JRadioButton _button;

        public ButtonActionListener (JRadioButton button)
        {
            _button = button;
        }

        public void actionPerformed (ActionEvent e)
        {
            // Each button has its own listener instance carrying that button.
            fireButtonClicked (_button);
        }
    }
}
