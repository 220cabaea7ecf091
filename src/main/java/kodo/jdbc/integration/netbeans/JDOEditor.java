/*
 * Shows a JDO metadata file as an IDE editor tab. init parses the file with validation off, puts
 * one ClassMetaDataPanel per described class into a combo box, and swaps the selected panel's
 * component into the content area. The first dirty notification from a panel takes a file lock and
 * registers this editor as the data object's save cookie, marking the file modified. save
 * validates every panel, copies their values into the shared repository and serializes it, then
 * releases lock and cookie; canClose and componentClosed also release them, after asking the user
 * when unsaved changes exist. Externalization stores only the data object and rebuilds the view
 * from it.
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

import kodo.jdbc.ide.meta.ClassMetaDataPanel;
import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataParser;
import kodo.meta.JDOMetaDataRepository;
import kodo.meta.JDOMetaDataSerializer;

import org.openide.ErrorManager;
import org.openide.NotifyDescriptor;
import org.openide.TopManager;
import org.openide.cookies.SaveCookie;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.loaders.OpenSupport;
import org.openide.nodes.Node;
import org.openide.text.CloneableEditorSupport;
import org.openide.util.Utilities;
import org.openide.windows.CloneableTopComponent;
import org.openide.windows.Mode;
import org.openide.windows.Workspace;

import serp.util.Localizer;

/**
 * Simple editor for JDO descriptors.
 */
