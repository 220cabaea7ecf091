package kodo.jdbc.ide.meta.map;

import java.util.Collection;

/**
 * Adds the type editors that apply to a user object, such as a field's
 * metadata, to a collection.
 */
public interface InstallFactory
{
    /**
     * Add the editors that apply to <code>uo</code> to <code>installed</code>.
     */
    public void install (Object uo, Collection installed);
}
