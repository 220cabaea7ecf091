package com.belridex.manage.jmx.gui;

import com.belridex.conf.Configuration;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import serp.util.Localizer;

/**
 * Window listing the MBeans of a server; choosing one shows the charts
 * of its statistics, updated as their notifications come.
 */
public class JMXGui
    implements JMXInterface {

    private static final Localizer _loc = Localizer.forPackage
        (JMXGui.class);

    /**
     * Shared by the charts of the shown MBean; closed before new charts are built and when the
     * window closes, so old listeners stop.
     */
    private final NotificationDispatchManager _dispatchers =
        new NotificationDispatchManager ();
    private MBeanServer _server;
    private Configuration _conf;
    private JFrame _frame;
    private JList _names;
    private Box _charts;

    public void setMBeanServer (MBeanServer server) {
        _server = server;
    }

    public void setConfiguration (Configuration conf) {
        _conf = conf;
    }

    public void startConfiguration () {
    }

    public void endConfiguration () {
    }

    /**
     * Open the window on the event thread.
     */
    public void run () {
        // Swing components must be built on the event thread; run() returns at once, before the
        // window exists.
        SwingUtilities.invokeLater (new Runnable () {
            public void run () {
                open ();
            }
        });
    }

    /**
     * The window, once open.
     */
    public JFrame getFrame () {
        // Null until the event thread has run open().
        return _frame;
    }

    private void open () {
        _names = new JList ();
        _names.addListSelectionListener (new ListSelectionListener () {
            public void valueChanged (ListSelectionEvent e) {
                // Skips intermediate events while the selection is still changing, so charts are
                // rebuilt once per choice.
                if (!e.getValueIsAdjusting ())
                    showCharts ((ObjectName) _names.getSelectedValue ());
            }
        });
        JButton refresh = new JButton (_loc.get ("refresh"));
        refresh.addActionListener (new ActionListener () {
            public void actionPerformed (ActionEvent e) {
                refreshNames ();
            }
        });
        _charts = Box.createVerticalBox ();

        JScrollPane left = new JScrollPane (_names);
        left.setColumnHeaderView (refresh);
        JSplitPane split = new JSplitPane (JSplitPane.HORIZONTAL_SPLIT,
            left, new JScrollPane (_charts));
        _frame = new JFrame (_loc.get ("title"));
        _frame.getContentPane ().add (split, BorderLayout.CENTER);
        _frame.setDefaultCloseOperation (JFrame.DISPOSE_ON_CLOSE);
        _frame.addWindowListener (new WindowAdapter () {
            public void windowClosed (WindowEvent e) {
                _dispatchers.close ();
            }
        });
        refreshNames ();
        _frame.setSize (900, 600);
        _frame.setVisible (true);
    }

    private void refreshNames () {
        // ObjectName has no natural order here, so names sort by their string form to give the
        // list a stable alphabetical order.
        TreeSet names = new TreeSet (new Comparator () {
            public int compare (Object o1, Object o2) {
                return o1.toString ().compareTo (o2.toString ());
            }
        });
        // A null name and query list every MBean of the server.
        names.addAll (_server.queryNames (null, null));
        _names.setListData (names.toArray ());
    }

    private void showCharts (ObjectName name) {
        // The previous MBean's listeners are dropped before its panels go; with no selection the
        // area is just cleared.
        _dispatchers.close ();
        _charts.removeAll ();
        if (name != null) {
            Iterator itr = StatisticPanelFactory.createStatisticPanels
                (_server, new DashboardChartPanelMetaData (name),
                _dispatchers, _conf).values ().iterator ();
            while (itr.hasNext ())
                _charts.add ((Component) itr.next ());
        }
        // Components change after the window is shown, so layout and painting must be redone.
        _charts.revalidate ();
        _charts.repaint ();
    }
}
