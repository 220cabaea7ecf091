package kodo.util;

import serp.util.MultiClassLoader;

/**
 * A resolver that returns the JDO-specified class loader: first, the context
 * class loader, then the current thread context class loader, then the
 * given loader; the thread context class loader alone if no other differs.
 *
 */
public class SpecClassResolver
    implements ClassResolver {

    public ClassLoader getClassLoader(Class context, ClassLoader env) {
        ClassLoader envloader = null;
        if (context != null) {
            envloader = context.getClassLoader();
            // A null loader means the bootstrap loader, so the system loader stands in for it.
            if (envloader == null)
                envloader = ClassLoader.getSystemClassLoader();
        }

        ClassLoader threadloader = Thread.currentThread().
            getContextClassLoader();

        // The thread loader is returned alone when neither the context loader nor env exists or
        // differs from it.
        if (!(envloader != null && envloader != threadloader)
            && !(env != null && env != threadloader))
            return threadloader;

        // Loaders are added in this order: context class, then thread, then env.
        MultiClassLoader multi = new MultiClassLoader();
        if (envloader != null)
            multi.addClassLoader(envloader);

        multi.addClassLoader(threadloader);

        if (env != null)
            multi.addClassLoader(env);

        return multi;
    }
}
