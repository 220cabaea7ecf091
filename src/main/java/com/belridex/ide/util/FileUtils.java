/*
 * Shows a modal native file dialog and prints the chosen name, or null if cancelled.
 */
package com.belridex.ide.util;

import java.awt.FileDialog;
import java.awt.Frame;

public class FileUtils
{
    public static void main(String[] args)
    {
        FileDialog dialog = new FileDialog(new Frame());
        dialog.show();
        System.out.println("File:" + dialog.getFile());
    }
}
