/*
 * Builds field meta-data through the parent generator, then uses the reflected field's generic
 * signature to record declared element and key types for collection and map fields. Only type
 * arguments that are plain classes are used; wildcards, type variables and nested parameterized
 * types leave the types the parent set in place.
 */
package kodo.meta;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Map;

import kodo.conf.JDOConfiguration;

/**
 * Subclass of {@link JDOMetaDataGenerator} that uses Java 5 generics
 * for determining collection element and map key types
 */
public class Java5JDOMetaDataGenerator
    extends JDOMetaDataGenerator
{
    public Java5JDOMetaDataGenerator (JDOConfiguration conf)
    {
        super (conf);
    }

    public Java5JDOMetaDataGenerator ()
    {
    }

    protected FieldMetaData newFieldMetaData (String name, Class type,
        ClassMetaData owner, Field field)
    {
        FieldMetaData fmd = super.newFieldMetaData (name, type, owner, field);
        if (Collection.class.isAssignableFrom (field.getType ()))
        {
            // get declared element type from Java 5 generic type
            Type t = field.getGenericType ();
            // A raw field such as a bare List has no parameterized type, so nothing is set here.
            if (t != null && (t instanceof ParameterizedType))
            {
                Type[] actualTypes =
                    ((ParameterizedType) t).getActualTypeArguments ();
                // For example, List<String> sets String as the element type, but List<? extends
                // Number> does not, because its argument is a wildcard rather than a Class.
                if (actualTypes.length == 1
                    && actualTypes[0] instanceof Class)
                fmd.setDeclaredElementType ((Class) actualTypes[0]);
            }
        }
        else if (Map.class.isAssignableFrom (field.getType ()))
        {
            // get declared key and element type from Java 5 generic type
            Type t = field.getGenericType ();
            if (t != null && (t instanceof ParameterizedType))
            {
                Type[] actualTypes =
                    ((ParameterizedType) t).getActualTypeArguments ();
                // Both arguments must be classes, so Map<String, List<Integer>> sets neither the
                // key type nor the element type.
                if (actualTypes.length == 2
                    && actualTypes[0] instanceof Class
                    && actualTypes[1] instanceof Class)
                {
                    fmd.setDeclaredKeyType ((Class) actualTypes[0]);
                    fmd.setDeclaredElementType ((Class) actualTypes[1]);
                }
            }
        }
        return fmd;
    }
}
