/*
 * Builds the editor for the "base" mapping type, whose component joins a table choice with a
 * primary-key column choice. The constructor keeps the table and column selector arrays it is
 * given. Each newComponent call builds fresh subcomponents and hands them those same arrays, so
 * every component from one editor shares its selectors.
 */
package kodo.jdbc.ide.meta.map;

import com.belridex.ide.util.SLabel;

import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.MappingInfoComponent;
import kodo.jdbc.ide.meta.MultipleComponent;
import kodo.jdbc.ide.meta.OptionalSchemaComponent;
import kodo.jdbc.ide.meta.SingleSchemaComponent;
import kodo.jdbc.ide.meta.TableSelector;
import kodo.jdbc.ide.meta.TypeEditorImpl;

import serp.util.Localizer;

/**
 * Editing support for base classes.
 *
 */
public class BaseClassEditor
    extends TypeEditorImpl
{
    private static final Localizer _loc = Localizer.forPackage
        (BaseClassEditor.class);

    private final TableSelector[] _tables;
    private final ColumnSelector[] _cols;

    public BaseClassEditor(TableSelector[] tables, ColumnSelector[] cols)
    {
        // Registers this editor under the "base" mapping type, with its label read from this
        // package's localized strings.
        super("base", SLabel.get(_loc, "base"));
        _tables = tables;
        _cols = cols;
    }

    public MappingInfoComponent newComponent()
    {
        // The array order fixes the display order: table selector first, then pk column. A new
        // pair is built on every call rather than cached.
        return new MultipleComponent(getMappingType(), new MappingInfoComponent[]
            { getTableComponent(), getPKComponent() });
    }

    /**
     * Creates the table selector component.
     */
    private MappingInfoComponent getTableComponent()
    {
        // 2 selects the table kind of schema component
        SingleSchemaComponent comp = new SingleSchemaComponent
            (SingleSchemaComponent.TABLE, "table", getMappingType());
        comp.setLabel(SLabel.get(_loc, "tablesel"));
        comp.setSelectors(_tables);
        return comp;
    }

    /**
     * Creates the pk-column component.
     */
    private MappingInfoComponent getPKComponent()
    {
        // 3 selects the column kind of schema component
        OptionalSchemaComponent comp = new OptionalSchemaComponent
            (OptionalSchemaComponent.COLUMN, "pk-column", getMappingType());
        // Unlike the table part, the pk column uses OptionalSchemaComponent, but it takes the
        // column selectors in the same way.
        comp.setLabel(SLabel.get(_loc, "base-pk"));
        comp.setSelectors(_cols);
        return comp;
    }
}
