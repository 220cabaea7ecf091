package kodo.jdbc.ide.meta.impl;

import java.awt.Component;

import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.NoneEditor;
import kodo.jdbc.ide.meta.SchemaSelector;
import kodo.jdbc.ide.meta.TypeEditor;
import kodo.jdbc.ide.meta.TypeEditorFactory;
import kodo.jdbc.ide.meta.map.StateImageIndEditor;
import kodo.jdbc.ide.meta.map.VersionDateEditor;
import kodo.jdbc.ide.meta.map.VersionNumberEditor;
import kodo.jdbc.ide.schema.SchemaProvider;
import kodo.jdbc.meta.MappingInfo;
import kodo.meta.ClassMetaData;

import serp.util.Localizer;

/**
 * Installs valid {@link TypeEditor}s for the version indicator of a class.
 * Only base classes have one; subclasses get the none editor.
 */
class VersionIndFactory
    implements TypeEditorFactory
{
    private static final Localizer _loc = Localizer.forPackage
        (VersionIndFactory.class);

    /**
     * Static, so all factories share one none editor. It is also the last choice in _avail.
     */
    private static final TypeEditor _none = new NoneEditor ();
    private final TypeEditor[] _avail;

    public VersionIndFactory (SchemaProvider provider, Component owner)
    {
        // One selector, shared by the number and date editors.
        ColumnSelector[] cols = new ColumnSelector[] {
            new SchemaSelector (provider, owner, 3,
                _loc.get ("versionind-label"))
        };
        _avail = new TypeEditor[] {
            new VersionNumberEditor (cols),
            new VersionDateEditor (cols),
            new StateImageIndEditor (),
            _none
        };
    }

    public TypeEditor[] available (Object uo, MappingInfo info)
    {
        // uo must be a ClassMetaData; anything else throws ClassCastException.
        Class sup = ((ClassMetaData) uo).getPCSuperclass ();
        // A persistent superclass other than Object marks a subclass, and a subclass gets only the
        // none editor.
        if (sup != null && !Object.class.equals (sup))
            return new TypeEditor[] { _none };
        // The same array is returned to every base class.
        return _avail;
    }
}
