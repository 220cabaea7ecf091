/*
 * Makes an MX4J RemoteMBeanServer usable wherever the standard MBeanServer interface is expected.
 * Each supported method passes its arguments unchanged to the held remote server and returns that
 * server's result. A RemoteException is caught, logged twice (an error line without the exception,
 * then a debug line with it), and rethrown as an unchecked ManageRuntimeException that carries the
 * localized message and keeps the RemoteException as its cause. Any other exception from the
 * remote call, including the JMX checked exceptions each method declares, propagates untouched.
 * Methods with no remote counterpart throw ManageRuntimeException at once, without contacting the
 * server.
 */
package com.belridex.manage.jmx.remote.mx4j1;

import com.belridex.log.Log;
import com.belridex.manage.ManageRuntimeException;

import java.io.ObjectInputStream;
import java.rmi.RemoteException;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.loading.ClassLoaderRepository;

import mx4j.connector.RemoteMBeanServer;

import serp.util.Localizer;

/**
 * An object which proxies MBeanServer interaction to a remote server,
 * using the MX4J remote server interface. Remote errors are logged and
 * rethrown as {@link ManageRuntimeException}s; operations the remote
 * interface does not offer are unsupported.
 */
public class MX4JRemoteMBeanServerProxy
    implements MBeanServer
{
    /**
     * Resolves message keys such as "rmi-error" for this class's package. It is static, so every
     * instance shares it, and every remote-failure log line and exception message is built from
     * it.
     */
    private static Localizer s_loc = Localizer.forPackage
        (MX4JRemoteMBeanServerProxy.class);

    /**
     * The server that every supported call is delegated to. It is never null-checked, so a null
     * here shows up as a NullPointerException on the first forwarded call, not at construction.
     */
    private RemoteMBeanServer _rs;
    /**
     * Receives the failure reports. It is used only on the RemoteException path, before the
     * rethrow.
     */
    private Log _log;

    /**
     * Constructor. Supply remote server and logging method.
     *
     * @param log the log where errors will be written
     */
    public MX4JRemoteMBeanServerProxy(RemoteMBeanServer remoteServer,
                                      Log log) {
        // Nothing is validated or contacted here; the remote server is first used when a
        // forwarding method is called.
        _rs = remoteServer;
        _log = log;
    }

    /**
     * Forwards a listener object registration as is, so notifications are delivered to the given
     * listener with the given filter and handback.
     */
    public void addNotificationListener(ObjectName observed,
                                        NotificationListener listener,
                                        NotificationFilter filter,
                                        Object handback)
        throws InstanceNotFoundException {
        try {
            _rs.addNotificationListener(observed, listener, filter, handback);
        } catch (RemoteException e) {
            // The error line omits the exception so normal logs stay short; the full stack trace
            // appears only at debug level. The wrapped exception still gives callers the
            // RemoteException as its cause.
            _log.error(s_loc.get("rmi-error"));
            _log.debug(s_loc.get("rmi-error"), e);
            throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
        }
    }

    /**
     * Listeners that are themselves MBeans, named by ObjectName, are not offered. The unchecked
     * ManageRuntimeException escapes callers that catch only the declared
     * InstanceNotFoundException.
     */
    public void addNotificationListener(ObjectName observed,
                                        ObjectName listener,
                                        NotificationFilter filter,
                                        Object handback)
        throws InstanceNotFoundException {
        throw new ManageRuntimeException ("Unsupported operation");
    }

    public void removeNotificationListener(ObjectName observed,
                                           NotificationListener listener)
        throws InstanceNotFoundException, ListenerNotFoundException {
        try {
            // The two-argument form is sent as the four-argument remote call with a null filter
            // and a null handback. Which registrations those nulls match is decided by the remote
            // server.
            _rs.removeNotificationListener(observed, listener, null, null);
        } catch (RemoteException e) {
            _log.error(s_loc.get("rmi-error"));
            _log.debug(s_loc.get("rmi-error"), e);
            throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
        }
    }

    /**
     * Removal of an ObjectName-identified listener is unsupported, just as its registration is.
     */
    public void removeNotificationListener(ObjectName observed,
                                           ObjectName listener)
        throws InstanceNotFoundException, ListenerNotFoundException {
        throw new ManageRuntimeException ("Unsupported operation");
    }

    public void removeNotificationListener(ObjectName observed,
                                           ObjectName listener,
                                           NotificationFilter filter,
                                           Object handback)
        throws InstanceNotFoundException, ListenerNotFoundException {
        // Unsupported like the other ObjectName listener forms; the filter and handback are
        // ignored because the call fails before using them.
        throw new ManageRuntimeException ("Unsupported operation");
    }

    public void removeNotificationListener(ObjectName observed,
                                           NotificationListener listener,
                                           NotificationFilter filter,
                                           Object handback)
        throws InstanceNotFoundException, ListenerNotFoundException {
        try {
            // Sends the full triple so the remote server can single out the registration made with
            // the same listener, filter and handback in addNotificationListener.
            _rs.removeNotificationListener
                (observed, listener, filter, handback);
        } catch (RemoteException e) {
            _log.error(s_loc.get("rmi-error"));
            _log.debug(s_loc.get("rmi-error"), e);
            throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
        }
    }

    public Object instantiate(String className)
        throws ReflectionException, MBeanException {
        // None of the instantiate overloads reaches the server. Objects can only be created
        // remotely through createMBean, which also registers them under a name.
        throw new ManageRuntimeException ("Unsupported operation");
    }

    public Object instantiate(String className, ObjectName loaderName)
        throws ReflectionException, MBeanException, InstanceNotFoundException {
        // Fails before loaderName is looked up, so an unknown loader never produces
        // InstanceNotFoundException here.
        throw new ManageRuntimeException ("Unsupported operation");
    }

    public Object instantiate(String className,
                              ObjectName loaderName,
                              Object[] params, String[] type)
        throws ReflectionException, MBeanException, InstanceNotFoundException {
        // Unsupported; params and type are ignored.
        throw new ManageRuntimeException ("Unsupported operation");
    }

    public Object instantiate(String className, Object[] params,
                              String[] signature)
        throws ReflectionException, MBeanException {
        // Unsupported; params and signature are ignored.
        throw new ManageRuntimeException ("Unsupported operation");
    }

    public ObjectInstance createMBean(String className, ObjectName objectName)
        throws ReflectionException, InstanceAlreadyExistsException,
        MBeanRegistrationException, MBeanException, NotCompliantMBeanException {
        try {
            // Returns the ObjectInstance that the remote server reports for the new MBean. Checked
            // JMX failures such as a duplicate name arrive as their declared exceptions, not
            // wrapped.
            return _rs.createMBean(className, objectName);
        } catch (RemoteException e) {
            _log.error(s_loc.get("rmi-error"));
            _log.debug(s_loc.get("rmi-error"), e);
            throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
        }
    }

    public ObjectInstance createMBean(String className, ObjectName objName,
                                      ObjectName loaderName)
        throws ReflectionException, InstanceAlreadyExistsException,
        MBeanRegistrationException, MBeanException, NotCompliantMBeanException,
        InstanceNotFoundException {
        try {
            // Same as the two-argument form, but the remote server loads the class through the
            // loader registered under loaderName. An unknown loader name comes back as
            // InstanceNotFoundException from the remote call.
            return _rs.createMBean(className, objName, loaderName);
        } catch (RemoteException e) {
            _log.error(s_loc.get("rmi-error"));
            _log.debug(s_loc.get("rmi-error"), e);
            throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
        }
    }

    public ObjectInstance createMBean(String className,
                                      ObjectName objectName, Object[] params,
                                      String[] signature)
        throws ReflectionException, InstanceAlreadyExistsException,
        MBeanRegistrationException, MBeanException, NotCompliantMBeanException {
        try {
            // params and signature must line up index by index, with signature[i] naming the type
            // of params[i]. They are forwarded unchanged, so any mismatch is reported by the
            // remote server.
            return _rs.createMBean(className, objectName, params, signature);
        } catch (RemoteException e) {
            _log.error(s_loc.get("rmi-error"));
            _log.debug(s_loc.get("rmi-error"), e);
            throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
        }
    }

    public ObjectInstance createMBean(String className,
                                      ObjectName objectName, ObjectName loaderName,
                                      Object[] params, String[] signature)
        throws ReflectionException, InstanceAlreadyExistsException,
        MBeanRegistrationException, MBeanException,
        NotCompliantMBeanException, InstanceNotFoundException {
        try {
            // Combines a named class loader with constructor arguments; all five values go to the
            // remote server in the same order they were received.
            return _rs.createMBean(className, objectName, loaderName,
                                   params, signature);
        } catch (RemoteException e) {
            _log.error(s_loc.get("rmi-error"));
            _log.debug(s_loc.get("rmi-error"), e);
            throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
        }
    }

    public ObjectInstance registerMBean(Object object, ObjectName objectName)
        throws InstanceAlreadyExistsException, MBeanRegistrationException,
        NotCompliantMBeanException {
        // Registering an existing local object is not offered. MBeans can only come into being on
        // the remote side through createMBean.
        throw new ManageRuntimeException ("Unsupported operation");
    }

    public void unregisterMBean(ObjectName objectName)
        throws InstanceNotFoundException, MBeanRegistrationException {
        try {
            // Forwards the unregistration. An unknown name or a failing deregistration hook
            // arrives as the declared JMX exception, while a communication failure is wrapped.
            _rs.unregisterMBean(objectName);
        } catch (RemoteException e) {
            _log.error(s_loc.get("rmi-error"));
            _log.debug(s_loc.get("rmi-error"), e);
            throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
        }
    }

    public ObjectInputStream deserialize(String className,
                                         ObjectName loaderName, byte[] data)
        throws InstanceNotFoundException, OperationsException,
        ReflectionException {
        // None of the deserialize overloads is supported; the byte array is never read.
        throw new ManageRuntimeException ("Unsupported operation");
    }

    public ObjectInputStream deserialize(String className, byte[] data)
        throws OperationsException, ReflectionException {
        // Unsupported; className and data are ignored.
        throw new ManageRuntimeException ("Unsupported operation");
    }

    public ObjectInputStream deserialize(ObjectName objectName, byte[] data)
        throws InstanceNotFoundException, OperationsException {
        // Unsupported; the MBean's class loader is never looked up.
        throw new ManageRuntimeException ("Unsupported operation");
    }

    public Object getAttribute(ObjectName objectName, String attribute)
        throws MBeanException, AttributeNotFoundException,
        InstanceNotFoundException, ReflectionException {
        try {
            // Returns the attribute value exactly as the remote server delivers it. A missing
            // attribute arrives as AttributeNotFoundException rather than a null.
            return _rs.getAttribute(objectName, attribute);
        } catch (RemoteException e) {
            _log.error(s_loc.get("rmi-error"));
            _log.debug(s_loc.get("rmi-error"), e);
            throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
        }
    }

    public void setAttribute(ObjectName objectName, Attribute attribute)
        throws InstanceNotFoundException, AttributeNotFoundException,
        InvalidAttributeValueException, MBeanException, ReflectionException {
        try {
            // Forwards the name and value pair. Type checking of the value is left to the remote
            // MBean and reported as InvalidAttributeValueException.
            _rs.setAttribute(objectName, attribute);
        } catch (RemoteException e) {
            _log.error(s_loc.get("rmi-error"));
            _log.debug(s_loc.get("rmi-error"), e);
            throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
        }
    }

    public AttributeList getAttributes(ObjectName objectName,
                                       String[] attributes)
        throws InstanceNotFoundException, ReflectionException {
        try {
            // The returned list holds whatever the remote server produced for the requested names.
            // Callers should read names from the result instead of assuming it matches the request
            // array position by position.
            return _rs.getAttributes(objectName, attributes);
        } catch (RemoteException e) {
            _log.error(s_loc.get("rmi-error"));
            _log.debug(s_loc.get("rmi-error"), e);
            throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
        }
    }

    public AttributeList setAttributes(ObjectName objectName,
                                       AttributeList attributes)
        throws InstanceNotFoundException, ReflectionException {
        try {
            // Returns the list of attributes the remote server reports as set, which callers can
            // compare with the input to see which updates took effect.
            return _rs.setAttributes(objectName, attributes);
        } catch (RemoteException e) {
            _log.error(s_loc.get("rmi-error"));
            _log.debug(s_loc.get("rmi-error"), e);
            throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
        }
    }

    public Object invoke(ObjectName objectName, String methodName,
                         Object[] params, String[] signature)
        throws InstanceNotFoundException, MBeanException, ReflectionException {
        try {
            // Forwards the operation name with aligned params and signature arrays. A failure
            // inside the operation comes back as MBeanException from the remote call.
            return _rs.invoke(objectName, methodName, params, signature);
        } catch (RemoteException e) {
            _log.error(s_loc.get("rmi-error"));
            _log.debug(s_loc.get("rmi-error"), e);
            throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
        }
    }

    public String getDefaultDomain() {
        try {
            // Declares no checked exceptions, so a communication failure here can surface only as
            // ManageRuntimeException.
            return _rs.getDefaultDomain();
        } catch (RemoteException e) {
            _log.error(s_loc.get("rmi-error"));
            _log.debug(s_loc.get("rmi-error"), e);
            throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
        }
    }

    public Integer getMBeanCount() {
        try {
            // Returns the count as the remote server reports it at the moment of the call. Later
            // registrations or removals are not reflected.
            return _rs.getMBeanCount();
        } catch (RemoteException e) {
            _log.error(s_loc.get("rmi-error"));
            _log.debug(s_loc.get("rmi-error"), e);
            throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
        }
    }

    public boolean isRegistered(ObjectName name) {
        try {
            // A communication failure throws instead of returning false, so a false result always
            // comes from the remote server.
            return _rs.isRegistered(name);
        } catch (RemoteException e) {
            _log.error(s_loc.get("rmi-error"));
            _log.debug(s_loc.get("rmi-error"), e);
            throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
        }
    }

    public MBeanInfo getMBeanInfo(ObjectName objectName)
        throws InstanceNotFoundException, IntrospectionException,
        ReflectionException {
        try {
            // Returns the remote description of the MBean's attributes, operations and
            // notifications. Introspection problems arrive as the declared exceptions.
            return _rs.getMBeanInfo(objectName);
        } catch (RemoteException e) {
            _log.error(s_loc.get("rmi-error"));
            _log.debug(s_loc.get("rmi-error"), e);
            throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
        }
    }

    public ObjectInstance getObjectInstance(ObjectName objectName)
        throws InstanceNotFoundException {
        try {
            // Returns the name and class name the remote server reports for a registered MBean.
            return _rs.getObjectInstance(objectName);
        } catch (RemoteException e) {
            _log.error(s_loc.get("rmi-error"));
            _log.debug(s_loc.get("rmi-error"), e);
            throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
        }
    }

    public boolean isInstanceOf(ObjectName objectName, String className)
        throws InstanceNotFoundException {
        try {
            // The class check is done on the remote side with the class name given as a string, so
            // the class need not exist locally.
            return _rs.isInstanceOf(objectName, className);
        } catch (RemoteException e) {
            _log.error(s_loc.get("rmi-error"));
            _log.debug(s_loc.get("rmi-error"), e);
            throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
        }
    }

    public Set queryMBeans(ObjectName name, QueryExp query) {
        try {
            // Returns the remote server's Set of ObjectInstance entries as is. A null name or
            // query means no restriction on that side, as the JMX query contract defines.
            return _rs.queryMBeans(name, query);
        } catch (RemoteException e) {
            _log.error(s_loc.get("rmi-error"));
            _log.debug(s_loc.get("rmi-error"), e);
            throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
        }
    }

    public Set queryNames(ObjectName name, QueryExp query) {
        try {
            // Like queryMBeans but returns only ObjectName values; this is the only supported way
            // to list domains, since getDomains is unsupported.
            return _rs.queryNames(name, query);
        } catch (RemoteException e) {
            _log.error(s_loc.get("rmi-error"));
            _log.debug(s_loc.get("rmi-error"), e);
            throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
        }
    }

    public ClassLoaderRepository getClassLoaderRepository(){
      // The remote server's class loaders are not offered, so there is no repository to return.
      throw new ManageRuntimeException ("Unsupported operation");
    }

    public ClassLoader getClassLoader(ObjectName objectName)
      throws InstanceNotFoundException {
      // Unsupported; no loader is looked up.
      throw new ManageRuntimeException ("Unsupported operation");
    }

    public ClassLoader getClassLoaderFor(ObjectName objectName)
      throws InstanceNotFoundException {
      // Unsupported; the loader of a named MBean cannot be fetched.
      throw new ManageRuntimeException ("Unsupported operation");
    }

    public String[] getDomains() {
      // Unsupported; domains can instead be gathered from the names returned by queryNames.
      throw new ManageRuntimeException ("Unsupported operation");
    }
}
