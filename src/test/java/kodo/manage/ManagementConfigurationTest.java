package kodo.manage;

import com.belridex.manage.jmx.gui.JMXGui;
import com.belridex.profile.MethodEnterEvent;
import com.belridex.profile.MethodInfoImpl;
import com.belridex.profile.ProfilingInterfaceTimedExport;

import java.io.File;

import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.manage.ManagementConfigurationJDBCProfilingGUI;
import kodo.profile.KodoExecutionContextNameProvider;
import kodo.profile.KodoProfilingAgent;
import kodo.profile.KodoProfilingAgentImpl;
import kodo.profile.KodoProfilingAgentMBean;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The management configurations hand out the MBean server, the profiling
 * agent and the interfaces their names promise.
 */
public class ManagementConfigurationTest {

    @Test
    public void localExportProfilesToFile ()
        throws Exception {
        // createTempFile reserves a unique name; deleting the file and making a directory under
        // that name gives a fresh directory.
        File dir = File.createTempFile ("prof", "");
        dir.delete ();
        dir.mkdir ();
        ManagementConfigurationManagementLocalExport mc =
            new ManagementConfigurationManagementLocalExport ();
        mc.setBasename (new File (dir, "run").getPath ());
        // One hour is 3,600,000 ms, so no timed export fires during the test; the file checked at
        // the end has to come from closeProfiling.
        mc.setIntervalMillis (60 * 60 * 1000);
        mc.setConfiguration (null);
        // Configuration is started and ended before any getter is used.
        mc.startConfiguration ();
        mc.endConfiguration ();

        assertNotNull (mc.getMBeanServer ());
        // Every call returns the same MBean server instance.
        assertSame (mc.getMBeanServer (), mc.getMBeanServer ());
        assertEquals (2, mc.getPlugins ().size ());
        assertTrue (mc.getPlugins ().toArray ()[1] instanceof JMXGui);
        assertTrue (mc.getExecutionContextNameProvider ()
            instanceof KodoExecutionContextNameProvider);
        assertTrue (mc.getProfConfig ().getProfilingInterface ()
            instanceof ProfilingInterfaceTimedExport);

        KodoProfilingAgent agent = mc.getProfilingAgent ();
        assertTrue (agent instanceof KodoProfilingAgentImpl);
        mc.initProfiling (agent);
        agent.handleEvent (new MethodEnterEvent (null,
            new MethodInfoImpl ("m", "")));
        mc.closeProfiling ();
        // The basename "run" gets the suffix ".prof".
        assertTrue (new File (dir, "run.prof").isFile ());
        new File (dir, "run.prof").delete ();
        dir.delete ();
    }

    @Test
    public void noneAndProfilingOnly () {
        // The None configuration hands out no server, no agent and an empty plugin array.
        ManagementConfiguration none = new ManagementConfigurationNone ();
        assertNull (none.getMBeanServer ());
        assertNull (none.getProfilingAgent ());
        assertEquals (0, none.getMBeanPlugins ().length);

        ManagementConfigurationManagementProfiling prof =
            new ManagementConfigurationManagementProfiling ();
        assertTrue (prof.getProfilingAgent ()
            instanceof KodoProfilingAgentMBean);
        // Plain management comes without a profiling agent.
        assertNull (new ManagementConfigurationManagement ()
            .getProfilingAgent ());
    }

    @Test
    public void relationalProfilingGUI () {
        // The relational configuration maps the alias profiling-gui to its own JDBC profiling GUI
        // class.
        assertEquals (ManagementConfigurationJDBCProfilingGUI.class.getName (),
            new JDBCConfigurationImpl ().getValue
            ("kodo.ManagementConfiguration").unalias ("profiling-gui"));
    }
}
