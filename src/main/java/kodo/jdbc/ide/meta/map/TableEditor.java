/*
 * Offers an editor whose single component is a table chooser. The constructor resolves the info
 * and help labels from the given localizer. newComponent builds a SingleSchemaComponent of kind
 * TABLE for the stored attribute and the current mapping type.
 */
package kodo.jdbc.ide.meta.map;

import com.belridex.ide.util.SLabel;

import kodo.jdbc.ide.meta.MappingInfoComponent;
import kodo.jdbc.ide.meta.SingleSchemaComponent;
import kodo.jdbc.ide.meta.TableSelector;
import kodo.jdbc.ide.meta.TypeEditorImpl;

import serp.util.Localizer;

/**
 * Editor for just setting the table
 */
public class TableEditor
    extends TypeEditorImpl {

    /**
     * Table selectors given to each component that newComponent creates.
     */
    private final TableSelector[] _cols;
    private final String _attr;
    private final SLabel _colLabel;

    public TableEditor(String type, String attr, Localizer loc,
        String infoKey, String helpKey, TableSelector[] cols) {
        super(type, SLabel.get(loc, infoKey));
        _attr = attr;
        _colLabel = SLabel.get(loc, helpKey);
        _cols = cols;
    }

    public MappingInfoComponent newComponent() {
        SingleSchemaComponent comp = new SingleSchemaComponent
            (SingleSchemaComponent.TABLE, _attr, getMappingType());
        comp.setLabel(_colLabel);
        comp.setSelectors(_cols);
        return comp;
    }
}
