package kodo.remote;

import com.belridex.remote.ServerRunnable;
import com.belridex.remote.StreamDecorator;
import com.belridex.remote.TCPTransport;
import com.belridex.remote.Transport;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import kodo.runtime.KodoPersistenceManagerSPI;
import kodo.runtime.StoreManager;
import kodo.util.UserException;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * A JDO command runs in the client's persistence manager on a server
 * over loopback.
 */
public class JDOCommandIOTest {

    /**
     * A persistence manager whose store knows every oid to be of the
     * String class.
     */
    private static Object newPM () {
        final Object store = Proxy.newProxyInstance (StoreManager.class
            .getClassLoader (), new Class[]{ StoreManager.class },
            new InvocationHandler () {
                public Object invoke (Object p, Method m, Object[] args) {
                    assertEquals ("getPersistenceCapableClass", m.getName ());
                    assertEquals ("oid-1", args[0]);
                    return String.class;
                }
            });
        return Proxy.newProxyInstance (KodoPersistenceManagerSPI.class
            .getClassLoader (), new Class[]{ KodoPersistenceManagerSPI.class },
            new InvocationHandler () {
                public Object invoke (Object p, Method m, Object[] args) {
                    assertEquals ("getStoreManager", m.getName ());
                    return store;
                }
            });
    }

    @Test
    public void pcClassCommandRoundTrip ()
        throws Exception {
        final Object pm = newPM ();
        JDOCommandIO io = new JDOCommandIO (null) {
            public Object getContext (Object clientId) {
                assertEquals ("client", clientId);
                return pm;
            }

            protected StreamDecorator[] getStreamDecorators () {
                return new StreamDecorator[0];
            }
        };
        TCPTransport trans = new TCPTransport ();
        trans.setPort (0);
        Transport.Server server = trans.getServer ();
        Thread thread = new Thread (new ServerRunnable (server, io));
        thread.start ();
        try {
            PCClassCommand cmd = new PCClassCommand (io, "oid-1");
            cmd.setClientId ("client");
            io.execute (cmd, trans.getChannel ());
            assertEquals (String.class, cmd.getPCClass ());
            try {
                io.execute (new PCClassCommand (io, "oid-1") {
                    public byte getCode () {
                        return 99;
                    }
                }, trans.getChannel ());
                fail ();
            } catch (UserException ue) {
            }
        } finally {
            server.close ();
        }
    }
}
