package com.belridex.manage.jmx.gui;

import com.belridex.conf.Configuration;
import com.belridex.log.Log;
import com.belridex.manage.jmx.NotificationDispatchListener;

import java.awt.Dimension;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.TimeSeriesCollection;

import serp.util.Localizer;

/**
 * Producer of {@link ChartPanel} components appropriate for an
 * MBean.
 */
public class StatisticPanelFactory
{
    private static Localizer s_loc = 
	Localizer.forPackage(StatisticPanelFactory.class);

    /**
     * Builds {@link ChartPanel} instances suitable for the MBean described
     * by the given {@link MBeanInfo}. Graphing listeners are registered
     * with the given {@link NotificationDispatchListener}, if any.
     *
     * The result is a mapping of ordinate description -> ChartPanel.
     */
    public static HashMap createStatisticPanels(
	MBeanServer server, ObjectInstance instance, MBeanInfo mbInfo,
	NotificationDispatchListener dispatcher, Configuration conf)
    {
	// the set of charts that have been created for this MBeanInfo
	HashMap charts = new HashMap();

	// the set of chartpanels to be displayed
	HashMap chartPanels = new HashMap(); 

	// the set of notifications that could be mapped to statistics for
	// this MBeanInfo; each notification will be paired up with a dataset
	// in its chart for rendering statistic data
	MBeanNotificationInfo[] notifs = mbInfo.getNotifications();

	for (int i = 0; i < notifs.length; i++)
	{
	    // Charts are keyed by ordinate description. Notifications that share one description
	    // become series on the same chart and yield only one panel.
	    statPanelHelper(notifs[i], null, charts, chartPanels, dispatcher, conf, false);
	}
	return chartPanels;
    }

    public static HashMap createStatisticPanels(
	MBeanServer server, DashboardChartPanelMetaData cpmd,
	NotificationDispatchManager dispatcherManager, Configuration conf)
    {
	// the set of charts that have been created for this MBeanInfo
	HashMap charts = new HashMap();

	// the set of chartpanels to be displayed
	HashMap chartPanels = new HashMap(); 

	// the set of notifications that could be mapped to statistics for
	// this MBeanInfo; each notification will be paired up with a dataset
	// in its chart for rendering statistic data
	DashboardNotificationInfo[] dashNotifs = cpmd.getNotificationInfo(server);

	for (int i = 0; i < dashNotifs.length; i++)
	{
	    MBeanNotificationInfo notif = dashNotifs[i].getMBeanNotificationInfo();
	    ObjectName mbeanObjName = dashNotifs[i].getMBeanObjectName();
	    NotificationDispatchListener dispatcher = dispatcherManager.get(server, 
		dashNotifs[i].getMBeanObjectName());
	    // The MBean object name plus a colon is prefixed to each series name. This keeps series
	    // from different MBeans apart when they share a chart, e.g. "a:type=X:" plus "Hits".
	    statPanelHelper(notif, mbeanObjName.toString() + ":", charts, chartPanels, dispatcher, conf, true);
	}
	return chartPanels;
    }

    /**
     * Each notification adds one series to the chart for its ordinate description, creating that
     * chart and panel first if needed. The charts and chartPanels maps are both filled in place.
     */
    private static void statPanelHelper(MBeanNotificationInfo notif, String namePrefix, HashMap charts, HashMap chartPanels, 
	NotificationDispatchListener dispatcher, Configuration conf, boolean activateNotifications)
    {
	// Only the first notification type is read, so getNotifTypes must not be empty or this throws
	// before the try block.
	String notifType = notif.getNotifTypes()[0];

	try
	{
	    ObjectName name = new ObjectName(notif.getDescription());
	    String ordDesc = name.getKeyProperty("OrdinateDescription");
	    // A missing DrawStyle key makes this throw NumberFormatException, which is caught below,
	    // so the notification is skipped.
	    int drawStyle = new Integer(name.getKeyProperty("DrawStyle")).intValue();

	    // Descriptions that parse as object names but are not in the "Statistic" domain are
	    // ignored.
	    if (name.getDomain().equals("Statistic"))
	    {
		JFreeChart chart;
		if (!charts.containsKey(ordDesc))
		{
		    TimeSeriesCollection dataset = new TimeSeriesCollection();
		    chart =
			ChartFactory.createTimeSeriesChart(null, "Time",
			    ordDesc, dataset, true, 
			    false, 
			    false);

		    // The domain axis is fixed here; the update handler later moves it to the last minute.
		    // The range axis rescales to fit the data.
		    chart.setAntiAlias(false);

		    ((XYPlot)chart.getPlot()).getDomainAxis().setAutoRange(false);
		    ((XYPlot)chart.getPlot()).getRangeAxis().setAutoRange(true);

		    charts.put(ordDesc, chart);

		    // Draw style 1 selects StandardXYItemRenderer with type 1. Any other style keeps the
		    // chart's default renderer, but that renderer is still wrapped.
		    if (drawStyle == 1) 
		    {
			((XYPlot)chart.getPlot()).setRenderer(
			    new BelriDexXYItemRenderer(new StandardXYItemRenderer(1)));
		    }
		    else
		    {
			XYPlot plot = (XYPlot)chart.getPlot();
			XYItemRenderer renderer = plot.getRenderer();

			plot.setRenderer(new BelriDexXYItemRenderer(renderer));
		    }

		    ChartPanel chartPanel = new ChartPanel(chart);
		    chartPanel.setPreferredSize(new Dimension(500, 300));
		    chartPanel.setMouseZoomable(true, false);
		    chartPanels.put(ordDesc, chartPanel);
		}
		else
		{
		    chart = (JFreeChart)charts.get(ordDesc);
		}

		// A null prefix leaves just the Description key as the series name.
		String strName = (namePrefix != null) ? namePrefix : "";
		strName += name.getKeyProperty("Description");
		BelriDexTimeSeries ts =
		    new BelriDexTimeSeries(strName, 
		    Millisecond.class);
		TimeSeriesCollection dataset =
		    (TimeSeriesCollection)((XYPlot)chart.getPlot()).getDataset();
		dataset.addSeries(ts);

		GraphingNotificationListener graphingListener = 
		    new GraphingNotificationListener(ts, drawStyle, conf, (XYPlot)chart.getPlot());
		// Without a dispatcher the series is still added to the chart but never receives samples.
		if (dispatcher != null)
		{
		    dispatcher.addListener(
			notif, graphingListener);
		    if (activateNotifications)
		    {
			dispatcher.activateNotificationTypes(notif, notif.getNotifTypes());
		    }
		}
	    }
	}
	catch (MalformedObjectNameException mone)
	{
	    // descriptions that are not statistic object names are skipped
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}
    }

