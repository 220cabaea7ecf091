package kodo.profile.gui;

import com.belridex.profile.MethodEnterEvent;
import com.belridex.profile.MethodExitEvent;
import com.belridex.profile.MethodInfoImpl;
import com.belridex.profile.ProfilingAgentImpl;

import java.awt.GraphicsEnvironment;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.junit.Assume.*;

/**
 * The window shows the agent's events, by category, and closes.
 */
public class ProfilingInterfaceTest {

    @Test
    public void showsEventsAndCloses ()
        throws Exception {
        // The test opens a window, so it is skipped where there is no display.
        assumeFalse (GraphicsEnvironment.isHeadless ());
        ProfilingAgentImpl agent = new ProfilingAgentImpl ();
        MethodInfoImpl sql = new MethodInfoImpl ("SQL", "SELECT 1");
        // These calls produce three events: enter and exit for SQL, then enter for Query.execute.
        // That gives three rows in the first tab and two in the SQL tab.
        agent.handleEvent (new MethodEnterEvent (null, sql));
        agent.handleEvent (new MethodExitEvent (null, sql));
        agent.handleEvent (new MethodEnterEvent (null,
            new MethodInfoImpl ("Query.execute", "")));

        // The one initial category adds a second tab beside the one showing all events.
        final ProfilingInterface gui = new ProfilingInterface () {
            public String[] getInitialCategoryNames () {
                return new String[]{ "SQL" };
            }
        };
        gui.setProfilingAgent (agent);
        gui.init ();
        gui.run ();
        // Swing components are read on the event thread.
        SwingUtilities.invokeAndWait (new Runnable () {
            public void run () {
                JTabbedPane tabs = (JTabbedPane) gui.getFrame ()
                    .getContentPane ().getComponent (0);
                assertEquals (2, tabs.getTabCount ());
                assertEquals (3, table (tabs, 0).getRowCount ());
                JTable sqlTable = table (tabs, 1);
                assertEquals (2, sqlTable.getRowCount ());
                // The third column is filled only on the exit row.
                assertNotNull (sqlTable.getValueAt (1, 2));
                assertNull (sqlTable.getValueAt (0, 2));
            }
        });
        gui.close ();
        // The empty task waits until work queued by close has run, so the frame's state can be
        // checked afterwards.
        SwingUtilities.invokeAndWait (new Runnable () {
            public void run () {
            }
        });
        assertFalse (gui.getFrame ().isDisplayable ());
    }

    private static JTable table (JTabbedPane tabs, int i) {
        return (JTable) ((JScrollPane) tabs.getComponentAt (i))
            .getViewport ().getView ();
    }
}
