package kodo.jdbc.ide.meta.map;

import kodo.jdbc.ide.meta.ColumnSelector;

import serp.util.Localizer;

/**
 * Version indicator editor that keeps a timestamp in a column.
 */
public class VersionDateEditor
    extends ColumnEditor
{
    private static final Localizer _loc = Localizer.forPackage
        (VersionDateEditor.class);

    /**
     * Same column editor as VersionNumberEditor; only the type name and localizer keys differ.
     */
    public VersionDateEditor (ColumnSelector[] sels)
    {
        super ("version-date", "column", _loc, "versiondate", "columnsel",
            sels);
    }
}
