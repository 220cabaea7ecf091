/*
 * Adds a foreign-key ReferenceComponent to the components of MultipleEditor, built from
 * configurable table and column attribute names and selectors. Subclasses can set _sourceLabel to
 * relabel that component. getInverseOwnerMetaData resolves a field's inverse owner field through
 * the metadata repository.
 */
package kodo.jdbc.ide.meta.map;

import com.belridex.ide.util.SLabel;

import java.util.Collection;

import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.ReferenceComponent;
import kodo.jdbc.ide.meta.TableSelector;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOMetaDataRepository;

import serp.util.Localizer;

public class ForeignKeyEditor
    extends MultipleEditor
{
    private final TableSelector[] _tables;
    private final ColumnSelector[] _cols;
    private final String _tableAttr;
    private final String _colAttr;
    protected SLabel _tableLabel;
    protected SLabel _sourceLabel;
    protected SLabel _targetLabel;

    public ForeignKeyEditor(String type, String colAttr, Localizer loc,
        String infoKey, ColumnSelector[] cols)
    {
	// Without a table attribute, the reference component receives null for both the table
	// attribute name and the table selectors.
	this(type, null, colAttr, loc, infoKey, null, cols);
    }

    public ForeignKeyEditor(String type, String tableAttr, String colAttr,
	Localizer loc, String infoKey, TableSelector[] tables,
	ColumnSelector[] cols)
    {
	super(type, loc, infoKey);
	_tableAttr = tableAttr;
	_colAttr = colAttr;
	_tables = tables;
	_cols = cols;
    }

    protected ColumnSelector[] getColumnSelectors()
    {
	return _cols;
    }

    protected TableSelector[] getTableSelectors()
    {
	return _tables;
    }

    protected Collection newComponents()
    {
	Collection all = super.newComponents();
	ReferenceComponent ref = new ReferenceComponent(getMappingType(),
	    _tableAttr, _colAttr, _tables, _cols);
	// The source label is applied only when a subclass has set it before the components are
	// created.
	if (_sourceLabel != null)
	    ref.setSourceLabel(_sourceLabel);
	all.add(ref);
	return all;
    }

    protected FieldMetaData getInverseOwnerMetaData(JDOMetaDataRepository repos,
	FieldMetaData fmd)
    {
	// A null inverse owner name means there is no owner field to look up.
	String inverse = fmd.getInverseOwner();
	if (inverse == null)
	    return null;
	ClassMetaData meta = null;
	// look up the metadata of the related type: the field type for
	// single-valued fields, the element type for collections
	switch (fmd.getTypeCode()) {
	case 15:
	    meta = repos.getMetaData(fmd.getType(),
		fmd.getType().getClassLoader(), false);
	    break;
	case 12:
	    meta = repos.getMetaData(fmd.getElementType(),
		fmd.getElementType().getClassLoader(), false);
	}
	// Returns null for any type code other than the two handled cases, or when the repository
	// returns no metadata. Otherwise it looks up the inverse name among that class's fields.
	return (meta == null) ? null : meta.getField(inverse);
    }
}
