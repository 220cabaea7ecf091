package kodo.jdbc.ide.meta.map;

import kodo.jdbc.ide.meta.ColumnSelector;

import serp.util.Localizer;

/**
 * Class indicator editor that stores the class name in a column.
 */
public class InClassNameIndEditor
    extends ColumnEditor
{
    private static final Localizer _loc = Localizer.forPackage
        (InClassNameIndEditor.class);

    public InClassNameIndEditor (ColumnSelector[] sels)
    {
        // Mapping type "in-class-name", with its column held under the attribute "column".
        super ("in-class-name", "column", _loc, "inclassname", "columnsel",
            sels);
    }
}
