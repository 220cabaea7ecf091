package kodo.ee;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.ejb.EJBException;
import javax.ejb.EnterpriseBean;
import javax.jdo.JDOException;
import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.resource.cci.ConnectionFactory;
import javax.rmi.PortableRemoteObject;

import kodo.util.GeneralException;

/**
 * Base bean type with useful utility methods to load the 
 * connection manager and the persistence manager from config
 * or via JNDI lookup. 
 * @see  JDOEntityBean
 * 
 */
public abstract class JDOBean implements EnterpriseBean {
    public static final String CM_JNDI_SUFFIX = "-PersistenceManagerFactory";

    private ConnectionFactory _cm = null;
    private String _propertiesResource = null;
    private Context _context = null;
    private PrintWriter _logWriter = null;

    public JDOBean() {
    }

    public void setConnectionFactory()
                                throws NamingException {
        _cm = getConnectionFactory();
    }

    public void unsetConnectionFactory() {
        _cm = null;
    }

    /**
     * Load the {@link javax.resource.cci.ConnectionFactory} for the
     * bean from JNDI.
     */
    public ConnectionFactory getConnectionFactory()
        throws JDOException, 
               EJBException, 
               NamingException {
        return getConnectionFactory(getJNDIName());
    }

    /**
     * Get the JNDI name of the the persistence manager factory we want
     * to lookup in JNDI by appending
     * {@link #CM_JNDI_SUFFIX "-PersistenceManagerFactory"} to the property
     * resource name. If no property resource is defined, then
     * we return <code>java:comp/env/jdo/PersistenceManagerFactory</code>.
     */
    public String getJNDIName() {
        // With a resource "kodo.properties" this yields
        // "kodo.properties-PersistenceManagerFactory".
        if (_propertiesResource != null) {
            return _propertiesResource + CM_JNDI_SUFFIX;
        }

        return "java:comp/env/jdo/PersistenceManagerFactory";
    }

    /**
     * Setter for the properties resource.
     */
    public void setPropertiesResource(String prop) {
        _propertiesResource = prop;
    }

    /**
     * Sets the {@link java.io.PrintWriter} to use for logging. By default
     * no logging occurs.
     */
    public void setLogWriter(PrintWriter writer) {
        _logWriter = writer;
    }

    /**
     * The lazily created getter for the {@link javax.naming.Context}.
     */
    public Context getContext()
                       throws NamingException {
        if (_context == null)
            _context = new InitialContext();
        return _context;
    }

    /**
     * Uses a JNDI lookup under {@link #getJNDIName} to get the
     * {@link javax.resource.cci.ConnectionFactory}.
     * If the lookup fails and a properties resource is set, a factory is
     * created from that resource, bound in JNDI and looked up again.
     */
    public ConnectionFactory getConnectionFactory(String jndi)
        throws JDOException, 
               EJBException, 
               NamingException {
        // The first lookup failure is only a cue to build and bind a factory from the properties
        // resource; with no resource set, the original NamingException is rethrown unchanged.
        ConnectionFactory cm;
        Context ctx = getContext();
        Properties props = null;
        try {
            return lookupConnectionFactory(ctx);
        } catch (NamingException ne) {
            if (_propertiesResource == null) {
                throw ne;
            }
            // The resource is read through the bean class's loader, but the factory is built with
            // the thread context loader, so the two can differ inside a container.
            ClassLoader cl = getClass().getClassLoader();
            ejbLog("[" + cl + "]" + _propertiesResource);
            InputStream in = cl.getResourceAsStream(_propertiesResource);
            // A null stream means the resource name did not resolve; this surfaces as an unchecked
            // MissingResourceException rather than a NamingException.
            if (in == null) {
                throw new MissingResourceException(_propertiesResource,
                                                   getClass().getName(),
                                                   _propertiesResource);
            }
            props = new Properties();
            try {
                props.load(in);
                in.close();
            } catch (IOException ioe) {
                throw new GeneralException(ioe.getMessage(), ioe);
            }
            ejbLog("JDOHelper.getPersistenceManagerFactory");
            // The cast requires the configured factory implementation to also be a
            // ConnectionFactory, or a ClassCastException escapes here.
            cm = (ConnectionFactory)
                JDOHelper.getPersistenceManagerFactory
                (props, Thread.currentThread().getContextClassLoader());
            ejbLog("bindConnectionFactory(" + getJNDIName() + ")");
            // Binding uses getJNDIName() and ignores the jndi argument, so the later lookup finds
            // it under the same name.
            bindConnectionFactory(getJNDIName(), cm, ctx);
        }
        // Reached only after a bind; a lookup failure now is wrapped as an EJBException instead of
        // rethrown.
        try {
            return lookupConnectionFactory(ctx);
        } catch (NamingException ne) {
            throw ejbException(ne);
        }
    }

    /**
     * The name is always getJNDIName(), whatever name the caller passed to
     * getConnectionFactory(String).
     */
    public ConnectionFactory lookupConnectionFactory(Context ctx)
        throws NamingException {
        return (ConnectionFactory) ctx.lookup(getJNDIName());
    }

    public void bindConnectionFactory(String jndi, ConnectionFactory cm, 
                                      Context ctx)
        throws NamingException {
        // The jndi parameter is not used; the binding name always comes from getJNDIName().
        ctx.bind(getJNDIName(), cm);
    }

    /**
     * Retrieve the {@link javax.jdo.PersistenceManager} from the
     * connection factory. The PersistenceManager is never closed
     * here, so it should be closed by the particular JDOBean
     * implementation.
     */
    public PersistenceManager getPersistenceManager()
        throws EJBException {
        try {
            // Requires setConnectionFactory() to have run first; otherwise _cm is null and the
            // resulting exception is wrapped like any other.
            return (PersistenceManager) _cm.getConnection();
        } catch (EJBException ejbe) {
            throw ejbException(ejbe);
        } catch (Exception re) {
            throw ejbException(re);
        }
    }

    /**
     * Utility method for JDO getObjectById.
     * @param  id  The {@link javax.jdo.spi.PersistenceCapable} object id.
     * @return  The loaded {@link javax.jdo.spi.PersistenceCapable} object.
     */
    public Object getById(Object id)
        throws EJBException, JDOException {
        ejbLog("getById(" + id + ")");
        // A false validate flag lets the manager hand back an instance without checking the
        // datastore first.
        return getPersistenceManager().getObjectById(id, false);
    }

    /**
     * Utility method to do a JNDI lookup and narrow the return value.
     */
    public Object lookup(String jndi, Class klass)
        throws EJBException {
        try {
            return PortableRemoteObject.narrow(getContext().lookup(jndi), klass);
        } catch (NamingException ne) {
            throw ejbException(ne);
        }
    }

    /**
     * Declared to return EJBException, but it always throws, so callers write "throw
     * ejbException(e)" only to satisfy the compiler.
     */
    public EJBException ejbException(Exception e) {
        StringWriter sout = new StringWriter();
        PrintWriter pw = new PrintWriter(sout);
        // The full stack trace becomes the EJBException message, so it survives containers that
        // drop the cause.
        e.printStackTrace(pw);
        pw.close();
        ejbLog(e.getMessage(), e, _logWriter);
        throw new EJBException(sout.toString(), e);
    }
    
    public void ejbLog(String s) {
        ejbLog(s, null, _logWriter);
    }


    public abstract void ejbLog(String s, Throwable t, PrintWriter logWriter);
}
