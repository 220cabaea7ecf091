/*
 * Builds the three class-level editor factories together, handing each the same repository and
 * owner frame. Each getter returns the one instance made in the constructor.
 */
package kodo.jdbc.ide.meta.impl;

import java.awt.Frame;

import kodo.jdbc.ide.meta.TypeEditorFactory;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;

/**
 * Convenience class which bundles the following type-editor factories:
 * {@link ClassFactory ClassFactory}
 * {@link ClassIndFactory ClassIndFactory}
 * {@link VersionIndFactory VersionIndFactory}
 *
 */
public class ClassSgTeFactories {

    private ClassFactory _class;
    private ClassIndFactory _classInd;
    private VersionIndFactory _version;
    
    /**
     * The owner frame comes from the repository's workbench manager, so a null repository throws
     * NullPointerException here.
     */
    public ClassSgTeFactories(IdeMappingRepository repos) {
        this(repos, repos.getWorkbench().getManager().getFrame());
    }
    
    public ClassSgTeFactories(IdeMappingRepository repos, Frame owner) {
        _class = new ClassFactory(repos, owner);
        // The repository also serves as the schema provider this factory needs.
        _classInd = new ClassIndFactory(repos, owner);
        _version = new VersionIndFactory(repos, owner);
    }

    public TypeEditorFactory getVersionFactory(){
        return _version;
    }
    
    public TypeEditorFactory getClassIndFactory(){
        return _classInd;
    }

    public TypeEditorFactory getClassFactory(){
        return _class;
    }
}
