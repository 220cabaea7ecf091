// Stand-in of the NetBeans 3 Open API (host not served): runs compilers of one kind.
package org.openide.compiler;

/**
 * Runs together the compilers of one kind in a job.
 */
public abstract class CompilerGroup {

    public abstract void add (Compiler c);

    /**
     * Run the compilers added; return whether all succeeded.
     */
    public abstract boolean start ();
}
