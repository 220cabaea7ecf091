/*
 * Offers class-indicator editors only to classes whose persistent superclass is null or Object,
 * and gives any other class just the none editor. Both indicator editors share one column selector
 * built in the constructor, so the full array is made once and reused.
 */
package kodo.jdbc.ide.meta.impl;

import java.awt.Component;
import java.util.Collection;
import java.util.LinkedList;

import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.NoneEditor;
import kodo.jdbc.ide.meta.SchemaSelector;
import kodo.jdbc.ide.meta.TypeEditor;
import kodo.jdbc.ide.meta.TypeEditorFactory;
import kodo.jdbc.ide.meta.map.InClassNameIndEditor;
import kodo.jdbc.ide.meta.map.MetaDataValueIndEditor;
import kodo.jdbc.ide.schema.SchemaProvider;
import kodo.jdbc.meta.MappingInfo;
import kodo.meta.ClassMetaData;

import serp.util.Localizer;

/**
 * Installs valid {@link kodo.jdbc.ide.meta.TypeEditor}s for discriminating
 * further subclasses of a given class.
 *
 */
class ClassIndFactory implements TypeEditorFactory {

    private final static Localizer _loc = Localizer.forPackage
        (ClassIndFactory.class);
    
    /**
     * Static, so every instance shares it; it is the last entry of the full list and the only
     * entry for subclasses.
     */
    private static final TypeEditor _none = new NoneEditor();
    private ColumnSelector _col;
    private TypeEditor[] _avail;
    
    public ClassIndFactory(SchemaProvider provider, Component owner) {
        _col =  new SchemaSelector(provider, owner, 3,
            _loc.get("classind-label"));
        ColumnSelector[] cols = new ColumnSelector[] { _col };
        Collection avail = new LinkedList();
        avail.add(new InClassNameIndEditor(cols));
        avail.add(new MetaDataValueIndEditor(cols));
        avail.add(_none);
        _avail = (TypeEditor[]) avail.toArray(new TypeEditor[avail.size()]);
    }

    /**
     * For a class with a persistent superclass other than Object, a new one-element array holding
     * only the none editor is returned. For a class whose persistent superclass is null or Object,
     * the same prebuilt three-editor array is returned on each call.
     */
    public TypeEditor[] available(Object uo, MappingInfo info) {
        ClassMetaData meta = (ClassMetaData)uo;
        Class superClass = meta.getPCSuperclass();
        if(superClass != null &&
            !Object.class.equals(superClass)) {
            return new TypeEditor[] { _none };
        }
        return _avail;
    }
}
