package kodo.ee;

import javax.transaction.TransactionManager;

/**
 * Finds the transaction manager of the application server.
 */
public interface ManagedRuntime {

    /**
     * May throw, or return null, when the manager cannot be found here.
     */
    public TransactionManager getTransactionManager()
        throws Exception;
}