    private static class GraphingNotificationListener implements 
	NotificationListener
    {
	BelriDexTimeSeries _ts;
	int _drawStyle;
	Configuration _conf;
	XYPlot _plot;

	public GraphingNotificationListener(BelriDexTimeSeries ts, int drawStyle, Configuration conf, XYPlot plot)
	{
	    _ts = ts;
	    _drawStyle = drawStyle;
	    _conf = conf;
	    _plot = plot;
	}
	
	public void handleNotification(Notification n, Object handback)
	{
	    List l = (List)n.getUserData();
	    // Null or empty user data is dropped before anything is queued on the Swing thread.
	    if ((l == null) || (l.size() == 0)) {
		return;
	    }

	    // Chart and series updates happen on the event dispatch thread, never on the notification
	    // thread.
	    SwingUtilities.invokeLater(new NotificationHandler(l));
	}

	public class NotificationHandler implements Runnable
	{
	    private List _samples;

	    public NotificationHandler(List samples) {
		_samples = samples;
	    }

	    public void run() 
	    { 
		if (_samples.size() == 0) {
		    return;
		}
		long time = 0;
		Iterator iter = _samples.iterator();
		while (iter.hasNext()) {
		    // Each sample is expected to be an array with the timestamp in milliseconds at index 0
		    // and a Double at index 1. Any other value type throws ClassCastException.
		    Number[] data = (Number[])iter.next();
		    time = data[0].longValue();
		    handleSample(time, (Double)data[1]); 
		}

		// sychronized add method; need to add to pick up intervening samples
		_ts.sendNotifications();

		// shift the domain axis to show the last minute once the
		// newest sample lies beyond its current range
		DateAxis axis = (DateAxis)_plot.getDomainAxis();
		// time holds the last sample's timestamp. Once it passes the axis maximum, the axis shows
		// a 60-second window ending at it; e.g. at time 120000 the range becomes 60000 to 120000.
		if (time > axis.getMaximumDate().getTime()) {
		    axis.setRange(new Date(time - 1l * 60 * 1000),
			new Date(time));
		}
	    }
	    private void handleSample(long time, Double value)
	    {
		// NaN samples are skipped instead of being plotted.
		if (value.isNaN()) {
		    return;
		}

		try
		{
		    // Draw style 2 uses the sample-and-hold add; every other style uses the plain add.
		    if (_drawStyle == 2)
		    {
			_ts.belriDexAddSampleHold(
			    time, value);
		    }
		    else
		    {
			_ts.belriDexAdd(time, value);
		    }
		}
		catch (IndexOutOfBoundsException ioobe)
		{
		    // A rejected sample is logged and skipped, so one bad point does not stop the rest of
		    // the batch.
		    Log l = _conf.getLog(
			"com.belridex.Manage");
		    if (l.isErrorEnabled())
		    {
			l.error(s_loc.get("addOrUpdate-error"), ioobe);
		    }
		}
		catch (IllegalArgumentException iae)
		{
		    Log l = _conf.getLog(
			"com.belridex.Manage");
		    if (l.isErrorEnabled())
		    {
			l.error(s_loc.get("addOrUpdate-error"), iae);
		    }
		}
	    }
	}
    }
}
