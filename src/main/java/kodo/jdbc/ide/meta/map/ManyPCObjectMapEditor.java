/*
 * Edits maps whose keys are persistence-capable and whose values are untyped objects, extending
 * ManyEditor with a value column component. The editor serves as its own InstallFactory.
 * getInstallFactory returns a new instance on each call, and install offers that same instance for
 * each matching field.
 */
package kodo.jdbc.ide.meta.map;

import com.belridex.ide.util.SLabel;

import java.util.Collection;

import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.SingleSchemaComponent;
import kodo.jdbc.ide.meta.TableSelector;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOMetaDataRepository;

import serp.util.Localizer;

public class ManyPCObjectMapEditor
    extends ManyEditor
    implements InstallFactory
{
    private static final Localizer _loc = Localizer.forPackage
	((ManyPCObjectMapEditor.manyPCObjectMapEditorClass == null) ? (manyPCObjectMapEditorClass = classForName ("kodo.jdbc.ide.meta.map.ManyPCObjectMapEditor")) : ManyPCObjectMapEditor.manyPCObjectMapEditorClass);

    public ManyPCObjectMapEditor(TableSelector[] tables, ColumnSelector[] cols)
    {
	// The mapping type is many-pc-map, with table and ref-column as the table and column attribute
	// names handed to the superclass.
	super("many-pc-map", "table", "ref-column", _loc, "manypcmap", tables,
	    cols);
	// The meta column and key column settings use map-specific labels, with separate source and
	// target labels for the key.
	setMetaInfo("meta-column", SLabel.get(_loc, "map-meta"));
	setElementInfo("key-column", SLabel.get(_loc, "map-key-source"),
	    SLabel.get(_loc, "map-key-target"));
    }

    protected Collection newComponents()
    {
	Collection all = super.newComponents();
	// Added after the superclass's components, this component edits the value-column attribute as
	// a single column.
	SingleSchemaComponent comp = new SingleSchemaComponent
	    (SingleSchemaComponent.COLUMN, "value-column");
	comp.setLabel(SLabel.get(_loc, "map-pcvalue"));
	all.add(comp);
	return all;
    }

    public void install(Object uo, Collection installed)
    {
	// Non-field user objects, and fields that fail the key and value type check, add nothing to
	// the installed collection.
	if (!(uo instanceof FieldMetaData))
	    return;
	FieldMetaData fmd = (FieldMetaData) uo;
	// maps with persistence-capable keys and untyped object values
	if ((fmd.getKeyTypeCode() == 15) &&
	    (fmd.getElementTypeCode() == 27)) {
	    installed.add(this);
	    return;
	}
    }

    public static InstallFactory getInstallFactory(JDOMetaDataRepository repos,
	TableSelector[] tables, ColumnSelector[] cols)
    {
	return new ManyPCObjectMapEditor(tables, cols);
    }

    static Class manyPCObjectMapEditorClass;

        /**
         * Looks up a class by name for the Localizer field, rethrowing a missing class as
         * NoClassDefFoundError.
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
