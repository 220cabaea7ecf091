package kodo.jdbc.ide.meta.map;

import kodo.jdbc.ide.meta.NoneEditor;

import serp.util.Localizer;

/**
 * Version indicator editor of type "state-image": versions are checked
 * against the stored field values, so there is nothing to set.
 */
public class StateImageIndEditor
    extends NoneEditor
{
    private static final Localizer _loc = Localizer.forPackage
        (StateImageIndEditor.class);

    /**
     * A fixed mapping type with no columns to choose, since versions are checked against stored
     * values.
     */
    public String getMappingType ()
    {
        return "state-image";
    }

    public String getLabel ()
    {
        return _loc.get ("stateimage");
    }

    public String getTypeDescription ()
    {
        return _loc.get ("stateimage-desc");
    }
}
