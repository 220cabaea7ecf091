/*
 * Turns a metadata object into the fully qualified name of the class it describes.
 */
package kodo.profile;

import kodo.meta.ClassMetaData;

public class ClassMetaDataFormatter {

    /**
     ** Returns the classname
     **/
    public Object getClassName(Object input) {
        return ((ClassMetaData)input).getDescribedType ().getName ();
    }
}
