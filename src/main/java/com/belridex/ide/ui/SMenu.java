/*
 * Builds Swing menu bars, popups, sub-menus and items through one wrapper type, keyed by label so
 * repeated additions reuse the same entry. Each instance creates its Swing element through the
 * overridable newElement, called from the constructor, and keeps its children in a label map
 * shared by items and sub-menus. addItem and get either reconfigure a mapped child or create one,
 * add its component to this menu's component and store it. join yields a wrapper that forwards
 * label, visibility and enabled state to several menus at once.
 */
package com.belridex.ide.ui;

import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Wraps a Swing menu element, keeping items and sub-menus by label so that
 * adding the same label again reconfigures the existing entry.
 */
public class SMenu
{
    /**
     * Sentinel for "no mnemonic" or "no accelerator"; configure and setAccelerator skip any
     * argument equal to it.
     */
    public static final int INVALID = Integer.MIN_VALUE;
    
    // null or Map<String, SMenu>
    private Map _subs = null;
    
    protected javax.swing.MenuElement menu;
    
    protected SMenu (String label)
    {
        // newElement runs while the superclass is still constructing, so overrides must not read
        // fields of their own class; Join's field is still unset at this point.
        menu = newElement (label);
    }
    
    private SMenu (String label, int mnemonic, int accel, Icon icon, ActionListener action)
    {
        this (label);
        configure (this, mnemonic, accel, icon, action);
    }
    
    protected javax.swing.MenuElement newElement (String label)
    {
        // Plain menus are leaf items; Sub, Bar and Pop override this to supply a menu, a bar or a
        // popup.
        return new com.belridex.ide.ui.swing.XMenuItem(label);
    }
    
    public javax.swing.JPopupMenu getPopup ()
    {
        if (menu instanceof javax.swing.JPopupMenu)
            return (javax.swing.JPopupMenu)menu;
        else throw new IllegalStateException ("! instanceof Pop");
    }
    
    public javax.swing.JMenuBar getMenuBar ()
    {
        if (menu instanceof javax.swing.JMenuBar)
            return (javax.swing.JMenuBar)menu;
        else throw new IllegalStateException ("! instanceof Bar");
    }
    
    public JComponent getComponent ()
    {
        // Join overrides this to throw, which also makes addItem and get fail on a joined menu.
        return (JComponent)menu.getComponent ();
    }
    
    public javax.swing.JMenuItem getItem ()
    {
        // Bar and Pop hold elements that are not JMenuItem, so every method that goes through this
        // cast is overridden there.
        return (javax.swing.JMenuItem)menu;
    }
    
    /**
     * Applies only the settings that are given. The accelerator key code is combined with the
     * platform's menu shortcut modifier. An Action gets the item's label as its NAME when it has
     * none and then replaces the item's action; a plain listener is added alongside any listeners
     * the item already has.
     */
    private static void configure (SMenu item, int mnemonic,
        int accel, Icon icon, ActionListener actionListener)
    {
        if (mnemonic != INVALID)
            item.getItem ().setMnemonic (mnemonic);
        
        if (accel != INVALID)
            item.getItem ().setAccelerator (KeyStroke.getKeyStroke (accel,
                Toolkit.getDefaultToolkit ().getMenuShortcutKeyMask ()));
        
        if (icon != null)
            item.getItem ().setIcon (icon);
        
        if (actionListener != null)
        {
            if (actionListener instanceof Action)
            {
                Action action = (Action)actionListener;
                if (action.getValue (action.NAME) == null)
                    action.putValue (action.NAME, item.getLabel ());
                
                item.getItem ().setAction (action);
            }
            else item.getItem ().addActionListener (actionListener);
        }
    }
    
    private Map getMap ()
    {
        if (_subs == null)
            _subs = new HashMap ();
        
        return _subs;
    }
    
    public void setLabel (String name)
    {
        getItem ().setLabel (name);
    }
    
