// Stand-in of the NetBeans 3 Open API (host not served): a build the IDE runs.
package org.openide.compiler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The compilers of a build.
 */
public class CompilerJob {

    private final List _compilers = new ArrayList ();

    public CompilerJob (Compiler.Depth depth) {
    }

    public void add (Compiler c) {
        _compilers.add (c);
    }

    /**
     * Run the jobs the compilers depend on, then each kind of compiler
     * that is not up to date in its group. Return whether all succeeded.
     */
    public boolean start () {
        // The job runs at once in the caller's thread; NetBeans starts a job in the background and
        // returns a task to wait on.
        boolean ok = true;
        Map groups = new LinkedHashMap ();
        for (Iterator i = _compilers.iterator (); i.hasNext ();) {
            Compiler c = (Compiler) i.next ();
            for (Iterator j = c.getDependencies ().iterator (); j.hasNext ();)
                ok &= ((CompilerJob) j.next ()).start ();
            if (c.isUpToDate ())
                continue;
            CompilerGroup group = (CompilerGroup) groups.get
                (c.compilerGroupClass ());
            if (group == null) {
                try {
                    group = (CompilerGroup) c.compilerGroupClass ().
                        newInstance ();
                } catch (Exception e) {
                    throw new IllegalStateException (e.toString ());
                }
                groups.put (c.compilerGroupClass (), group);
            }
            group.add (c);
        }
        for (Iterator i = groups.values ().iterator (); i.hasNext ();)
            ok &= ((CompilerGroup) i.next ()).start ();
        return ok;
    }
}
