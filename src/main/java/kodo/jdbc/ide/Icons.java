package kodo.jdbc.ide;

import com.belridex.ide.util.IconManager;

/**
 * Icons shared by the workbench, the configuration editor and the
 * IDE plug-ins. They are loaded from this package.
 */
public class Icons
{
    /**
     * Icons of the programs themselves: logos, frame icons.
     */
    public static IconManager getIde ()
    {
        // All three groups load from this class's package, so each returns a manager for Icons.
        return IconManager.forClass (Icons.class);
    }

    /**
     * Icons of metadata and mapping files.
     */
    public static IconManager getMetaData ()
    {
        return IconManager.forClass (Icons.class);
    }

    /**
     * Icons of schema components: tables, foreign keys.
     */
    public static IconManager getSchema ()
    {
        return IconManager.forClass (Icons.class);
    }
}
