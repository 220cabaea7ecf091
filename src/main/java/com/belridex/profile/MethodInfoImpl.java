package com.belridex.profile;

import java.io.Serializable;

/**
 * Describes a profiled method call: the method name and a description of
 * its arguments. The enter and exit events of one call share one instance.
 */
public class MethodInfoImpl
    implements Serializable {

    private final String _name;
    private final String _description;

    public MethodInfoImpl (String name, String description) {
        _name = name;
        _description = description;
    }

    public String getName () {
        return _name;
    }

    public String getDescription () {
        return _description;
    }

    /**
     * Both event types' toString use this; a null name or description shows as "null".
     */
    public String toString () {
        return _name + ": " + _description;
    }
}
