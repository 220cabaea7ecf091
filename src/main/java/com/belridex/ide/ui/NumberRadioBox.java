/*
 * Lays out one radio button per NumberValue in a flow layout and joins them in one ButtonGroup, so
 * at most one is selected. Each button is mapped back to its value. A click reaches that button's
 * ButtonActionListener, which calls fireButtonClicked to build an ItemEvent from the current
 * selection and pass it to every ItemListener. getSelectedObjects and getIntValue both read the
 * selection by scanning the button map.
 */
package com.belridex.ide.ui;

import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XRadioButton;

import java.awt.FlowLayout;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.event.EventListenerList;

public class NumberRadioBox
    extends XPanel
    implements ItemSelectable
{
    /**
     * Buttons are keys and their NumberValue the values; HashMap order means getButtons and the
     * selection scan do not follow display order.
     */
    private final Map _radioMap = new HashMap ();
    private final EventListenerList _listeners = new EventListenerList ();

    public NumberRadioBox (NumberValue[] values, int val)
    {
        setLayout(new FlowLayout());

        ButtonGroup group = new ButtonGroup();
        JRadioButton radio;
        for (int i = 0; i < values.length; i++)
        {
            radio = new XRadioButton(values[i].toString());
            radio.addActionListener(new ButtonActionListener(radio));
            group.add(radio);
            add(radio);

            // If several values equal val, each is selected in turn and the group drops the
            // earlier one, so the last match stays selected; with no match none is.
            if (values[i].intValue() == val)
                radio.setSelected(true);

            _radioMap.put(radio, values[i]);
        }
    }

    /**
     * In certain cases it might be desirable to attach some other listener
     * directly to these buttons; rather than wrap those listeners, we provide
     * access to the buttons themselves.
     */
    public JRadioButton[] getButtons ()
    {
        return (JRadioButton[]) _radioMap.keySet ()
            .toArray (new XRadioButton[_radioMap.size ()]);
    }

    /**
     * Return the currently selected integer value.
     */
    public int getIntValue ()
    {
        Object[] ob = getSelectedObjects ();
        if (ob != null && ob.length > 0)
            return ((NumberValue) ob[0]).intValue();
        // Returned when no button is selected, for example when no value matched the constructor's
        // val.
        return -1;
    }

    ///////////////////////////////////////////////////
    // BEGIN - ItemSelectable implementation
    ///////////////////////////////////////////////////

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
        Object[] listeners = _listeners.getListenerList ();
        ItemEvent event = null;
        // EventListenerList keeps class/listener pairs in one array, so stepping back by two
        // visits each class slot, with its listener at i + 1, newest first.
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == ItemListener.class)
            {
                // Built once, on the first ItemListener found, and the same event goes to all of
                // them.
                if (event == null)
                {
                    Object[] obs = getSelectedObjects ();
                    // The selected int value is passed as the event id and the selected
                    // NumberValue as the item.
                    event = new ItemEvent (this, getIntValue (), (obs != null
                        && obs.length != 0) ? obs[0] : null,
                        ItemEvent.SELECTED);
                }

                ((ItemListener) listeners[i + 1]).itemStateChanged (event);
            }
        }
    }

    public Object[] getSelectedObjects ()
    {
        List obs = new ArrayList ();
        JRadioButton button;
        for (Iterator i = _radioMap.entrySet ().iterator (); i.hasNext ();)
        {
            Map.Entry entry = (Map.Entry) i.next ();
            button = (JRadioButton) entry.getKey ();
            if (button.isSelected ())
                obs.add ((NumberValue) entry.getValue ());
        }
        return obs.toArray ();
    }

    ///////////////////////////////////////////////////
    // END - ItemSelectable implementation
    ///////////////////////////////////////////////////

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
            fireButtonClicked (_button);
        }
    }
}
