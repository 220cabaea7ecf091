/*
 * Shows editors obtained from factories as tabs, and keeps the File menu actions, tab titles and a
 * side context panel in step with the selected editor. Each open editor is recorded twice, by id
 * in one map and by tab component in another. Its factoryId*editorId key is kept in Storage so the
 * constructor can reopen it through restoreEditors. Tab selection and dirty changes both run
 * checkTabs, which notifies the selected editor, swaps in its context pane and enables actions.
 * Saving validates the selected editor first and then tells editor listeners; a shutdown listener
 * asks before quitting with unsaved edits.
 */
package kodo.jdbc.ide.meta.editor;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.ShutdownListener;
import com.belridex.ide.ui.SMenu;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XScrollPane;
import com.belridex.ide.ui.swing.XTabbedPane;
import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyListener;
import com.belridex.ide.util.Storage;
import com.belridex.ide.util.Validator;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import kodo.jdbc.ide.meta.KodoWorkbench;
import kodo.jdbc.ide.meta.actions.AbstractWorkbenchAction;
import kodo.jdbc.ide.meta.actions.ShowJDOConfigurationAction;
import kodo.jdbc.ide.meta.actions.ShowPreferencesAction;
import kodo.jdbc.ide.meta.actions.WorkbenchAction;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * Manages the active editors for the IDE.
 *
 */
public class EditingPane implements DirtyListener
{
    private static final Localizer _loc = Localizer.forPackage(EditingPane.class);

    /**
     * Storage key of the array of factoryId*editorId entries that restoreEditors reads at
     * construction and that addImpl and closeEditor add to and remove from.
     */
    private static final String EDITORS = "editors.all";
    /**
     * Joins the factory id and editor id in storageId; restoreEditors splits on it again.
     */
    private static final String ID_SEP = "*";
    /**
     * Suffix added to a tab title while its editor reports itself dirty.
     */
    private static final String DIRTY = _loc.get("editing-dirty");

    private final KodoWorkbench _workbench;
    private Storage _sto = Storage.forClass(EditingPane.class);

    /**
     * Factory id to factory; when two factories share an id, the later one in the constructor
     * array replaces the earlier.
     */
    private Map _factoryMap = new HashMap();
    /**
     * Editor id to tab component; addImpl and closeEditor update it together with _editorMap, so
     * either map can answer whether an editor is open.
     */
    private Map _componentMap = new HashMap();
    /**
     * Tab component to editor; used to find the editor behind the selected tab.
     */
    private Map _editorMap = new HashMap();

    private JPanel _panel;
    private JTabbedPane _tabs;

    /**
     * Holds the context pane of the selected editor; _contextContainer wraps it in a scroll pane,
     * and getContextComponent exposes that scroll pane.
     */
    private JPanel _context;
    private GridBagConstraints _contextGbc;
    private ContextPane _contextPane;
    private JScrollPane _contextContainer;

    private AbstractWorkbenchAction _save;
    private AbstractWorkbenchAction _close;
    private AbstractWorkbenchAction _nextTab;
    private AbstractWorkbenchAction _prevTab;
    private AbstractWorkbenchAction _print;
    private AbstractWorkbenchAction _prefs;
    private AbstractWorkbenchAction _jdoConf;

    /**
     * Listeners told through editorSaved after each successful save; being a set, one listener
     * added twice is called once.
     */
    private Set _editorListeners = new HashSet();

    private String _oldId = null;

    public EditingPane(KodoWorkbench workbench, EditorFactory[] factories)
    {
        _workbench = workbench;
        // A null factories array is accepted and leaves no factories, so no editor can be opened
        // or restored.
        for (int i = 0; factories != null && i < factories.length; i++)
            _factoryMap.put(factories[i].getId(), factories[i]);

        init();

        // add any editors that we know about. we need to do initialization
        // before adding the editors because activation/deactivation rely on
        // initialized objects
        restoreEditors();

        // check the tabs explicitly since the change listener may not get
        // called
        checkTabs();
    }

