/*
 * Shared string keys for graph elements, used by the legend as prefixes of localized color and
 * description entries, plus multiplicity labels for relations. ELEM_COL, VALUE_COL and META_COL
 * hold the same value as DATA_COL, so they resolve to the same entries.
 */
package kodo.jdbc.ide.meta.visual;

public interface GraphConstants
{
    String INHERIT = "inherit";
    String PK_COL = "pk";
    String CLASS_MAP = "class-map";
    String FIELD_MAP = "field-map";
    String REF_TARGET = "ref-target";
    String REF_SOURCE = "ref-source";
    String DATA_COL = "data-col";
    String ELEM_COL = "data-col";
    String KEY_COL = "key-col";
    String VALUE_COL = "data-col";
    String FIELD_TYPE = "field-type";
    String ELEMENT_TYPE = "element-type";
    String KEY_TYPE = "key-type";
    String VALUE_TYPE = "value-type";
    String META_COL = "data-col";
    String RELATION_TYPE = "relation-type";

    String RELATION_EXACTLY_ONE = " 1 ";
    String RELATION_ZERO_OR_ONE = "0..1";
    String RELATION_MANY = " * ";
}
