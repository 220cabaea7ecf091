// Stand-in of the NetBeans 3 Open API (host not served): a type in the Java source model.
package org.openide.src;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The type of a field.
 */
public final class Type implements Serializable {

    private static final String[] PRIMITIVES = { "boolean", "byte", "char",
        "double", "float", "int", "long", "short" };

    private final String _name;

    Type (String name) {
        _name = name;
    }

    public boolean isPrimitive () {
        return Arrays.asList (PRIMITIVES).contains (_name);
    }

    public String getFullString () {
        return _name;
    }

    public String getVMClassName () {
        return _name;
    }
}
