package kodo.jdbc.ide.meta;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import kodo.jdbc.meta.FieldMappingInfo;
import kodo.jdbc.meta.MappingInfo;

/**
 * Makes the changes to mapping infos that the editors ask for and tells
 * every {@link MappingInfoListener} about them, so that all views of an
 * info stay in step.
 */
public class MappingInfoManager
{
    /**
     * Replaced by a new copy on every add or remove and never changed in place, so an iterator
     * from listeners() keeps working even if listeners are added or removed during a notification.
     */
    private Set _listeners = new LinkedHashSet ();

    /**
     * Add a listener; adding one that is already there does nothing.
     */
    public synchronized void addInfoListener (MappingInfoListener listener)
    {
        Set copy = new LinkedHashSet (_listeners);
        copy.add (listener);
        _listeners = copy;
    }

    public synchronized void removeInfoListener (MappingInfoListener listener)
    {
        Set copy = new LinkedHashSet (_listeners);
        copy.remove (listener);
        _listeners = copy;
    }

    /**
     * Change the mapping type; nothing happens if it is the same.
     */
    public void setMappingType (MappingInfo info, String type)
    {
        String old = info.getMappingType ();
        // Comparison that allows nulls: null to null counts as no change, so no event is fired.
        if (old == null ? type == null : old.equals (type))
            return;
        info.setMappingType (type);
        for (Iterator i = listeners (); i.hasNext ();)
            ((MappingInfoListener) i.next ()).typeChanged (info, old, type);
    }

    /**
     * Set an attribute; a null value removes it. Nothing happens if the
     * value is the same.
     */
    public void setAttribute (MappingInfo info, String key, String val)
    {
        if (val == null) {
            removeAttribute (info, key);
            return;
        }
        String old = info.getAttribute (key);
        // For a new attribute, old is null here. Listeners then get attributeChanged with a null
        // old value; there is no separate add event.
        if (val.equals (old))
            return;
        info.addAttribute (key, val);
        for (Iterator i = listeners (); i.hasNext ();)
            ((MappingInfoListener) i.next ()).attributeChanged (info, key,
                old, val);
    }

    public void removeAttribute (MappingInfo info, String key)
    {
        String old = info.getAttribute (key);
        if (old == null)
            return;
        // A null value is how an attribute is dropped from the info.
        info.addAttribute (key, null);
        for (Iterator i = listeners (); i.hasNext ();)
            ((MappingInfoListener) i.next ()).attributeRemoved (info, key,
                old);
    }

    public void removeAllAttributes (MappingInfo info)
    {
        // Each removal fires its own attributeRemoved event.
        String[] names = info.getAttributeNames ();
        for (int i = 0; i < names.length; i++)
            removeAttribute (info, names[i]);
    }

    /**
     * Add a field of the given name and mapping type, replacing any field
     * of that name.
     */
    public FieldMappingInfo addField (MappingInfo info, String name,
        String type)
    {
        // Any field already under this name is removed first, so listeners see a replacement as
        // fieldRemoved followed by fieldAdded.
        removeField (info, name);
        FieldMappingInfo field = new FieldMappingInfo (name);
        field.setMappingType (type);
        info.addField (field);
        for (Iterator i = listeners (); i.hasNext ();)
            ((MappingInfoListener) i.next ()).fieldAdded (info, field);
        return field;
    }

    public void removeField (MappingInfo info, String name)
    {
        FieldMappingInfo field = info.getField (name);
        if (field == null)
            return;
        info.removeField (name);
        for (Iterator i = listeners (); i.hasNext ();)
            ((MappingInfoListener) i.next ()).fieldRemoved (info, field);
    }

    /**
     * Only the read of the set reference is locked. The iteration runs unlocked over a set that is
     * never changed once published.
     */
    private synchronized Iterator listeners ()
    {
        return _listeners.iterator ();
    }
}
