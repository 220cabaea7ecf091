/*
 * Tracks a modified flag for an owning Dirty object and tells DirtyListeners when it is set.
 * manage(o) hands an object to this adapter's ManagerFactory instances; the first that recognises
 * the type attaches a listener whose callbacks call setDirty. setDirty updates the flag and fires
 * dirtyChanged with the owner as argument. Each adapter starts with its own copy of a shared,
 * lazily built default factory list. The manage flag gates every state change: while it is false,
 * setDirty leaves the flag alone and fires nothing.
 */
package com.belridex.ide.util;

import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JTable;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

/**
 * <p>Adapter class to make it easier to implement the {@link Dirty} interface.
 * By default, uses the {@link ManagerFactory} instances in this class to
 * watch for changes in managed objects and update the dirty state
 * accordingly.</p>
 *
 * @see com.belridex.ide.util.Dirty
 */
public class DirtyAdapter
    implements Dirty
{
    private boolean _dirty = false;
    private boolean _manage = false;
    /**
     * Guarded by locking the set itself, not the adapter, so adding or removing listeners never
     * waits on setDirty's lock.
     */
    private final Collection _listeners = new HashSet();
    /**
     * Built once by getDefaults and copied into each new adapter; nothing in this class changes it
     * afterwards.
     */
    private static Collection _defaults = null;
    /**
     * A HashSet, so manage tries the factories in no defined order, and a factory added twice is
     * kept once.
     */
    private final Collection _managers = new HashSet();
    /**
     * Passed to dirtyChanged; the no-arg constructor uses the adapter itself, the others use the
     * caller's object so listeners see the outer Dirty.
     */
    private final Dirty _owner;

    /**
     * Constructs this adapter. It will manage itself.
     */
    public DirtyAdapter()
    {
        _owner = this;
        _managers.addAll(getDefaults());
        _manage = true;
    }

    /**
     * Constructs this adapter in manage mode.
     */
    public DirtyAdapter(Dirty owner)
    {
        // Starts in manage mode, so setDirty takes effect at once.
        this(owner, true);
    }

    /**
     * Constructs this adapter.
     */
    public DirtyAdapter(Dirty owner, boolean startManage)
    {
        _owner = owner;
        _managers.addAll(getDefaults());
        _manage = startManage;
    }

    /**
     * Returns whether this adapter is in managed mode.
     */
    public synchronized boolean isManaging()
    {
        return _manage;
    }

    /**
     * Enables or disables listening to all managed components.
     */
    public synchronized void setManage(boolean val)
    {
	_manage = val;
    }

    public void setDirty(boolean dirty)
    {
	setDirty(dirty, true);
    }

    /**
     * Set the dirty state.  If <em>fire</em> is true, fires a
     * {@link DirtyListener} event with this target.
     */
    public synchronized void setDirty(boolean dirty, boolean fire)
    {
	// While not managing, the call is dropped rather than queued: the flag keeps its old value and
	// listeners hear nothing.
	if (!_manage)
	    return;

	_dirty = dirty;

	// Passing fire as false changes the flag without notifying anyone.
	if (fire)
	    fireDirtyEvent();
    }

    /**
     * Manage the given object.
     *
     * @return true if this object was managed, false if no manager
     *                was able to manage the object.
     */
    public boolean manage(Object o)
    {
	// Stops at the first factory whose install returns true, so an object matching two factories
	// gets one listener; with only the defaults, null returns false because each tests instanceof
	// first.
	Object factory;
	for (Iterator i = _managers.iterator(); i.hasNext();)
	{
	    factory = i.next();
	    if (((ManagerFactory) factory).install(this, o))
		return true;
	}
	return false;
    }

    protected void fireDirtyEvent()
    {
	// Holding the set's lock while calling out stops add or remove from changing it mid-iteration;
	// setDirty also holds the adapter lock here.
	synchronized (_listeners)
	{
	    Iterator itr = _listeners.iterator();
	    while (itr.hasNext())
		((DirtyListener) itr.next()).dirtyChanged(_owner);
	}
    }

    /**
     * Changes only this adapter's set, not the shared defaults.
     */
    public void addFactory(ManagerFactory mf)
    {
	_managers.add(mf);
    }

    public void removeFactory(ManagerFactory mf)
    {
	_managers.remove(mf);
    }

    public void addDirtyListener(DirtyListener dl)
    {
	synchronized (_listeners)
	{
	    _listeners.add(dl);
	}
    }

    public void removeDirtyListener(DirtyListener dl)
    {
	synchronized (_listeners)
	{
	    _listeners.remove(dl);
	}
    }

    public boolean isDirty()
    {
	return _dirty;
    }

    /**
     * Runs under the class lock, so constructors on different threads build and share one list.
     */
    private synchronized static Collection getDefaults()
    {
	if (_defaults == null)
	{
	    Collection defaults = new LinkedList();
	    defaults.add(new DelegateFactory());
	    defaults.add(new TableModelFactory());
	    defaults.add(new JTableFactory());
	    defaults.add(new JTextComponentFactory());
	    defaults.add(new ItemSelectableFactory());
	    _defaults = defaults;
	}
	return _defaults;
    }

    public interface ManagerFactory
    {
	public boolean install(DirtyAdapter da, Object o);
    }

    /**
     * Every callback ends in the adapter's setDirty(true), which fires an event each time, even
     * when the flag is already set.
     */
    public abstract static class Manager
    {
	private DirtyAdapter _adapter = null;
	public Manager(DirtyAdapter adapter)
	{
	    _adapter = adapter;
	}

	protected void makeDirty()
	{
	    setDirty(true);
	}

	protected void setDirty(boolean dirty)
	{
	    _adapter.setDirty(dirty);
	}
    }

    public static class DelegateFactory
	implements ManagerFactory
    {
	public boolean install(DirtyAdapter da, Object o)
	{
	    if (!(o instanceof Dirty))
		return false;

	    ((Dirty) o).addDirtyListener(new ManagerImpl(da));
	    return true;
	}

	private class ManagerImpl
	    extends Manager
	    implements DirtyListener
	{
	    ManagerImpl(DirtyAdapter da)
	    {
		super(da);
	    }

	    public void dirtyChanged(Dirty dirty)
	    {
		// Only a delegate that has turned dirty is passed on; when the delegate is cleaned, this
		// adapter keeps its flag until its own setDirty clears it.
		if (dirty.isDirty())
		    setDirty(dirty.isDirty());
	    }
	}
    }

    public static class TableModelFactory
	implements ManagerFactory
    {
	public boolean install(DirtyAdapter da, Object o)
	{
	    if (!(o instanceof TableModel))
		return false;

	    ((TableModel) o).addTableModelListener(new ManagerImpl(da));
	    return true;
	}

	private class ManagerImpl
	    extends Manager
	    implements TableModelListener
	{
	    ManagerImpl(DirtyAdapter da)
	    {
		super(da);
	    }

	    /**
	     * Any model change marks dirty; the event's rows and columns are ignored.
	     */
	    public void tableChanged(TableModelEvent te)
	    {
		makeDirty();
	    }
	}
    }

    public static class JTableFactory
	extends TableModelFactory
    {
	public boolean install(DirtyAdapter da, Object o)
	{
	    if (!(o instanceof JTable))
		return false;
	    // A JTable is not itself a TableModel, so this unwraps its current model; a model set on
	    // the table later is not watched.
	    return super.install(da, ((JTable) o).getModel());

	}
    }

    public static class JTextComponentFactory
	implements ManagerFactory
    {
	public boolean install(DirtyAdapter da, Object o)
	{
	    if (!(o instanceof JTextComponent))
		return false;

	    ((JTextComponent) o).getDocument().addDocumentListener
		(new ManagerImpl(da));
	    return true;
	}

	private class ManagerImpl
	    extends Manager
	    implements DocumentListener
	{
	    ManagerImpl(DirtyAdapter da)
	    {
		super(da);
	    }

	    /**
	     * Inserts, removals and attribute changes all mark dirty, whatever their content.
	     */
	    public void insertUpdate(DocumentEvent e)
	    {
		makeDirty();
	    }

	    public void removeUpdate(DocumentEvent e)
	    {
		makeDirty();
	    }

	    public void changedUpdate(DocumentEvent e)
	    {
		makeDirty();
	    }
	}
    }

    public static class ItemSelectableFactory
	implements ManagerFactory
    {
	public boolean install(DirtyAdapter da, Object o)
	{
	    // Covers buttons and combo boxes; each selection change marks dirty.
	    if (!(o instanceof ItemSelectable))
		return false;

	    ((ItemSelectable) o).addItemListener(new ManagerImpl(da));
	    return true;
	}

	private class ManagerImpl
	    extends Manager
	    implements ItemListener
	{
	    ManagerImpl(DirtyAdapter da)
	    {
		super(da);
	    }

	    public void itemStateChanged(ItemEvent e)
	    {
		makeDirty();
	    }
	}
    }
}
