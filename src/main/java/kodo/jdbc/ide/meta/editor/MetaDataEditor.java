package kodo.jdbc.ide.meta.editor;

import com.belridex.ide.ui.FormPanel;
import com.belridex.ide.ui.swing.XScrollPane;
import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyAdapter;
import com.belridex.ide.util.DirtyListener;
import com.belridex.ide.util.IconManager;
import com.belridex.ide.util.SLabel;
import com.belridex.ide.util.Validator;

import java.io.File;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

import kodo.jdbc.ide.meta.ClassMetaDataPanel;
import kodo.jdbc.ide.meta.KodoWorkbench;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;

import serp.util.Localizer;
import serp.util.Strings;

/** An {@link Editor} for a {@link ClassMetaData} instance. <br />
 *
 * Uses the {@link ClassMetaDataPanel} directly for rendering/gathering data.
 *
 */

public class MetaDataEditor 
    implements Editor, Validator, Dirty
{
    private static final Localizer _loc = Localizer
        .forPackage (MetaDataEditor.class);

    private static final IconManager _icon = IconManager
        .forClass (KodoWorkbench.class);

    private DirtyAdapter _dirty;
    private ClassMetaData _meta;
    private MetaDataEditorFactory _factory;
    private ClassMetaDataPanel _panel;
    private JComponent _component;

    public MetaDataEditor (ClassMetaData meta, MetaDataEditorFactory factory)
    {
        _meta = meta;
        _factory = factory;
        // The adapter is created before the panel so that manage() below can hook the panel's
        // changes into this editor's dirty state.
        _dirty = new DirtyAdapter (this);
        // The panel resolves types through the described class's own loader, so a class loaded by
        // the bootstrap loader would give a null loader here.
        _panel = new ClassMetaDataPanel (_meta,
            _meta.getDescribedType ().getClassLoader ());
        boolean scroll = true;
        if (scroll)
        {
            _component = new XScrollPane (_panel.getComponent (),
                XScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                XScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        }
        else // no scroll - panel contained within itself
        {
            _component = _panel.getComponent (); 
        }
        // Registered last, after the component is built, so building the view does not count as an
        // edit.
        _dirty.manage (_panel);
    }

    public ClassMetaDataPanel getClassMetaDataPanel ()
    {
        return _panel;
    }

    /**
     * This editor offers no context pane; the Context class below is never returned.
     */
    public ContextPane getContextPane () 
    { 
        return null;
    } 

    private class Context
        implements ContextPane
        {
            public JComponent activate (EditingPane pane,
                Editor editor)
            {
                // A null source file is shown as the localized "none" text, never as an empty
                // path.
                File file = _meta.getSourceFile ();

                FormPanel form = new FormPanel
                    (_meta.getDescribedType ().getName ());
    
                form.addLabel (SLabel.get (_loc, 
                    "meta-editor-context"),
                    file == null ? _loc.get ("meta-editor-context-file-none")
                    : file.getAbsolutePath ());

                JScrollPane scroll = new XScrollPane (form, 
                    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 
                    JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

                return scroll;
            }

            public void passivate () { }
        }


    /**
     * The dirty state has changed.
     */
    public void setDirty (boolean dirty)
    {
        _dirty.setDirty (dirty);
    }

    /**
     * Return whether the editor is dirty or not.
     */
    public boolean isDirty ()
    {
        return _dirty.isDirty ();
    }
	
    /**
     * Add a {@link DirtyListener}.
     */
    public void addDirtyListener (DirtyListener listener)
    {
        _dirty.addDirtyListener (listener);
    }

    /**
     * Remove a {@link DirtyListener}.
     */
    public void removeDirtyListener (DirtyListener listener)
    {
        _dirty.removeDirtyListener (listener);
    }

    /////// Editor interface methods ////////

    /**
     * Return the {@link Component} to display when this editor is active.
     */
    public JComponent getComponent ()
    {
        return _component;
    }

    /**
     * Return the {@link EditorFactory} that produced this editor.
     */
    public EditorFactory getFactory ()
    {
        return _factory;
    }

    /**
     * Return a unique identifier for this {@link Editor} instance.
     * Must not return <code>null</code>.
     */
    public String getId ()
    {
        // Must match the prefix MetaDataEditorFactory.getEditor strips, so an id from here can be
        // turned back into the same class.
        return MetaDataEditorFactory.ID_PREFIX + _meta.getDescribedType ().getName ();
    }


    /**
     * Return an {@link Icon} for this {@link Editor} to display.
     */
    public Icon getIcon ()
    {
        return _icon.getIcon ("metadata.gif");
    }

    /**
     * Return a label for this {@link Editor} to display.
     */
    public String getLabel ()
    {
        // Shows only the short class name, so two classes with the same simple name in different
        // packages get the same label.
        return Strings.getClassName (_meta.getDescribedType ().getName ());
    }


    /**
     * Notification when the containing {@link EditingPane} activates
     * this {@link Editor}.
     */
    public void notifyActivate ()
    {
        // switch view to us
        _factory.getRepository ().getWorkbench ().getExplorer ()
            .selectMetaData (_meta);
    }

    /**
     * Notification when the containing {@link EditingPane} closes
     * this {@link Editor}.
     */
    public void notifyClose () {};

   // interface Validator
    /**
     * Perform validation and report any validation problems to the
     * Workbench.
     */
    public void doValidation()
    {
        _panel.doValidation ();
    }

    public void save ()
    {
        // Panel values are copied into the metadata first, so the field invalidation and the save
        // below see the edited state.
        _panel.setValues ();

        FieldMetaData[] fields;

        // Resolved metadata exposes all fields, including inherited ones; unresolved metadata only
        // has its declared fields to reset.
        if (_meta.isResolved ())
            fields = _meta.getFields ();
        else
            fields = _meta.getDeclaredFields ();

        // Each field is forced to re-resolve so derived state built from the old values is not
        // reused after the edit.
        for (int i = 0; i < fields.length; i++)
            fields[i].invalidateResolve ();

        _factory.getRepository ().save (_meta);

        // The dirty flag is cleared only after the repository save returns; if save throws, the
        // editor stays dirty.
        setDirty (false);
    }
}
