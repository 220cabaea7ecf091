/*
 * Picks which field-mapping editors to offer from the Java type of a field, which callers pass as
 * the user object. Every list is built once in the static initializer and returned directly, so
 * all callers share the same arrays and editor instances. The Class objects for String, Collection
 * and Map are looked up on first use and cached in static fields.
 */
package kodo.jdbc.integration;

import kodo.jdbc.ide.meta.TypeEditor;
import kodo.jdbc.ide.meta.TypeEditorFactory;
import kodo.jdbc.ide.meta.map.BlobEditor;
import kodo.jdbc.ide.meta.map.ClobEditor;
import kodo.jdbc.ide.meta.map.CollectionEditor;
import kodo.jdbc.ide.meta.map.ManyManyEditor;
import kodo.jdbc.ide.meta.map.ManyManyMapEditor;
import kodo.jdbc.ide.meta.map.ManyNMapEditor;
import kodo.jdbc.ide.meta.map.ManyPCObjectMapEditor;
import kodo.jdbc.ide.meta.map.MapEditor;
import kodo.jdbc.ide.meta.map.NManyMapEditor;
import kodo.jdbc.ide.meta.map.NPCObjectMapEditor;
import kodo.jdbc.ide.meta.map.OneManyEditor;
import kodo.jdbc.ide.meta.map.OneOneEditor;
import kodo.jdbc.ide.meta.map.PCObjectCollectionEditor;
import kodo.jdbc.ide.meta.map.PCObjectManyMapEditor;
import kodo.jdbc.ide.meta.map.PCObjectMapEditor;
import kodo.jdbc.ide.meta.map.PCObjectNMapEditor;
import kodo.jdbc.ide.meta.map.PCObjectOneOneEditor;
import kodo.jdbc.ide.meta.map.TransactionalNoneEditor;
import kodo.jdbc.ide.meta.map.ValueEditor;
import kodo.jdbc.meta.MappingInfo;

public class SimpleFieldFactory implements TypeEditorFactory {

    /**
     * These arrays are handed out as they are, so any change made by a caller would affect every
     * later caller.
     */
    private static TypeEditor[] _prims;
    private static TypeEditor[] _strings;
    private static TypeEditor[] _values;
    private static TypeEditor[] _collections;
    private static TypeEditor[] _maps;
    private static TypeEditor[] _all;

    private static SimpleFieldFactory _instance;

    static {
	initializeEditors();
        _instance = new SimpleFieldFactory();
    }

    public static SimpleFieldFactory getInstance() {
        return _instance;
    }

    /**
     * A null user object means the type is unknown, so all editors are offered. Otherwise the
     * checks run in order: primitive, String, Collection or array, Map, then everything else. For
     * example, int[] is not primitive but is an array, so it gets the collection editors; HashMap
     * gets the map editors; Integer is not primitive, so it gets the value editors. A user object
     * that is not a Class throws ClassCastException, and info is not used.
     */
    public TypeEditor[] available(Object userObject, MappingInfo info) {
        if (userObject == null)
            return _all;

        Class type = (Class) userObject;

        if (type.isPrimitive())
            return _prims;
        // String is matched by class name rather than identity, so a String class from any loader
        // matches.
        if ((stringClass == null ? (stringClass = classForName
	    ("java.lang.String")) : stringClass).getName().equals(type.getName()))
        {
            return _strings;
        }
        if ((collectionClass == null ? (collectionClass = classForName
	    ("java.util.Collection")) : collectionClass).isAssignableFrom(type) ||
	    type.isArray())
	{
            return _collections;
        }
        if ((mapClass == null ? (mapClass = classForName("java.util.Map")) : mapClass).
	    isAssignableFrom(type))
	{
            return _maps;
        }
        return _values;
    }

    private static void initializeEditors() {
        _prims = new TypeEditor[]
            {
                new ValueEditor(null, null),
                new BlobEditor(null, null),
                new TransactionalNoneEditor()
            };
        // Holds the primitive editors plus a ClobEditor; arraycopy copies references, so both
        // lists share the same three instances.
        _strings = new TypeEditor[_prims.length + 1];
        System.arraycopy(_prims, 0, _strings, 0, _prims.length);
        _strings[_prims.length] = new ClobEditor(null, null);
        _values = new TypeEditor[]
            {
                new BlobEditor(null, null),
                new OneOneEditor(null, null),
                new TransactionalNoneEditor(),
                new PCObjectOneOneEditor(null, null)
            };
        _collections = new TypeEditor[]
            {
                new OneManyEditor(null, null),
                new CollectionEditor(null, null),
                new ManyManyEditor(null, null),
                new BlobEditor(null, null),
                new TransactionalNoneEditor(),
                new PCObjectCollectionEditor(null, null)
            };
        _maps = new TypeEditor[]
            {
                new MapEditor(null, null),
                new ManyManyMapEditor(null, null),
                new NManyMapEditor(null, null),
                new ManyNMapEditor(null, null),
                new BlobEditor(null, null),
                new TransactionalNoneEditor(),
                new PCObjectManyMapEditor(null, null),
                new ManyPCObjectMapEditor(null, null),
                new PCObjectMapEditor(null, null),
                new PCObjectNMapEditor(null, null),
                new NPCObjectMapEditor(null, null)
            };
        // Holds every editor kind found in the other lists as separate instances, and is used when
        // the field type is unknown.
        _all = new TypeEditor[]
            {
                new ValueEditor(null, null),
                new ClobEditor(null, null),
                new OneOneEditor(null, null),
                new OneManyEditor(null, null),
                new CollectionEditor(null, null),
                new ManyManyEditor(null, null),
                new TransactionalNoneEditor(),
                new MapEditor(null, null),
                new ManyManyMapEditor(null, null),
                new NManyMapEditor(null, null),
                new ManyNMapEditor(null, null),
                new BlobEditor(null, null),
                new PCObjectOneOneEditor(null, null),
                new PCObjectCollectionEditor(null, null),
                new PCObjectMapEditor(null, null),
                new PCObjectManyMapEditor(null, null),
                new ManyPCObjectMapEditor(null, null),
                new PCObjectNMapEditor(null, null),
                new NPCObjectMapEditor(null, null),
                new TransactionalNoneEditor()
            };
    }

    /**
     * These caches are filled lazily without locking; a race would at most look up the same class
     * twice.
     */
    static Class stringClass;
    static Class collectionClass;
    static Class mapClass;

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, so callers inside
     * available need no throws clause.
     */
    static Class classForName(String className) {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
