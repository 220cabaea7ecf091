/*
 * Wraps a JDOQueryBrowser as an editor, so the browser panel is the editor's component. The
 * browser receives a new PersistenceManagerFactory from the workbench at construction, and again
 * on every activation after the repository's mappings are reset, so queries run against the
 * current mappings. Nothing is written on save(); it only clears the dirty flag. The id is the one
 * the factory passes in and is returned unchanged.
 */
package kodo.jdbc.ide.meta.editor;

import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyAdapter;
import com.belridex.ide.util.DirtyListener;
import com.belridex.ide.util.IconManager;

import javax.swing.Icon;
import javax.swing.JComponent;

import kodo.ide.browser.JDOQueryBrowser;
import kodo.ide.query.JDOQueryBuilder;
import kodo.jdbc.ide.meta.KodoWorkbench;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.util.ClassResolver;

import serp.util.Localizer;

public class JDOQLEditor
    implements Editor, Dirty {

    private static final Localizer _loc = Localizer.forPackage(JDOQLEditor.class);
    private static final IconManager _icon = IconManager.forClass(KodoWorkbench.class);

    private DirtyAdapter _dirty;
    private JDOQLEditorFactory _factory;
    private JDOQueryBrowser _panel;
    private ClassResolver _resolver;
    /**
     * Kept exactly as the factory passed it, including its prefix.
     */
    private String _id;

    public JDOQLEditor(JDOQLEditorFactory factory, ClassResolver resolver, String id) {
        super();
        _factory = factory;
        _resolver = resolver;
        _dirty = new DirtyAdapter(this);

        // The browser is created eagerly, so each construction asks the workbench for a new
        // PersistenceManagerFactory.
        _panel = new JDOQueryBrowser(factory.getRepository().getWorkbench().
            newPersistenceManagerFactory(), _resolver);
        _id = id;

        installMenu();
    }

    private void installMenu() {
    }

    public void setDirty(boolean dirty) {
        _dirty.setDirty(dirty);
    }

    public boolean isDirty() {
        return _dirty.isDirty();
    }

    public void addDirtyListener(DirtyListener listener) {
        _dirty.addDirtyListener(listener);
    }

    public void removeDirtyListener(DirtyListener listener) {
        _dirty.removeDirtyListener(listener);
    }

    public JComponent getComponent() {
        return _panel;
    }

    public EditorFactory getFactory() {
        return _factory;
    }

    public String getId() {
        return _id;
    }

    public Icon getIcon() {
        return _icon.getIcon("jdoql.gif");
    }

    public String getLabel() {
        return "JDOQL";
    }

    /**
     * Mappings are reset before the new factory is created, so the factory is built from the reset
     * mappings.
     */
    public void notifyActivate() {
        IdeMappingRepository repos = _factory.getRepository();
        repos.resetMappings();
        _panel.setPersistenceManagerFactory(_factory.getRepository().
            getWorkbench().newPersistenceManagerFactory());
    }

    public void notifyClose() {
    }

    /**
     * There is no content to persist, so only the dirty flag changes.
     */
    public void save() {
        setDirty(false);
    }

    public ContextPane getContextPane() {
        return null;
    }

    /**
     * Both accessors expose the browser's own objects rather than copies made here.
     */
    public JDOQueryBuilder getJDOQueryBuilder() {
        return _panel.getJDOQueryBuilder();
    }

    public JDOQueryBrowser getJDOQueryBrowser() {
        return _panel;
    }
}
