// Stand-in of the NetBeans 3 Open API (host not served): settings with child settings.
package org.openide.options;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings shown with child settings below them.
 */
public abstract class ContextSystemOption extends SystemOption {

    private final List _options = new ArrayList ();

    public void addOption (SystemOption option) {
        _options.add (option);
    }

    public SystemOption[] getOptions () {
        return (SystemOption[]) _options.toArray
            (new SystemOption[_options.size ()]);
    }
}
