/*
 * Edits the embedded mapping of a field by adding a null-indicator column, a synthetic flag and
 * the embedded-field component to the components MultipleEditor supplies. Its Factory builds one
 * editor up front and offers that same instance for every field whose type code marks an
 * embeddable type. Any other user object is ignored.
 */
package kodo.jdbc.ide.meta.map;

import com.belridex.ide.util.SLabel;

import java.util.Collection;

import kodo.jdbc.ide.meta.BooleanComponent;
import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.OptionalSchemaComponent;
import kodo.jdbc.ide.meta.TableSelector;
import kodo.jdbc.ide.meta.editor.MappingEditorFactory;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOMetaDataRepository;

import serp.util.Localizer;

public class EmbeddedEditor
    extends MultipleEditor
{
    private static final Localizer _loc = Localizer.forPackage
	((EmbeddedEditor.embeddedEditorClass == null) ? (embeddedEditorClass = classForName ("kodo.jdbc.ide.meta.map.EmbeddedEditor")) : EmbeddedEditor.embeddedEditorClass);

    private final TableSelector[] _tables;
    private final ColumnSelector[] _cols;
    private final MappingEditorFactory _factory;

    public EmbeddedEditor(TableSelector[] tables, ColumnSelector[] cols,
	MappingEditorFactory factory)
    {
	// The mapping type and the info key are both embedded, and messages come from this package's
	// Localizer.
	super("embedded", _loc, "embedded");
	_factory = factory;
	_tables = tables;
	_cols = cols;
    }

    protected Collection newComponents()
    {
	// New components are appended after the superclass's own. The activation component goes in
	// before the embedded component, and its Passivation counterpart goes in after it.
	Collection all = super.newComponents();
	// The null-indicator column is optional and offers the column selectors passed to the
	// constructor.
	OptionalSchemaComponent col = new OptionalSchemaComponent
	    (OptionalSchemaComponent.COLUMN, "null-ind-column",
	    getMappingType());
	col.setLabel(SLabel.get(_loc, "embedded-null-ind-column"));
	col.setSelectors(_cols);
	all.add(col);
	BooleanComponent bool = new BooleanComponent(SLabel.get(_loc,
	    "embedded-synthetic"), "synthetic");
	all.add(bool);
	EmbeddedActivationComponent active = new 
	    EmbeddedActivationComponent();
	all.add(active);
	EmbeddedComponent embed = new EmbeddedComponent(_factory);
	all.add(embed);
	active = new EmbeddedActivationComponent.Passivation();
	all.add(active);
	return all;
    }

    public static InstallFactory getInstallFactory(JDOMetaDataRepository repos,
	TableSelector[] tables, ColumnSelector[] cols,
	MappingEditorFactory factory)
    {
	return new Factory(tables, cols, factory);
    }

    private static class Factory
	implements InstallFactory
    {
	private EmbeddedEditor _editor;

	Factory(TableSelector[] tables, ColumnSelector[] cols, 
	    MappingEditorFactory factory)
	{
	    // One editor is built here and shared by every install call on this factory.
	    _editor = new EmbeddedEditor(tables, cols, factory);
	}

	public void install(Object uo, Collection installed)
	{
	    // Anything other than field metadata gets no editor.
	    if (!(uo instanceof FieldMetaData))
		return;
	    FieldMetaData fmd = (FieldMetaData) uo;
	    // only persistence-capable field types can be embedded
	    if (fmd.getTypeCode() != 15)
		return;

	    installed.add(_editor);
	}
    }

    static Class embeddedEditorClass;

        /**
         * Resolves a class by name, rethrowing ClassNotFoundException as NoClassDefFoundError.
         */
        static Class classForName(String className)
        {
                try {
                        return Class.forName (className);
                }
                catch (ClassNotFoundException e) {
                        throw new NoClassDefFoundError (e.getMessage());
                }
        }

}
