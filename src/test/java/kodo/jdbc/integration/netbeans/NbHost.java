package kodo.jdbc.integration.netbeans;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.openide.filesystems.FileObject;
import org.openide.filesystems.LocalFileSystem;
import org.openide.filesystems.Repository;
import org.openide.loaders.DataLoader;
import org.openide.loaders.DataObject;

/**
 * The host's part for the tests: a mounted file system with the module's
 * loaders installed, and Java sources compiled in it as the IDE does.
 */
class NbHost {

    /**
     * One temporary root for every test in this JVM; the paths given to write and metadata are
     * relative to it.
     */
    static final File ROOT;

    static {
        try {
            ROOT = Files.createTempDirectory ("nbhost").toFile ();
        } catch (IOException ioe) {
            throw new ExceptionInInitializerError (ioe);
        }
        // Mounting the root lets files be found by their path relative to it.
        LocalFileSystem fs = new LocalFileSystem ();
        fs.setRootDirectory (ROOT);
        Repository.getDefault ().addFileSystem (fs);
        // Installing the module attaches the wizards to its templates.
        new KodoModule ().installed ();
        // The loaders are created here, so DataObject.find gives the module's objects for .jdo and
        // .mapping files.
        DataLoader.getLoader (JDODataLoader.class);
        DataLoader.getLoader (MappingDataLoader.class);
    }

    /**
     * Write the file of the given path under the root.
     */
    static DataObject write (String path, String text) throws IOException {
        File file = new File (ROOT, path);
        // Missing parent folders are made first.
        file.getParentFile ().mkdirs ();
        Writer out = new FileWriter (file);
        out.write (text);
        out.close ();
        FileObject fo = Repository.getDefault ().findResource (path);
        return DataObject.find (fo);
    }

    /**
     * Compile class <code>pkg.Item</code> and return the object of its
     * metadata file <code>pkg/package.jdo</code>.
     */
    static DataObject metadata (String pkg) throws IOException {
        write (pkg + "/Item.java", "package " + pkg + "; public class Item {"
            + " private String name; private int count; }");
        // Compiled to Java 8 class files at ROOT/pkg/Item.class, beside the source; the compiler's
        // result is not checked.
        ToolProvider.getSystemJavaCompiler ().run (null, null, null,
            "--release", "8", "-d", ROOT.getPath (),
            new File (ROOT, pkg + "/Item.java").getPath ());
        return write (pkg + "/package.jdo", "<?xml version=\"1.0\"?>\n<jdo>"
            + "<package name=\"" + pkg + "\"><class name=\"Item\"/></package>"
            + "</jdo>");
    }

    /**
     * Whether the class file of <code>pkg.Item</code> is enhanced.
     */
    static boolean enhanced (String pkg) {
        // Enhancement adds PersistenceCapable to the class's interfaces, so its interface list is
        // read from the class file.
        return java.util.Arrays.asList (new serp.bytecode.Project ().loadClass
            (new File (ROOT, pkg + "/Item.class")).getInterfaceNames ()).
            contains ("javax.jdo.spi.PersistenceCapable");
    }
}
