package kodo.jdbc.ide.meta;

import com.belridex.ide.ui.swing.XPanel;

import javax.swing.JComponent;

import kodo.jdbc.meta.MappingInfo;

import serp.util.Localizer;

/**
 * Editor of the "none" mapping type, which has no attributes to edit.
 * Subclasses give other such types.
 */
public class NoneEditor
    implements TypeEditor
{
    private static final Localizer _loc = Localizer.forPackage
        (NoneEditor.class);

    public String getMappingType ()
    {
        // Subclasses override this to reuse the same empty component for another type.
        return "none";
    }

    public String getLabel ()
    {
        return _loc.get ("none");
    }

    public String getTypeDescription ()
    {
        return _loc.get ("none-desc");
    }

    public MappingInfoComponent newComponent ()
    {
        // Read once here so the component keeps the type of the editor that made it.
        final String type = getMappingType ();
        final JComponent panel = new XPanel ();
        return new MappingInfoComponent ()
        {
            public String getMappingType ()
            {
                return type;
            }

            public JComponent getComponent ()
            {
                return panel;
            }

            // Nothing to load or store, since this type has no attributes; the info is left as it
            // is.
            public void activate (MappingInfoEditor mie, MappingInfo info,
                MappingInfoManager manager, MappingInfo owner)
            {
            }

            public void passivate ()
            {
            }

            public void release ()
            {
            }

            public void doValidation ()
            {
            }
        };
    }
}
