package kodo.jdbc.ide.meta.actions;

import com.belridex.ide.IdeException;

import javax.swing.Icon;

import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.editor.ViewCodeFactory;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.meta.ClassMetaData;

import serp.util.Localizer;

/**
 * <code>AbstractViewAction</code> provides a base class for applying 
 * the same <code>ViewCodeFactory</code> type to a set of metas.
 */
public abstract class AbstractViewAction
    extends ClassMetaDataAction
{
    private static final Localizer _loc 
        = Localizer.forPackage(AbstractViewAction.class);
    
    public static final String CATEGORY 
        = _loc.get("view-category");
    
    private boolean _allowsMulti = true;

    public AbstractViewAction(final String name, 
                              final Icon icon, 
                              final WorkbenchController controller)
    {
        super(name, icon, controller);
        setCategory(CATEGORY);
    }

    /**
     * Enabled for any non-empty selection, whether or not the metadata has mappings.
     */
    public boolean isEnabled(final ClassMetaData[] metas, 
        final IdeMappingRepository repos)
    {
        return metas != null && metas.length > 0;
    }

    /**
     * Create a <code>ViewCode</code> editor for (each) metadata and add it 
     * to the editor pane.
     */
    public final void doAction(final ClassMetaData[] metas, 
                               final IdeMappingRepository repos)
        throws IdeException
    {
        // A null array is a no-op; an empty array in the multi branch still opens one editor for
        // zero metas.
        if (metas == null) {
            return;
        }

        // With multi off, each selected meta gets its own editor id and editor; with multi on, all
        // share one id.
        if (!getAllowsMulti()) {
            for (int i = 0; i < metas.length; i++) {
                getEditingPane().addEditorById("VIEWCODE$",
                    ViewCodeFactory.getEditorId(getViewType(), metas[i]));
            }
        } else {
            getEditingPane().addEditorById("VIEWCODE$",
                ViewCodeFactory.getEditorId(getViewType(), metas));
        }
    }

    /**
     * Set whether this action supports multiple selections simultaneously.
     * A value of <code>false</code> will result in a separate editor session
     * for each selected ClassMetaData, while <code>true</code> will cause
     * all selected ClassMetaData to be added to the same editor.
     */
    public void setAllowsMulti(final boolean allowsMulti)
    {
        _allowsMulti = allowsMulti;
    }

    /**
     * @see #setAllowsMulti
     */
    public boolean getAllowsMulti()
    {
        return _allowsMulti;
    }

    /**
     * A factory parameter to indicate the type of <code>ViewCode</code>
     * to create.
     */
    public abstract String getViewType();
}
