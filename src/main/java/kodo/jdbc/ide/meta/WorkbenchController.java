package kodo.jdbc.ide.meta;

import kodo.jdbc.ide.meta.editor.EditingPane;
import kodo.jdbc.ide.meta.editor.MappingInfoTracker;
import kodo.jdbc.ide.meta.explorer.MetaDataExplorer;
import kodo.jdbc.ide.meta.explorer.SchemaExplorer;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;

/**
 * <code>WorkbenchController</code> provides access to the 
 * <code>KodoWorkbench</code> and other workbench components such as 
 * <code>EditingPane</code> and <code>MetaDataExplorer</code>.
 */
public interface WorkbenchController 
    extends WorkbenchSupport
{
    /**
     * @return the <code>KodoWorkbench</code> instance.
     */
    public KodoWorkbench getWorkbench();

    /**
     * @return the <code>EditingPane</code> instance.
     */
    public EditingPane getEditingPane();

    /**
     * @return the <code>MetaDataExplorer</code> instance.
     */
    public MetaDataExplorer getExplorer();
    
    /**
     * @return the <code>SchemaExplorer</code> instance.
     */
    public SchemaExplorer getSchemaExplorer();

    /**
     * @return the <code>IdeMappingRepository</code> instance.
     */
    public IdeMappingRepository getRepository();

    /**
     * @return IdeMappingInfo manager.
     */
    public MappingInfoManager getMappingInfoManager();

    /**
     * @return IdeMappingInfo tracking context.
     */
    public MappingInfoTracker getMappingInfoTracker();
}
