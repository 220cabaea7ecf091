package kodo.profile;

import java.io.Serializable;

import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;

/**
 ** A ProfilingClassMetaData instance contains the metadata information
 ** necessary for interpreting Profiling data in a Profiling client.
 **/
public class ProfilingClassMetaData implements Serializable {

    String  _name;

    ProfilingFieldMetaData[] _fields;

    /**
     ** Creates a ProfilingClassMetadata instance per the passed-in
     ** ClassMetaData.
     **/
    public ProfilingClassMetaData (ClassMetaData meta) {
        // Copies only names and plain values, so the object can be serialized without the live
        // ClassMetaData.
        _name = meta.getDescribedType ().getName ();
        FieldMetaData[] fmds = meta.getFields ();
        // One entry per field, in the order getFields returns, so a class with no fields gets an
        // empty array.
        _fields = new ProfilingFieldMetaData[fmds.length];
        for (int i = 0; i < fmds.length; i++) {
            _fields[i] = new ProfilingFieldMetaData (fmds[i]);
        }
    }

    /**
     ** Gets the name of the class, fully-qualified.
     **/
    public String getName () {
        return _name;
    }

    public String toString () {
        return _name;
    }

    /**
     ** Gets an array of the associated ProfilingFieldMetaData objects.
     **/
    public ProfilingFieldMetaData[] getFields () {
        // Returns the internal array, so changes made by callers show through here.
        return _fields;
    }
}
