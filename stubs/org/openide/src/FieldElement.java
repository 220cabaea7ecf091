// Stand-in of the NetBeans 3 Open API (host not served): a field in the Java source model.
package org.openide.src;

/**
 * A field of a class.
 */
public final class FieldElement extends MemberElement {

    private final Type _type;

    FieldElement (String name, int modifiers, String type) {
        super (Identifier.create (name), modifiers);
        _type = new Type (type);
    }

    public Type getType () {
        return _type;
    }
}
