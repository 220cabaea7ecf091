/*
 * Fetches the Sun ONE server's JTA transaction manager entirely through reflection, so this class
 * compiles without the server's classes.
 */
package kodo.ee;

import javax.transaction.TransactionManager;

/**
 * Implementation of {@link ManagedRuntime} for the Sun ONE
 * application server.
 *
 */
public class SunOneManagedRuntime
    implements ManagedRuntime
{
    public TransactionManager getTransactionManager()
        throws Exception
    {
        // Resolved through the context class loader; if it cannot see the class,
        // ClassNotFoundException propagates.
        Class switchClass = Class.forName("com.sun.enterprise.Switch", true,
            Thread.currentThread().getContextClassLoader());
        // A static no-argument method, hence the null target.
        Object sw = switchClass.getMethod("getSwitch", (Class[]) null)
            .invoke(null, (Object[]) null);
        Object tm = sw.getClass().getMethod("getTransactionManager",
            (Class[]) null)
            .invoke(sw, (Object[]) null);
        return (TransactionManager) tm;
    }
    
}
