package kodo.jdbc.ide.meta;

import com.belridex.ide.ui.swing.XComboBox;
import com.belridex.ide.ui.swing.XLabel;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyAdapter;
import com.belridex.ide.util.DirtyListener;
import com.belridex.ide.util.FontFactory;
import com.belridex.ide.util.SLabel;
import com.belridex.ide.util.Validator;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import kodo.jdbc.meta.MappingInfo;

import serp.util.Localizer;

/**
 * Edits one {@link MappingInfo}: a choice of the mapping types that the
 * {@link TypeEditorFactory} offers, and below it the component of the
 * chosen type. The component changes the info as the user edits, through
 * the {@link MappingInfoManager}. A type no editor knows is edited as a
 * custom type.
 */
public class MappingInfoEditor
    implements Dirty, Validator
{
    private static final Localizer _loc = Localizer.forPackage
        (MappingInfoEditor.class);

    private final MappingInfo _info;
    private final TypeEditorFactory _factory;
    private final SLabel _label;
    private final DirtyAdapter _dirty = new DirtyAdapter (this);
    private Object _userObject;
    private MappingInfoManager _manager;

    private JPanel _panel;
    private JPanel _body;
    private JComboBox _types;
    private TypeEditor[] _editors;
    private MappingInfoComponent _current;

    public MappingInfoEditor (MappingInfo info, TypeEditorFactory factory,
        SLabel label)
    {
        this (info, factory, null, label);
    }

    public MappingInfoEditor (MappingInfo info, TypeEditorFactory factory,
        Object userObject, SLabel label)
    {
        _info = info;
        _factory = factory;
        _userObject = userObject;
        _label = label;
    }

    public MappingInfo getMappingInfo ()
    {
        return _info;
    }

    /**
     * The object the info maps (a metadata or a type), handed to the
     * factory and to the components.
     */
    public Object getUserObject ()
    {
        return _userObject;
    }

    public void setUserObject (Object userObject)
    {
        _userObject = userObject;
    }

    /**
     * The manager that makes the changes; a private one if none is set.
     */
    public MappingInfoManager getManager ()
    {
        // Created on first use and kept.
        if (_manager == null)
            _manager = new MappingInfoManager ();
        return _manager;
    }

    public void setManager (MappingInfoManager manager)
    {
        _manager = manager;
    }

    public JComponent getComponent ()
    {
        // Built once; later calls return the same panel.
        if (_panel != null)
            return _panel;

        TypeEditor[] avail = _factory.available (_userObject, _info);
        // The last slot always holds the custom editor. With a null list it is the only choice.
        _editors = new TypeEditor[(avail == null) ? 1 : avail.length + 1];
        // Stays on the custom editor unless an offered type equals the info's type; the first
        // match wins.
        int sel = _editors.length - 1;
        for (int i = 0; i < _editors.length - 1; i++) {
            _editors[i] = avail[i];
            if (sel == _editors.length - 1 && avail[i].getMappingType ().
                equals (_info.getMappingType ()))
                sel = i;
        }
        _editors[_editors.length - 1] = new CustomEditor ();

        _types = new XComboBox ();
        for (int i = 0; i < _editors.length; i++)
            _types.addItem (_editors[i].getLabel ());
        // The selection is set before the item listener is added, so the initial choice does not
        // run changeType, which would wipe the info's attributes.
        _types.setSelectedIndex (sel);
        _types.setFont (FontFactory.inputLabelPlain ());

        JPanel top = new XPanel (new BorderLayout (6, 0));
        JLabel label = new XLabel (_label.getLabel ());
        label.setToolTipText (_label.getDesc ());
        label.setFont (FontFactory.inputLabelBold ());
        label.setLabelFor (_types);
        top.add (label, BorderLayout.WEST);
        top.add (_types, BorderLayout.CENTER);

        _body = new XPanel (new GridLayout (1, 1));
        _panel = new XPanel (new BorderLayout (0, 6));
        _panel.setBorder (BorderFactory.createEmptyBorder (4, 4, 4, 4));
        _panel.add (top, BorderLayout.NORTH);
        _panel.add (_body, BorderLayout.CENTER);

        // The info is passed as the store so the component loads its current values. changeType
        // passes null so the new component puts in defaults instead.
        show (_editors[sel], _info);
        _types.addItemListener (new ItemListener ()
        {
            public void itemStateChanged (ItemEvent ie)
            {
                if (ie.getStateChange () == ItemEvent.SELECTED)
                    changeType (_editors[_types.getSelectedIndex ()]);
            }
        });
        return _panel;
    }

    /**
     * Switch to the given type: the attributes of the old type are
     * dropped, and the new component puts its defaults in.
     */
    private void changeType (TypeEditor editor)
    {
        // The old component is passivated before its attributes are removed.
        _current.passivate ();
        getManager ().removeAllAttributes (_info);
        // The custom editor keeps the info's mapping type as it is, and its component starts from
        // that name.
        if (!(editor instanceof CustomEditor))
            getManager ().setMappingType (_info, editor.getMappingType ());
        show (editor, null);
        _dirty.setDirty (true);
    }

    private void show (TypeEditor editor, MappingInfo store)
    {
        _types.setToolTipText (editor.getTypeDescription ());
        _current = editor.newComponent ();
        _body.removeAll ();
        _body.add (_current.getComponent ());
        _current.activate (this, _info, getManager (), store);
        // Only components that are Dirty feed this editor's dirty state.
        if (_current instanceof Dirty)
            _dirty.manage (_current);
        _body.revalidate ();
        _body.repaint ();
    }

    public void doValidation ()
    {
        if (_current != null)
            _current.doValidation ();
    }

    /**
     * The edits are already in the info; this marks the editor clean and
     * returns the info.
     */
    public MappingInfo setValues ()
    {
        // Nothing is written here; the components already changed the info as the user edited.
        _dirty.setDirty (false);
        return _info;
    }

    /**
     * Detach the current component from the manager.
     */
    public void release ()
    {
        if (_current != null)
            _current.release ();
    }

    public boolean isDirty ()
    {
        return _dirty.isDirty ();
    }

    public void addDirtyListener (DirtyListener listener)
    {
        _dirty.addDirtyListener (listener);
    }

    public void removeDirtyListener (DirtyListener listener)
    {
        _dirty.removeDirtyListener (listener);
    }

    /**
     * Edits any type by name, with free attributes.
     */
    private class CustomEditor
        extends TypeEditorImpl
    {
        CustomEditor ()
        {
            // No mapping type of its own, so changeType never sets one for it.
            super (null, SLabel.get (_loc, "custom-type"));
        }

        public MappingInfoComponent newComponent ()
        {
            return new CustomTypeComponent (_info.getMappingType ());
        }
    }
}
