package kodo.jdbc.ide.meta.map;

import com.belridex.ide.util.SLabel;

import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.TableSelector;

import serp.util.Localizer;

/**
 * Class mapping editor of type "vertical": the subclass has a table of its
 * own joined to the superclass table by a foreign key.
 */
public class VerticalClassEditor
    extends ForeignKeyEditor
{
    private static final Localizer _loc = Localizer.forPackage
        (VerticalClassEditor.class);

    public VerticalClassEditor (TableSelector[] tables, ColumnSelector[] cols)
    {
        super ("vertical", "table", "ref-column", _loc, "verticalclass",
            tables, cols);
        // Set after the base constructor runs, so this label is the one that stays.
        _sourceLabel = SLabel.get (_loc, "verticalclass-source");
    }
}
