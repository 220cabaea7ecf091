/*
 * Editor window for a mapping file. It parses the file into a MappingInfoRepository, lists one
 * MappingInfoPanel per class mapping in a combo box and shows the selected panel's component
 * beneath it. The first dirty notification from any panel locks the primary file, registers the
 * editor as the data object's SaveCookie and marks it modified. save validates every panel,
 * applies their values and serializes the repository, and only then clears the lock, cookie and
 * modified flags through releaseChanges, which closing the window also calls.
 */
package kodo.jdbc.integration.netbeans;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.ui.swing.XComboBox;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XScrollPane;
import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyListener;
import com.belridex.ide.util.Validator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import kodo.jdbc.integration.MappingInfoPanel;
import kodo.jdbc.meta.ClassMappingInfo;
import kodo.jdbc.meta.MappingInfoRepository;
import kodo.jdbc.meta.XMLMappingInfoParser;
import kodo.jdbc.meta.XMLMappingInfoSerializer;

import org.openide.ErrorManager;
import org.openide.NotifyDescriptor;
import org.openide.TopManager;
import org.openide.cookies.SaveCookie;
import org.openide.filesystems.FileLock;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.OpenSupport;
import org.openide.nodes.Node;
import org.openide.util.Utilities;
import org.openide.windows.CloneableTopComponent;
import org.openide.windows.Mode;
import org.openide.windows.TopComponent;
import org.openide.windows.Workspace;

import serp.util.Localizer;

