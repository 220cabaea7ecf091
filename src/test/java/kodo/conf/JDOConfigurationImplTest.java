package kodo.conf;

import com.belridex.license.LicenseException;
import com.belridex.remote.TCPTransport;

import java.util.Properties;

import kodo.ee.AutomaticManagedRuntime;
import kodo.event.TCPRemoteCommitProvider;
import kodo.util.ProxyManagerImpl;
import kodo.util.SpecClassResolver;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Configuration from properties: values, plugin strings and log channels.
 */
public class JDOConfigurationImplTest {

    @Test
    public void testFromProperties() {
        Properties props = new Properties();
        props.setProperty("javax.jdo.option.Optimistic", "false");
        props.setProperty("javax.jdo.option.ConnectionURL", "jdbc:x");
        props.setProperty("kodo.EagerFetchMode", "join");
        props.setProperty("kodo.WriteLockLevel", "none");
        props.setProperty("kodo.TransactionMode", "managed");
        props.setProperty("kodo.FetchGroups", "a, b");
        props.setProperty("kodo.RemoteCommitProvider", "tcp(Port=0)");

        JDOConfigurationImpl conf = new JDOConfigurationImpl();
        // These are the defaults before fromProperties: mode parallel, with constant 2.
        assertEquals(2, conf.getEagerFetchModeConstant());
        assertEquals("parallel", conf.getEagerFetchMode());
        assertFalse(conf.isTransactionModeManaged());
        conf.fromProperties(props);

        assertFalse(conf.getOptimistic());
        assertEquals("jdbc:x", conf.getConnectionURL());
        // Mode join maps to constant 1, and write lock level none maps to 0.
        assertEquals(1, conf.getEagerFetchModeConstant());
        assertEquals(0, conf.getWriteLockLevelConstant());
        // ReadLockLevel is never set, so 10 comes from its default and is not affected by the
        // write level.
        assertEquals(10, conf.getReadLockLevelConstant());
        assertTrue(conf.isTransactionModeManaged());
        // The value "a, b" splits into two groups.
        assertEquals(2, conf.getFetchGroupsList().length);
        assertEquals("tcp(Port=0)", conf.getRemoteCommitProvider());
        Properties out = conf.toProperties(false);
        // kodo.DataCache, never set here, is absent from the output, while the EagerFetchMode that
        // was set appears.
        assertNull(out.getProperty("kodo.DataCache"));
        assertEquals("join", out.getProperty("kodo.EagerFetchMode"));
    }

    @Test
    public void testPluginInstances() {
        JDOConfigurationImpl conf = new JDOConfigurationImpl();
        assertTrue(conf.getProxyManagerInstance() instanceof ProxyManagerImpl);
        assertTrue(conf.getClassResolverInstance()
            instanceof SpecClassResolver);
        assertTrue(conf.getManagedRuntimeInstance()
            instanceof AutomaticManagedRuntime);
        // With no provider configured, the configuration answers null.
        assertNull(conf.newRemoteCommitProviderInstance());
        assertNotNull(conf.getLog(JDOConfiguration.LOG_RUNTIME));
        assertNotNull(conf.getConfigurationLog());

        conf.setRemoteCommitProvider("tcp(Port=0, Addresses=127.0.0.1:1)");
        TCPRemoteCommitProvider tcp = (TCPRemoteCommitProvider)
            conf.newRemoteCommitProviderInstance();
        // The provider binds a real port in place of 0, so it is closed to release that port.
        assertTrue(tcp.getPort() > 0);
        tcp.close();

        conf.setPersistenceManagerServer("tcp(Port=5999)");
        assertEquals(5999, ((TCPTransport) conf.
            getPersistenceManagerServerInstance()).getPort());
        // No stream decorators are configured by default.
        assertEquals(0, conf.getStreamDecorators().length);

        conf.setFrozen(true);
        try {
            conf.setOptimistic(false);
            fail();
        } catch (RuntimeException re) {
            // A frozen configuration refuses the change and keeps its old value, which is true by
            // default.
            assertTrue(conf.getOptimistic());
        }
    }

    /**
     * Without a key the MBean server is refused on every call.
     */
    @Test
    public void testMBeanServerRefusedAgain() {
        JDOConfigurationImpl conf = new JDOConfigurationImpl();
        conf.setManagementConfiguration("mgmt");
        // Two calls are made, since the second must be refused as well as the first.
        for (int i = 0; i < 2; i++) {
            try {
                conf.getMBeanServer();
                fail();
            } catch (LicenseException le) {
            }
        }
    }

    @Test
    public void testWriteLockLevelDefault() {
        JDOConfigurationImpl conf = new JDOConfigurationImpl();
        conf.loadDefaults();
        // After loadDefaults the write lock level constant is 20, unlike the 0 that "none" gives.
        assertEquals(20, conf.getWriteLockLevelConstant());
    }

    @Test
    public void testInvalidProperties() {
        JDOConfigurationImpl conf = new JDOConfigurationImpl();
        assertTrue(conf.isInvalidProperty("javax.jdo.option.Foo"));
        assertTrue(conf.isInvalidProperty("kodo.Foo"));
        // Unknown names directly under kodo. or javax.jdo.option. are invalid. A deeper name or
        // another prefix is not flagged.
        assertFalse(conf.isInvalidProperty("kodo.Foo.Bar"));
        assertFalse(conf.isInvalidProperty("other.Foo"));
    }
}
