package kodo.jdbc.ide.meta.wizard;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.tools.ToolProvider;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.meta.MappingToolTest;
import kodo.jdbc.schema.SchemaGenerator;
import kodo.jdbc.schema.SchemaGroup;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The finish step of the reverse mapping wizard over two related tables
 * of HSQLDB, with the configuration made behind the licence check.
 */
public class ReverseMappingWizardTest {

    @Test
    public void testFinishWritesFiles ()
        throws Exception {
        JDBCConfiguration conf = MappingToolTest.newConfiguration ("revwiz");
        Connection conn = conf.getDataSource2 (null).getConnection ();
        Statement stmt = conn.createStatement ();
        stmt.executeUpdate ("CREATE TABLE AUTHOR (ID BIGINT NOT NULL "
            + "PRIMARY KEY, FULL_NAME VARCHAR(50))");
        // BOOK has an INTEGER key and a foreign key to AUTHOR. The IntIdentity check and the
        // Author field in Book.java rest on these two columns.
        stmt.executeUpdate ("CREATE TABLE BOOK (ID INTEGER NOT NULL PRIMARY "
            + "KEY, TITLE VARCHAR(50), AUTHOR_ID BIGINT, FOREIGN KEY "
            + "(AUTHOR_ID) REFERENCES AUTHOR (ID))");
        // NOTE exists in the database but is not passed to finish, so it must be absent from the
        // filtered schema group.
        stmt.executeUpdate ("CREATE TABLE NOTE (ID INTEGER NOT NULL "
            + "PRIMARY KEY)");
        conn.close ();
        SchemaGenerator gen = new SchemaGenerator (conf);
        gen.generateSchemas ();
        SchemaGroup group = gen.getSchemaGroup ();

        File dir = Files.createTempDirectory ("rev").toFile ();
        ReverseMappingWizard wizard = new ReverseMappingWizard (conf);
        wizard.setDirectory (dir);
        // Only AUTHOR and BOOK are chosen. "rev" is the package name and becomes the subdirectory
        // read below.
        wizard.finish (group, new Object[]{ group.findTable ("AUTHOR"),
            group.findTable ("BOOK") }, "rev", false);

        // only the chosen tables are mapped
        assertNotNull (wizard.getFilteredSchemaGroup ().findTable ("BOOK"));
        assertNull (wizard.getFilteredSchemaGroup ().findTable ("NOTE"));
        File pkg = new File (dir, "rev");
        assertEquals (new File (pkg, "package.jdo"), wizard.getMetaDataFiles ().
            iterator ().next ());
        String jdo = read (new File (pkg, "package.jdo"));
        assertTrue (jdo, jdo.indexOf ("<class name=\"Author\"") != -1);
        assertTrue (jdo, jdo.indexOf ("javax.jdo.identity.IntIdentity") != -1);
        String mapping = read (new File (pkg, "package.mapping"));
        assertTrue (mapping, mapping.indexOf ("<class name=\"Book\"") != -1);
        assertTrue (mapping, mapping.indexOf ("jdbc-field-map") != -1);

        List args = new ArrayList ();
        args.add ("-d");
        args.add (Files.createTempDirectory ("revc").toString ());
        for (Iterator itr = wizard.getJavaFiles ().iterator (); itr.hasNext ();)
            args.add (itr.next ().toString ());
        // "-d", its directory, and one source per mapped table: 2 + 2 = 4.
        assertEquals (4, args.size ());
        String book = read (new File (pkg, "Book.java"));
        assertTrue (book, book.indexOf ("private rev.Author author;") != -1);
        // The generated sources must compile together, and run returns 0 on success.
        // getSystemJavaCompiler returns null on a runtime without a compiler.
        assertEquals (0, ToolProvider.getSystemJavaCompiler ().run (null,
            null, null, (String[]) args.toArray (new String[args.size ()])));
    }

    private static String read (File file)
        throws Exception {
        // Decoded as UTF-8 whatever the platform default is.
        return new String (Files.readAllBytes (file.toPath ()), "UTF-8");
    }
}
