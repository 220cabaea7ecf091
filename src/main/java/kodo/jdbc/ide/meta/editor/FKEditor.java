/*
 * Edits the foreign keys of one table through a combo panel, with one ForeignKeyComponent per key
 * stored under the key's name, or under NONE for an unnamed key; the panel shows the component of
 * the selected name. The Add and Remove actions and the schema events fkAdded and fkRemoved change
 * that map and the panel, and mark the editor dirty. No change reaches the table until save(),
 * which drops the queued keys, imports the edited ones and then saves the schema through the
 * factory's repository. When the group is an EventSchemaGroup, the editor listens to it from
 * construction until notifyClose.
 */
package kodo.jdbc.ide.meta.editor;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.ui.ComboPanel;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XScrollPane;
import com.belridex.ide.util.Dialogs;
import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyAdapter;
import com.belridex.ide.util.DirtyListener;
import com.belridex.ide.util.IconManager;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.SLabel;
import com.belridex.ide.util.Validator;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import kodo.jdbc.ide.Icons;
import kodo.jdbc.ide.schema.EventSchemaGroup;
import kodo.jdbc.ide.schema.ForeignKeyComponent;
import kodo.jdbc.ide.schema.SchemaChangeListener;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;

import serp.util.Localizer;

public class FKEditor implements Editor, Validator, Dirty, ComboPanel.SelectionHandler,
    SchemaChangeListener {

    private static final Localizer _loc = Localizer.forPackage(FKEditor.class);
    private static final IconManager _icon = Icons.getSchema();

    /**
     * Holds the dirty flag and its listeners; each key component is passed to manage() as it is
     * created.
     */
    private DirtyAdapter _dirty;
    private Table _table;
    private SchemaGroup _group;
    private FKEditorFactory _factory;
    private ComboPanel _panel;
    private JComponent _component;
    /**
     * Keys removed in the editor. They are dropped from the table only on save(), so closing
     * without saving leaves the table unchanged.
     */
    private Set _toRemove = new HashSet();
    /**
     * Keyed by the same strings as the panel's items, so the selected item looks up its component
     * directly.
     */
    private Map _editors = new HashMap();

    private static final String NONE = _loc.get("fk-none");

    public FKEditor(SchemaGroup group, Table table, FKEditorFactory factory) {
        _table = table;
        _factory = factory;
        _group = group;
        _dirty = new DirtyAdapter(this);

        // Once registered, schema events call fkAdded and fkRemoved on this editor until
        // notifyClose unregisters it.
        if (group instanceof EventSchemaGroup)
            ((EventSchemaGroup) group).addSchemaListener(this);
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

    /**
     * Built lazily; buildComponent also creates _panel and fills _editors, so both stay empty
     * until the first call here.
     */
    public JComponent getComponent() {
        if (_component == null)
            buildComponent();
        return _component;
    }

    public EditorFactory getFactory() {
        return _factory;
    }

    /**
     * A table whose full name is X yields "$FK$X", which FKEditorFactory.getEditor strips back to
     * X to find the table.
     */
    public String getId() {
        return new StringBuffer().append(FKEditorFactory.ID_PREFIX).
            append(_table.getFullName()).toString();
    }

    public Icon getIcon() {
        return _icon.getIcon("fk.gif");
    }

    public String getLabel() {
        return _loc.get("fk-label", _table.getName());
    }

    public void notifyActivate() {
    }

    public void notifyClose() {
        if (_group instanceof EventSchemaGroup)
            ((EventSchemaGroup) _group).removeSchemaListener(this);
    }

    /**
     * Keys queued for removal are no longer in _editors, so they are not validated.
     */
    public void doValidation() {
        Iterator i = _editors.values().iterator();
        while (i.hasNext())
            ((ForeignKeyComponent) i.next()).doValidation();
    }

    /**
     * Removals are applied before edits, so an edited key is never dropped by a removal queued in
     * the same save.
     */
    public void save() {
        Iterator i = _toRemove.iterator();
        ForeignKey fk;
        while (i.hasNext()) {
            // a named key is found by its name; an unnamed key is the removed key itself
            fk = (ForeignKey) i.next();
            if (fk.getName() != null)
                fk = _table.getForeignKey(fk.getName());
            // Null when a named key is no longer in the table, for example a key added in the
            // editor and removed again before any save imported it.
            if (fk != null)
                _table.removeForeignKey(fk);
        }

        // replace any existing key of the same name with the edited one
        i = new ArrayList(_editors.values()).iterator();
        while (i.hasNext()) {
            ForeignKeyComponent fkc = (ForeignKeyComponent) i.next();
            // Called first, so that the lookup below reads the key as edited.
            fkc.setValues();
            fk = _table.getForeignKey(fkc.getForeignKey().getName());
            // an unnamed key is found by no name, but may be the table's own already
            if (fk == null && Arrays.asList(_table.getForeignKeys()).
                contains(fkc.getForeignKey()))
                fk = fkc.getForeignKey();
            // Three cases: no key of that name, so import; a different key object holds the name,
            // so replace it; the same object is already in the table, so nothing more is done.
            if (fk == null)
                _table.importForeignKey(fkc.getForeignKey());
            else if (fk != fkc.getForeignKey()) {
                _table.removeForeignKey(fk);
                _table.importForeignKey(fkc.getForeignKey());
            }
        }

        // The dirty flag is cleared only after saveSchema returns, so a save that throws leaves
        // the editor dirty.
        _factory.getRepository().saveSchema();
        setDirty(false);
    }

    private void buildComponent() {
        // A 1x1 GridLayout makes the combo panel fill the whole panel.
        JPanel panel = new XPanel(new GridLayout(1, 1));
        ForeignKey[] fks = _table.getForeignKeys();
        _panel = new ComboPanel(SLabel.get(_loc, "fk-select"), null);
        _panel.setSelectionHandler(this);
        _panel.setAddListener(new Add(this));
        _panel.setRemoveListener(new Remove(this));
        String name;
        ForeignKeyComponent fkc;

        for (int i = 0; i < fks.length; i++) {
            fkc = new ForeignKeyComponent(_group, fks[i]);
            name = fks[i].getName();
            // An unnamed key is listed and mapped under the localized NONE label.
            if (name == null)
                name = NONE;
            _editors.put(name, fkc);
            _panel.addItem(name);
            _dirty.manage(fkc);
        }

        panel.add(_panel);
        _component = new XScrollPane(panel, 20, 30);
    }

    public ContextPane getContextPane() {
        return null;
    }

    /**
     * Called by the panel when the selection changes; a name with no stored component shows
     * nothing.
     */
    public JComponent handleSelection(ComboPanel panel, Object selected) {
        ForeignKeyComponent fkc = (ForeignKeyComponent) _editors.get(selected);
        if (fkc == null)
            return null;
        return fkc.getComponent();
    }

    public void fkAdded(ForeignKey fk) {
        // Skips a key whose name is already listed, so each listed name keeps a single component.
        if (_panel.getItems().contains(fk.getName()))
            return;

        ForeignKeyComponent fkc = new ForeignKeyComponent(_group, fk);
        String name = fk.getName();
        if (name == null)
            name = NONE;
        _editors.put(name, fkc);
        _dirty.manage(fkc);
        _panel.addItem(name);
    }

    /**
     * The entry of the removed key's name is removed, whichever entry is selected.
     */
    public void fkRemoved(ForeignKey fk) {
        String name = fk.getName();
        if (name == null)
            name = NONE;

        // An event for a key that is not listed is ignored.
        if (!_panel.getItems().contains(name))
            return;

        // The key is only queued here; save() drops it from the table.
        _toRemove.add(((ForeignKeyComponent) _editors.remove(name)).getForeignKey());
        _panel.removeItem(name);
        setDirty(true);
    }

    /**
     * Removes the selected entry from the panel and the map, and queues its key for save().
     */
    private static class Remove extends AbstractAction {
        private final FKEditor editor;

        public Remove(FKEditor editor) {
            super(IdeConstants.REMOVE);
            this.editor = editor;
        }

        public void actionPerformed(ActionEvent ae) {
            String name = (String) editor._panel.getSelectedItem();
            // With nothing selected the action does nothing.
            if (name == null)
                return;

            editor._toRemove.add(((ForeignKeyComponent) editor._editors.remove(name)).
                getForeignKey());
            editor._panel.removeItem(name);
            editor.setDirty(true);
        }
    }

    /**
     * Prompts for a name and lists a new, empty key under it; blank input creates an unnamed key.
     */
    private static class Add extends AbstractAction {
        private final FKEditor editor;

        public Add(FKEditor editor) {
            super(IdeConstants.ADD);
            this.editor = editor;
        }

        public void actionPerformed(ActionEvent ae) {
            String name = Dialogs.showInputDialog(editor._panel,
                IdeUtils.getOptionMessage(_loc.get("fk-add")),
                _loc.get("fk-add-title"), -1);
            // A null result from the dialog ends the action with no change.
            if (name == null)
                return;
            // Blank input is turned into an unnamed key, which is listed under NONE.
            if (IdeUtils.isEmpty(name))
                name = null;
            // Compared against the listed names, so entering a name already shown raises an error
            // and adds nothing.
            if (editor._panel.getItems().contains((name == null) ? NONE : name)) {
                editor._factory.getRepository().getWorkbench().getManager().
                    raiseError(_loc.get("fk-duplicate", name));
                return;
            }

            // The key is created for this table but is added to it only when save() imports it.
            ForeignKey fk = new ForeignKey(name, editor._table);
            if (name == null)
                name = NONE;

            ForeignKeyComponent fkc = new ForeignKeyComponent(editor._group, fk);
            editor._dirty.manage(fkc);
            editor._editors.put(name, fkc);
            editor._panel.addItem(name);
            editor.setDirty(true);
        }
    }

    /**
     * Schema, table and column events are ignored; only foreign key events change this editor.
     */
    public void schemaRemoved(Schema s) {
    }

    public void schemaAdded(Schema s) {
    }

    public void tableAdded(Table t) {
    }

    public void tableRemoved(Table t) {
    }

    public void columnAdded(Column c) {
    }

    public void columnRemoved(Column c) {
    }
}
