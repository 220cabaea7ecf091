// Stand-in of the NetBeans 3 Open API (host not served): a help topic.
package org.openide.util;

/**
 * A help topic.
 */
public final class HelpCtx {

    public static final HelpCtx DEFAULT_HELP = new HelpCtx ();

    private HelpCtx () {
    }
}