    public KodoWorkbench getWorkbench()
    {
        return _workbench;
    }

    /**
     * Return the currently available {@link EditorFactory factories}.
     */
    public EditorFactory[] getFactories()
    {
        // Order follows the HashMap and is not the order the factories were passed in.
        return (EditorFactory[]) _factoryMap.values().
            toArray(new EditorFactory[0]);
    }

    /**
     * Setup the user interface.
     */
    private void init()
    {
        _workbench.getManager().addShutdownListener(new Shutdown());

        // Actions go into the File menu in this order, with separators grouping save/close, tab
        // navigation, print and settings.
        SMenu file = _workbench.getManager().getMenu().get(IdeConstants.FILE);

        _save = new SaveEditorAction(_workbench);
        file.addItem(_save);
        _close = new CloseEditorAction(_workbench);
        file.addItem(_close);
        file.addSeparator();
        _prevTab = new PreviousEditorAction(_workbench);
        file.addItem(_prevTab);
        _nextTab = new NextEditorAction(_workbench);
        file.addItem(_nextTab);
        file.addSeparator();
        _print = new PrintAction(_workbench);
        file.addItem(_print);
        file.addSeparator();
        _prefs = new ShowPreferencesAction(_workbench);
        file.addItem(_prefs);
        _jdoConf = new ShowJDOConfigurationAction(_workbench);
        file.addItem(_jdoConf);
        file.addSeparator();

        _panel = new XPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        // Tabs sit at the bottom and fill the whole panel.
        _tabs = new XTabbedPane(JTabbedPane.BOTTOM);
        _tabs.setName("Editor Tabs");
        _panel.add(_tabs, gbc);
        // Every selection change refreshes the actions and the context pane through checkTabs.
        _tabs.addChangeListener(new ChangeListener()
            {
                public void stateChanged(ChangeEvent ce)
                {
                    checkTabs();
                }
            });

        _context = new XPanel(new GridBagLayout());
        _contextGbc = new GridBagConstraints();
        // Anchored to the top and filling both ways, so a context pane stretches to the scroll
        // pane's viewport.
        _contextGbc.anchor = GridBagConstraints.NORTH;
        _contextGbc.weightx = 1;
        _contextGbc.weighty = 1;
        _contextGbc.fill = GridBagConstraints.BOTH;
        _context.setBorder(BorderFactory.createEmptyBorder());
        _contextContainer = new XScrollPane(_context,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    }

    /**
     * Return the tabbed pane used to house the current editors.
     */
    public JTabbedPane getTabbedPane()
    {
        return _tabs;
    }

    /**
     * Add listener for editor events.
     */
    public void addEditorListener(EditorListener listener)
    {
        _editorListeners.add(listener);
    }

    /**
     * Remove listener for editor events.
     */
    public void removeEditorListener(EditorListener listener)
    {
        _editorListeners.remove(listener);
    }

    /**
     * Only validateEditors calls this, after the editor's own save has returned.
     */
    private void fireEditorEvent(String factory, String editor)
    {
        for(Iterator i = _editorListeners.iterator(); i.hasNext();)
            ((EditorListener) i.next()).editorSaved(factory, editor);
    }

    /**
     * Relabels the tab of the editor that changed: its label plus DIRTY while dirty, the plain
     * label otherwise. It then refreshes Save's enabled state and runs a quiet validation that
     * does not save. Anything that validation throws is swallowed, so its only visible result is
     * the error handed to the manager.
     */
    public void dirtyChanged(Dirty dirty)
    {
        synchronized (_editorMap)
        {
            for (Iterator i = _editorMap.entrySet().iterator(); i.hasNext();)
            {
                Map.Entry entry = (Map.Entry) i.next();
                Editor editor = (Editor) entry.getValue();
                // Matches by equals on the editor object, not by id.
                if (dirty.equals(editor))
                {
                    JComponent component = (JComponent) entry.getKey();
                    int index = _tabs.indexOfComponent(component);
                    String newTab = editor.getLabel();
                    if (dirty.isDirty())
                        newTab = newTab + DIRTY;
                    _tabs.setTitleAt(index, newTab);
                }
            }
        }
        checkTabs();

        // do validation
        try { validateEditors(false); } catch (Throwable t) { }
    }

    /**
     * Moves the selection by direction and wraps at both ends. With three tabs, index 2 plus 1
     * gives 3, which wraps to 0; index 0 minus 1 gives -1, which wraps to 2. checkTabs enables
     * next/previous only with two or more tabs.
     */
    protected void changeEditor(int direction)
    {
        int selected = _tabs.getSelectedIndex();
        selected += direction;
        if (selected >= _tabs.getTabCount())
            selected = 0;
        else if (selected < 0)
            selected = _tabs.getTabCount() - 1;
        _tabs.setSelectedIndex(selected);
    }

    protected void save()
    {
        validateEditors(true);
    }

    /**
     * With save false this only validates. Nothing selected, or no editor behind the tab, ends
     * quietly. If a Validator throws, the exception becomes the manager's error and the save is
     * skipped. The finally block always sets the manager error (null unless validation failed) and
     * beeps whenever save is true, even when nothing was saved.
     */
    private void validateEditors(boolean save)
    {
        Throwable error = null;
        try
        {
            int index = _tabs.getSelectedIndex();
            if (index < 0)
                return;

            Editor editor = (Editor) _editorMap.get
                (getSelectedComponent());
            if (editor == null)
                return;
            if (editor instanceof Validator)
            {
                try
                {
                    ((Validator) editor).doValidation();
                    // Clears an earlier error as soon as validation passes.
                    _workbench.getManager().setError(null);
                }
                catch (Exception e) 
                { 
                    error = e; 
                    return;
                }
            }
            if (save)
            {
                editor.save();
                fireEditorEvent(editor.getFactory().getId(), editor.getId());
            }
        }
        finally
        {
            _workbench.getManager().setError(error);
            if (save)
                Toolkit.getDefaultToolkit().beep();
        }
    }

    /**
     * Save starts enabled only when a tab is selected. A Dirty editor then enables it only while
     * dirty; any other editor leaves it enabled. Close and print need at least one tab, next and
     * previous at least two.
     */
    private void checkTabs()
    {
        boolean save = _tabs.getSelectedIndex() >= 0;
        if (save)
        {
            Editor editor;
            synchronized (_editorMap)
            {
                editor = (Editor) _editorMap.get
                    (getSelectedComponent());
                if (editor != null)
                    editor.notifyActivate();
            }
            if (editor instanceof Dirty)
                save = ((Dirty)editor).isDirty();
            // A selected component with no editor gives null here, which clears the context panel.
            activateContext(editor);
        }
        _save.setEnabled(save);
        _close.setEnabled(_tabs.getTabCount() > 0);
        _nextTab.setEnabled(_tabs.getTabCount() > 1);
        _prevTab.setEnabled(_tabs.getTabCount() > 1);
        _print.setEnabled(_tabs.getTabCount() > 0);
    }

    /**
     * Entries whose factory id is unknown are skipped. Editors are re-added with remember false,
     * so their entries are not stored twice, and with activate true, so each comes to the front in
     * turn and the last one restored ends up selected.
     */
    private void restoreEditors()
    {
        String[] editors = _sto.getArrayProperty(EDITORS);
        // Each stored entry is split on ID_SEP; keys[0] names the factory and keys[1] is passed as
        // the editor id, so an entry with fewer than two parts throws here.
        for (int i = 0; i < editors.length; i++)
        {
            String[] keys = Strings.split(editors[i], ID_SEP, 0);
            EditorFactory factory = (EditorFactory) _factoryMap.get(keys[0]);
            if (factory == null)
                continue;
            Editor editor = factory.getEditor(this, keys[1]);
            if (editor != null)
                addImpl(editor, false, true);
        }
    }

    /**
     * Hook for showing or hiding the context; does nothing.
     */
    private void setParentVisible(boolean visible)
    {
    }

    /**
     * The previous context pane is passivated before the panel is cleared, and the new pane's
     * activate decides which component is shown. An editor without a context pane leaves the panel
     * empty. The revalidate and repaint calls make the scroll pane pick up the new content.
     */
    private void activateContext(Editor editor)
    {
        if (_contextPane != null)
            _contextPane.passivate();

        _context.removeAll();

        // get the new context and attach it
        if (editor == null)
            _contextPane = null;
        else
            _contextPane = editor.getContextPane();
        if (_contextPane != null)
        {
            _context.add(_contextPane.activate(this, editor), _contextGbc);
            _context.revalidate();
        }

        setParentVisible(_contextPane != null);

        _context.revalidate();
        _contextContainer.revalidate();
        _contextContainer.repaint();
    }

    /**
     * Returns false when an editor with the same id is already open, first bringing it forward if
     * activate is set. Otherwise it registers the editor in both maps, listens for its dirty
     * changes, adds its tab and returns true.
     */
    private synchronized boolean addImpl(Editor editor, boolean remember, 
        boolean activate)
    {
        JComponent component = (JComponent) _componentMap.get(editor.getId());
        if (component != null)
        {
            if (activate)
                bringToFront(editor.getId());
            return false;
        }
        component = editor.getComponent();
        if (editor instanceof Dirty)
            ((Dirty) editor).addDirtyListener(this);
        _componentMap.put(editor.getId(), component);
        _editorMap.put(component, editor);
        // remember in storage, so restoreEditors opens it again next time
        String id = storageId(editor);
        // remember is false when restoring; a null id means the editor has no factory and is never
        // stored.
        if (remember && id != null)
            _sto.addArrayProperty(EDITORS, id);
        _tabs.addTab(editor.getLabel(), editor.getIcon(), component);
        if (activate)
        {
            bringToFront(editor);
            activateContext(editor);
        }
        // An editor that is already dirty gets its DIRTY title at once instead of waiting for its
        // next change.
        if (editor instanceof Dirty && ((Dirty)editor).isDirty())
            dirtyChanged((Dirty)editor);

        return true;
    }

    /**
     * Close the active editor tab.
     */
    protected void closeActive()
    {
        // With no tab selected there is nothing to close.
        int index = _tabs.getSelectedIndex();
        if (index < 0)
            return;
        Editor editor = getCurrentEditor();
        if (editor != null)
            closeEditor(editor);
    }

    /**
     * Return the currently active {@link Editor}.
     */
    public Editor getCurrentEditor()
    {
        return (Editor) _editorMap.get(getSelectedComponent());
    }

    /**
     * Return the currently active {@link Component}.
     */
    public Component getSelectedComponent()
    {
        return _tabs.getSelectedComponent();
    }

    /**
     * Close the editor of the given id.
     */
    public synchronized boolean closeEditor(String editorId)
    {
        // Returns false when no editor with this id is open.
        JComponent component = (JComponent) _componentMap.get(editorId);
        if (component == null)
            return false;
        Editor editor = (Editor) _editorMap.get(component);
        return closeEditor(editor);
    }

    /**
     * Close the given Editor.
     */
    public synchronized boolean closeEditor(Editor editor)
    {
        // A dirty editor stays open, and false is returned, if the user answers no.
        if (editor instanceof Dirty)
        {
            if (((Dirty)editor).isDirty()
                    && !_workbench.askYesNo(_loc.get("editing-closing", 
                editor.getLabel()), _loc.get("editing-closing-title"), 
                    _loc.get("editing-closing-yes"), 
                    _loc.get("editing-closing-no")))
                return false;
            ((Dirty)editor).removeDirtyListener(this);
        }
        // Removing from the id map doubles as the check that the editor was open at all.
        JComponent component = (JComponent) _componentMap.remove(editor.getId());
        if (component == null)
            return false;
        // The editor is told it is closing before its entries leave the maps and its tab goes.
        editor.notifyClose();
        _editorMap.remove(component);

        // remove from storage
        String id = storageId(editor);
        if (id != null)
            _sto.removeArrayProperty(EDITORS, id);

        // Removing the tab can move the selection, which runs checkTabs through the change
        // listener.
        _tabs.removeTabAt(_tabs.indexOfComponent(component));
        return true;
    }

    public JComponent getContextComponent()
    {
        return _contextContainer;
    }

    public JComponent getComponent()
    {
        return _panel;
    }

    public void bringToFront(Editor editor)
    {
        bringToFront(editor.getId());
    }

    /**
     * Unknown ids are ignored; a changed selection runs checkTabs through the change listener.
     */
    public synchronized void bringToFront(String id)
    {
        JComponent component = (JComponent) _componentMap.get(id);
        if (component != null)
            _tabs.setSelectedComponent(component);
    }

    /**
     * Returns null when no editor with this id is open.
     */
    public synchronized Editor getEditor(String id)
    {
        Object component = _componentMap.get(id);
        if (component == null)
            return null;
        Editor editor = (Editor) _editorMap.get(component);
        return editor;
    }

    /**
     * Test for the described {@link Editor} instance.
     */
    public synchronized boolean isShowing(Editor editor)
    {
        return isShowing(editor.getId());
    }

    /**
     * Test for the described editor.
     */
    public synchronized boolean isShowing(String id)
    {
        return _componentMap.containsKey(id);
    }

    /**
     * Add the described Editor and bring it to the front
     */
    public boolean addEditorById(String factoryId, String id)
    {
        return addEditorById(factoryId, id, true);
    }

    /**
     * Add the described Editor, bringing it to the front if activate is set.
     */
    public boolean addEditorById(String factoryId, String id, 
        boolean activate)
    {
        if (isShowing(id))
        {
            if (activate)
                bringToFront(id);
            return false;
        }
        EditorFactory factory = (EditorFactory) _factoryMap.get(factoryId);
        if (factory == null)
            return false;
        Editor editor = factory.getEditor(this, id);
        if (editor == null)
            return false;
        return addImpl(editor, true, activate);
    }

    /**
     * Returns the storage id for the given editor.
     */
    private static String storageId (Editor e)
    {
        if (e.getFactory() == null)
            return null;
        return e.getFactory().getId() + ID_SEP + e.getId();
    }
    
    /**
     * Only save, close and the two tab-navigation actions; print and the settings actions are left
     * out.
     */
    public WorkbenchAction[] getActions()
    {
        return new WorkbenchAction[]
            { _save, _close, _prevTab, _nextTab };
    }

    /**
     * Listens to shutdown events and asks about unsaved edits.
     */
    private class Shutdown implements ShutdownListener
    {
        /**
         * Stops scanning at the first dirty editor. It returns false only when something is dirty
         * and the user answers no; otherwise it returns true.
         */
        public boolean shutdownStarting()
        {
            boolean dirty = false;
            for (Iterator i = _editorMap.values().iterator(); 
                    !dirty && i.hasNext();)
            {
                Editor editor = (Editor) i.next();
                if (editor instanceof Dirty)
                    dirty = ((Dirty) editor).isDirty();
            }
            if (dirty && !_workbench.askYesNo(_loc.get("editing-shutdown"), 
                    _loc.get("editing-shutdown-title"), 
                    _loc.get("editing-shutdown-yes"), 
                    _loc.get("editing-shutdown-no")))
                return false;
            return true;
        }

        public void shutdownStarted()
        {
        }
    }
}
