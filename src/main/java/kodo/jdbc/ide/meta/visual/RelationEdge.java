/*
 * Connects two ClassNodes for one relation field and tags the edge with the constant
 * "relation-type", which makes KodoGraphUI draw diamonds and arity labels for it. The constructor
 * passes the name of the field's inverse to ConstantEdge, or null when there are zero or several
 * inverses. It then derives the dependency flag and arity label for the from side from the field
 * itself. The to side is derived only when exactly one inverse exists; otherwise it stays false
 * with no label.
 */
package kodo.jdbc.ide.meta.visual;

import kodo.meta.FieldMetaData;

/**
 * A Relationship representation.
 */
public class RelationEdge
    extends ConstantEdge {
    private boolean _fromDependent;
    private boolean _toDependent;
    /**
     * Null arities are skipped when KodoGraphUI draws the labels.
     */
    private String _toArity = null;
    private String _fromArity = null;

    public RelationEdge(ClassNode from, ClassNode to, String name,
        FieldMetaData fmd) {
        // A static helper is used because the inverse name must be known before the super call.
        super(from, to, name, getInverseName(fmd), "relation-type");
        setRelationshipInformation(fmd);
    }

    public boolean isFromDependent() {
        return _fromDependent;
    }

    public void setFromDependent(boolean fromDependent) {
        _fromDependent = fromDependent;
    }

    public boolean isToDependent() {
        return _toDependent;
    }

    public void setToDependent(boolean toDependent) {
        _toDependent = toDependent;
    }

    private static Object getInverseName(FieldMetaData fmd) {
        FieldMetaData inverse = getInverse(fmd);
        return inverse == null ? null : inverse.getName();
    }

    private static FieldMetaData getInverse(FieldMetaData fmd) {
        // Only a single inverse counts; zero or several inverses give null.
        FieldMetaData[] inverses = fmd.getInverseMetaDatas();
        if (inverses != null && inverses.length == 1)
            return inverses[0];
        return null;
    }

    private void setRelationshipInformation(FieldMetaData fmd) {
        setFromDependent(isDependent(fmd));

        boolean fromSideIsQualified =
            (fmd.getTypeCode() == 13);
        // Type code 15 gives " 1 " when the null value is 2 and "0..1" otherwise; any other type
        // code gives " * ".
        if (fmd.getTypeCode() == 15) {
            if (fmd.getNullValue() == 2)
                setRelationFromArity(" 1 ");
            else
                setRelationFromArity("0..1");
        } else
            setRelationFromArity(" * ");

        FieldMetaData inverse = getInverse(fmd);
        // Without a single inverse, the to side keeps its defaults: not dependent and no arity
        // label.
        if (inverse != null) {
            setToDependent(isDependent(inverse));

            boolean toSideIsQualified = (inverse.getTypeCode()
                == 13);
            if (inverse.getTypeCode() == 15) {
                if (inverse.getNullValue() == 2)
                    setRelationToArity(" 1 ");
                else
                    setRelationToArity("0..1");
            } else
                setRelationToArity(" * ");
        }
    }

    /**
     * Return true if the related object is dependent, false if independent.
     */
    private boolean isDependent(FieldMetaData fmd) {
        // A null field counts as dependent.
        if (fmd == null)
            return true;
        if (fmd.getTypeCode() == 15)
            return fmd.isDependent() || fmd.isEmbedded();
        // For type code 12 with element type code 15, the element's dependent and embedded flags
        // decide.
        if (fmd.getTypeCode() == 12
            && fmd.getElementTypeCode() == 15)
            return fmd.isElementDependent() || fmd.isElementEmbedded();
        // Type code 13 needs both the element and key type codes to be 15; then any one of the
        // four element or key flags makes it dependent.
        if (fmd.getTypeCode() == 13) {
            if (fmd.getElementTypeCode() != 15
                || fmd.getKeyTypeCode() != 15)
                return false;
            return fmd.isElementDependent()
                || fmd.isElementEmbedded()
                || fmd.isKeyDependent()
                || fmd.isKeyEmbedded();
        }
        // Every other type code counts as independent.
        return false;
    }

    public void setRelationToArity(String arity) {
        _toArity = arity;
    }

    public String getRelationToArity() {
        return _toArity;
    }

    public void setRelationFromArity(String arity) {
        _fromArity = arity;
    }

    public String getRelationFromArity() {
        return _fromArity;
    }
}
