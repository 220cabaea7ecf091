/*
 * Invisible component for the "embedded" type. Its panel is an empty, borderless 1x1 placeholder,
 * and its work happens in activate, which adds a "none" field entry to the mapping info for each
 * field declared by the edited field's type. The nested Passivation subclass instead stores the
 * info and manager on activate. On passivate it strips the attributes and entries of every field
 * then present, so it must be activated before it is passivated.
 */
package kodo.jdbc.ide.meta.map;

import com.belridex.ide.ui.swing.XPanel;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import kodo.jdbc.ide.meta.MappingInfoComponent;
import kodo.jdbc.ide.meta.MappingInfoEditor;
import kodo.jdbc.ide.meta.MappingInfoManager;
import kodo.jdbc.meta.FieldMappingInfo;
import kodo.jdbc.meta.MappingInfo;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;

/**
 * MappingEditorComponent that handles setting all declared fields of the
 * embedded type to "none" for the embedded tag.
 *
 */
public class EmbeddedActivationComponent
    implements MappingInfoComponent
{
    private JPanel _panel = new XPanel();

    public EmbeddedActivationComponent()
    {
        _panel.setBorder(BorderFactory.createEmptyBorder());
        // The 1x1 preferred and maximum sizes keep the placeholder from taking visible space in
        // the layout.
        _panel.setPreferredSize(new Dimension(1, 1));
        _panel.setMaximumSize(new Dimension(1, 1));
    }

    public String getMappingType()
    {
        return "embedded";
    }

    public JComponent getComponent()
    {
        return _panel;
    }

    public void activate(MappingInfoEditor editor, MappingInfo info,
        MappingInfoManager manager, MappingInfo store)
    {
        // The editor's user object is the field being edited. With no field, or a field whose type
        // has no class metadata, nothing is added.
        FieldMetaData fmd = (FieldMetaData) editor.getUserObject();
        if (fmd == null)
            return;

        ClassMetaData meta = fmd.getTypeMetaData();
        if (meta == null)
            return;

        FieldMetaData[] fields = meta.getDeclaredFields();
        for (int i = 0; i < fields.length; i++)
            manager.addField(info, fields[i].getName(), "none");
    }

    public void passivate()
    {
    }

    public void release()
    {
    }

    public void doValidation()
    {
    }

    /**
     * Removes all field entries on passivation.
     */
    public static class Passivation
        extends EmbeddedActivationComponent
    {
        private MappingInfo _info;
        private MappingInfoManager _manager;

        /**
         * Overrides the parent activate, so no "none" entries are added; the arguments are only
         * kept for passivate.
         */
        public void activate(MappingInfoEditor editor, MappingInfo info,
            MappingInfoManager manager, MappingInfo store)
        {
            _info = info;
            _manager = manager;
        }

        public void passivate()
        {
            // The field array is read once before the loop, so removing entries through the
            // manager does not change what is iterated.
            FieldMappingInfo[] fields = _info.getFields();
            for (int i = 0; i < fields.length; i++)
            {
                _manager.removeAllAttributes(fields[i]);
                _manager.removeField(_info, fields[i].getName());
            }
        }
    }
}
