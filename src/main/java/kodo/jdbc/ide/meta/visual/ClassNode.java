/*
 * Wraps one persistent class's metadata as a graph node, holding its declared fields in listing
 * order and, once mapping info is attached, a sorted copy of its field mappings. The group label
 * is fixed at construction; table name, table owner and mapping info are set from outside later.
 * Field mappings are ordered by looking up the same-named field in the class metadata, so both
 * field lists follow one ordering rule. Nodes sort among themselves by fully qualified class name.
 */
package kodo.jdbc.ide.meta.visual;

import java.util.Arrays;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

import kodo.jdbc.meta.ClassMappingInfo;
import kodo.jdbc.meta.FieldMappingInfo;
import kodo.jdbc.meta.MappingInfo;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;

/**
 * A node in the graph that represents a metadata class.
 */
public class ClassNode implements Grouped, Comparable
{
    private ClassMetaData _reference;
    private ClassMappingInfo _info;
    private MappingInfo _tableOwner;
    private String _table;

    /**
     * Declared fields ordered by FieldComparator; two fields that compare as equal are kept only
     * once.
     */
    private SortedSet _fields = new TreeSet(new FieldComparator());

    // group is computed once at construction
    private Object _group;

    /**
     * Built lazily by getFieldInfos and then reused; a later setInfo does not rebuild it.
     */
    private FieldMappingInfo[] _sortedFieldInfos;

    public ClassNode(ClassMetaData reference)
    {
        this(reference, null);
    }

    public ClassNode(ClassMetaData reference, ClassMappingInfo info)
    {
        _reference = reference;
        _info = info;

        buildFields();

        // A class with no persistent superclass gets the group "class", any other gets "subclass".
        _group = (reference.getPCSuperclass() == null) ? "class" : "subclass";
    }

    public Object getGroup()
    {
        return _group;
    }

    public ClassMetaData getMetaData()
    {
        return _reference;
    }

    public ClassMappingInfo getInfo()
    {
        return _info;
    }

    public void setInfo(ClassMappingInfo info)
    {
        _info = info;
    }

    public String getTableName()
    {
        return _table;
    }

    public void setTableName(String table)
    {
        _table = table;
    }

    public MappingInfo getTableOwner()
    {
        return _tableOwner;
    }

    public void setTableOwner(MappingInfo info)
    {
        _tableOwner = info;
    }

    public int getFieldCount()
    {
        return _fields.size();
    }

    public MappingInfo getVersionInd()
    {
        return (_info == null) ? null : _info.getVersionIndicator();
    }

    public MappingInfo getClassInd()
    {
        return (_info == null) ? null : _info.getClassIndicator();
    }

    public FieldMetaData[] getFields()
    {
        return (FieldMetaData[]) 
            _fields.toArray(new FieldMetaData[_fields.size()]);
    }

    public FieldMappingInfo[] getFieldInfos()
    {
        // Returns the cached array itself, so every caller shares one instance.
        if (_sortedFieldInfos != null) 
            return _sortedFieldInfos;

        synchronized (this) {
            // With no mapping info the result is an empty array rather than null, so callers can
            // loop over it directly.
            if (_info == null)
                _sortedFieldInfos = new FieldMappingInfo[0];
            else {
                // Sorting a clone leaves the order of the mapping info's own array untouched.
                _sortedFieldInfos = (FieldMappingInfo[])
                    _info.getFields().clone();

                Arrays.sort(_sortedFieldInfos, 
                        new FieldMappingInfoComparator());
            }

            return _sortedFieldInfos;
        }
    }

    private void buildFields()
    {
        FieldMetaData[] fields = _reference.getDeclaredFields();
        for (int i = 0; i < fields.length; i++)
            _fields.add(fields[i]);
    }

    public String toString()
    {
        return super.toString() + "[class=" 
            + _reference.getDescribedType().getName() + "]";
    }

    public int compareTo(Object other)
    {
        // Any argument that is not a ClassNode makes this node sort first.
        if (!(other instanceof ClassNode))
            return -1;

        return _reference.getDescribedType().getName().compareTo
            (((ClassNode) other).getMetaData().getDescribedType().getName());
    }

    /**
     * Base class comparator.
     */
    private static class FieldComparator implements Comparator
    {
        /**
         * Null sorts before everything, and a field with listing index -1 sorts after every
         * indexed field. Otherwise the lower index comes first, and equal indexes, two -1s
         * included, fall back to FieldMetaData's own ordering. For indexes 3 and -1 the result is
         * -1, so the indexed field comes first.
         */
        public int compare(Object fromObject, Object toObject)
        {
            FieldMetaData from = (FieldMetaData) fromObject;
            FieldMetaData to = (FieldMetaData) toObject;

            if (from == null && to == null)
                return 0;
            if (from == null)
                return -1;
            if (to == null)
                return 1;

            int fromIndex = from.getListingIndex();
            int toIndex = to.getListingIndex();
            
            if (fromIndex == toIndex)
                return from.compareTo(to);

            if (fromIndex == -1)
                return 1;

            if (toIndex == -1)
                return -1;

            if (fromIndex < toIndex)
                return -1;
            return 1;
        }
    }

    /**
     * Field mapping info comparator.
     */
    private class FieldMappingInfoComparator extends FieldComparator
    {
        public int compare(Object from, Object to)
        {
            FieldMappingInfo fromInfo = (FieldMappingInfo) from;
            FieldMappingInfo toInfo = (FieldMappingInfo) to;

            // A mapping whose name matches no declared field yields null here, which the base
            // comparator sorts first.
            FieldMetaData fromMeta = _reference.getField(fromInfo.getName());
            FieldMetaData toMeta = _reference.getField(toInfo.getName());

            return super.compare(fromMeta, toMeta);
        }
    }
}
