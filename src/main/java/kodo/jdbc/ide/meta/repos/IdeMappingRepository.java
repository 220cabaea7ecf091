package kodo.jdbc.ide.meta.repos;

import com.belridex.ide.IdeException;
import com.belridex.ide.IdeManager;
import com.belridex.ide.ui.TextLabel;
import com.belridex.ide.util.Dialogs;
import com.belridex.ide.util.Storage;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.ide.meta.IdeClassLoader;
import kodo.jdbc.ide.meta.KodoWorkbench;
import kodo.jdbc.ide.schema.EventSchemaGroup;
import kodo.jdbc.ide.schema.SchemaProvider;
import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.ClassMappingInfo;
import kodo.jdbc.meta.MappingFactory;
import kodo.jdbc.meta.MappingRepository;
import kodo.jdbc.schema.SchemaGenerator;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOMetaDataParser;
import kodo.meta.JDOMetaDataSerializer;

import serp.util.Localizer;

/**
 *  Enhanced MappingRepository for the metadata editor. Includes
 *  firing of events for add/delete of mapping information; integration
 *  with {@link SavingMappingInfoRepository mapping storage repository},
 *  and {@link EventMetaDataRepository metadata events}.
 *
 * @see EventMetaDataRepository
 * @see SavingMappingInfoRepository
 * 
 */