public class MappingEditor extends CloneableTopComponent implements 
    SaveCookie, ItemListener, DirtyListener
{
    private static Localizer _loc = Localizer.forPackage
	((MappingEditor.mappingEditorClass == null) ?
	    (mappingEditorClass = classForName
		("kodo.jdbc.integration.netbeans.MappingEditor"))
	    : MappingEditor.mappingEditorClass);

    private MappingDataObject _dataObject = null;
    /**
     * Held from the first dirty edit until releaseChanges runs. It is transient, so a deserialized
     * editor starts without a lock.
     */
    private transient FileLock _lock = null;
    private static final String IMAGE =
        _loc.get("mappingeditor-icon");
    /**
     * Stays null for editors built with the no-arg constructor, and readExternal never sets it, so
     * every use checks for null first.
     */
    private OpenSupport.Env _env = null;
    private MappingInfoRepository _repos = null;

    private JComboBox _box = null;
    private JPanel _panel = null;
    
    /**
     * Externalizable restoration needs this public no-arg constructor. It leaves every field null
     * until readExternal supplies the data object.
     */
    public MappingEditor() {
        super();
    }
    
    MappingEditor(MappingDataObject obj, OpenSupport.Env env) {
        super(obj);
        
        _dataObject = obj;
        _env = env;

        init();
    }
        
    public void readExternal(ObjectInput in)
        throws java.io.IOException, ClassNotFoundException
    {
        super.readExternal(in); 
        MappingDataObject obj = (MappingDataObject)in.readObject();
        // A null data object leaves the component empty. Otherwise the existing children are
        // removed before init rebuilds them, so the panels are not added twice.
        if (obj != null) {
            // set new file object
            _dataObject = obj;
            // re-initialize components
            removeAll();
            init();
        }
    }
    
    public void writeExternal (ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(_dataObject);
    }
    
    private void init() {
        setCloseOperation(TopComponent.CLOSE_EACH);
        getAccessibleContext().setAccessibleDescription(_loc.get ("mappingeditor-accessible-description"));
        setIcon(Utilities.loadImage(IMAGE));

        NbDynamicClassLoader loader = new NbDynamicClassLoader();

	// parse the xml file and get the mapping infos
        XMLMappingInfoParser parser =
                new XMLMappingInfoParser(KodoSettings.getJDBCConfiguration());
        
        try {
            // Parsing uses a detached configuration copy. On failure the error is shown and the
            // window stays empty, with _repos left null.
            parser.parse(FileUtil.toFile(((DataObject)_dataObject).getPrimaryFile()));
        } catch (Exception e) {
            ErrorManager error = KodoSettings.error ();
            Throwable t = error.annotate (e, _loc.get ("editor-open-error"));
            error.notify (ErrorManager.ERROR, t);
            return;
        }
        _repos = parser.getRepository();
        
        JPanel panel = new XPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.insets = new Insets(5, 10, 5, 10);
 
        // Row 0: the selector spans the full width and takes no extra height.
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        gbc.anchor = gbc.CENTER;
        gbc.fill = gbc.HORIZONTAL;
        gbc.gridheight = 1;
        gbc.gridwidth = gbc.REMAINDER;
        _box = new XComboBox(new DefaultComboBoxModel());
        _box.setBorder(BorderFactory.createTitledBorder(IdeConstants.SELECT));
        _box.setEditable(false);
        panel.add(_box, gbc);

        // Row 1: the detail area takes all remaining width and height, so it grows with the
        // window.
        gbc.gridy++;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.anchor = gbc.CENTER;
        gbc.fill = gbc.BOTH;
        gbc.gridheight = 4;
        gbc.gridwidth = gbc.REMAINDER;
        gbc.gridheight = gbc.REMAINDER;
        // A single-cell grid, so whichever panel checkBox inserts fills the whole area.
        _panel = new XPanel(new GridLayout(1, 1));

        // for dynamic updating
        panel.add(_panel, gbc);
        
        // Items are added before the listener is attached, so filling the combo fires no selection
        // events. DefaultComboBoxModel selects the first item it receives, and checkBox then shows
        // that panel. With no mappings, nothing is shown.
        initializeValues();
        _box.addItemListener(this);
        checkBox();

        setLayout(new GridLayout(1,1));
        // add returns the scroll pane it was given, and its border is then removed.
        JComponent scroll = (JComponent)add(new XScrollPane(panel, XScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, XScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
        scroll.setBorder(null);
    }
    
    private void initializeValues() {
        // Each class mapping gets its own panel, all sharing one class loader. The editor
        // registers as a dirty listener on each panel.
        ClassMappingInfo[] infos = _repos.getMappingInfos();
        
        // the classloader used by the panels for finding the mapped classes
        NbDynamicClassLoader loader = new NbDynamicClassLoader();

        for (int i = 0; i < infos.length; i++) {
            MappingInfoPanel panel = new MappingInfoPanel(infos[i], loader);
            _box.addItem(panel);
            panel.addDirtyListener(this);
        }
    }
    
    private void checkBox() {
        // Swaps in the selected panel's component. revalidate and repaint are needed because the
        // child changes after the window may already be visible. A null selection leaves the
        // current content in place.
        MappingInfoPanel info = (MappingInfoPanel)_box.getSelectedItem();
        if (info != null) {
            JComponent component = info.getComponent();
            _panel.removeAll();
            _panel.add(component);
            _panel.revalidate();
            _panel.repaint();
        }
    }

    public void itemStateChanged(ItemEvent ie) {
        // Runs for both the deselection and the selection event. checkBox only reads the current
        // selection, so the second call just redisplays the same panel.
        checkBox();
    }

    public void open(Workspace ws) {
        TopManager.getDefault().getWindowManager();
        // A null workspace means the current one. Docking happens before opening so that the
        // window opens inside its mode.
        Workspace realWs = ws != null ? ws : TopManager.getDefault().getWindowManager().getCurrentWorkspace();
        dock(realWs);
        super.open(ws);
    }
    
    private void dock(Workspace ws) {
        // A new "editor" mode, named after this component, is created only when the workspace has
        // no mode holding it yet. It uses the editor mode icon found through
        // CloneableEditorSupport.
        Mode mode = ws.findMode(this);
        
        if (mode == null) {
            // create a mode with the same name as the editor mode
            mode = ws.createMode("editor", getName(), (cloneableEditorSupportClass == null ? (cloneableEditorSupportClass = classForName("org.openide.text.CloneableEditorSupport")) : cloneableEditorSupportClass).getResource("/org/openide/resources/editorMode.gif"));
            mode.dockInto(this);
        }
    }
    
    public void dirtyChanged(Dirty dirty) {
        // Only changes to dirty matter; clean notifications are ignored.
        if (!dirty.isDirty())
            return;
        
        // The file is locked once per editing session, and later dirty events reuse that lock. A
        // lock error is reported as a warning, and the editor is then not marked modified.
        if (_lock == null) {
            try {
                _lock = ((DataObject)_dataObject).getPrimaryFile().lock();
		if (!_lock.isValid()) {
                    throw new IOException (_loc.get ("editor-invalid-lock"));
                }
            } catch (IOException ioe) {
                ErrorManager error = KodoSettings.error ();
		Throwable t = error.annotate (ioe, _loc.get ("editor-lock-error"));
		error.notify (ErrorManager.WARNING, t);
                return;
            }
        }

        // Looking up a cookie of this class tells whether the editor is already registered. That
        // way the cookie is added and the modified flags are set only once.
        Node.Cookie saveCookie = ((MultiDataObject)_dataObject).getCookie(getClass());

        if (saveCookie == null) {
            _dataObject.getCookies().add(this);
            ((DataObject)_dataObject).setModified(true);
            try {
                if (_env != null)
                    _env.markModified();
            } catch (IOException ioe) {
                ErrorManager error = KodoSettings.error ();
                error.notify (ErrorManager.WARNING, ioe);
                return;
            }
        }
    }
    
    public boolean canClose(final Workspace ws, final boolean last) {
        if (_dataObject == null)
            return true;
        
        // The user is asked only when the last clone closes while this editor is still registered
        // as a cookie, that is, with unsaved edits. Yes discards them through releaseChanges, and
        // any other answer keeps the window open.
        if (last == true &&
            ((MultiDataObject)_dataObject).getCookie(getClass()) != null)
        {
                NotifyDescriptor nd = new NotifyDescriptor.Confirmation (
                    _loc.get ("editor-lose-changes"),
                    NotifyDescriptor.YES_NO_OPTION);
        
                Object val = TopManager.getDefault ().notify (nd);
                
                if (NotifyDescriptor.YES_OPTION.equals(val)) {
                    releaseChanges();
                    return true;
                } else {
                    return false;
                }
            }
        
        return super.canClose(ws, last);
    }
    
    protected void componentClosed () {
        // Runs on every close, so the lock and the modified state are dropped along with the
        // window, whether or not the edits were saved.
        releaseChanges();
        super.componentClosed();
    }
    
    private void releaseChanges() {
        // Each step checks its own state first, so a repeated call does nothing extra.
        if ((_lock != null) && (_lock.isValid()))
            _lock.releaseLock();
        
        _lock = null;
        
        if (_dataObject != null) {
            _dataObject.getCookies().remove(this);
            ((DataObject)_dataObject).setModified(false);
        }
        
        if (_env != null)
            _env.unmarkModified();
    }
    
    public synchronized void save() {
        try {
            // All panels are validated before any value is applied. A single invalid panel
            // therefore aborts the save with nothing written.
            for (int i = 0; i < _box.getItemCount(); i++)
                ((MappingInfoPanel)_box.getItemAt(i)).doValidation();
        }
        catch (Validator.ValidationException ve) {
            ErrorManager error = KodoSettings.error ();
            error.annotate (ve, _loc.get ("editor-validation", getName (), ve));
            error.notify (ErrorManager.ERROR, ve);
            return;
        }
        
        try {
            // Saving requires the lock taken in dirtyChanged. Without a valid lock the problem is
            // only logged, and nothing is written.
            if (_lock == null || !_lock.isValid()) {
                ErrorManager error = KodoSettings.error ();
                error.log (ErrorManager.ERROR,
		    _loc.get ("editor-lock-save-error"));
                return;
            }

            // Every panel's values are applied, not just the visible panel's, before the whole
            // repository is serialized.
            for (int i = 0; i < _box.getItemCount(); i++)           
                ((MappingInfoPanel)_box.getItemAt(i)).setValues();
            
            XMLMappingInfoSerializer ser = new XMLMappingInfoSerializer(
		KodoSettings.getJDBCConfiguration());
            ser.setRepository(_repos);
            ser.serialize();
            // Only a written file unmarks and unlocks the editor; a failure keeps the edits.
            releaseChanges();
        } catch (IOException ioe) {
            // The error is shown with its cause and not rethrown, so callers of save cannot detect
            // the failure.
            ErrorManager error = KodoSettings.error ();
            Throwable t = error.annotate (ioe, _loc.get ("editor-failed-save"));
            error.notify (ErrorManager.ERROR, t);
        }
    }

    static Class mappingEditorClass;
    static Class cloneableEditorSupportClass;

    /**
     * Resolves and caches lookups such as the CloneableEditorSupport class used for the mode icon.
     * A missing class becomes NoClassDefFoundError.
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
