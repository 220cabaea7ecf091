// Stand-in of the NetBeans 3 Open API (host not served): a tab of the output window.
package org.openide.windows;

/**
 * A tab of the output window, collecting what is written to it.
 */
public class InputOutput {

    private final OutputWriter _out = new OutputWriter ();
    private final OutputWriter _err = new OutputWriter ();

    public InputOutput (String name) {
    }

    public OutputWriter getOut () {
        return _out;
    }

    public OutputWriter getErr () {
        return _err;
    }

    /**
     * The tab has no input line here.
     */
    public void setInputVisible (boolean visible) {
    }

    /**
     * The tab never takes the focus here.
     */
    public void setFocusTaken (boolean take) {
    }

    /**
     * Nothing to bring to front here.
     */
    public void select () {
    }
}
