/*
 * Picks which class-mapping editors to offer for a persistent class by checking whether any
 * persistent superclass already has a non-virtual mapping. The constructor builds two fixed editor
 * arrays, one for base classes and one for subclasses, and the editors that take selectors share
 * one table selector and one column selector. available walks up the superclass chain through the
 * repository's stored mapping info and returns one of the two prebuilt arrays, the same instances
 * on every call.
 */
package kodo.jdbc.ide.meta.impl;

import java.awt.Component;
import java.util.Collection;
import java.util.LinkedList;

import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.SchemaSelector;
import kodo.jdbc.ide.meta.TableSelector;
import kodo.jdbc.ide.meta.TypeEditor;
import kodo.jdbc.ide.meta.TypeEditorFactory;
import kodo.jdbc.ide.meta.map.BaseClassEditor;
import kodo.jdbc.ide.meta.map.FlatClassEditor;
import kodo.jdbc.ide.meta.map.HorizontalClassEditor;
import kodo.jdbc.ide.meta.map.VerticalClassEditor;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.ClassMappingInfo;
import kodo.jdbc.meta.MappingInfo;
import kodo.jdbc.meta.Mappings;
import kodo.meta.ClassMetaData;

import serp.util.Localizer;

/**
 * Installs valid {@link kodo.jdbc.ide.meta.TypeEditor}s to use with the
 * {@link kodo.meta.ClassMetaData} for a {@link kodo.jdbc.meta.ClassMapping}
 * strategy.
 *
 */
class ClassFactory implements TypeEditorFactory {

    private final static Localizer _loc = Localizer.forPackage
        (ClassFactory.class);
    
    /**
     * Editors offered when a persistent ancestor has a non-virtual mapping.
     */
    private final TypeEditor[] _subs;
    /**
     * Editors offered when no ancestor with stored mapping info is non-virtual.
     */
    private final TypeEditor[] _base;
    private final ColumnSelector[] _cols;
    private final TableSelector[] _tables;
    private final IdeMappingRepository _repos;
    
    public ClassFactory(IdeMappingRepository repos, Component owner) {
        _repos = repos;
        // Only the vertical and base editors receive these selectors; the others are built without
        // them.
        _cols = new ColumnSelector[] {
            new SchemaSelector(repos, owner, 3, 
                _loc.get("class-label"))
        };
        _tables = new TableSelector[] { 
            new SchemaSelector(repos, owner, 2, 
                _loc.get("class-label"))
        };

        Collection avail = new LinkedList();
        avail.add(new VerticalClassEditor(_tables, _cols));
        avail.add(new FlatClassEditor());
        avail.add(new HorizontalClassEditor());
        _subs = (TypeEditor[]) avail.toArray(new TypeEditor[avail.size()]);
        
        
        avail = new LinkedList();
        avail.add(new BaseClassEditor(_tables, _cols));
        avail.add(new HorizontalClassEditor());
        _base = (TypeEditor[]) avail.toArray(new TypeEditor[avail.size()]);
    }
    
    /**
     * The object must be a ClassMetaData, or the cast throws ClassCastException. For C extends B
     * extends A, where B maps virtually and A does not, the walk passes B and stops at A, giving
     * the subclass editors. If B has no stored info, the walk stops at B and C counts as a base
     * class, even if A is mapped.
     */
    public TypeEditor[] available(Object uo, MappingInfo info) {
        boolean isBase = true;
        ClassMetaData meta = (ClassMetaData)uo;
        ClassMetaData sup = meta;
        while((sup = sup.getPCSuperclassMetaData()) != null) {
            ClassMappingInfo cmi =  _repos.retrieveMappingInfo(sup);
            if(cmi != null) {
                String mappingType = cmi.getMappingType();
                // A mapping instance is built from the stored type only to ask whether that type
                // is virtual.
                ClassMapping cm = Mappings.newClassMappingInstance(mappingType,
                    sup);
                if (!cm.isVirtualMapping()) {
                    isBase = false;
                    break;
                }
            } else 
                break;
        }
        
        if(isBase)
            return _base;
        else
            return _subs;
    }
}
