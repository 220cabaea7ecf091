package kodo.jdbc.ide.meta.editor;

import com.belridex.ide.ui.ComboPanel;
import com.belridex.ide.ui.swing.XButton;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyAdapter;
import com.belridex.ide.util.DirtyListener;
import com.belridex.ide.util.IconManager;
import com.belridex.ide.util.SLabel;
import com.belridex.ide.util.Validator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import kodo.jdbc.ide.meta.KodoWorkbench;
import kodo.jdbc.ide.meta.MappingInfoEditor;
import kodo.jdbc.ide.meta.TypeEditorFactory;
import kodo.jdbc.ide.meta.impl.ClassSgTeFactories;
import kodo.jdbc.meta.ClassMappingInfo;
import kodo.jdbc.meta.FieldMappingInfo;
import kodo.jdbc.meta.MappingInfo;
import kodo.meta.ClassMetaData;
import kodo.meta.Extensions;
import kodo.meta.FieldMetaData;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * An {@link Editor} for the mapping of a class: a choice of its class
 * mapping, version and class indicators (for a base class) and fields,
 * each edited by a {@link MappingInfoEditor}. A class without mapping gets
 * a new one whose fields are not mapped.
 */
public class MappingEditor
    implements Editor, Validator, Dirty {

    private static final Localizer _loc = Localizer.forPackage
        (MappingEditor.class);
    private static final IconManager _icon = IconManager.forClass
        (KodoWorkbench.class);

    private final ClassMetaData _meta;
    private final MappingEditorFactory _factory;
    private final ClassMappingInfo _info;
    private final DirtyAdapter _dirty = new DirtyAdapter (this);
    private final Map _editors = new LinkedHashMap ();
    private final String _classItem = _loc.get ("mapping-class");
    private ComboPanel _panel;

    public MappingEditor (ClassMetaData meta, MappingEditorFactory factory) {
        _meta = meta;
        _factory = factory;
        // A class without a stored mapping gets a new info named after its class.
        ClassMappingInfo info = factory.getRepository ().retrieveMappingInfo
            (meta);
        if (info == null)
            info = new ClassMappingInfo (meta.getDescribedType ().getName ());
        _info = info;

        // Each declared field that has no info gets one of type "none"; fields that already have
        // an info keep it.
        FieldMetaData[] fields = meta.getDeclaredFields ();
        for (int i = 0; i < fields.length; i++)
            if (_info.getField (fields[i].getName ()) == null)
                _info.addField ((FieldMappingInfo) newInfo (fields[i].
                    getName ()));
        // Missing indicators are created only for a base class, one without a persistent
        // superclass.
        if (meta.getPCSuperclass () == null) {
            if (_info.getVersionIndicator () == null)
                _info.setVersionIndicator (newInfo (null));
            if (_info.getClassIndicator () == null)
                _info.setClassIndicator (newInfo (null));
        }
    }

    /**
     * A new info of mapping type "none", for a field if a name is given.
     */
    private static MappingInfo newInfo (String field) {
        MappingInfo info = (field == null) ? new MappingInfo ()
            : new FieldMappingInfo (field);
        info.setMappingType ("none");
        return info;
    }

    public ClassMappingInfo getMappingInfo () {
        return _info;
    }

    public JComponent getComponent () {
        if (_panel != null)
            return _panel;

        _panel = new ComboPanel (SLabel.get (_loc, "mapping-select"),
            BorderFactory.createLoweredBevelBorder ());
        _panel.setSelectionHandler (new ComboPanel.SelectionHandler () {
            public JComponent handleSelection (ComboPanel pan, Object sel) {
                // Every item added to the panel has an editor under the same key, so this lookup
                // finds one.
                return ((MappingInfoEditor) _editors.get (sel)).
                    getComponent ();
            }
        });

        ClassSgTeFactories classes = new ClassSgTeFactories
            (_factory.getRepository ());
        // The class item goes first. The map keeps insertion order, so editors are validated,
        // saved and released in the order they are shown.
        addEditor (_classItem, _info, classes.getClassFactory (), _meta);
        // Indicator items appear only when the info holds indicators.
        if (_info.getVersionIndicator () != null)
            addEditor (_loc.get ("mapping-version"), _info.
                getVersionIndicator (), classes.getVersionFactory (), _meta);
        if (_info.getClassIndicator () != null)
            addEditor (_loc.get ("mapping-classind"), _info.
                getClassIndicator (), classes.getClassIndFactory (), _meta);
        addFieldEditors ();
        return _panel;
    }

    /**
     * Add an editor for each field info that has none yet and whose field
     * has metadata.
     */
    private void addFieldEditors () {
        FieldMappingInfo[] fields = _info.getFields ();
        for (int i = 0; i < fields.length; i++) {
            FieldMetaData fmd = getField (fields[i].getName ());
            // Fields without metadata get no editor. The key check lets this run again after
            // fields are added without creating a second editor for a field.
            if (fmd != null && !_editors.containsKey (fields[i].getName ()))
                addEditor (fields[i].getName (), fields[i], _factory.
                    getFieldFactory (), fmd);
        }
    }

    private void addEditor (String item, MappingInfo info,
        TypeEditorFactory types, Object userObject) {
        MappingInfoEditor editor = new MappingInfoEditor (info, types,
            userObject, new SLabel (item, item));
        // Edits go through the workbench's shared manager so that other views of the same info
        // hear about them.
        editor.setManager (_factory.getWorkbench ().getMappingInfoManager ());
        // Any editor becoming dirty makes this whole editor dirty.
        _dirty.manage (editor);
        // Field items are keyed by the mapped field name, which is how select() finds them.
        _editors.put (item, editor);
        _panel.addItem (item);
    }

    /**
     * The metadata of the field of the given mapped name: a declared field,
     * or an inherited one named with its class, e.g. "a.B.id".
     */
    private FieldMetaData getField (String name) {
        FieldMetaData[] fields = _meta.getFields ();
        for (int i = 0; i < fields.length; i++)
            if (name.equals (fields[i].getName ()) || name.equals (fields[i].
                getOwner ().getDescribedType ().getName () + "."
                + fields[i].getName ()))
                return fields[i];
        return null;
    }

    /**
     * Show the class mapping for class metadata, or the mapping of the
     * field for field metadata.
     */
    public void select (Extensions meta) {
        // Builds the panel if needed so the items exist before one is selected.
        getComponent ();
        String item = _classItem;
        // Metadata of a field without an editor, or any other metadata, falls back to the class
        // item.
        if (meta instanceof FieldMetaData && _editors.containsKey
            (((FieldMetaData) meta).getName ()))
            item = ((FieldMetaData) meta).getName ();
        _panel.setSelectedItem (item);
    }

    public String getLabel () {
        return _loc.get ("mapping-label", Strings.getClassName (_meta.
            getDescribedType ()));
    }

    public Icon getIcon () {
        return _icon.getIcon ("mapping.gif");
    }

    public String getId () {
        return MappingEditorFactory.getEditorId (_meta.getDescribedType ().
            getName ());
    }

    public EditorFactory getFactory () {
        return _factory;
    }

    public void doValidation () {
        for (Iterator i = _editors.values ().iterator (); i.hasNext ();)
            ((MappingInfoEditor) i.next ()).doValidation ();
    }

    /**
     * Store the edited mapping through the repository.
     */
    public void save () {
        // Every editor writes its values into the info before the whole class info is saved.
        for (Iterator i = _editors.values ().iterator (); i.hasNext ();)
            ((MappingInfoEditor) i.next ()).setValues ();
        _factory.getRepository ().save (_info);
        // Cleared only after the repository save returns; if the save throws, the editor stays
        // dirty.
        setDirty (false);
    }

    public void notifyActivate () {
        _factory.getWorkbench ().getExplorer ().selectMetaData (_meta);
    }

    public void notifyClose () {
        for (Iterator i = _editors.values ().iterator (); i.hasNext ();)
            ((MappingInfoEditor) i.next ()).release ();
    }

    /**
     * Offers to map the inherited fields of the class in it.
     */
    public ContextPane getContextPane () {
        // No context pane when the dialog has nothing to offer for this class.
        if (!AddFieldDialog.shouldHandle (_meta, _info))
            return null;
        return new ContextPane () {
            public JComponent activate (EditingPane pane, Editor editor) {
                JButton add = new XButton (_loc.get ("mapping-addfields"));
                add.addActionListener (new ActionListener () {
                    public void actionPerformed (ActionEvent ae) {
                        AddFieldDialog.handleAddition (_factory.
                            getWorkbench ().getManager ().getFrame (),
                            _factory.getWorkbench ().getMappingInfoManager (),
                            _meta, _info);
                        // Field infos added by the dialog get editors here; existing editors are
                        // kept.
                        addFieldEditors ();
                        // Marks the mapping as changed so the new fields get saved.
                        setDirty (true);
                    }
                });
                JPanel panel = new XPanel ();
                panel.add (add);
                return panel;
            }

            public void passivate () {
            }
        };
    }

    public void setDirty (boolean dirty) {
        _dirty.setDirty (dirty);
    }

    public boolean isDirty () {
        return _dirty.isDirty ();
    }

    public void addDirtyListener (DirtyListener listener) {
        _dirty.addDirtyListener (listener);
    }

    public void removeDirtyListener (DirtyListener listener) {
        _dirty.removeDirtyListener (listener);
    }
}
