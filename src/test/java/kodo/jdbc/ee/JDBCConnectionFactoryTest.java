package kodo.jdbc.ee;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.ejb.EJBException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;
import javax.resource.NotSupportedException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ResourceAdapterMetaData;

import kodo.ee.JDOBean;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The connection factory as an EJB container's bean gets it: built from a
 * properties resource, bound in JNDI and looked up, behind the licence check.
 */
public class JDBCConnectionFactoryTest {

    @Test
    public void testBeanBindsFactoryAndLicenceRefuses ()
        throws Exception {
        Bean bean = new Bean ();
        bean.setPropertiesResource ("kodo/jdbc/ee/connection.properties");
        ConnectionFactory cf = bean.getConnectionFactory ();
        assertEquals ("jdbc:hsqldb:mem:jdbcee",
            ((JDBCConnectionFactory) cf).getConnectionURL ());
        // The lookup goes through MemoryContextFactory and must return the very instance the bean
        // built, not an equal copy.
        assertSame (cf, bean.lookup (bean.getJNDIName (), ConnectionFactory.class));

        // With no licence key set, getPersistenceManager must fail. The check matches on the
        // message text, so rewording that message breaks this test.
        bean.setConnectionFactory ();
        try {
            bean.getPersistenceManager ();
            fail ();
        } catch (EJBException ee) {
            assertTrue (ee.getMessage (), ee.getMessage ().indexOf
                ("No license key is set") != -1);
        }
    }

    @Test
    public void testNoRecords ()
        throws Exception {
        JDBCConnectionFactory cf = new JDBCConnectionFactory ();
        try {
            cf.getRecordFactory ();
            fail ();
        } catch (NotSupportedException nse) {
        }
        ResourceAdapterMetaData meta = cf.getMetaData ();
        assertEquals (0, meta.getInteractionSpecsSupported ().length);
        assertFalse (meta.supportsExecuteWithInputRecordOnly ());
        assertFalse (meta.supportsLocalTransactionDemarcation ());
        assertTrue (cf.newPersistenceManagerImplInstance ()
            instanceof Connection);
    }

    public static class Bean
        extends JDOBean {

        /**
         * Every context the bean opens is backed by MemoryContextFactory, so no JNDI server is
         * needed.
         */
        public Context getContext ()
            throws NamingException {
            Hashtable env = new Hashtable ();
            env.put (Context.INITIAL_CONTEXT_FACTORY,
                MemoryContextFactory.class.getName ());
            return new InitialContext (env);
        }

        /**
         * Log output from the bean is discarded.
         */
        public void ejbLog (String s, Throwable t, PrintWriter logWriter) {
        }
    }

    /**
     * JNDI names bound in memory.
     */
    public static class MemoryContextFactory
        implements InitialContextFactory, InvocationHandler {

        /**
         * Static, so bindings are shared by every context in the JVM and are never cleared between
         * tests.
         */
        private static final Map _bound = new HashMap ();

        public Context getInitialContext (Hashtable env) {
            return (Context) Proxy.newProxyInstance (getClass ().
                getClassLoader (), new Class[]{ Context.class }, this);
        }

        public Object invoke (Object proxy, Method m, Object[] args)
            throws NamingException {
            // close takes no arguments, and a proxy receives null args for it. It must be handled
            // before args[0] is read.
            if (m.getName ().equals ("close"))
                return null;
            // bind and lookup key on String.valueOf of the first argument.
            String name = String.valueOf (args[0]);
            if (m.getName ().equals ("bind")) {
                _bound.put (name, args[1]);
                return null;
            }
            // Any Context method other than close, bind and lookup throws
            // OperationNotSupportedException.
            if (!m.getName ().equals ("lookup"))
                throw new OperationNotSupportedException (m.getName ());
            // A name never bound throws NameNotFoundException rather than returning null.
            if (!_bound.containsKey (name))
                throw new NameNotFoundException (name);
            return _bound.get (name);
        }
    }
}
