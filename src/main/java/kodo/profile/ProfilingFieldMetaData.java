package kodo.profile;

import java.io.Serializable;

import kodo.meta.FieldMetaData;

/**
 ** A ProfilingFieldMetaData instance contains the metadata information
 ** necessary for interpreting Profiling data in a Profiling client.
 **/
public class ProfilingFieldMetaData implements Serializable {

    String  _name;
    boolean _dfg;
    int _index;

    /**
     ** Creates a ProfilingFieldMetadata instance per the passed-in
     ** FieldMetaData.
     **/
    public ProfilingFieldMetaData (FieldMetaData meta) {
        // Only the name, default fetch group flag and index are copied, so the object stays
        // serializable.
        _name = meta.getName ();
        _dfg = meta.isInDefaultFetchGroup ();
        // This index locates the field's value in its class's Object[] of field data.
        _index = meta.getIndex ();
    }

    /**
     ** Gets the name of the field, just as it appears in a ClassMetaData
     ** instance.
     **/
    public String getName () {
        return _name;
    }

    /**
     ** Gets the index of the field within its associated Object[].
     **/
    public int getIndex () {
        return _index;
    }

    /**
     ** Returns whether this field is in the default fetch group.
     **/
    public boolean isInDefaultFetchGroup () {
        return _dfg;
    }

    /**
     ** Just returns the name of the field.
     **/
    public String toString () {
        return _name;
    }
}
