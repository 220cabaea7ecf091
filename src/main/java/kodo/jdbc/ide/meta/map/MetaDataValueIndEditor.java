package kodo.jdbc.ide.meta.map;

import kodo.jdbc.ide.meta.ColumnSelector;

import serp.util.Localizer;

/**
 * <p>Type editor for setting meta data values to the value of a column.</p>
 *
 */
public class MetaDataValueIndEditor
    extends ColumnEditor {

    private static final Localizer _loc = Localizer.forPackage
        (MetaDataValueIndEditor.class);

    public MetaDataValueIndEditor(ColumnSelector[] sels) {
        // The key arguments are passed unchanged to ColumnEditor and resolved against this
        // package's Localizer.
        super("metadata-value", "column", _loc, "metadatavalue", "columnsel",
            sels);
    }
}