public class JDOEditor
    extends CloneableTopComponent
    implements SaveCookie, ItemListener, DirtyListener
{
    private static Localizer _loc = Localizer.forPackage
        (JDOEditor.class);

    // for serializability
    private JDODataObject _dataObject = null;
    /**
     * Held from the first edit until save, discard or close; transient so it is never stored with
     * the editor.
     */
    private transient org.openide.filesystems.FileLock _lock = null;

    private static final String IMAGE = _loc.get("jdoeditor-icon");

    /**
     * Set only by the data-object constructor; an editor restored by readExternal has none, so
     * modified marking on the environment is skipped.
     */
    private OpenSupport.Env _env = null;
    /**
     * The parsed metadata that the panels edit and that save serializes.
     */
    private JDOMetaDataRepository _repos = null;
    private JComboBox _box = null;
    private JPanel _panel = null;

    /**
     * Needed for externalization.
     */
    public JDOEditor()
    {
    }

    JDOEditor(JDODataObject obj, OpenSupport.Env env)
    {
        super(obj);
        _dataObject = obj;
        _env = env;
        init();
    }

    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        super.readExternal(in);
        // A null data object leaves the editor as the superclass restored it, without rebuilding
        // the view.
        JDODataObject obj = (JDODataObject) in.readObject();
        if (obj != null)
        {
            _dataObject = obj;
            // Clearing existing children first keeps init from adding a second scroll pane.
            removeAll();
            init();
        }
    }

    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        super.writeExternal(out);
        out.writeObject(_dataObject);
    }

    private void init()
    {
        setCloseOperation(0);
        getAccessibleContext().setAccessibleDescription
            (_loc.get("jdoeditor-accessible-description"));
        setIcon(Utilities.loadImage(IMAGE));

        NbDynamicClassLoader loader = new NbDynamicClassLoader();
        JDOMetaDataParser parser =
            new JDOMetaDataParser(KodoSettings.getJDBCConfiguration());
        parser.setEnvironmentClassLoader(loader);
        parser.setClassLoader(loader);
        parser.getRepository().getGenerator().setIgnoreNonPersistent(false);
        parser.getRepository().
            setValidate(ClassMetaData.VALIDATE_NONE);
        try
        {
            parser.parse(FileUtil.toFile
                (((DataObject) _dataObject).getPrimaryFile()));
        }
        catch (Exception e)
        {
            ErrorManager error = KodoSettings.error();
            Throwable t = error.annotate(e,
                _loc.get("editor-open-error"));
            error.notify(ErrorManager.ERROR, t);
            // On a parse failure the error is shown and init stops before any component is built,
            // so the tab stays empty and _repos and _box stay null.
            return;
        }
        _repos = parser.getRepository();
        _repos.getMetaDatas();

        JPanel panel = new XPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 10, 5, 10);

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridheight = 1;
        // REMAINDER width makes the combo box span the whole row.
        gbc.gridwidth = GridBagConstraints.REMAINDER;

        // create combo box of metadatas and their pickers.
        _box = new XComboBox(new DefaultComboBoxModel());
        _box.setBorder(BorderFactory.createTitledBorder(IdeConstants.SELECT));
        _box.setEditable(false);
        panel.add(_box, gbc);

        gbc.gridy++;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
        // This height is overwritten by REMAINDER two lines below, so the content panel takes all
        // remaining rows.
        gbc.gridheight = 4;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridheight = GridBagConstraints.REMAINDER;
        // A one-cell grid so the single shown component fills the content area.
        _panel = new XPanel(new GridLayout(1, 1));
        panel.add(_panel, gbc);

        // Items are added before the listener is attached, so filling the box fires no
        // itemStateChanged; checkBox then shows the initially selected panel once.
        initializeValues();
        _box.addItemListener(this);
        checkBox();

        setLayout(new GridLayout(1, 1));
        JComponent scroll = (JComponent) add(
            new XScrollPane(panel,
            XScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            XScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
        scroll.setBorder(null);
    }

    private void initializeValues()
    {
        ClassMetaData[] metas = _repos.getMetaDatas();
        for (int i = 0; i < metas.length; i++)
        {
            ClassMetaDataPanel panel = new ClassMetaDataPanel
                (metas[i], metas[i].getDescribedType().getClassLoader());
            _box.addItem(panel);
            panel.addDirtyListener(this);
        }
    }

    private void checkBox()
    {
        // Null when the file describes no classes, in which case the content area stays empty.
        ClassMetaDataPanel meta = (ClassMetaDataPanel)
            _box.getSelectedItem();
        if (meta != null)
        {
            JComponent component = meta.getComponent();
            _panel.removeAll();
            _panel.add(component);
            _panel.revalidate();
            _panel.repaint();
        }
    }

    public void itemStateChanged(ItemEvent ie)
    {
        checkBox();
    }

    public void open(Workspace ws)
    {
        TopManager.getDefault().getWindowManager();
        Workspace realWs = (ws != null) ? ws :
            TopManager.getDefault().getWindowManager().getCurrentWorkspace();
        // Docking before super.open makes the component open inside an editor mode.
        dock(realWs);
        super.open(ws);
    }

    private void dock(Workspace ws)
    {
        // A component already in a mode stays there; otherwise a new editor mode is created with
        // this component's name and the standard editor mode icon.
        Mode mode = ws.findMode(this);
        if (mode == null)
        {
            mode = ws.createMode("editor", getName(), CloneableEditorSupport.
                class.getResource("/org/openide/resources/editorMode.gif"));
            mode.dockInto(this);
        }
    }

    public void dirtyChanged(Dirty dirty)
    {
        // Only a change to dirty acts here; panels becoming clean do nothing.
        if (!dirty.isDirty())
            return;

        // The lock is taken on the first dirty event and reused by later ones; a failure to lock
        // is reported as a warning and leaves the editor unregistered as save cookie.
        if (_lock == null)
        {
            try
            {
                _lock = ((DataObject) _dataObject).getPrimaryFile().lock();
                if (!_lock.isValid())
                    throw new IOException(_loc.get("editor-invalid-lock"));
            }
            catch (IOException ioe)
            {
                ErrorManager error = KodoSettings.error();
                Throwable t = error.annotate(ioe,
                    _loc.get("editor-lock-error"));
                error.notify(ErrorManager.WARNING, t);
                return;
            }
        }

        // add cookie and notify
        Node.Cookie saveCookie = _dataObject.getCookie(this.getClass());
        if (saveCookie == null)
        {
            _dataObject.getCookies().add(this);
            ((DataObject) _dataObject).setModified(true);
            try
            {
                // If marking fails, the cookie is already added and the data object already
                // flagged modified; only a warning is shown.
                if (_env != null)
                    _env.markModified();
            }
            catch (IOException ioe)
            {
                ErrorManager error = KodoSettings.error();
                error.notify(ErrorManager.WARNING, ioe);
                return;
            }
        }
    }

    public boolean canClose(Workspace ws, boolean last)
    {
        // An editor without a data object has nothing to save and always closes.
        if (_dataObject == null)
            return true;

        // only the last reference asks whether to discard unsaved changes
        if (last && _dataObject.getCookie(this.getClass()) != null)
        {
            NotifyDescriptor nd = new NotifyDescriptor.Confirmation(
                _loc.get("editor-lose-changes"),
                NotifyDescriptor.YES_NO_OPTION);
            Object val = TopManager.getDefault().notify(nd);
            // Yes discards the edits by releasing lock and cookie without saving; any other answer
            // keeps the tab open.
            if (NotifyDescriptor.YES_OPTION.equals(val))
            {
                releaseChanges();
                return true;
            }
            return false;
        }
        else
        {
            return super.canClose(ws, last);
        }
    }

    protected void componentClosed()
    {
        // Closing always releases, so the lock and save cookie never outlive the tab.
        releaseChanges();
        super.componentClosed();
    }

    private void releaseChanges()
    {
        // Each step checks its own state, so a discard in canClose followed by componentClosed
        // does nothing extra the second time.
        if (_lock != null && _lock.isValid())
            _lock.releaseLock();
        _lock = null;
        if (_dataObject != null)
        {
            _dataObject.getCookies().remove(this);
            ((DataObject) _dataObject).setModified(false);
        }
        if (_env != null)
            _env.unmarkModified();
    }

    public synchronized void save()
    {
        try
        {
            // Every panel is validated before anything is written; the first failing panel stops
            // the save with the repository unchanged.
            for (int i = 0; i < _box.getItemCount(); i++)
                ((ClassMetaDataPanel) _box.getItemAt(i)).doValidation();
        }
        catch (Validator.ValidationException ve)
        {
            ErrorManager error = KodoSettings.error();
            error.annotate(ve,
                _loc.get("editor-validation", getName(), ve));
            error.notify(ErrorManager.ERROR, ve);
            return;
        }

        try
        {
            // check lock
            if (_lock == null || !_lock.isValid())
            {
                ErrorManager error = KodoSettings.error();
                error.log(ErrorManager.ERROR,
                    _loc.get("editor-lock-save-error"));
                return;
            }

            // set values
            for (int i = 0; i < _box.getItemCount(); i++)
                ((ClassMetaDataPanel) _box.getItemAt(i)).setValues();

            // build the serializer and serialize
            JDOMetaDataSerializer ser = new JDOMetaDataSerializer
                (KodoSettings.getJDBCConfiguration());
            // The serializer is given every metadata object in the repository, not just the
            // changed classes.
            ser.addMetaDatas(_repos);
            ser.serialize();
            // Only a written file clears the lock and modified flag; a failure keeps the edits.
            releaseChanges();
        }
        catch (IOException ioe)
        {
            // The failure is reported as an error; the lock and save cookie stay so the user can
            // save again.
            ErrorManager error = KodoSettings.error();
            Throwable t = error.annotate(ioe,
                _loc.get("editor-failed-save"));
            error.notify(ErrorManager.ERROR, t);
        }
    }
}
