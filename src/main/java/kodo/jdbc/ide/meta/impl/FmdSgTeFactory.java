/*
 * Gathers, for one field's metadata, every mapping editor that its install factories choose to
 * add. The constructor makes one shared table selector and one shared column selector, then builds
 * a fixed, ordered list of install factories. Each one gets the repository's delegate and those
 * selectors, and the embedded one also gets the mapping editor factory. available rejects anything
 * but FieldMetaData, then passes one shared list to each installer in turn. The order in which
 * installers add editors is the order of the returned array.
 */
package kodo.jdbc.ide.meta.impl;

import com.belridex.ide.IdeException;

import java.awt.Frame;
import java.util.Collection;
import java.util.LinkedList;

import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.SchemaSelector;
import kodo.jdbc.ide.meta.TableSelector;
import kodo.jdbc.ide.meta.TypeEditor;
import kodo.jdbc.ide.meta.TypeEditorFactory;
import kodo.jdbc.ide.meta.editor.MappingEditorFactory;
import kodo.jdbc.ide.meta.map.BlobEditor;
import kodo.jdbc.ide.meta.map.ClobEditor;
import kodo.jdbc.ide.meta.map.CollectionEditor;
import kodo.jdbc.ide.meta.map.EmbeddedEditor;
import kodo.jdbc.ide.meta.map.InstallFactory;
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
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.jdbc.meta.MappingInfo;
import kodo.meta.FieldMetaData;

import serp.util.Localizer;

/**
 * Installs valid {@link kodo.jdbc.ide.meta.TypeEditor}s to use with the
 * {@link kodo.meta.FieldMetaData} for a {@link kodo.jdbc.meta.ClassMapping}
 * strategy.
 *
 */
public class FmdSgTeFactory implements TypeEditorFactory {

    private final static Localizer _loc = Localizer.forPackage
        (FmdSgTeFactory.class);
    

    private final Frame _owner;
    private final IdeMappingRepository _repos;
    private final MappingEditorFactory _factory;
    /**
     * Set once by initializeInstallers; its order decides the order of editors offered.
     */
    private InstallFactory[] _installers;
    private TypeEditor _oneOne;
    private TypeEditor _oneOneInverse;
    private ColumnSelector[] _cols;
    private TableSelector[] _tables;

    public FmdSgTeFactory(MappingEditorFactory factory,
        IdeMappingRepository repos) {
        // The owner frame comes from the repository's workbench manager, so a null repository
        // throws NullPointerException here.
        this(factory, repos, repos.getWorkbench().getManager().getFrame());
    }
    
    public FmdSgTeFactory(MappingEditorFactory factory,
        IdeMappingRepository repos, Frame owner) {
        _factory = factory;
        _repos = repos;
        _owner = owner;
        // Column and table selectors use the same label key; all installers share these single
        // instances.
        _cols = new ColumnSelector[] {
            new SchemaSelector(_repos, _owner, 
                3, 
                _loc.get("columnselector-label"))
        };

        _tables = new TableSelector[] {
            new SchemaSelector(_repos, _owner, 2, 
                _loc.get("columnselector-label"))
        };

        // Must run last: the installers capture _repos, _tables, _cols and _factory, which would
        // still be null if this ran earlier.
        initializeInstallers();
    }

    private void initializeInstallers() {
        Collection all = new LinkedList();
        all.add(ValueEditor.getInstallFactory(_repos.getDelegate(), 
            _tables, _cols));
        all.add(OneOneEditor.getInstallFactory
            (_repos.getDelegate(), _tables, _cols));
        // The embedded installer alone also gets the mapping editor factory.
        all.add(EmbeddedEditor.getInstallFactory(_repos.getDelegate(), 
            _tables, _cols, _factory));
        all.add(OneManyEditor.getInstallFactory
            (_repos.getDelegate(), _tables, _cols));
        all.add(ManyManyEditor.getInstallFactory
            (_repos.getDelegate(), _tables, _cols));
        all.add(MapEditor.getInstallFactory
            (_repos.getDelegate(), _tables, _cols));
        all.add(ManyManyMapEditor.getInstallFactory
            (_repos.getDelegate(), _tables, _cols));
        all.add(NManyMapEditor.getInstallFactory
            (_repos.getDelegate(), _tables, _cols));
        all.add(ManyNMapEditor.getInstallFactory
            (_repos.getDelegate(), _tables, _cols));
        all.add(PCObjectOneOneEditor.getInstallFactory
            (_repos.getDelegate(), _tables, _cols));
        all.add(PCObjectCollectionEditor.getInstallFactory
            (_repos.getDelegate(), _tables, _cols));
        all.add(PCObjectMapEditor.getInstallFactory
            (_repos.getDelegate(), _tables, _cols));
        all.add(ManyPCObjectMapEditor.getInstallFactory
            (_repos.getDelegate(), _tables, _cols));
        all.add(PCObjectManyMapEditor.getInstallFactory
            (_repos.getDelegate(), _tables, _cols));
        all.add(NPCObjectMapEditor.getInstallFactory
            (_repos.getDelegate(), _tables, _cols));
        all.add(PCObjectNMapEditor.getInstallFactory
            (_repos.getDelegate(), _tables, _cols));
        all.add(CollectionEditor.getInstallFactory
            (_repos.getDelegate(), _tables, _cols));
        all.add(BlobEditor.getInstallFactory
            (_repos.getDelegate(), _tables, _cols));
        all.add(ClobEditor.getInstallFactory
            (_repos.getDelegate(), _tables, _cols));
        // Added last, so any editors it adds come after all the others.
        all.add(TransactionalNoneEditor.getInstallFactory
            (_repos.getDelegate(), _tables, _cols));

        // Typed toArray so the result can be cast to InstallFactory[].
        _installers = (InstallFactory[])
            all.toArray(new InstallFactory[all.size()]);
    }

    /**
     * A non-FieldMetaData argument raises IdeException naming its class, or "null" when it is
     * null. Otherwise a fresh array is built on each call, and it is empty if no installer adds
     * anything.
     */
    public TypeEditor[] available(Object uo, MappingInfo info) {
        if(!(uo instanceof FieldMetaData))
            throw new IdeException(_loc.get("not-fmd",
                (uo == null) ? "null" : uo.getClass().getName()));

        Collection installed = new LinkedList();
        // Every installer sees the same list in declared order, so it can add after the editors
        // already placed by the ones before it.
        for(int i = 0; i < _installers.length; i++)
            _installers[i].install(uo, installed);
        return (TypeEditor[])
            installed.toArray(new TypeEditor[installed.size()]);
    }
}
