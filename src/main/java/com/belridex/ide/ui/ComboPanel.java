/*
 * A top row holds a label, a combo box and optional add and remove buttons, with an active panel
 * below them. Whenever the selection or the item list changes, checkBox asks the SelectionHandler
 * for a component for the selected item, swaps it into the active panel above a spacer, and fires
 * SELECTED_PROPERTY changes on the outgoing and incoming components. The add and remove buttons
 * stay hidden until a listener is set; an Action configures its button itself, while a plain
 * listener gets the constant text.
 */
package com.belridex.ide.ui;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.ui.swing.XButton;
import com.belridex.ide.ui.swing.XComboBox;
import com.belridex.ide.ui.swing.XLabel;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.util.FontFactory;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.SLabel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * This component presents the user with a pick list and a scratch area.
 */
public class ComboPanel
    extends XPanel
    implements ItemListener, PropertyChangeListener
{
    /**
     * Fired as true to false on the component that leaves the active panel and as false to true on
     * the one that enters it.
     */
    public static final String SELECTED_PROPERTY = "selectedItem";

    /**
     * The combo box contained in the panel
     */
    private JComboBox _select;

    /**
     * The active panel
     */
    private JPanel _active;

    /**
     * Reused by checkBox for every component it places in the active panel.
     */
    private GridBagConstraints _gbc;

    /**
     * Sits below the shown component to absorb extra vertical space.
     */
    private JPanel _spacer;

    private JButton _add;

    private JButton _remove;

    private ActionListener _addListener;

    private ActionListener _removeListener;

    /**
     * The default casts each item to a JComponent, so items must be components unless a handler is
     * set.
     */
    private SelectionHandler _handler = new DefaultSelectionHandler();

    public ComboPanel(String label, Border panelBorder)
    {
        // Uses the same text as label and description, so no tooltip is added.
        this(new SLabel(label, label), panelBorder);
    }

    public ComboPanel(SLabel label, Border panelBorder)
    {
        super(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();

        // The first row holds the label, combo and buttons. Only the combo gets weightx 1 and so
        // takes the extra width.
        gbc.insets = new Insets(5, 5, 2, 5);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;

        JLabel jlabel = new XLabel(label.label);
        jlabel.setFont(FontFactory.inputLabelBold());

        if(label.desc != null && !label.desc.equals(label.label))
            jlabel.setToolTipText(IdeUtils.wrapToolTip(label.desc));
        add(jlabel, gbc);

        gbc.insets = new Insets(5, 0, 2, 5);
        gbc.gridx++;
        gbc.weightx = 1;
        _select = new XComboBox();
        _select.setFont(FontFactory.inputLabelPlain());
        _select.addItemListener(this);
        add(_select, gbc);

        gbc.gridx++;
        gbc.weightx = 0;
        _add = new XButton();
        _add.setActionCommand(IdeConstants.ADD);
        _add.setFont(FontFactory.inputLabelPlain());
        // Hidden until setAddListener supplies a listener.
        _add.setVisible(false);
        add(_add, gbc);

        gbc.gridx++;
        gbc.weightx = 0;
        _remove = new XButton();
        _remove.setActionCommand(IdeConstants.REMOVE);
        _remove.setFont(FontFactory.inputLabelPlain());
        // Hidden until setRemoveListener supplies a listener.
        _remove.setVisible(false);
        add(_remove, gbc);

        // create active panel, and add it to panel
        gbc.insets = new Insets(2, 5, 2, 5);
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridheight = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.BOTH;

        _active = new XPanel(new GridBagLayout());
        if(panelBorder != null)
            _active.setBorder(panelBorder);

        _gbc = new GridBagConstraints();
        _gbc.gridx = 0;
        _gbc.gridheight = 1;
        _gbc.gridwidth = 1;
        _gbc.anchor = GridBagConstraints.NORTHWEST;

        // The empty border gives the spacer no visible edge.
        _spacer = new XPanel();
        _spacer.setBorder(BorderFactory.createEmptyBorder());
        add(_active, gbc);
    }

    public SelectionHandler getSelectionHandler()
    {
        return _handler;
    }

    public void setSelectionHandler(SelectionHandler handler)
    {
        // The new handler applies from the next selection or item change and does not refresh the
        // current panel.
        _handler = handler;
    }

    public JComboBox getComboBox()
    {
        return _select;
    }

    public Object getSelectedItem()
    {
        return _select.getSelectedItem();
    }

    public void setSelectedItem(Object o)
    {
        // A real change fires an ItemEvent, which runs checkBox through itemStateChanged.
        _select.setSelectedItem(o);
    }

    public void addItem(Object o)
    {
        // Adding the first item to an empty combo usually selects it and fires an ItemEvent as
        // well. The second checkBox run then finds the same component and returns early.
        _select.addItem(o);
        checkBox();
    }

    public void removeItem(Object o)
    {
        _select.removeItem(o);
        checkBox();
    }

    public Collection getItems()
    {
        // A snapshot in combo index order; later changes to the combo do not affect it.
        Collection items = new ArrayList(_select.getItemCount());

        for(int i = 0; i < _select.getItemCount(); i++)
            items.add(_select.getItemAt(i));

        return items;
    }

    public void setAddListener(ActionListener listener)
    {
        // Detaches the previous listener the same way it was attached: by clearing the Action or
        // by removing the plain listener.
        if(_addListener != null)
        {
            if(_addListener instanceof Action)
                _add.setAction(null);
            else
                _add.removeActionListener(_addListener);
        }

        _addListener = listener;

        // A null listener hides the button and clears any text, icon or tooltip left by an earlier
        // Action.
        if(_addListener == null)
        {
            _add.setVisible(false);
            _add.setText(null);
            _add.setIcon(null);
            _add.setToolTipText(null);
            return;
        }

        // An Action supplies the text, icon, tooltip and enabled state through setAction.
        if(listener instanceof Action)
        {
            Action action = (Action)_addListener;
            _add.setAction(action);
        }
        else
        {
            _add.addActionListener(listener);
            // A plain listener gets the same constant text as the button's action command.
            _add.setText(IdeConstants.ADD);
        }

        _add.setVisible(true);
    }

    public ActionListener getAddListener()
    {
        return _addListener;
    }

    public void setRemoveListener(ActionListener listener)
    {
        // Mirrors setAddListener, but for the remove button.
        if(_removeListener != null)
        {
            if(_removeListener instanceof Action)
                _remove.setAction(null);
            else
                _remove.removeActionListener(_removeListener);
        }

        _removeListener = listener;

        if(_removeListener == null)
        {
            _remove.setVisible(false);
            _remove.setText(null);
            _remove.setIcon(null);
            _remove.setToolTipText(null);
            return;
        }

        if(listener instanceof Action)
        {
            Action action = (Action)_removeListener;
            _remove.setAction(action);
        }
        else
        {
            _remove.addActionListener(_removeListener);
            _remove.setText(IdeConstants.REMOVE);
        }

        _remove.setVisible(true);
    }

    public ActionListener getRemoveListener()
    {
        return _removeListener;
    }

    /**
     * Shows the component for the selected item in the active panel.
     */
    private void checkBox()
    {
        Object selected = getSelectedItem();
        // The handler may return null, which leaves the active panel empty.
        JComponent newComponent = _handler.handleSelection(this, selected);
        Component[] children = _active.getComponents();
        
        // Two children means a component plus the spacer. If that component is already shown,
        // nothing is fired or rebuilt.
        if(children.length == 2 && children[0] == newComponent)
            return;
        
        // Tells the outgoing component it is no longer selected before it is removed.
        if(children.length == 2 && children[0] != null
            && children[0] instanceof JComponent)
        {
            ((JComponent)children[0]).firePropertyChange(SELECTED_PROPERTY,
                true, false);
        }

        _active.removeAll();

        if(newComponent != null)
        {
            // stretch the panels to fill the empty space
            _gbc.gridy = 0;
            _gbc.weightx = 1;
            _gbc.weighty = 1;
            _gbc.fill = GridBagConstraints.BOTH;
            _active.add(newComponent, _gbc);

            _gbc.gridy++;
            _gbc.gridy = 1;
            _gbc.weightx = 0;
            _gbc.weighty = 2;
            _gbc.fill = GridBagConstraints.VERTICAL;
            _active.add(_spacer, _gbc);
            
            // Fired only after the component is in the panel.
            newComponent.firePropertyChange(SELECTED_PROPERTY, false, true);
        }

        _active.revalidate();
        _active.repaint();
    }

    /**
     * Keeps the add and remove buttons enabled along with their actions.
     */
    public void propertyChange(PropertyChangeEvent pce)
    {
        // Only "enabled" changes matter, and the event source must be an Action. The same Action
        // may serve both buttons, which is why two separate ifs are checked.
        if(!"enabled".equals(pce.getPropertyName()))
            return;
        
        Action action = (Action)pce.getSource();
            
        if(action == _addListener)
            _add.setEnabled(action.isEnabled());            
        if(action == _removeListener)
            _remove.setEnabled(action.isEnabled());
    }

    /**
     * Updates the active panel when the selection changes.
     */
    public void itemStateChanged(ItemEvent ie)
    {
        // Runs for both the deselect and the select event of one change; the second run usually
        // hits the early return in checkBox.
        checkBox();
    }

    public interface SelectionHandler
    {
        public JComponent handleSelection(ComboPanel panel,
            Object selectedItem);
    }
    
    public static class DefaultSelectionHandler
        implements SelectionHandler
    {
        public JComponent handleSelection(ComboPanel panel,
            Object selectedItem)
        {
            // A non-component item throws ClassCastException, and a null item gives null, which
            // empties the active panel.
            return (JComponent)selectedItem;
        }
    }
}
