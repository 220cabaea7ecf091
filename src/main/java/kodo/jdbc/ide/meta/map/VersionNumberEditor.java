package kodo.jdbc.ide.meta.map;

import kodo.jdbc.ide.meta.ColumnSelector;

import serp.util.Localizer;

/**
 * Version indicator editor that keeps a version number in a column.
 */
public class VersionNumberEditor
    extends ColumnEditor
{
    private static final Localizer _loc = Localizer.forPackage
        (VersionNumberEditor.class);

    /**
     * Same column editor as VersionDateEditor; only the type name and localizer keys differ.
     */
    public VersionNumberEditor (ColumnSelector[] sels)
    {
        super ("version-number", "column", _loc, "versionnumber", "columnsel",
            sels);
    }
}
