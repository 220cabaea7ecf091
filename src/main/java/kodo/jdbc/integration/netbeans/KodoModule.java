/*
 * Module lifecycle hook that, on first install and on each restart, makes sure the Kodo JDO
 * metadata and properties templates exist in the default filesystem and attaches a wizard iterator
 * to each. It also offers a static helper that refreshes the file behind a node's parent.
 */
package kodo.jdbc.integration.netbeans;

import java.io.IOException;

import org.openide.ErrorManager;
import org.openide.TopManager;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.filesystems.Repository;
import org.openide.loaders.DataObject;
import org.openide.loaders.TemplateWizard;
import org.openide.modules.ModuleInstall;
import org.openide.nodes.Node;

/**
 * Module installer for the Kodo integration.
 */
public class KodoModule extends ModuleInstall {

    /**
     * @override super.installed
     */
    public void installed() {
    	// First install runs exactly the same setup as a restart, so the template wiring lives
    	// only in restored.
    	restored();
    }

    /**
     * Attach the metadata and properties wizards to the module's templates.
     */
    public void restored() {
        try {
            // FileUtil.createData returns the existing file, or creates it along with any missing
            // folders. Repeated restarts therefore reuse the same template entry.
            FileObject fo = FileUtil.createData(Repository.getDefault().
                getDefaultFileSystem().getRoot(), "Templates/Kodo/JDO");
            TemplateWizard.setIterator(DataObject.find(fo),
                new MetaDataIterator());
            fo = FileUtil.createData(Repository.getDefault().
                getDefaultFileSystem().getRoot(), "Templates/Kodo/Properties");
            TemplateWizard.setIterator(DataObject.find(fo),
                new PropertiesIterator());
        } catch (IOException ioe) {
            // An IOException from either template is only logged as a warning. If the first
            // template fails, the properties iterator is not set on this start.
            TopManager.getDefault().getErrorManager().notify
                (ErrorManager.WARNING, ioe);
        }
    }

    /**
     * Perform a filesystem refresh for the parent of the given node.
     */
    public static void refreshNode (Node node) {
       	// The parent is refreshed, not the node itself. A node with no parent does nothing.
       	node = node.getParentNode();
	if (node == null) {
	    return;
	}
	// first, get the data object from the node
	DataObject obj = (DataObject) node.getCookie((dataObjectClass == null) ?
	    (dataObjectClass = classForName
		("org.openide.loaders.DataObject")) : dataObjectClass);
	// Nodes without a DataObject cookie, and data objects without a primary file, are skipped
	// silently.
	if (obj == null)
	    return;

	FileObject fo = obj.getPrimaryFile ();
	if (fo != null)
	    fo.refresh ();
    }

    static Class dataObjectClass;

    /**
     * Resolves a class by name. ClassNotFoundException is rethrown as NoClassDefFoundError with
     * the same message.
     */
    static Class classForName (String className) {
        try {
            return Class.forName (className);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError (ex.getMessage ());
        }
    }
}
