// Stand-in of the NetBeans 3 Open API (host not served): one compile step of a job.
package org.openide.compiler;

import java.util.ArrayList;
import java.util.List;

/**
 * One step of a compiler job, run by a group of its kind after the jobs it
 * depends on.
 */
public abstract class Compiler {

    public static final Depth DEPTH_ONE = new Depth ();
    public static final Depth DEPTH_INFINITE = new Depth ();

    private final List _dependencies = new ArrayList ();

    /**
     * Run the given job before this compiler.
     */
    public final void dependsOn (CompilerJob job) {
        _dependencies.add (job);
    }

    final List getDependencies () {
        return _dependencies;
    }

    /**
     * The {@link CompilerGroup} class that runs compilers of this kind.
     */
    public abstract Class compilerGroupClass ();

    protected abstract boolean isUpToDate ();

    /**
     * How deep into folders a compilation goes.
     */
    public static final class Depth {
    }
}