public class IdeMappingRepository
    extends MappingRepository
    implements MetaDataListener, SchemaProvider {
    private static final Localizer _loc = Localizer.forPackage
        (IdeMappingRepository.class);

    private static final String FILES = "Files";

    private final Storage _sto;
    private final KodoWorkbench _ide;
    private final StorageMonitor _monitor;
    private final Map _fileMap = new HashMap ();
    private final Set _fileListeners = new HashSet ();
    private IdeSchemaFactory _factory;

    /**
     * Constructor. Supply workbench.
     */
    public IdeMappingRepository(KodoWorkbench ide) {
        // The event repository is created as the delegate so that getEventMetaDataRepository can
        // cast getDelegate() back to it.
        super(ide.getJDBCConfiguration (),
            new EventMetaDataRepository (ide));
        _sto = Storage.forClass (IdeMappingRepository.class);
        _monitor = new StorageMonitor ();
        // Registering here is what keeps _fileMap in step: every metadata added or dropped in the
        // delegate updates the per-file sets through addedMetaData and removedMetaData.
        getEventMetaDataRepository().addMetaDataListener (this);
        getGenerator().setIgnoreNonPersistent (false);
        _ide = ide;
        setMappingInfoRepository (new
            SavingMappingInfoRepository (ide, ide.getJDBCConfiguration ()));
    }



    /**
     * Refused while an import is running, so this lookup never runs against the loader that
     * importFromFiles has hooked for compile prompts.
     */
    public synchronized ClassMetaData loadClassMetaData (String name) {
        // Load metadata through the IDE's class loader.
        if (importing)
            throw new IdeException (new IllegalStateException (name));
        // Called for its side effect of making the delegate load its metadata before the
        // single-class lookup.
        getDelegate().getMetaDatas();
        return getDelegate().getMetaData (loadClass (name),
            _ide.getClassLoader (), true);
    }


    public FieldMetaData loadFieldMetaData (String forClass, String fieldName) {
        return loadClassMetaData (forClass).getField (fieldName);
    }


    private Class loadClass (String name) {
        try {
            return Class.forName (name, false, _ide.getClassLoader ());
        } catch (Throwable t) {
            throw new IdeException (t);
        }
    }


    /**
     * Return the enclosing workbench.
     */
    public KodoWorkbench getWorkbench() {
        return _ide;
    }


    /**
     * Return the mapping repository.
     */
    public SavingMappingInfoRepository getSavingMappingInfoRepository() {
        return (SavingMappingInfoRepository) getMappingInfoRepository ();
    }


    /**
     * Initialize; load all metadata and mapping files and
     * reconstitute metadata and mapping information.
     */
    public void initialize() {
	initialize(false);
    }

    /**
     * Initialize; load all metadata and mapping files and
     * reconstitute metadata and mapping information.  If warnOnError
     * is true, don't throw exceptions on metadata loading problems.
     */
    public void initialize(boolean warnOnError) {
        // Order matters: the monitor must be listening for file events before parsing registers
        // files, and the schema is read after mappings exist.
        File[] files = _monitor.initialize ();
        initializeMappings (files, warnOnError);
        initializeSchema ();
    }


    private void initializeMappings (File[] files) {
	initializeMappings(files, false);
    }


    /**
     * With warnOnError false, a file that fails to parse is logged and also raised to the manager;
     * either way the loop goes on with the remaining files.
     */
    private void initializeMappings (File[] files, boolean warnOnError) {
        JDOMetaDataParser parser = (JDOMetaDataParser)
            getMetaDataLoader();
        parser.setRepository (getDelegate());
        parser.setClassLoader (_ide.getClassLoader());
        for (int i = 0; i < files.length; i++) { 
            try {
                parser.parse (files[i]);
            } catch (Exception re) { // i.e., XML parsing
		String msg = _loc.get("repos-restore-file", files[i], re);
		_ide.getManager().getLog().warn(msg, re);
		if (! warnOnError) {
		    _ide.getManager().raiseException(IdeManager.WARNING, msg, re);
		}
	    }
        }
    }


    private void initializeSchema () {
        _factory = new IdeSchemaFactory (_ide);
        _factory.setConfiguration (_ide.getJDBCConfiguration ());
        setSchemaGroup (_factory.readSchema ());
    }


    /**
     * Return an array of {@link java.io.File file}s mounted in the
     * current repository.
     */
    public File[] getMountedFiles () {
        return _monitor.getFiles ();
    }



    /**
     * Files are keyed by absolute path so relative and absolute forms of one file share a set;
     * listeners hear fileAdded only when the first metadata for a file arrives.
     */
    private void registerFile (File f, ClassMetaData meta) {
        if (f == null)
            return;
        f = f.getAbsoluteFile ();
        Set s;
        boolean newFile = false;

        synchronized (_fileMap) {
            s = (Set) _fileMap.get (f);
            if (s == null) {
                s = new HashSet ();
                _fileMap.put (f, s);
                newFile = true;
            } 
            // Listeners are notified outside the _fileMap lock so a listener that reads the
            // repository cannot deadlock against it.
            s.add (meta);
        }

        if (newFile) {
	    synchronized (_fileListeners) {
		Iterator i = _fileListeners.iterator ();
		while (i.hasNext ())
		    ((FileRepositoryListener) i.next()).fileAdded (f);
	    }
	}
    }


    /**
     * Attempt to deregister a file; true if the file was removed.
     */
    private boolean deregisterFile (File f, ClassMetaData meta) {
        if (f == null)
            return false;
        f = f.getAbsoluteFile ();
        Set s;
        boolean removed = false;

        synchronized (_fileMap) {
            s = (Set) _fileMap.get (f);
            if (s == null) 
                return false;
            if (meta != null)
                s.remove (meta);
            if (s.size() != 0)
                return false;
            _fileMap.remove (f);
            removed = true;
        }
     
        if (removed) {
	    synchronized (_fileListeners) {
		Iterator i = _fileListeners.iterator ();
		while (i.hasNext ())
		    ((FileRepositoryListener) i.next()).fileRemoved (f);
	    }
	}
        return removed;
    }


    /**
     * Save current database schema to repository.
     */
    public boolean saveSchema () {
        try {
            _factory.storeSchema (getSchemaGroup());
        } catch (RuntimeException re) {
            _ide.raiseError (_loc.get ("repos-error-schema",
                re.getMessage()), re);
            return false;
        }
        return true;
    }


    /**
     * Refresh database schema from remote repository.
     */
    public void refreshSchema () 
        throws SQLException {
        StringBuffer buf = new StringBuffer (80);
        String msg = _loc.get("reading-schema");
        buf.append (msg);
        // Pads the title to 80 characters so the progress dialog is laid out wide enough for notes
        // that are cut to 80 characters below.
        for (int i = msg.length (); i < 80; i++)
            buf.append (' ');

        int initialMax = 1000;
        final ProgressMonitor monitor = new ProgressMonitor 
            (_ide.getManager ().getFrame (), buf.toString(),
            _loc.get ("reading-schema"), 0, 1000);
        monitor.setMillisToPopup (0);
        monitor.setMillisToDecideToPopup (0);

        try {
            SchemaGenerator gen;
            gen = new SchemaGenerator 
                (_ide.getJDBCConfiguration());
            SchemaGenerator.Listener listener = new SchemaGenerator.Listener() {
                private int progress = 0;
                private int previousTotal = 1000;

                public boolean schemaObjectGenerated(SchemaGenerator.Event ev) {
                    Object schemaObject = ev.getSource();
                    int total = ev.getTotal();
                    progress++;
                    // Assure that we always move forward.
                    if (progress >= total) {
                        total = progress + 1;
                    }
                    // The maximum only grows, so the bar never jumps backwards when a later event
                    // reports a smaller total.
                    if (total > previousTotal) {
                        monitor.setMaximum(total);
                        previousTotal = total;
                    }
                    monitor.setProgress(progress);
                    String note = (schemaObject == null) ? "" : schemaObject.toString();
                    if (note.length() > 80) {
                        note = note.substring(0, 80);
                    }
                    monitor.setNote(note);
                    // Returning false when the user cancels tells the generator to stop.
                    return !monitor.isCanceled();
                }
            };

            gen.addListener(listener);
            // A fresh EventSchemaGroup is generated and only swapped in after generation
            // completes; the monitor is closed whether or not it does.
            gen.setSchemaGroup (new EventSchemaGroup ());
            gen.generateSchemas ();
            setSchemaGroup (gen.getSchemaGroup ());
        } finally {
            monitor.close ();
        }
    }


    /**
     * Resolve metadata and its superclass metadata; used by save to force
     * metadata resolution for all classes in a file.
     */
    private void resolve (ClassMetaData meta) {
        ClassMetaData superMeta = meta.getPCSuperclassMetaData ();
        if (superMeta != null)
            resolve (superMeta);
        if (! meta.isResolved ())
            meta.resolve ();
    }


    /**
     * Save metadata overwriting one file.
     */
    public synchronized boolean save (ClassMetaData cmd) {
        return save (cmd, null);
    }


    /**
     * Save metadata overwriting one file; exclude given metas.
     */
    public synchronized boolean save (ClassMetaData cmd, ClassMetaData[] exclude) {
        return save (new ClassMetaData[] { cmd }, exclude);
    }


    /**
     * Save a set of metadatas, removing some metadatas.
     */
    public synchronized boolean save (ClassMetaData[] metas,
        ClassMetaData[] exclude) {
        JDOMetaDataSerializer ser = new JDOMetaDataSerializer (getConfiguration ());
        Set toSerialize = new HashSet ();
        for (int i = 0; i < metas.length; i++) {
            // A meta with no source file makes getSourceFile() null here and throws before any
            // error handling.
            Set byFile = (Set) _fileMap.get 
                (metas[i].getSourceFile().getAbsoluteFile());
            if (byFile != null)
                toSerialize.addAll (byFile);
        }

        try {
            // add the metas we want
            ClassMetaData meta;
            for (Iterator i = toSerialize.iterator (); i.hasNext ();) {
                meta = (ClassMetaData) i.next ();
                ser.addMetaData (meta);
                resolve (meta);
            }

            // remove the metas we don't want
            for (int i = 0; exclude != null && i < exclude.length; i++) 
                ser.removeMetaData (exclude[i]);
        } catch (RuntimeException re) {
            _ide.raiseError (_loc.get ("repos-cmd-process", re.getMessage ()), re);
            return false;
        }

        try {
            ser.serialize ();
        } catch (IOException ioe) {
            _ide.raiseError (_loc.get ("repos-io-cmd", ioe), ioe);
            return false;
        }
        return true;
    }


    /**
     * Overwrite one {@link ClassMappingInfo mapping info} file
     * with a new set of mapping information.
     */
    public boolean save (ClassMappingInfo info) {
        return save (new ClassMappingInfo[] { info });
    }


    /**
     * Overwrite as few {@link ClassMappingInfo mapping info} files
     * as possible and write out only the given mapping information.
     */
    public boolean save (ClassMappingInfo[] infos) {
        MappingFactory factory;
        factory = ((JDBCConfiguration) getConfiguration()).getMappingFactoryInstance();
        try {
            ((SavingMappingInfoRepository) getMappingInfoRepository ()).save 
                (factory, getDelegate(), infos);
        } catch (RuntimeException re) {
            _ide.raiseError (_loc.get ("repos-io-mapping", re.getMessage ()), re);
            return false;
        }
        return true;
    }

    /**
     * Removes the mapping information for the specified metadata.
     */
    public boolean removeClassMapping (ClassMetaData meta) {
        if (meta == null)
            return false;
        // reattach the delegate repository to the meta after removal
        boolean reattach = (meta.getRepository () == getDelegate ());
        boolean removed = removeFromCache (meta.getDescribedType ());
        if (reattach)
            meta.setRepository (getDelegate ());
        return removed;
    }


    /**
     * Clear all mapping information; this immediately removes mapping
     * information for all currently loaded classes; it takes effect
     * in storage on save operations.
     */
    public void resetMappings () {
        // The file list is read from _fileMap before removal, since files whose sets empty during
        // removal are dropped from it.
        File[] files = (File[]) _fileMap.keySet ().toArray (new File[0]);
        ClassMapping[] metas = getMappings ();
        for (int i = 0; i < metas.length; i++)
            removeClassMapping (metas[i]);
        // and need to do metadata as well
        for (int i = 0; i < metas.length; i++){
            removeMetaData (metas[i]);  
            getDelegate().removeMetaData(metas[i]);
        }
        initializeMappings (files);
    }
    
    
    /**
     * Return the saved {@link SavingMappingInfoRepository mapping repository}.
     */
    public SavingMappingInfoRepository getSavedRepository() {
        return (SavingMappingInfoRepository) getMappingInfoRepository ();
    }


    /**
     * Return the mapping information for the given metadata.
     */
    public ClassMappingInfo retrieveMappingInfo (ClassMetaData meta) {
        return getMappingInfo (meta);
    }


    /**
     * Return true if the given type has persistence mapping information.
     */
    public boolean hasMappingInfo (ClassMetaData meta) {
        return retrieveMappingInfo (meta) != null;
    }


    /**
     * Import metadata from the named file.
     */
    public boolean importFromFile (File f) {
        return importFromFiles (new File[] { f });
    }


    /**
     * Import metadata from the named files.
     */
    public boolean importFromFiles (File[] files) {
        boolean success = false;
        CompilerListener listener = new CompilerListener ();

        importing = true;
        IdeClassLoader loader = _ide.getIdeLoader ();
        loader.addClassLoaderListener (listener);
        try {
            for (int i = 0; i < files.length; i++) {
                getWorkbench().progress (_loc.get ("loading-metadata",
                    files[i]), i, files.length);
                File f = files[i];
                JDOMetaDataParser parser =
                    new JDOMetaDataParser (getConfiguration());
                parser.setRepository (getDelegate());
                parser.setClassLoader (loader);
                try {
                    parser.parse (f);
                    success = true;
                } catch (Exception e) { // parse failed for various reasons
                    _ide.raiseError (_loc.get ("repos-io-file", f, e), e);
                }
            } 
        } finally {
            loader.removeClassLoaderListener (listener);
            importing = false;
            getWorkbench().progressEnd ();
        } 
        return success;
    }

    private boolean importing = false;


    /**
     * Listener that asks the user if a class should be recompiled if
     * the class is not currently resolvable but the source file is
     * found in the classpath.
     */
    private class CompilerListener
        implements IdeClassLoader.Listener {

        /**
         * Holds the user's last choice; COMPILE_ALL and COMPILE_NONE stick for the rest of the
         * import so the dialog is not shown again.
         */
        private int lastCompileAnswer = -1;

        /**
         * Event before class is loaded.
         */
        public void beforeLoadClass (IdeClassLoader loader,
            String name) {
            boolean found = false;
            try {
                loader.locateClass (name);
                found = true;
            } catch (Throwable t) {}
            if (found)
                return;

            // Maps a class name to its source path, trimming any inner-class suffix, e.g.
            // a.b.Outer$In becomes a/b/Outer.java.
            String fileName = name.replace ('.', '/');
            int innerIndex = fileName.indexOf ('$');
            if (innerIndex != -1)
                fileName = fileName.substring (0, innerIndex);
            fileName = fileName + ".java";

            if (loader == null)
                return;
            InputStream in = loader.getResourceAsStream (fileName);
            if (in == null)
                return;

            URL url = loader.getResource (fileName);
            if (url == null)
                return;
            File decoded;
            try {
                decoded = new File (url.toURI ());
            } catch (Exception e) {
                decoded = new File (url.getFile());
            }
            final File sourceFile = decoded;

            // These values follow the order of the four dialog options shown below.
            final int COMPILE_ALL = 1;
            final int COMPILE_NO = 2;
            final int COMPILE_NONE = 3;

            if ((lastCompileAnswer != COMPILE_ALL) &&
                (lastCompileAnswer != COMPILE_NONE)) {
                TextLabel label = new TextLabel (_loc.get
                    ("repos-compile-class", name));
                label.setPreferredSize (new Dimension (400, 100));
                lastCompileAnswer = Dialogs.showOptionDialog 
                    (_ide.getManager ().getFrame (), label,
                    _loc.get ("repos-compile-title", name),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE, (Icon) null,
                    new Object[] { _loc.get ("repos-compile-class-yes"),
                                   _loc.get ("repos-compile-class-all"),
                                   _loc.get ("repos-compile-class-no"),
                                   _loc.get ("repos-compile-class-none") },
                    _loc.get ("repos-compile-class-all"));
            }

            if ((lastCompileAnswer != COMPILE_NO) &&
                (lastCompileAnswer != COMPILE_NONE)) {
                try {
                    _ide.compile (new File[] { sourceFile });
                } catch (Exception e) { // compile may throw runtime exceptions
                    getWorkbench().raiseError (e);
                }
            }
        }


        public void afterLoadClass (IdeClassLoader loader, String name,
            Class clazz) {
            // nothing to do
        }
    }


    /**
     * Delete metadata for specified class, rewriting its source
     * file without it.
     */
    public void deleteMetaData (ClassMetaData meta) {
        if (meta.getSourceFile() != null && meta.getSourceFile().exists ())
            save (meta, new ClassMetaData[] { meta });
        getDelegate().removeMetaData (meta);
    }


    /**
     * Catch creation of new metas; if their sourcefiles are new,
     * fire an added event.
     */
    public void addedMetaData (ClassMetaData meta) {
        File file = meta.getSourceFile ();
        if (file != null)
            registerFile (file, meta);
    }


    /**
     * Unmount the specified files.
     */
    public void unmountFiles (File[] files) {
        for (int i = 0; files != null && i < files.length; i++)
            unmountFile (files[i]);
    }


    /**
     * Unmount the specified file.
     */
    public void unmountFile (File file) {
        if (file == null)
            return;
        // A file with no loaded metadata but still monitored is just forgotten; otherwise removing
        // each meta lets deregisterFile drop the file when its set empties.
        Set objects = ((Set) _fileMap.get (file.getAbsoluteFile()));
        if (objects == null) {
            if (_monitor.isMonitoring (file)) {
		synchronized(_fileListeners) {
		    Iterator i = _fileListeners.iterator ();
		    while (i.hasNext ()) {
			((FileRepositoryListener) i.next())
			    .fileRemoved (file);
		    }
		}
	    }
            return;
        }
        // The set is copied first because each removal fires removedMetaData, which removes from
        // this same set.
        Collection toRemove = new ArrayList (objects.size());
        //avoid Co-Modification
        toRemove.addAll(objects);
        for (Iterator i = toRemove.iterator(); i.hasNext();){
            getDelegate (). removeMetaData 
                ((ClassMetaData) i.next()); 
        }
    }

    /**
     * Catch deletion of metadata and deregister their files if appropriate.
     */
    public void removedMetaData (ClassMetaData meta) {
        if (meta.getSourceFile() == null)
            return;
        deregisterFile (meta.getSourceFile(), meta);
    }

    /**
     * Keeps the persisted list of mounted files in Storage in step with file events; paths are
     * stored in absolute form.
     */
    private class StorageMonitor
        implements FileRepositoryListener {
        private Set _files;

        /**
         * Must run before any files are registered, since it both installs the listener and
         * creates the set that fileAdded uses.
         */
        File[] initialize () {
            IdeMappingRepository.this.addFileListener (this);
            _files = new HashSet ();
            String[] files = _sto.getArrayProperty (FILES);
            File file;
            for (int i = 0; i < files.length; i++) {
                file = new File (files[i]);
                _files.add (file.getAbsoluteFile ());
            }
            return getFiles ();
        }


        File[] getFiles () {
            return (File[]) _files.toArray (new File[_files.size()]);
        }


        /**
         * Return true if the specified file is being monitored.
         */
        public boolean isMonitoring (File file) {
            return _files.contains (file);
        }



        public void fileAdded (File file) {
            if (file == null)
                return;
            if (_files.add (file.getAbsoluteFile()))
                _sto.addArrayProperty (FILES, file.getAbsolutePath ());
        }


        public void fileRemoved (File file) {
            if (file == null)
                return;
            if (_files.remove (file.getAbsoluteFile()))
                _sto.removeArrayProperty (FILES, file.getAbsolutePath ());
        }
    }


    /**
     * Remove listener for monitoring repository file operations.
     */
    public void removeFileListener (FileRepositoryListener listener) {
        synchronized (_fileListeners) {
            _fileListeners.remove (listener);
        }
    }


    /**
     * Add listener for monitoring repository file operations.
     */
    public void addFileListener (FileRepositoryListener listener) {
        synchronized (_fileListeners) {
            _fileListeners.add (listener);
        }
    }


    /**
     * Return the {@link EventMetaDataRepository meta repository}.
     */
    public EventMetaDataRepository getEventMetaDataRepository () {
        return (EventMetaDataRepository) getDelegate ();
    }


    /**
     * Remove a listener for additions/removal of metadata.
     */
    public void removeMetaDataListener (MetaDataListener listener) {
        getEventMetaDataRepository().removeMetaDataListener (listener);
    }


    /**
     * Add a listener that is notified when metadata is added/removed.
     */
    public void addMetaDataListener (MetaDataListener listener) {
        getEventMetaDataRepository().addMetaDataListener (listener);
    }
}
