package kodo.ee;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.transaction.TransactionManager;

/**
 * Looks the transaction manager up in JNDI under the name given by the
 * property <code>TransactionManagerName</code>.
 */
public class JNDIManagedRuntime
    implements ManagedRuntime
{
    /**
     * Used when no name is set.
     */
    private String _name = "java:/TransactionManager";

    public void setTransactionManagerName(String name) {
        _name = name;
    }

    public TransactionManager getTransactionManager()
        throws Exception {
        // A fresh context for each lookup, closed even when the lookup or the cast fails.
        Context ctx = new InitialContext();
        try {
            return (TransactionManager) ctx.lookup(_name);
        } finally {
            ctx.close();
        }
    }
}
