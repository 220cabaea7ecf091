package kodo.jdbc.integration.netbeans;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;
import org.openide.filesystems.Repository;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;
import org.openide.loaders.TemplateWizard;

import static org.junit.Assert.*;

/**
 * The template wizards: the properties wizard writes the configuration of
 * the settings to a new file; the metadata wizard needs a license to finish.
 */
public class WizardsTest {

    @Test
    public void testPropertiesWizard () throws Exception {
        // the installed module attached the wizard to its template; each
        // New goes through that one iterator with the settings as they are
        DataObject template = DataObject.find (Repository.getDefault ().
            getDefaultFileSystem ().findResource ("Templates/Kodo/Properties"));
        assertTrue (TemplateWizard.getIterator (template)
            instanceof PropertiesIterator);
        // The file is written only to make the target folder, its parent.
        DataFolder target = (DataFolder) DataObject.find (NbHost.write
            ("nbwizard/notes.txt", "").getPrimaryFile ().getParent ());
        // The first file is still there when the second is made, so the second gets the suffix _1.
        String[] names = { "kodo.properties", "kodo.properties_1" };
        for (int i = 0; i < 2; i++) {
            // The URL changes before each New, so each file shows its own, nbwizard0 and then
            // nbwizard1.
            KodoSettings.getMutableConfiguration ().setConnectionURL
                ("jdbc:hsqldb:mem:nbwizard" + i);
            // Each instantiation makes exactly one object.
            assertEquals (1, new TemplateWizard ().instantiate (template,
                target).size ());
            Properties props = new Properties ();
            InputStream in = new FileInputStream (new File (new File
                (NbHost.ROOT, "nbwizard"), names[i]));
            props.load (in);
            in.close ();
            assertEquals ("jdbc:hsqldb:mem:nbwizard" + i,
                props.getProperty ("javax.jdo.option.ConnectionURL"));
        }
    }

    @Test
    public void testMetaDataWizard () throws Exception {
        DataObject target = NbHost.write ("nbmeta/notes.txt", "");
        // the installed module attached the wizard to its template
        DataObject template = DataObject.find (Repository.getDefault ().
            getDefaultFileSystem ().findResource ("Templates/Kodo/JDO"));
        assertTrue (TemplateWizard.getIterator (template)
            instanceof MetaDataIterator);
        // Without a license, finishing throws an IOException whose message names the license.
        try {
            new TemplateWizard ().instantiate (template, (DataFolder)
                DataObject.find (target.getPrimaryFile ().getParent ()));
            fail ();
        } catch (IOException ioe) {
            assertTrue (ioe.getMessage ().indexOf ("No valid license") != -1);
        }
    }
}
