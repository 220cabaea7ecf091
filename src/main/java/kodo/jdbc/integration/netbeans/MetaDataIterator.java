/*
 * Drives the metadata wizard as a template wizard iterator. The panes built by the wizard, plus an
 * extra metadata editing pane, are each wrapped in a wizard panel, and navigation calls are
 * forwarded to the shared multi-pane component. The constructor registers the iterator as a
 * repository listener, so metadata added to or removed from the repository during the wizard is
 * tracked in a set. When the wizard finishes, instantiate writes the tracked metadata into new
 * files in the chosen target folder. It then opens those files for editing where it can and
 * returns their data objects.
 */
package kodo.jdbc.integration.netbeans;

import com.belridex.ide.ui.MultiPane;
import com.belridex.ide.ui.MultiPaneComponent;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import kodo.conf.JDOConfiguration;
import kodo.jdbc.ide.meta.wizard.EditMetaData;
import kodo.jdbc.ide.meta.wizard.MetaDataWizard;
import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataSerializer;

import org.openide.WizardDescriptor;
import org.openide.cookies.EditCookie;
import org.openide.filesystems.FileLock;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileSystem;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;
import org.openide.loaders.TemplateWizard;
import org.openide.util.HelpCtx;

import serp.util.Localizer;

/**
 * Iterator for metadatas.
 *
 */
