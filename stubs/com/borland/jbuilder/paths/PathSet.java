// Stand-in of the JBuilder OpenTools API (host IDE, not served): the class and source paths of a project.
package com.borland.jbuilder.paths;

import com.borland.primetime.vfs.Url;

public class PathSet
{
    private final Url[] _classPath;
    private final Url[] _sourcePath;

    public PathSet (Url[] classPath, Url[] sourcePath)
    {
        _classPath = classPath;
        _sourcePath = sourcePath;
    }

    public Url[] getFullClassPath ()
    {
        return _classPath;
    }

    public Url[] getSourcePath ()
    {
        return _sourcePath;
    }
}
