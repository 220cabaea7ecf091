// Stand-in of the NetBeans 3 Open API (host not served): a class in the Java source model.
package org.openide.src;

import java.lang.reflect.Modifier;

import org.netbeans.modules.java.JavaDataObject;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.filesystems.Repository;
import org.openide.nodes.Node;

import serp.bytecode.BCClass;
import serp.bytecode.BCField;
import serp.bytecode.Project;

/**
 * A class of a source in the mounted file systems. The model is read from
 * the class file the source was compiled to, if there is one.
 */
public final class ClassElement extends MemberElement {

    private final JavaDataObject _source;
    private final BCClass _bc;

    private ClassElement (String name, JavaDataObject source, BCClass bc) {
        // Without a class file the class counts as public with no superclass, whatever its source
        // says.
        super (Identifier.create (name),
            (bc == null) ? Modifier.PUBLIC : bc.getAccessFlags ());
        _source = source;
        _bc = bc;
    }

    /**
     * The class of the given name, or null if no mounted source has it.
     */
    public static ClassElement forName (String name) {
        String path = name.replace ('.', '/');
        FileObject src = Repository.getDefault ().findResource (path
            + ".java");
        if (src == null)
            return null;
        FileObject cls = Repository.getDefault ().findResource (path
            + ".class");
        BCClass bc = (cls == null) ? null
            : new Project ().loadClass (FileUtil.toFile (cls));
        return new ClassElement (name, new JavaDataObject (src), bc);
    }

    public Identifier getSuperclass () {
        return (_bc == null) ? null : Identifier.create
            (_bc.getSuperclassName ());
    }

    public FieldElement[] getFields () {
        BCField[] fields = (_bc == null) ? new BCField[0]
            : _bc.getDeclaredFields ();
        FieldElement[] elems = new FieldElement[fields.length];
        for (int i = 0; i < fields.length; i++)
            elems[i] = new FieldElement (fields[i].getName (),
                fields[i].getAccessFlags (), fields[i].getTypeName ());
        return elems;
    }

    public Node.Cookie getCookie (Class type) {
        return _source.getCookie (type);
    }
}
