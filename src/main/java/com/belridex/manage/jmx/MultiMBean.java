package com.belridex.manage.jmx;

import java.util.ArrayList;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.NotificationBroadcaster;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ReflectionException;

/**
 * An MBean made of several {@link SubMBean}s. Its attributes and
 * operations are those of the parts under their outer names; its
 * notifications are those of all parts.
 */
public class MultiMBean
    implements DynamicMBean, NotificationBroadcaster {

    private final String _desc;
    private final SubMBean[] _subs;

    public MultiMBean (String description, SubMBean[] subs) {
        _desc = description;
        _subs = subs;
    }

    public Object getAttribute (String name)
        throws AttributeNotFoundException, MBeanException,
        ReflectionException {
        // Parts are tried in order and the first match wins, so with an empty prefix a part hides
        // a same-named attribute of a later part.
        for (int i = 0; i < _subs.length; i++) {
            String inner = _subs[i].toInnerName (name);
            // Checking the attribute list lets a name fall through to a later part instead of
            // failing at the first prefix match.
            if (inner != null && hasAttribute (_subs[i], inner))
                return _subs[i].getMBean ().getAttribute (inner);
        }
        throw new AttributeNotFoundException (name);
    }

    public void setAttribute (Attribute attr)
        throws AttributeNotFoundException, InvalidAttributeValueException,
        MBeanException, ReflectionException {
        for (int i = 0; i < _subs.length; i++) {
            String inner = _subs[i].toInnerName (attr.getName ());
            if (inner != null && hasAttribute (_subs[i], inner)) {
                // The value goes on under the inner name, and only the first matching part is set.
                _subs[i].getMBean ().setAttribute
                    (new Attribute (inner, attr.getValue ()));
                return;
            }
        }
        throw new AttributeNotFoundException (attr.getName ());
    }

    public AttributeList getAttributes (String[] names) {
        AttributeList list = new AttributeList ();
        // The result holds only the names that could be read, under their outer names.
        for (int i = 0; i < names.length; i++) {
            try {
                list.add (new Attribute (names[i], getAttribute (names[i])));
            } catch (Exception e) {
                // left out, as the contract asks
            }
        }
        return list;
    }

    public AttributeList setAttributes (AttributeList attrs) {
        AttributeList list = new AttributeList ();
        for (int i = 0; i < attrs.size (); i++) {
            Attribute attr = (Attribute) attrs.get (i);
            try {
                setAttribute (attr);
                // Only attributes that were set are echoed back, with their outer names and the
                // given values.
                list.add (attr);
            } catch (Exception e) {
                // left out, as the contract asks
            }
        }
        return list;
    }

    public Object invoke (String name, Object[] params, String[] sig)
        throws MBeanException, ReflectionException {
        for (int i = 0; i < _subs.length; i++) {
            String inner = _subs[i].toInnerName (name);
            if (inner == null)
                continue;
            // Only the name is matched, not the signature: the first part with an operation of
            // that name gets the call, even if another part's overload fits.
            MBeanOperationInfo[] ops = _subs[i].getMBean ().getMBeanInfo ()
                .getOperations ();
            for (int j = 0; j < ops.length; j++)
                if (ops[j].getName ().equals (inner))
                    return _subs[i].getMBean ().invoke (inner, params, sig);
        }
        // An unknown operation is reported as a ReflectionException wrapping
        // NoSuchMethodException.
        throw new ReflectionException (new NoSuchMethodException (name));
    }

    public MBeanInfo getMBeanInfo () {
        List attrs = new ArrayList ();
        List ops = new ArrayList ();
        // Names get each part's prefix and keep the parts' order; duplicates from empty-prefix
        // parts are not merged.
        for (int i = 0; i < _subs.length; i++) {
            MBeanInfo info = _subs[i].getMBean ().getMBeanInfo ();
            MBeanAttributeInfo[] a = info.getAttributes ();
            for (int j = 0; j < a.length; j++)
                attrs.add (new MBeanAttributeInfo (_subs[i].toOuterName
                    (a[j].getName ()), a[j].getType (), a[j].getDescription (),
                    a[j].isReadable (), a[j].isWritable (), a[j].isIs ()));
            MBeanOperationInfo[] o = info.getOperations ();
            for (int j = 0; j < o.length; j++)
                ops.add (new MBeanOperationInfo (_subs[i].toOuterName
                    (o[j].getName ()), o[j].getDescription (),
                    o[j].getSignature (), o[j].getReturnType (),
                    o[j].getImpact ()));
        }
        // No constructors are listed, since the whole is only built in code from its parts.
        return new MBeanInfo (getClass ().getName (), _desc,
            (MBeanAttributeInfo[]) attrs.toArray
                (new MBeanAttributeInfo[attrs.size ()]),
            new MBeanConstructorInfo[0],
            (MBeanOperationInfo[]) ops.toArray
                (new MBeanOperationInfo[ops.size ()]),
            getNotificationInfo ());
    }

    public MBeanNotificationInfo[] getNotificationInfo () {
        List notifs = new ArrayList ();
        for (int i = 0; i < _subs.length; i++) {
            // Notification types are not prefixed, so listeners see each part's own types.
            MBeanNotificationInfo[] n = _subs[i].getMBean ().getMBeanInfo ()
                .getNotifications ();
            for (int j = 0; j < n.length; j++)
                notifs.add (n[j]);
        }
        return (MBeanNotificationInfo[]) notifs.toArray
            (new MBeanNotificationInfo[notifs.size ()]);
    }

    public void addNotificationListener (NotificationListener listener,
        NotificationFilter filter, Object handback) {
        // The same listener is added to every broadcasting part, so it hears all parts; parts that
        // do not broadcast are skipped.
        for (int i = 0; i < _subs.length; i++)
            if (_subs[i].getMBean () instanceof NotificationBroadcaster)
                ((NotificationBroadcaster) _subs[i].getMBean ())
                    .addNotificationListener (listener, filter, handback);
    }

    public void removeNotificationListener (NotificationListener listener)
        throws ListenerNotFoundException {
        // Fails only if no part had the listener; a part lacking it is not an error when another
        // had it.
        boolean found = false;
        for (int i = 0; i < _subs.length; i++) {
            if (!(_subs[i].getMBean () instanceof NotificationBroadcaster))
                continue;
            try {
                ((NotificationBroadcaster) _subs[i].getMBean ())
                    .removeNotificationListener (listener);
                found = true;
            } catch (ListenerNotFoundException lnfe) {
            }
        }
        if (!found)
            throw new ListenerNotFoundException ();
    }

    private static boolean hasAttribute (SubMBean sub, String name) {
        // The part's MBeanInfo is read on every lookup, so attributes the part gains later are
        // found.
        MBeanAttributeInfo[] attrs = sub.getMBean ().getMBeanInfo ()
            .getAttributes ();
        for (int i = 0; i < attrs.length; i++)
            if (attrs[i].getName ().equals (name))
                return true;
        return false;
    }
}
