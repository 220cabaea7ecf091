// Stand-in of the NetBeans 3 Open API (host not served): a member in the Java source model.
package org.openide.src;

/**
 * A named member with modifiers.
 */
public abstract class MemberElement extends Element {

    private final Identifier _name;
    private final int _modifiers;

    MemberElement (Identifier name, int modifiers) {
        _name = name;
        _modifiers = modifiers;
    }

    public Identifier getName () {
        return _name;
    }

    /**
     * The modifiers, as in {@link java.lang.reflect.Modifier}.
     */
    public int getModifiers () {
        return _modifiers;
    }
}