public class MetaDataIterator
    extends MetaDataWizard
    implements TemplateWizard.Iterator, MetaDataWizard.RepositoryListener {

    private static Localizer _loc =
	Localizer.forPackage(KodoSettings.class);
	
    private Set _listeners = Collections.synchronizedSet(new HashSet());
    /**
     * Metadata reported by metaAdded and not yet removed; being a set, a duplicate add keeps one
     * entry, and its iteration order is the order in which the serializer receives metadata.
     */
    private Set _writeMetas = new HashSet();

    private transient TemplateWizard _wiz;
    /**
     * Rebuilt by generatePanes, mapping each multi pane to the WizPanel that current() hands to
     * the template wizard.
     */
    private transient Map _paneMap;

    public MetaDataIterator() {
        super(KodoSettings.getJDBCConfiguration(), new NbDynamicClassLoader());
        addRepositoryListener(this);
    }

    /**
     * Appends an EditMetaData pane after the superclass panes, so three inherited panes give four,
     * with the editor at index 3; every pane gets its WizPanel registered before the array is
     * returned.
     */
    protected MultiPane[] generatePanes(JDOConfiguration conf, ClassLoader loader) {
        _paneMap = new HashMap();
        
        MultiPane[] panes = super.generatePanes(conf, loader);
        
        MultiPane[] all = new MultiPane[panes.length + 1];
        System.arraycopy(panes, 0, all, 0, panes.length);
        all[panes.length] = new EditMetaData(this, loader);

        for (int i = 0; i < all.length; i++) {
            _paneMap.put(all[i], new WizPanel(all[i]));
        }

        return all;
    }
    
    public Set instantiate(TemplateWizard wiz) throws IOException {
	// A failed configuration check aborts with an IOException before any file is created.
	if (!KodoSettings.checkConfiguration())
	    throw new IOException(_loc.get("license-invalid"));
	
	multi().finish();

        getRepository();
        DataFolder targetDataFolder = wiz.getTargetFolder();
        FileObject targetFolder = targetDataFolder.getPrimaryFile();
        File f = FileUtil.toFile(targetFolder);

        // assignFiles maps the tracked metadata to files under the target directory; only each
        // file's name is used below, to create a data file in the target folder.
        final File[] files = assignFiles((ClassMetaData[])
            _writeMetas.toArray(new ClassMetaData[0]), f);
        final FileObject[] fos = new FileObject[files.length];
        // The serializer receives every tracked metadata entry before the atomic action runs.
        final JDOMetaDataSerializer ser = new JDOMetaDataSerializer
            (KodoSettings.getJDBCConfiguration());
        
        Iterator i = _writeMetas.iterator();
        while (i.hasNext()) {
            ClassMetaData meta = (ClassMetaData) i.next();
            ser.addMetaData(meta);
        }

        // File creation, locking and serialization run as one atomic action on the target folder's
        // file system.
        org.openide.filesystems.FileSystem.AtomicAction action =
            new org.openide.filesystems.FileSystem.AtomicAction() {
                public void run() throws IOException {
                    // Slots stay null for files not yet locked, so the finally block releases only
                    // locks actually taken, even when creating or locking a later file fails.
                    FileLock[] locks = new FileLock[files.length];
                    
                    try {
                        // create and lock the target files
                        for (int i = 0; i < files.length; i++) {
                            fos[i] = targetFolder.createData(files[i].getName());
                            
                            try {
                                locks[i] = fos[i].lock();
                            } catch (Exception e) {
                                // Lock failures of any kind are rethrown as IOException, the only
                                // checked exception run may throw.
                                throw new IOException(e.toString());
                            }
                        }
                        
                        ser.serialize();
                    } finally {
                        for (int i = 0; i < locks.length; i++) {
                            if (locks[i] != null) {
                                locks[i].releaseLock();
                            }
                        }
                    }
                }
            };

        FileSystem fs = targetFolder.getFileSystem();
        fs.runAtomicAction(action);

        // add entities to the result set.
        Set results = new HashSet();
        // fos was filled inside the atomic action, so each entry is a created file, and each
        // becomes a data object in the returned set.
        for (int k = 0; k < fos.length; k++) {
            DataObject result = DataObject.find(fos[k]);
            EditCookie cookie = (EditCookie) result.getCookie(EditCookie.class);
            // The data object is added whether or not it has an edit cookie.
            if(cookie != null) cookie.edit();
            results.add(result);
        }

	return results;
    }
    
    /**
     * Keeps the template wizard until uninitialize clears it.
     */
    public void initialize(TemplateWizard wiz) {
        this.activateAsChild();
        _wiz = wiz;
    }

    public void uninitialize(TemplateWizard wis) {
        _wiz = null;
    }

    /**
     * Called through the listener registration in the constructor, keeping _writeMetas in step
     * with the repository.
     */
    public void metaAdded(ClassMetaData meta) {
        _writeMetas.add(meta);
    }
    
    public void metaRemoved(ClassMetaData meta) {
        _writeMetas.remove(meta);
    }

    private MultiPaneComponent multi() {
        return getMultiPaneComponent();
    }
    public String name() {
	return multi().getCurrent().getComponent().getName();
    }

    public boolean hasNext() {
	return multi().hasMorePanes();
    }
    
    public boolean hasPrevious() {
	return multi().hasPreviousPanes();
    }

    public void nextPanel() {
	multi().nextPane();
    }

    public void previousPanel() {
	multi().prevPane();
    }

    public WizardDescriptor.Panel current() {
	// Returns the WizPanel that generatePanes registered for the current pane; a pane missing from
	// the map gives null.
	return (WizardDescriptor.Panel) _paneMap.get(multi().getCurrent());
    }
    
    public final void addChangeListener(ChangeListener listener) {
	_listeners.add(listener);
    }
    
    public final void removeChangeListener(ChangeListener listener) {
	_listeners.remove(listener);
    }
    
    /**
     * Wizard panel wrapping a multi pane.
     */
    private class WizPanel
        implements WizardDescriptor.Panel, MultiPane.ValidationListener {

        private final MultiPane _pane;
        private Set _listeners = new HashSet();
        /**
         * Starts false, so a panel counts as invalid until its pane reports a validation change.
         */
        private boolean _valid = false;

        WizPanel(MultiPane pane) {
            _pane = pane;
            // Registering here routes the pane's validity changes to this panel's change
            // listeners.
            _pane.addValidationListener(this);
        }

        /**
         * Stores the reported validity, then notifies every registered listener with an event
         * whose source is this panel.
         */
        public void validateChanged(boolean valid, MultiPane pane) {
            _valid = valid;
            Iterator i;
            ChangeEvent ce = new ChangeEvent(this);
            for (i = _listeners.iterator(); i.hasNext();) {
                ((ChangeListener) i.next()).stateChanged(ce);
            }
        }

        /**
         * Settings passed in by the template wizard are ignored in both directions.
         */
        public void readSettings(Object settings) {
        }
        
        public void storeSettings(Object settings) {
        }
        
        public HelpCtx getHelp() {
            return HelpCtx.DEFAULT_HELP;
        }
        
        public void addChangeListener(ChangeListener l) {
            _listeners.add(l);
        }
        
        public void removeChangeListener(ChangeListener l) {
            _listeners.remove(l);
        }
        
        public Component getComponent() {
            return _pane.getComponent();
        }
        
        public boolean isValid() {
            return _valid;
        }
    }
}
