// Stand-in of the NetBeans 3 Open API (host not served): a node that can be compiled.
package org.openide.cookies;

import org.openide.compiler.Compiler;
import org.openide.compiler.CompilerJob;
import org.openide.nodes.Node;

/**
 * Adds the compilers of its object to a job.
 */
public interface CompilerCookie extends Node.Cookie {

    boolean isDepthSupported (Compiler.Depth depth);

    void addToJob (CompilerJob job, Compiler.Depth depth);

    /**
     * Compiles the object.
     */
    interface Compile extends CompilerCookie {
    }

    /**
     * Builds the object.
     */
    interface Build extends CompilerCookie {
    }
}
