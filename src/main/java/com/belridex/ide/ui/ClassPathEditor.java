package com.belridex.ide.ui;

import java.io.File;

import serp.util.Localizer;

/**
 * An {@link AddRemoveTable} of class path entries; adding a row asks for
 * a jar file or a directory.
 */
public class ClassPathEditor
    extends AddRemoveTable
{
    private static final Localizer _loc = Localizer.forPackage
        (ClassPathEditor.class);

    public ClassPathEditor (String[] paths)
    {
        super (paths);
    }

    /**
     * Asks for a jar file or a directory instead of adding an empty row; cancelling adds nothing.
     */
    public void addNewRow ()
    {
        File file = FilePicker.loadFile (_loc.get ("classpath-title"),
            _loc.get ("classpath-desc"), ".jar", true);
        if (file != null)
            addRow (file.getAbsolutePath ());
    }
}
