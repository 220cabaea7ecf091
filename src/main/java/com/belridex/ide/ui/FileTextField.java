package com.belridex.ide.ui;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;

import serp.util.Localizer;

/**
 * A text field for a file path, with a button that opens a file
 * chooser.
 */
public class FileTextField
    extends ChooserTextField
{
    private static final Localizer _loc = Localizer.forPackage
        (FileTextField.class);

    private final Action _select = new AbstractAction ()
    {
        public void actionPerformed (ActionEvent ae)
        {
            // Start next to the typed path; a relative path resolves against the working
            // directory. This sets the shared FilePicker.lastDirectory, which later dialogs
            // elsewhere also use.
            if (getText ().length () > 0)
                FilePicker.lastDirectory = new File (getText ())
                    .getAbsoluteFile ().getParentFile ();
            File file = FilePicker.loadFile (_loc.get ("filetextfield-title"),
                null, null, true);
            if (file != null)
                setText (file.getAbsolutePath ());
        }
    };

    public FileTextField ()
    {
        this (null);
    }

    public FileTextField (File initialValue)
    {
        // No initial file gives null text.
        super ((initialValue == null) ? null : initialValue.getPath (), 0);
    }

    public Action getSelectAction ()
    {
        return _select;
    }
}
