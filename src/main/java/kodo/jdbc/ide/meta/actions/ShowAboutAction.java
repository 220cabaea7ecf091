/*
 * Builds and shows the About dialog: a tabbed panel with license expiry dates and build text, plus
 * three property tables for the JVM system properties, the JDBC configuration and the workbench
 * configuration. The action path and the static `main` both end in `showAboutDialog`, which needs
 * only an owner frame (possibly null) and the two configurations, so it can run without a live
 * workbench.
 */
package kodo.jdbc.ide.meta.actions;

import com.belridex.ide.ui.HTMLPane;
import com.belridex.ide.ui.InfoLabel;
import com.belridex.ide.ui.PropertiesTable;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XScrollPane;
import com.belridex.ide.ui.swing.XTabbedPane;
import com.belridex.ide.util.IdeUtils;
import com.belridex.license.License;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import kodo.conf.JDOVersion;
import kodo.ide.util.KodoLogo;
import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.ide.configuration.WorkbenchConfiguration;
import kodo.jdbc.ide.meta.KodoWorkbench;
import kodo.jdbc.ide.meta.WorkbenchController;

import serp.util.Localizer;

/**
 * Shows information about Kodo.
 *
 */
public class ShowAboutAction extends AbstractWorkbenchAction {

    /**
     * Resolves localized strings from this package's resource bundle; every label, tab title and
     * message in the dialog comes from here.
     */
    private static final Localizer _loc = Localizer.forPackage
        (ShowAboutAction.class);

    public static final String NAME = _loc.get("about-label");
    private static final Icon ICON = getIcon(ShowAboutAction.class);

    public ShowAboutAction(WorkbenchController workbench) {
        super(NAME, ICON, workbench);
    }

    /**
     * Pulls the owner frame and both configurations from the current workbench and hands them to
     * the static dialog builder.
     */
    public void safeActionPerformed()
        throws Exception {
        KodoWorkbench wb = getWorkbench();
        showAboutDialog(wb.getManager().getFrame(),
            wb.getJDBCConfiguration(), wb.getWorkbenchConfiguration());
    }

    /**
     * Assembles the whole dialog and shows it through `IdeUtils.showInDialog`; `jdbcconf` must be
     * non-null because its license and properties are read unconditionally.
     */
    public static void showAboutDialog(JFrame owner,
        JDBCConfiguration jdbcconf, WorkbenchConfiguration wbconf) {
        JTabbedPane tabs = new XTabbedPane();
        tabs.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // overview info
        License license = jdbcconf.getLicense();
        // A null expiration means an unlimited license and is shown with the localized "never"
        // text instead of a date.
        Date exp = license.getExpiration();
        String expDate;
        if (exp == null)
            expDate = _loc.get("license-expiation-never");
        else
            expDate = DateFormat.getDateInstance(DateFormat.MEDIUM).
                format(exp);

        // Maintenance expiry follows the same null-means-never rule as the license expiry above.
        Date mainexp = license.getMaintenanceExpiration();
        String mainexpDate;
        if (mainexp == null)
            mainexpDate = _loc.get("license-expiation-never");
        else
            mainexpDate = DateFormat.getDateInstance(DateFormat.MEDIUM).
                format(mainexp);

        // The two formatted dates and the fixed build identifier fill the placeholders of the
        // localized overview HTML, in that order.
        HTMLPane overview = new HTMLPane(_loc.get("about-overview-text",
            expDate, mainexpDate, "kodojdo-3.4.1-20060530-1724"));
        // Transparent so the pane blends with the tab background instead of painting its own.
        overview.setOpaque(false);
        tabs.addTab(_loc.get("about-overview-tab"), overview);

        // system properties
        tabs.addTab(_loc.get("about-systemprops-tab"), new XScrollPane
            (makePropertiesPane(System.getProperties())));

        // jdbc config properties
        tabs.addTab(_loc.get("about-kodoprops-tab"), new XScrollPane
            (makePropertiesPane(jdbcconf.toProperties(true))));

        // workbench properties
        tabs.addTab(_loc.get("about-workbenchprops-tab"), new XScrollPane
            (makePropertiesPane(wbconf.toProperties(true))));

        // The tabs fill the center while the title strip with version text and a 50x50 logo sits
        // above them.
        JPanel panel = new XPanel(new BorderLayout());
        panel.add(tabs, BorderLayout.CENTER);
        panel.add(new InfoLabel(_loc.get("about-info-title"),
            _loc.get("about-info-desc",
            "3.4.1", JDOVersion.RELEASE_DATE),
            new KodoLogo().createPanel(50, 50)),
            BorderLayout.NORTH);
        // Fixes the starting size of the dialog content at 400x300.
        panel.setPreferredSize(new Dimension(400, 300));
        IdeUtils.showInDialog(owner, panel, _loc.get("about-title"));
    }

    /**
     * Wraps a `Properties` set in a table; each caller places the result in a scroll pane because
     * property lists can be long.
     */
    private static JTable makePropertiesPane(Properties props) {
        return new PropertiesTable(props);
    }

    public boolean isActionEnabled() {
        return true;
    }

    /**
     * Standalone entry with no owner frame and freshly built default configurations, useful for
     * viewing the dialog outside the workbench.
     */
    public static void main(String[] args) {
        showAboutDialog(null, new JDBCConfigurationImpl(),
            new WorkbenchConfiguration());
    }
}
