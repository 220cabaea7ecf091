package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.RowManager;
import kodo.meta.ClassMetaData;
import kodo.runtime.KodoStateManager;
import kodo.util.FatalUserException;

import serp.util.Localizer;

/**
 * Flat mappings must have a pc superclass; all of their fields are
 * stored with the mapping of this pc superclass.
 *
 */
public class FlatClassMapping
    extends AbstractClassMapping
{
    private static final Localizer _loc = Localizer.forPackage
        (FlatClassMapping.class);

    public static final String TYPE = "flat";

    public FlatClassMapping(ClassMetaData meta) {
        super(meta);
    }

    public boolean isVirtualMapping() {
        return false;
    }

    /**
     * Return the superclass mapping, or throw an exception if there
     * is none.
     */
    private ClassMapping assertParentMapping() {
        // Virtual superclass mappings are skipped, so the parent is the nearest superclass that
        // owns real storage.
        ClassMapping base = getNonVirtualPCSuperclassMapping();
        if (base == null)
            throw new FatalUserException(_loc.get("flat-no-super",
                getDescribedType()));
        return base;
    }

    public VersionIndicator getVersionIndicator() {
        // Unlike the setters, the indicator getters return null when there is no parent instead of
        // throwing.
        if (getNonVirtualPCSuperclassMapping() == null)
            return null;
        return getNonVirtualPCSuperclassMapping().getVersionIndicator();
    }

    public void setVersionIndicator(VersionIndicator vers) {
        // Writes to the parent's indicator, so the change also applies to the parent and every
        // flat sibling.
        assertParentMapping().setVersionIndicator(vers);
    }

    public ClassIndicator getClassIndicator() {
        if (getNonVirtualPCSuperclassMapping() == null)
            return null;
        return getNonVirtualPCSuperclassMapping().getClassIndicator();
    }

    public void setClassIndicator(ClassIndicator ind) {
        assertParentMapping().setClassIndicator(ind);
    }

    /**
     * Table and primary key always come from the parent; with no non-virtual parent these throw
     * FatalUserException.
     */
    public Table getTable() {
        return assertParentMapping().getTable();
    }

    public Column[] getPrimaryKeyColumns() {
        return assertParentMapping().getPrimaryKeyColumns();
    }

    public boolean isPrimaryKeyObjectId(boolean forceDatastore) {
        return assertParentMapping().isPrimaryKeyObjectId(forceDatastore);
    }

    public String getMappingType() {
        return TYPE;
    }

    public void toMappingInfo(MappingInfo info) {
        // there's nothing we can do... all info will be stored with
        // the pc superclass mapping
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // flat mappings can only be based on mapped superclasses
        if (getPCSuperclass() == null)
            throw Mappings.invalidMapping("not-subclass", this, 
                FlatClassMapping.class);
    }

    public boolean map() {
        // flat subclasses must have a superclass with a non-virtual
        // mapping
        return getPCSuperclass() != null
            && getNonVirtualPCSuperclassMapping() != null;
    }

    public void refSchemaComponents() {
    }

    public Joins joinSuperclass(Joins joins, boolean forceOuter) {
        // all info will be in the superclass table
        return joins;
    }

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // all info will be in the superclass table
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // all info will be in the superclass table
    }

    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // all info will be in the superclass table
    }
}
