package kodo.query;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;

import kodo.meta.FieldMetaData;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.KodoStateManager;
import kodo.util.GeneralException;

/**
 * A path of fields and casts from the candidate or from another value.
 */
class CandidatePath
    extends Val
    implements Path
{
    private final Val _root;
    private final List _actions = new LinkedList ();
    /**
     * Type after the last field or cast added; null until one is added.
     */
    private Class _type = null;

    /**
     * Start at the given value, or at the candidate if null.
     */
    public CandidatePath (Val root)
    {
        _root = root;
    }

    public void get (FieldMetaData field)
    {
        _actions.add (field);
        _type = field.getDeclaredType ();
    }

    public void castTo (Class type)
    {
        _actions.add (type);
        _type = type;
    }

    public Class getType ()
    {
        if (_type != null)
            return _type;
        if (_root != null)
            return _root.getType ();
        // A bare candidate path takes its type from the metadata, or Object when there is none.
        return (getMetaData () == null) ? Object.class
            : getMetaData ().getDescribedType ();
    }

    public boolean hasVariables ()
    {
        return _root != null && _root.hasVariables ();
    }

    protected Object eval (Object candidate, Object orig,
        KodoPersistenceManager pm, Object[] params)
    {
        // Actions apply in the order they were added.
        Object o = (_root == null) ? candidate
            : _root.eval (candidate, orig, pm, params);
        Object action;
        for (Iterator itr = _actions.iterator (); itr.hasNext ();)
        {
            action = itr.next ();
            // A cast lets null through and otherwise throws ClassCastException naming the actual
            // class; reading a field of null throws NullPointerException instead of yielding null.
            if (action instanceof Class)
            {
                if (o != null && !Filters.wrap ((Class) action).isInstance (o))
                    throw new ClassCastException (o.getClass ().getName ());
            }
            else if (o == null)
                throw new NullPointerException ();
            else
                o = getFieldValue (o, (FieldMetaData) action);
        }
        return o;
    }

    /**
     * Read a field through the state manager of a managed instance, or
     * directly from any other object.
     */
    private static Object getFieldValue (Object o, FieldMetaData field)
    {
        // Instances with a state manager are read through it rather than by reflection.
        PersistenceManager pm = JDOHelper.getPersistenceManager (o);
        if (pm instanceof KodoPersistenceManager)
        {
            KodoStateManager sm = ((KodoPersistenceManager) pm).
                getStateManager (o);
            if (sm != null)
                return sm.fetchField (field.getIndex (), true);
        }

        // Otherwise the class and then its superclasses are searched by field name, so a subclass
        // field hides a superclass field of the same name.
        for (Class c = o.getClass (); c != null; c = c.getSuperclass ())
        {
            try
            {
                Field f = c.getDeclaredField (field.getName ());
                f.setAccessible (true);
                return f.get (o);
            }
            catch (NoSuchFieldException nsfe)
            {
            }
            catch (IllegalAccessException iae)
            {
                throw new GeneralException (iae.toString (), iae);
            }
        }
        // No class in the hierarchy declares a field of that name.
        throw new ClassCastException (o.getClass ().getName ());
    }
}
