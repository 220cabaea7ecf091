package com.belridex.ide.ui;

import com.belridex.conf.IntValue;
import com.belridex.ide.ui.swing.XComponent;

import java.awt.BorderLayout;
import java.awt.ItemSelectable;
import java.awt.event.ItemListener;

/**
 * Component for choosing a numeric value; can be built from an IntValue
 * descriptor object. (The Value object has all the alias values we need.)
 */
public class NumberValueBox 
    extends XComponent
    implements ItemSelectable
{
    /**
     * Layout codes for newPicker; any other short, COMBO included, yields a ComboPicker.
     */
    public static final short RADIO_HORIZONTAL = 1;
    public static final short RADIO_VERTICAL = 2;
    public static final short COMBO = 3;

    private final Picker _picker;

    public NumberValueBox ()
    {
        this(newPicker(RADIO_HORIZONTAL));
    }

    public NumberValueBox (short type)
    {
        this(newPicker(type));
    }

    public NumberValueBox (Picker picker)
    {
        _picker = picker;
        setLayout(new BorderLayout());
        // WEST keeps the picker at its preferred width instead of stretching it across the box.
        add(picker.getComponent(), BorderLayout.WEST);
    }

    /**
     * Create a NumberValueBox based on a belridex.conf Value object.
     */
    public NumberValueBox (IntValue val, int integer)
    {
        this(getNumberValues(val), integer);
    }

    public NumberValueBox (NumberValue[] values, int value)
    {
        // Three or fewer choices fit in one row; more are stacked vertically.
        this(values, value,
            values.length <= 3 ? RADIO_HORIZONTAL : RADIO_VERTICAL);
    }

    public NumberValueBox (NumberValue[] values, int value, short type)
    {
        this(type);
        // Null slots are skipped, which lets getNumberValues leave its odd slots empty.
        for (int i = 0; i < values.length; i++)
            if (values[i] != null)
                _picker.addItem(values[i]);

        // If no item carries this value, the picker keeps whatever default selection it had.
        setIntValue(value);
    }

    private static Picker newPicker (short type)
    {
        switch (type)
        {
            case RADIO_HORIZONTAL:
                return new RadioPicker(true);
            case RADIO_VERTICAL:
                return new RadioPicker(false);
            default:
                return new ComboPicker();
        }
    }

    /**
     * Aliases come in name/value pairs; only the even slots of the result are
     * filled, the others stay null.
     */
    private static NumberValue[] getNumberValues(IntValue val)
    {
        String[] aliases = val.getAliases();

        NumberValue[] vals = new NumberValue[aliases.length];

        // For aliases {"a","1","b","2"} this gives {a=1, null, b=2, null}; an odd-length array
        // throws ArrayIndexOutOfBounds, and a non-numeric value throws NumberFormatException.
        for (int i = 0; i < aliases.length; i += 2)
            vals[i] = new NumberValue(aliases[i], Integer.parseInt(aliases[i+1]));

        return vals;
    }

    public void setEnabled(boolean b)
    {
        super.setEnabled(b);
        // The inner picker is disabled too, since disabling the container alone leaves its child
        // usable.
        _picker.getComponent().setEnabled(b);
    }

    /**
     * @return The numeric value associated with the user's currently selected
     * choice.
     */
    public int getIntValue ()
    {
        // Throws NullPointerException when nothing is selected.
        return ((NumberValue) _picker.getSelectedItem()).intValue();
    }

    /**
     * Select the item associated with this value.
     */
    public void setIntValue (int value)
    {
        Object item;
        // The loop does not stop at a match, so with duplicate values the last match ends up
        // selected.
        for (int i = 0; i < _picker.getItemCount(); i++)
        {
            item = _picker.getItemAt(i);
            if (!(item instanceof NumberValue))
                continue;
            if (value == ((NumberValue) item).intValue())
                _picker.setSelectedItem(item);
        }
    }

    ///////////////////////////////////////////////////
    // BEGIN - ItemSelectable implementation
    ///////////////////////////////////////////////////

    public void addItemListener (ItemListener l)
    {
        _picker.addItemListener(l);
    }

    public void removeItemListener (ItemListener l)
    {
        _picker.removeItemListener(l);
    }

    public Object[] getSelectedObjects ()
    {
        return _picker.getSelectedObjects();
    }

    public Picker getPicker()
    {
        return _picker;
    }

    ///////////////////////////////////////////////////
    // END - ItemSelectable implementation
    ///////////////////////////////////////////////////
}
