// Stand-in of the JBuilder OpenTools API (host IDE, not served): a Java source file, read for its package and top-level classes.
package com.borland.jbuilder.jot;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JotSourceFile
    implements JotFile
{
    private static final Pattern PACKAGE = Pattern.compile
        ("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE);
    private static final Pattern CLASS = Pattern.compile
        ("^(?:public\\s+|abstract\\s+|final\\s+)*(?:class|interface)\\s+(\\w+)",
        Pattern.MULTILINE);

    private final File _file;
    private String _package = "";
    private JotClass[] _classes = new JotClass[0];

    JotSourceFile (File file)
    {
        _file = file;
    }

    void read ()
        throws IOException
    {
        String src = new String (Files.readAllBytes (_file.toPath ()), "UTF-8");
        Matcher m = PACKAGE.matcher (src);
        _package = m.find () ? m.group (1) : "";
        List classes = new ArrayList ();
        for (m = CLASS.matcher (src); m.find ();)
            classes.add (new JotClass ((_package.length () == 0) ? m.group (1)
                : _package + "." + m.group (1)));
        _classes = (JotClass[]) classes.toArray (new JotClass[classes.size ()]);
    }

    public String getPackage ()
    {
        return _package;
    }

    public JotClass[] getClasses ()
    {
        return _classes;
    }
}