    public String getLabel ()
    {
        return getItem ().getLabel ();
    }

    public Action getAction()
    {
        return getItem().getAction();
    }

    public void setMnemonic (int mnemonic)
    {
        getItem ().setMnemonic (mnemonic);
    }
    
    public void setAccelerator (int accel)
    {
        // INVALID is ignored here, while setMnemonic passes its argument on unchecked.
        if (accel != INVALID)
            getItem ().setAccelerator (KeyStroke.getKeyStroke (accel,
                Toolkit.getDefaultToolkit ().getMenuShortcutKeyMask ()));
    }
    
    public boolean isEnabled ()
    {
        return getItem ().isEnabled ();
    }
    
    public void setEnabled (boolean val)
    {
        getItem ().setEnabled (val);
    }
    
    public boolean isVisible ()
    {
        return getComponent ().isVisible ();
    }
    
    public void setVisible (boolean visible)
    {
        getComponent ().setVisible (visible);
    }
    
    /**
     * The result controls both menus together but cannot have items added to it, because its
     * getComponent throws.
     */
    public SMenu join (SMenu other)
    {
        return new Join (new SMenu [] { this, other });
    }
    
    /**
     * Does nothing here; Sub and Pop add a separator to the bottom.
     */
    public void addSeparator ()
    {
    }
    
    public SMenu addItem (Action action)
    {
        // Only the accelerator's key code is kept; its modifiers are dropped, and configure
        // replaces them with the menu shortcut modifier.
        Integer _mnemonic = (Integer)action.getValue (Action.MNEMONIC_KEY);
        KeyStroke _accel = (KeyStroke)action.getValue (Action.ACCELERATOR_KEY);
        
        int mnemonic = _mnemonic == null ? INVALID : _mnemonic.intValue ();
        int accel = _accel == null ? INVALID : _accel.getKeyCode ();
        
        // The action's NAME becomes both the label and the map key, so two actions with the same
        // name end up on one item.
        String name = (String)action.getValue (action.NAME);
        
        return addItem (name, mnemonic, accel,
            (Icon)action.getValue (Action.SMALL_ICON), action);
    }
    
    public SMenu addItem (String path, ActionListener listener)
    {
        return addItem (path, INVALID, INVALID, null, listener);
    }
    
    public SMenu addItem (String path, int mnemonic, Icon icon,
        ActionListener listener)
    {
        return addItem (path, mnemonic, INVALID, icon, listener);
    }
    
    public SMenu addItem (String path, int mnemonic, int accel, Icon icon,
        ActionListener listener)
    {
        // A null listener is rejected even when an item with this label already exists.
        if (listener == null)
            throw new NullPointerException ("ActionListener == null");
        
        SMenu child = (SMenu)getMap ().get (path);
        // A repeated label reconfigures the existing child and adds nothing to the component.
        if (child != null)
        {
            configure (child, mnemonic, accel, icon, listener);
            return child;
        }
        else
        {
            child = new SMenu (path, mnemonic, accel, icon, listener);
            // The child's component is added before it is mapped, so new entries appear in the
            // order they were first added.
            getComponent ().add (child.menu.getComponent ());
            getMap ().put (path, child);
            return child;
        }
    }
    
    public SMenu get (String path)
    {
        return get (path, INVALID);
    }
    
