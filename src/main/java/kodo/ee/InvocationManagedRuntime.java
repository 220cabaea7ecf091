package kodo.ee;

import javax.transaction.TransactionManager;

import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Gets the transaction manager from the static method named by the
 * property <code>TransactionManagerMethod</code>, as in
 * <code>com.example.TxHelper.getTransactionManager</code>.
 */
public class InvocationManagedRuntime
    implements ManagedRuntime
{
    private static final Localizer _loc = Localizer.forPackage
        (InvocationManagedRuntime.class);

    private String _method = null;

    public void setTransactionManagerMethod(String method) {
        _method = method;
    }

    public TransactionManager getTransactionManager()
        throws Exception {
        // The class name is everything before the last dot and the method name the rest; a null or
        // dotless value is rejected.
        int dot = (_method == null) ? -1 : _method.lastIndexOf('.');
        if (dot == -1)
            throw new UserException(_loc.get("bad-tm-method", _method));
        // Use the thread's context class loader, or this class's own loader when the thread has
        // none.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null)
            loader = getClass().getClassLoader();
        Class cls = Class.forName(_method.substring(0, dot), true, loader);
        // The method must be public, static and take no arguments. Its result is cast, so any
        // other return type fails here.
        return (TransactionManager) cls.getMethod(_method.substring(dot + 1),
            (Class[]) null).invoke(null, (Object[]) null);
    }
}
