/*
 * Funnels every change event a common Swing component can raise into one abstract eventOccurred()
 * call. install() checks the wrapped component against several Swing types and registers this
 * object as each matching kind of listener, in some cases on the component's model or editor.
 * Every listener callback wraps its event in a GenericEventObject and passes it to
 * eventOccurred(GenericEventObject), which by default calls the no-argument hook. Subclasses
 * implement that hook, and they may override the one-argument form to inspect the event.
 */
package com.belridex.ide.util;

import java.awt.Component;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.EventObject;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.text.JTextComponent;

/**
 * Provides a single listener for any possible type of event that can occur on
 * a standard Swing class.
 */
public abstract class GenericListener
    implements DocumentListener, ActionListener, ChangeListener, ItemListener,
    ListDataListener, TableModelListener, TreeModelListener
{
    /**
     * Reported by GenericEventObject.getComponent; when it is null, install registers nothing.
     */
    private final JComponent component;

    public GenericListener(JComponent component)
    {
        this.component = component;
    }

    /**
     * Installs this listener on the field, table, tree, etc. for all events
     * that can be captured on this object.
     */
    public void install()
    {
        install((Component) component);
    }

    /**
     * Helper for {@link #install} which does most of the work.
     */
    public void install(Component comp)
    {
        // Each test is independent rather than else-if, so a component matching several types gets
        // several listeners; for example, a toggle button is both ItemSelectable and an
        // AbstractButton, so one click can call eventOccurred twice.
        if (comp instanceof JTextComponent)
        {
            ((JTextComponent) comp).getDocument().addDocumentListener(this);
        }
        if (comp instanceof ItemSelectable)
        {
            ((ItemSelectable) comp).addItemListener(this);
        }
        // The editor gets an action listener whether or not the box is editable; recursing on the
        // editor component also catches its typing, for example through a text field's document.
        if (comp instanceof JComboBox)
        {
            if (((JComboBox) comp).getEditor() != null)
            {
                ((JComboBox) comp).getEditor().addActionListener(this);
                install(((JComboBox) comp).getEditor().getEditorComponent());
            }
        }
        // Listeners go on the current models only; a model replaced later is not watched.
        if (comp instanceof JTable)
        {
            ((JTable) comp).getModel().addTableModelListener(this);
        }
        if (comp instanceof JTree)
        {
            ((JTree) comp).getModel().addTreeModelListener(this);
        }
        if (comp instanceof JList)
        {
            ((JList) comp).getModel().addListDataListener(this);
        }
        if (comp instanceof AbstractButton)
        {
            ((AbstractButton) comp).addActionListener(this);
        }
    }

    /**
     * The default drops the event object; override this form to see which event fired.
     */
    public void eventOccurred(GenericEventObject ob)
    {
        eventOccurred();
    }

    public abstract void eventOccurred();

    public void insertUpdate(DocumentEvent event)
    {
        eventOccurred(new GenericEventObject(this, event));
    }

    public void removeUpdate(DocumentEvent event)
    {
        eventOccurred(new GenericEventObject(this, event));
    }

    public void changedUpdate(DocumentEvent event)
    {
        eventOccurred(new GenericEventObject(this, event));
    }

    public void actionPerformed(ActionEvent event)
    {
        eventOccurred(new GenericEventObject(this, event));
    }

    /**
     * install never registers a ChangeListener, so this runs only if a caller adds this object as
     * one elsewhere.
     */
    public void stateChanged(ChangeEvent event)
    {
        eventOccurred(new GenericEventObject(this, event));
    }

    public void itemStateChanged(ItemEvent event)
    {
        eventOccurred(new GenericEventObject(this, event));
    }

    public void intervalAdded(ListDataEvent event)
    {
        eventOccurred(new GenericEventObject(this, event));
    }

    public void intervalRemoved(ListDataEvent event)
    {
        eventOccurred(new GenericEventObject(this, event));
    }

    public void contentsChanged(ListDataEvent event)
    {
        eventOccurred(new GenericEventObject(this, event));
    }

    public void tableChanged(TableModelEvent event)
    {
        eventOccurred(new GenericEventObject(this, event));
    }

    public void treeNodesChanged(TreeModelEvent event)
    {
        eventOccurred(new GenericEventObject(this, event));
    }

    public void treeNodesInserted(TreeModelEvent event)
    {
        eventOccurred(new GenericEventObject(this, event));
    }

    public void treeNodesRemoved(TreeModelEvent event)
    {
        eventOccurred(new GenericEventObject(this, event));
    }

    public void treeStructureChanged(TreeModelEvent event)
    {
        eventOccurred(new GenericEventObject(this, event));
    }

    /**
     * Enhanced EventObject, which provides easier access to the component that
     * generated the event in Swing.
     */
    public static class GenericEventObject
        extends EventObject
    {
        private final GenericListener listener;

        /**
         * The event source is the Swing event, not the component.
         */
        public GenericEventObject(GenericListener listener, Object event)
        {
            super(event);
            this.listener = listener;
        }

        /**
         * Returns the component that generated the specified event.
         */
        public JComponent getComponent()
        {
            // Always the component given to the listener's constructor, even when the event came
            // from a model or a combo box's editor.
            return listener.component;
        }
    }
}
