// Small working stand-in for the serp.util.Files utility (not served in any
// available serp version): backups and package directories.
package serp.util;

import java.io.File;

/**
 * File utilities.
 */
public class Files
{
    /**
     * Move the given file to its backup <code>name~</code>, replacing any
     * older backup. Returns the backup, or null if it could not be made.
     */
    public static File backup (File file)
    {
        if (file == null || !file.exists ())
            return null;
        File bk = new File (file.getPath () + "~");
        if (bk.exists () && !bk.delete ())
            return null;
        return file.renameTo (bk) ? bk : null;
    }

    /**
     * Restore the given file from its backup. Returns the file, or null if
     * there was no backup.
     */
    public static File revert (File file)
    {
        if (file == null)
            return null;
        File bk = new File (file.getPath () + "~");
        if (!bk.exists ())
            return null;
        if (file.exists () && !file.delete ())
            return null;
        return bk.renameTo (file) ? file : null;
    }

    /**
     * Return the directory for the given package under the given base,
     * creating it if <code>mkdirs</code> is set.
     */
    public static File getPackageFile (File base, String pkg, boolean mkdirs)
    {
        File file = base;
        if (pkg != null && pkg.length () > 0)
            file = new File (base, pkg.replace ('.', File.separatorChar));
        if (mkdirs && file != null)
            file.mkdirs ();
        return file;
    }
}
