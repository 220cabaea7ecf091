package kodo.ee;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.transaction.TransactionManager;

import kodo.conf.JDOConfigurationImpl;
import kodo.util.UserException;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Finding the transaction manager.
 */
public class ManagedRuntimeTest {

    /**
     * Every method answers null, because only the identity of the instance is compared.
     */
    private static final TransactionManager TM = (TransactionManager)
        Proxy.newProxyInstance(ManagedRuntimeTest.class.getClassLoader(),
        new Class[]{ TransactionManager.class }, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                return null;
            }
        });

    /**
     * It is public and static so the invocation runtime can call it by class and method name.
     */
    public static TransactionManager getTM() {
        return TM;
    }

    @Test
    public void testInvocation()
        throws Exception {
        JDOConfigurationImpl conf = new JDOConfigurationImpl();
        // The method is named by its fully qualified class, a dot, and then the static method
        // name.
        conf.setManagedRuntime("invocation(TransactionManagerMethod="
            + getClass().getName() + ".getTM)");
        assertSame(TM, conf.getManagedRuntimeInstance().
            getTransactionManager());

        InvocationManagedRuntime bad = new InvocationManagedRuntime();
        // A name without a dot is refused only when the manager is asked for, not when it is set.
        bad.setTransactionManagerMethod("nodot");
        try {
            bad.getTransactionManager();
            fail();
        } catch (UserException ue) {
        }
    }

    @Test(expected = UserException.class)
    public void testAutomaticFindsNone()
        throws Exception {
        // Here the automatic lookup finds no transaction manager and throws.
        new AutomaticManagedRuntime().getTransactionManager();
    }
}
