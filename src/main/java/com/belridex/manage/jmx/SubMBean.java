package com.belridex.manage.jmx;

import javax.management.DynamicMBean;

/**
 * One part of a {@link MultiMBean}: an MBean whose attribute and
 * operation names appear in the whole with the prefix and a dot before
 * them, or unchanged if the prefix is empty.
 */
public class SubMBean {

    private final DynamicMBean _mbean;
    private final String _prefix;

    public SubMBean (DynamicMBean mbean, String prefix) {
        _mbean = mbean;
        // Null is treated as empty, so names then pass through unchanged both ways.
        _prefix = (prefix == null) ? "" : prefix;
    }

    public DynamicMBean getMBean () {
        return _mbean;
    }

    /**
     * The name a member of the part has in the whole.
     */
    public String toOuterName (String name) {
        return (_prefix.length () == 0) ? name : _prefix + "." + name;
    }

    /**
     * The name a member of the whole has in this part, or null if it is
     * not one of this part's names.
     */
    public String toInnerName (String name) {
        if (_prefix.length () == 0)
            return name;
        // The dot is required, so prefix "a" claims "a.x" but not "ab.x"; "a.x" maps back to "x".
        if (name.startsWith (_prefix + "."))
            return name.substring (_prefix.length () + 1);
        return null;
    }
}
