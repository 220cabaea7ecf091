// Stand-in of the JBuilder OpenTools API (host IDE, not served): the paths of a project with one source and one output directory.
package com.borland.jbuilder.paths;

import com.borland.primetime.vfs.Url;

public class ProjectPathSet
    extends PathSet
{
    public ProjectPathSet (Url source, Url out)
    {
        super (new Url[] { out }, new Url[] { source });
    }

    public Url getDefaultSourcePath ()
    {
        return getSourcePath ()[0];
    }
}
