package com.belridex.manage.jmx.gui;

import com.belridex.manage.BucketStatistic;
import com.belridex.manage.jmx.MultiMBean;
import com.belridex.manage.jmx.StatisticMBeanFactory;
import com.belridex.manage.jmx.StatisticSubMBean;
import com.belridex.manage.jmx.SubMBean;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.data.time.Millisecond;
import org.junit.Test;

import static org.junit.Assert.*;
import static org.junit.Assume.*;

/**
 * The window lists the MBeans of a local server and charts the
 * statistics of the chosen one.
 */
public class JMXGuiTest {

    @Test
    public void opensChartsAndCloses ()
        throws Exception {
        assumeFalse (GraphicsEnvironment.isHeadless ());
        BucketStatistic hits = new BucketStatistic ("hits", "Hits", "Count",
            1, BucketStatistic.TYPE_DELTA, 0);
        MBeanServer server = MBeanServerFactory.newMBeanServer ();
        final ObjectName name = new ObjectName ("test:type=Cache");
        server.registerMBean (new MultiMBean ("Cache", new SubMBean[]{
            new StatisticSubMBean (StatisticMBeanFactory.createStatisticMBean
                (hits, null), "hits") }), name);

        final JMXGui gui = new JMXGui ();
        gui.setMBeanServer (server);
        gui.run ();
        final List charts = new ArrayList ();
        SwingUtilities.invokeAndWait (new Runnable () {
            public void run () {
                JList names = (JList) find (gui.getFrame (), JList.class,
                    new ArrayList ()).get (0);
                names.setSelectedValue (name, false);
                find (gui.getFrame (), ChartPanel.class, charts);
            }
        });
        assertEquals (1, charts.size ());
        assertTrue (gui.getFrame ().isVisible ());

        hits.setValue (1);
        hits.setValue (4);
        Thread.sleep (200);
        SwingUtilities.invokeAndWait (new Runnable () {
            public void run () {
                JFreeChart chart = ((ChartPanel) charts.get (0)).getChart ();
                assertEquals (1, chart.getXYPlot ().getDataset ().getItemCount (0));
                // the chart draws through the wrapping renderer
                assertTrue (chart.getXYPlot ().getRenderer ()
                    instanceof BelriDexXYItemRenderer);
                chart.createBufferedImage (500, 300);
                gui.getFrame ().dispose ();
            }
        });
        assertFalse (gui.getFrame ().isDisplayable ());
    }

    /**
     * A sample older than the last one is skipped without moving the last
     * update back, so a repeated timestamp is skipped too.
     */
    @Test
    public void skipsOlderAndRepeatedSamples () {
        BelriDexTimeSeries series = new BelriDexTimeSeries ("hits",
            Millisecond.class);
        series.belriDexAdd (1000, new Integer (1));
        series.belriDexAdd (2000, new Integer (2));
        series.belriDexAdd (1500, new Integer (3));
        series.belriDexAdd (2000, new Integer (4));
        assertEquals (2, series.getItemCount ());
        assertEquals (new Integer (2), series.getValue (1));
    }

    private static List find (Container c, Class type, List found) {
        Component[] comps = c instanceof JFrame
            ? ((JFrame) c).getContentPane ().getComponents ()
            : c.getComponents ();
        for (int i = 0; i < comps.length; i++) {
            if (type.isInstance (comps[i]))
                found.add (comps[i]);
            if (comps[i] instanceof Container)
                find ((Container) comps[i], type, found);
        }
        return found;
    }
}
