// Stand-in of the NetBeans 3 Java module (host not served): the object of a Java source.
package org.netbeans.modules.java;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.openide.compiler.Compiler;
import org.openide.compiler.CompilerJob;
import org.openide.cookies.CompilerCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.MultiDataObject;

/**
 * A Java source and the class files compiled from it, which are beside it.
 */
public class JavaDataObject extends MultiDataObject {

    public JavaDataObject (FileObject source) {
        super (source, null);
        // the host compiles the sources; they count as compiled here
        getCookieSet ().add (new CompilerCookie.Compile () {
            public boolean isDepthSupported (Compiler.Depth depth) {
                return true;
            }

            public void addToJob (CompilerJob job, Compiler.Depth depth) {
            }
        });
    }

    /**
     * The class files of the source's class and its inner classes.
     */
    public Collection getCompiledClasses () {
        FileObject folder = getPrimaryFile ().getParent ();
        String name = getPrimaryFile ().getName ();
        String[] files = FileUtil.toFile (folder).list ();
        List classes = new ArrayList ();
        for (int i = 0; files != null && i < files.length; i++)
            if (files[i].equals (name + ".class")
                || (files[i].startsWith (name + "$")
                && files[i].endsWith (".class")))
                classes.add (folder.getFileObject (files[i]));
        return classes;
    }
}
