package kodo.ee;

import javax.transaction.TransactionManager;

import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Finds the transaction manager by trying the JNDI names and static
 * methods under which common application servers offer it; the first
 * that works is kept.
 */
public class AutomaticManagedRuntime
    implements ManagedRuntime
{
    private static final Localizer _loc = Localizer.forPackage
        (AutomaticManagedRuntime.class);

    /**
     * Tried in this order, then the static methods, then SunOneManagedRuntime last; the first to
     * return a non-null manager wins.
     */
    private static final String[] JNDI_NAMES = {
        "java:/TransactionManager",
        "javax.transaction.TransactionManager",
        "java:comp/TransactionManager",
        "java:appserver/TransactionManager",
        "java:pm/TransactionManager",
    };

    private static final String[] METHODS = {
        "com.ibm.ws.Transaction.TransactionManagerFactory."
            + "getTransactionManager",
        "com.ibm.ejs.jts.jta.TransactionManagerFactory."
            + "getTransactionManager",
    };

    /**
     * The runtime that first returned a manager; later calls reuse it without probing again.
     */
    private ManagedRuntime _runtime = null;

    public synchronized TransactionManager getTransactionManager()
        throws Exception {
        if (_runtime != null)
            return _runtime.getTransactionManager();

        // One slot per JNDI name, one per method, and a final slot for SunOneManagedRuntime.
        ManagedRuntime[] runtimes = new ManagedRuntime[JNDI_NAMES.length
            + METHODS.length + 1];
        for (int i = 0; i < JNDI_NAMES.length; i++) {
            JNDIManagedRuntime jndi = new JNDIManagedRuntime();
            jndi.setTransactionManagerName(JNDI_NAMES[i]);
            runtimes[i] = jndi;
        }
        for (int i = 0; i < METHODS.length; i++) {
            InvocationManagedRuntime invoke = new InvocationManagedRuntime();
            invoke.setTransactionManagerMethod(METHODS[i]);
            runtimes[JNDI_NAMES.length + i] = invoke;
        }
        runtimes[runtimes.length - 1] = new SunOneManagedRuntime();

        for (int i = 0; i < runtimes.length; i++) {
            // Any Throwable, including missing classes or linkage errors, only moves on to the
            // next way, as does a null manager.
            try {
                TransactionManager tm = runtimes[i].getTransactionManager();
                if (tm != null) {
                    _runtime = runtimes[i];
                    return tm;
                }
            } catch (Throwable t) {
                // not this server; try the next way
            }
        }
        // Reached when every way failed or returned null; nothing is cached, so the next call
        // probes again.
        throw new UserException(_loc.get("no-tm"));
    }
}
