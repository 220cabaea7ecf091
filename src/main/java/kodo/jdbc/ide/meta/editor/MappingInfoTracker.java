package kodo.jdbc.ide.meta.editor;

import kodo.jdbc.ide.meta.WorkbenchController;

/**
 * The context in which the workbench tracks the mapping infos being
 * edited.
 */
public class MappingInfoTracker
{
    /**
     * Fixed for the tracker's lifetime.
     */
    private final WorkbenchController _controller;

    public MappingInfoTracker (WorkbenchController controller)
    {
        _controller = controller;
    }

    public WorkbenchController getController ()
    {
        return _controller;
    }
}
