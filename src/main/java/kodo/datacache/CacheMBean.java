package kodo.datacache;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ReflectionException;

/**
 * An MBean over a cache: the given attributes through the getters and
 * setters of the cache, and the <code>clear</code> operation.
 */
class CacheMBean
    implements DynamicMBean
{
    private final Object _cache;
    private final String[] _attrs;
    private final String _desc;

    public CacheMBean (Object cache, String[] attrs, String desc)
    {
        _cache = cache;
        _attrs = attrs;
        _desc = desc;
    }

    /**
     * Only the listed names are exposed, whatever other getters the cache has.
     */
    private Method getter (String name)
    {
        for (int i = 0; i < _attrs.length; i++)
            if (_attrs[i].equals (name))
                return method ("get" + name, 0);
        return null;
    }

    private Method setter (String name)
    {
        // Takes any one-argument set<Name>; a value of the wrong type fails inside invoke as a
        // ReflectionException.
        return (getter (name) == null) ? null : method ("set" + name, 1);
    }

    private Method method (String name, int args)
    {
        // Public methods, inherited ones included; of several matches the first found wins, and
        // reflection gives them in no fixed order.
        Method[] meths = _cache.getClass ().getMethods ();
        for (int i = 0; i < meths.length; i++)
            if (meths[i].getName ().equals (name)
                && meths[i].getParameterTypes ().length == args)
                return meths[i];
        return null;
    }

    public Object getAttribute (String name)
        throws AttributeNotFoundException, ReflectionException
    {
        Method getter = getter (name);
        if (getter == null)
            throw new AttributeNotFoundException (name);
        return invoke (getter, new Object[0]);
    }

    public void setAttribute (Attribute attr)
        throws AttributeNotFoundException, ReflectionException
    {
        Method setter = setter (attr.getName ());
        if (setter == null)
            throw new AttributeNotFoundException (attr.getName ());
        invoke (setter, new Object[]{ attr.getValue () });
    }

    public AttributeList getAttributes (String[] names)
    {
        AttributeList list = new AttributeList ();
        for (int i = 0; i < names.length; i++)
        {
            try
            {
                // An attribute that fails is left out of the list without notice.
                list.add (new Attribute (names[i], getAttribute (names[i])));
            }
            catch (Exception e)
            {
            }
        }
        return list;
    }

    public AttributeList setAttributes (AttributeList attrs)
    {
        AttributeList set = new AttributeList ();
        Attribute attr;
        for (Iterator itr = attrs.iterator (); itr.hasNext ();)
        {
            attr = (Attribute) itr.next ();
            try
            {
                setAttribute (attr);
                // Only attributes actually set are returned.
                set.add (attr);
            }
            catch (Exception e)
            {
            }
        }
        return set;
    }

    public Object invoke (String name, Object[] params, String[] sig)
        throws ReflectionException
    {
        // params and sig are ignored; clear is the only operation.
        if (!"clear".equals (name))
            throw new ReflectionException (new NoSuchMethodException (name));
        // A cache without a public no-argument clear gives a ReflectionException, as the null
        // method fails inside invoke.
        return invoke (method ("clear", 0), new Object[0]);
    }

    private Object invoke (Method meth, Object[] args)
        throws ReflectionException
    {
        try
        {
            return meth.invoke (_cache, args);
        }
        catch (Exception e)
        {
            // Access errors and exceptions thrown by the cache method, which arrive wrapped in an
            // InvocationTargetException, all become a ReflectionException.
            throw new ReflectionException (e);
        }
    }

    public MBeanInfo getMBeanInfo ()
    {
        List attrs = new ArrayList (_attrs.length);
        Method getter;
        for (int i = 0; i < _attrs.length; i++)
        {
            getter = getter (_attrs[i]);
            // A listed name with no getter on the cache is left out of the info.
            if (getter != null)
                attrs.add (new MBeanAttributeInfo (_attrs[i],
                    getter.getReturnType ().getName (), _attrs[i], true,
                    setter (_attrs[i]) != null, false));
        }
        // No constructors or notifications are offered; clear is the one operation.
        return new MBeanInfo (_cache.getClass ().getName (), _desc,
            (MBeanAttributeInfo[]) attrs.toArray
            (new MBeanAttributeInfo[attrs.size ()]),
            new MBeanConstructorInfo[0], new MBeanOperationInfo[]{
            new MBeanOperationInfo ("clear", "Clear the cache",
            new MBeanParameterInfo[0], "void", MBeanOperationInfo.ACTION) },
            new MBeanNotificationInfo[0]);
    }
}
