package kodo.jdbc.ide.meta;

import com.belridex.ide.util.Validator;

import javax.swing.JComponent;

import kodo.jdbc.meta.MappingInfo;

/**
 *  Represents an editor for a {@link MappingInfo}.
 */
public interface MappingInfoComponent extends Validator
{
    /**
     * Returns the type of mapping this component edits.
     */
    public String getMappingType ();

    /**
     * Returns the UI component for display.
     */
    public JComponent getComponent ();

    /**
     *   Activates this component for editing. Set data in the component
     *   here.
     *
     * @param info the mapping info for editing
     * @param owner mapping info owner
     */
    public void activate (MappingInfoEditor mie, MappingInfo info,
            MappingInfoManager manager, MappingInfo owner);

    /**
     *   Passivates this component for editing. Persist the component 
     *   data back into the mapping info here.
     */
    public void passivate ();

    /**
     * Call to removes listeners and clear any data which is not
     * needed, and which should be released for garbage collection.
     */
    public void release ();
}