    /**
     * Returns the sub-menu for this label and creates a Sub on first use; any later call applies
     * only the mnemonic.
     */
    public SMenu get (String path, int mnemonic)
    {
        SMenu child = (SMenu)getMap ().get (path);
        if (child != null)
        {
            configure (child, mnemonic, INVALID, null, null);
            return child;
        }
        else
        {
            // The mnemonic goes through the private constructor into configure, with no
            // accelerator, icon or listener.
            child = new Sub (path, mnemonic);
            getComponent ().add (child.menu.getComponent ());
            getMap ().put (path, child);
            return child;
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////
    
    public static class Sub
        extends SMenu
    {
        public Sub (String label, int mnemonic)
        {
            // A null listener here leaves the sub-menu with no action of its own.
            super (label, mnemonic, INVALID, null, null);
        }
        
        protected javax.swing.MenuElement newElement (String label)
        {
            return new com.belridex.ide.ui.swing.XMenu(label);
        }
        
        public void addSeparator ()
        {
            ((javax.swing.JMenu)getItem ()).addSeparator ();
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////
    
    public static class Bar
        extends SMenu
    {
        public Bar ()
        {
            // A bar has no label, so setLabel does nothing and getLabel and getAction return null.
            super (null);
        }
        
        protected javax.swing.MenuElement newElement (String label)
        {
            return new com.belridex.ide.ui.swing.XMenuBar();
        }
        
        public boolean isEnabled ()
        {
            // Uses getMenuBar because the inherited version would cast the bar to JMenuItem and
            // fail.
            return getMenuBar ().isEnabled ();
        }
        
        public void setEnabled (boolean val)
        {
            getMenuBar ().setEnabled (val);
        }
        
        public void setLabel (String name)
        {
        }
        
        public String getLabel ()
        {
            return null;
        }

        public Action getAction()
        {
            return null;
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////
    
    public static class Pop
        extends SMenu
    {
        /**
         * A popup context menu whose state is read and set through getPopup instead of the
         * JMenuItem cast.
         */
        public Pop ()
        {
            super (null);
        }
        
        protected javax.swing.MenuElement newElement (String label)
        {
            return new com.belridex.ide.ui.swing.XPopupMenu();
        }
        
        public boolean isEnabled ()
        {
            return getPopup ().isEnabled ();
        }
        
        public void setEnabled (boolean val)
        {
            getPopup ().setEnabled (val);
        }
        
        public void addSeparator ()
        {
            getPopup ().addSeparator ();
        }
        
        public void setLabel (String name)
        {
        }
        
        public String getLabel ()
        {
            return null;
        }
        
        public Action getAction()
        {
            return null;
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////
    
    private static class Join
        extends SMenu
    {
        private SMenu[] _children;
        
        Join (SMenu[] menus)
        {
            super (null);
            _children = menus;
        }
        
        protected javax.swing.MenuElement newElement (String label)
        {
            // A joined menu has no Swing element of its own. Methods that are not overridden here
            // reach getItem, which returns null.
            return null;
        }
        
        public JComponent getComponent ()
        {
            throw new IllegalStateException ("joined");
        }
    
        /**
         * True only when every joined menu is visible; an empty array gives true.
         */
        public boolean isVisible ()
        {
            for (int i = 0; i < _children.length; i++)
                if (!_children [i].isVisible ())
                    return false;
            
            return true;
        }
        
        public void setLabel (String name)
        {
            for (int i = 0; i < _children.length; i++)
                _children [i].setLabel (name);
        }
    
        /**
         * Returns the first non-null label in join order; for example, joining a Pop with an item
         * yields the item's label.
         */
        public String getLabel ()
        {
            String label = null;
            for (int i = 0; label == null && i < _children.length; i++)
                label = _children [i].getLabel ();
            return label;
        }

        public Action getAction()
        {
            Action action = null;
            for (int i = 0; action == null && i < _children.length; i++)
                action = _children [i].getAction ();
            return action;
        }
        
        public void setVisible (boolean visible)
        {
            for (int i = 0; i < _children.length; i++)
                _children [i].setVisible (visible);
        }
    
        /**
         * Enabled only when every joined menu is enabled.
         */
        public boolean isEnabled ()
        {
            for (int i = 0; i < _children.length; i++)
                if (!_children [i].isEnabled ())
                    return false;
            
            return true;
        }
    
        public void setEnabled (boolean enable)
        {
            for (int i = 0; i < _children.length; i++)
                _children [i].setEnabled (enable);
        }
    }
}
