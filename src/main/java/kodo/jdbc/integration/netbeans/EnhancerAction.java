package kodo.jdbc.integration.netbeans;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import kodo.enhance.JDOEnhancer;

import org.openide.execution.NbClassLoader;
import org.openide.nodes.Node;
import org.openide.windows.InputOutput;

import serp.util.Localizer;

/**
 * Enhances the classes described by the selected JDO metadata files.
 */
public class EnhancerAction
    extends AbstractAction {

    private static Localizer _loc = Localizer.forPackage
        (EnhancerAction.class);

    public EnhancerAction () {
        super (_loc.get ("enhancer-action-name"),
            _loc.get ("enhancer-action-icon"));
    }

    protected String getStartString () {
        return _loc.get ("enhancer-action-start");
    }

    protected void handleNodes (Node[] nodes, InputOutput io)
        throws Exception {
        // The sorted set drops classes named in more than one file and gives a stable order.
        Set names = new TreeSet ();
        // The cast holds because enableNode admits only nodes that have this cookie.
        for (int i = 0; i < nodes.length; i++)
            names.addAll (Arrays.asList (JDOCompilerSupport.extractClassNames
                ((JDODataObject) nodes[i].getCookie (JDODataObject.class))));

        // Classes load through an IDE loader tied to this output tab; the other arguments are
        // passed through unchanged.
        JDOEnhancer.run (KodoSettings.getJDBCConfiguration (),
            (String[]) names.toArray (new String[names.size ()]), null, null,
            new NbClassLoader (io), new NetBeansBytecodeWriter (), true,
            false);
    }
}
