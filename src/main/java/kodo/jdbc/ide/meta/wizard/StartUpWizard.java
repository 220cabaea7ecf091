/*
 * Runs a first-start dialog that collects a license key, a working directory and a properties
 * file, then turns those answers into a JDBC configuration. getConfiguration first tries to load a
 * given or remembered properties file. If that file loads and passes the license capability check,
 * it is returned at once. Otherwise the wizard is built with an intro pane chosen by what went
 * wrong. The panes write their answers straight into the wizard's fields, which getConfiguration
 * reads after show returns. Pane order matters: the properties pane builds its suggested path from
 * the working directory that is set when it activates.
 */
package kodo.jdbc.ide.meta.wizard;

import com.belridex.ide.ui.FileTextField;
import com.belridex.ide.ui.MultiPane;
import com.belridex.ide.ui.MultiPaneComponent;
import com.belridex.ide.ui.TextLabel;
import com.belridex.ide.ui.swing.XTextField;
import com.belridex.ide.util.GenericListener;
import com.belridex.ide.util.Storage;
import com.belridex.license.License;
import com.belridex.license.LicenseException;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.ide.configuration.WorkbenchConfiguration;
import kodo.jdbc.ide.meta.KodoWorkbench;
import kodo.jdbc.ide.meta.actions.ShowJDOConfigurationAction;
import kodo.jdbc.ide.meta.actions.ShowPreferencesAction;

import serp.util.Localizer;

public class StartUpWizard
    extends MultiPaneComponent
{
    ////////////////////
    // Instance state
    ////////////////////

    private final JDBCConfiguration conf;
    /**
     * Read by the working-directory pane for its starting path, and that pane tolerates null here.
     */
    private final WorkbenchConfiguration wbconf;

    /**
     * Starts as the JVM's current directory until the working-directory pane sets it to the shown
     * default, and its listener then replaces it with whatever the user types.
     */
    File           workingdir  = new File(System.getProperty("user.dir"));
    /**
     * Set only by the properties pane's listener. If it is still null after the dialog,
     * getConfiguration falls back to kodo.properties inside the working directory.
     */
    File           kodoprops   = null;
    /**
     * Copied from the license field on every validation of it, even when the key is then rejected,
     * and later given to the returned configuration as its license key.
     */
    private String licenseString = "";

    public StartUpWizard(
        JDBCConfiguration conf,
        WorkbenchConfiguration wbconf,
        MultiPane intro)
    {
        this.conf = conf;
        this.wbconf = wbconf;

        // Panes are shown in this order. The caller's intro comes first, so the opening screen
        // reflects why the wizard was opened.
        setPanes(new MultiPane[] {
          intro,
          new LicenseKey(),
          new WorkingDirectory(),
          new KodoProperties(),
          new Finished(),
        });

        // Equal minimum and maximum fix the wizard at 500x300, the same preferred size
        // getConfiguration gives the intro component.
        setMinimumSize(new Dimension(500, 300));
        setMaximumSize(new Dimension(500, 300));
    } // end of constructor

    ////////////////////
    // MultiPane method
    ////////////////////

    protected String getCancelText()
    {
        super.getCancelText();
        // The cancel button is labelled as quit because cancel ends the process rather than
        // returning.
        return _loc.get("startup-quit");
    }

    public void cancel()
    {
        super.cancel();
        // Exit status 1 ends the JVM, so getConfiguration never returns after a cancelled start.
        System.exit(1);
    }

    ////////////
    // Methods
    ////////////

    /**
     * Gets the current configuration
     */
    public static JDBCConfiguration getConfiguration(
        KodoWorkbench workbench,
        Storage sto, String arg)
    {
        String propertyFileName = null;

        // A non-empty argument takes precedence over the remembered path, and an empty string is
        // treated like null.
        if (arg != null && arg.length() > 0)
            propertyFileName = arg;
        if (propertyFileName == null)
            propertyFileName = sto.getProperty(FILE);

        MultiPane.HTMLComponentPane intro;
        String title;

        // No file is known at all, so a plain welcome intro from the startup.rsrc resource is
        // shown.
        if (propertyFileName == null)
        {
            intro = new MultiPane.HTMLComponentPane
                (_loc.get("startup-welcome"), "", StartUpWizard.class.
                    getResource("startup.rsrc"));
            title = _loc.get("startup-welcome");
        }
        else
        {
            try
            {
                File propFile = new File(propertyFileName);
                // A name that is not a file on disk is looked up as a resource on the context
                // class loader. If that lookup also fails, the missing file reaches load, which
                // throws IOException.
                if (!propFile.isFile())
                {
                    URL url = Thread.currentThread().getContextClassLoader().getResource(propertyFileName);
                    if (url != null)
                        propFile = new File(url.getFile());
                }
                JDBCConfiguration conf = load(workbench, propFile);
                // Throws LicenseException when the loaded license lacks the required capability,
                // which sends the user to the relicense intro instead of returning.
                conf.getLicense().
                    assertCapabilities(512);
                // The resolved absolute path is stored only after both the load and the license
                // check succeed, so a failing file is not remembered for the next start.
                sto.setProperty(FILE, propFile.getAbsolutePath());
                return conf;
            }
            catch (LicenseException lic)
            {
                intro = new MultiPane.HTMLComponentPane
                    (_loc.get("startup-relicense-title"),
                     _loc.get("startup-relicense-desc"),
                     _loc.get("startup-relicense-text", lic.getMessage()));
                title = _loc.get("startup-relicense-title");
            }
            catch (IOException ioe)
            {
                intro = new MultiPane.HTMLComponentPane
                    (_loc.get("startup-reconfig"), "",
                     _loc.get("startup-ioestart", ioe));
                title = _loc.get("startup-reconfig");
            }
        }

        // Reached only when no usable configuration was returned. Exactly one branch above has set
        // intro and title.
        intro.setTitle(title);
        intro.getComponent().setPreferredSize(new Dimension(500, 300));

        // A fresh configuration receives the wizard's answers; any configuration loaded in the try
        // block is discarded.
        JDBCConfiguration conf = (JDBCConfiguration)
            workbench.newConfiguration();
        WorkbenchConfiguration wbconf =
            workbench.getWorkbenchConfiguration();

        StartUpWizard wizard = new StartUpWizard(conf, wbconf, intro);
        // The answers are read from the wizard's fields after show returns, and its return value
        // is not used.
        wizard.show(workbench.getManager().getFrame(), title);

        conf.setLicenseKey(wizard.licenseString);

        // mkdirs also creates any missing parent directories and leaves an existing directory as
        // it is.
        if (wizard.workingdir != null)
        {
            wizard.workingdir.mkdirs();
            wbconf.setWorkingDirectory(wizard.workingdir);
        }

        // Default when the properties field was never edited: for example, a working directory /w
        // gives /w/kodo.properties.
        if (wizard.kodoprops == null)
        {
            wizard.kodoprops = new File(wizard.workingdir,
                                        "kodo.properties");
        }
        wbconf.setKodoProperties(wizard.kodoprops);

        // The working directory is appended to any existing class path. A null path is treated as
        // empty, so the result holds at least that one entry.
        String[] cp = wbconf.getClassPath();
        if (cp == null)
            cp = new String[0];
        List cpList = new ArrayList(Arrays.asList(cp));
        cpList.add(wizard.workingdir.getAbsolutePath());
        wbconf.setClassPath((String[])cpList.toArray(new String[0]));

        // An existing properties file is loaded into the new configuration. A failure while
        // reading it is reported through the workbench, but the configuration is still returned.
        if (wizard.kodoprops != null && wizard.kodoprops.isFile())
        {
            try { conf.fromFile(wizard.kodoprops); }
            catch (Exception e)
            {
                workbench.raiseError(e);
            }
        }
        else
        {
            // With no file yet, the configuration points at an embedded HSQLDB database inside the
            // working directory: for example, /w gives jdbc:hsqldb:/w/workbench-database.
            File wbdir = wbconf.getWorkingDirectory();
            conf.setConnectionURL(
                "jdbc:hsqldb:" +
                new File(wbdir, "workbench-database").getAbsolutePath());
            conf.setConnectionDriverName(
                "org.hsqldb.jdbcDriver");
            conf.setConnectionUserName(
                "sa");
            conf.setConnectionPassword("");
        }

        return conf;
    }

    /**
     * Loads a configuration from the given file.
     */
    private static JDBCConfiguration load
        (KodoWorkbench workbench, File file)
        throws IOException
    {
        // Checking existence first makes a missing file surface as an IOException with a localized
        // message, which getConfiguration turns into the reconfigure intro.
        if (!file.exists())
            throw new IOException
                (_loc.get("startup-nofile", file));

        JDBCConfiguration conf = (JDBCConfiguration)
            workbench.newConfiguration();
        conf.fromFile(file);
        return conf;
    }

    public static void main(String[] args)
    {
        // Standalone launch with empty configurations and a plain-text intro that prints whatever
        // show returns.
        System.out.println
        (
            "Result: " +
            new StartUpWizard
            (
                new JDBCConfigurationImpl(),
                new WorkbenchConfiguration(),
                new MultiPane.HTMLComponentPane
                (
                    "Test Intro",
                    "This is a test intro",
                    "Intro test"
                )
            ).show(null, "")
        );
    }

    ////////////////////
    // Introduction
    ///////////////////

    private static class Introduction
        extends MultiPane.HTMLComponentPane
    {
        private final StartUpWizard wizard;
        private Introduction(StartUpWizard wizard)
        {
            // The body is loaded from the startup.rsrc resource next to this class, the same
            // resource the welcome intro in getConfiguration uses.
            super(_loc.get("startup-title"),
                  _loc.get("startup-desc"),
                  Introduction.class.getResource("startup.rsrc"));

            this.wizard = wizard;
        }
    }

    ////////////////////
    // Finished
    ///////////////////

    private static class Finished
        extends MultiPane.HTMLComponentPane
    {
        private Finished()
        {
            // The names of the preferences and configuration actions are passed as format
            // arguments to the finished text.
            super(_loc.get("finished-title"),
                  _loc.get("finished-desc"),
                  _loc.get("finished-text",
                           ShowPreferencesAction.NAME,
                           ShowJDOConfigurationAction.NAME));
        }
    }

    ///////////////////////////
    // Working Directory Pane
    //////////////////////////

    class WorkingDirectory
        extends MultiPane.FormComponentPane
    {
        final StartUpWizard wizard;
        private WorkingDirectory()
        {
            super(_loc.get("workingdir-title"),
                  _loc.get("workingdir-desc"));
            // The enclosing wizard is held as a field so the listener below can write the typed
            // directory into it.
            this.wizard = StartUpWizard.this;

            final FileTextField ftext = new FileTextField();
            ftext.setName(_loc.get("workingdir-label"));
            // Defaults to the user's home, replaced by the workbench's configured working
            // directory when one is set.
            String dir = System.getProperty("user.home");
            if (wbconf != null)
            {
                if (wbconf.getWorkingDirectory() != null)
                    dir = wbconf.getWorkingDirectory().getAbsolutePath();
            }
            ftext.setText(dir);
            // Set now so the wizard's field matches the shown text even if the user never edits
            // it.
            wizard.workingdir = new File(dir);
            (new GenericListener(ftext)
             {
                 public void eventOccurred()
                 {
                     // Each edit replaces the directory with the typed text. An empty field gives
                     // a File with an empty path, not null.
                     wizard.workingdir = new File(ftext.getText());
                 }
             }).install();

            setFormComponent(ftext.getSelectPanel());
        }
    }

    //////////////////////////
    // Kodo Properties Pane
    //////////////////////////

    class KodoProperties
        extends MultiPane.FormComponentPane
    {
        final FileTextField ftext;
        final StartUpWizard wizard;

        private KodoProperties()
        {
            super(_loc.get("kodoprops-title"),
                  _loc.get("kodoprops-desc"));

            this.wizard = StartUpWizard.this;

            ftext = new FileTextField();
            ftext.setName(_loc.get("kodoprops-label"));
            (new GenericListener(ftext)
             {
                 public void eventOccurred()
                 {
                     // Records the typed path, and until this runs kodoprops stays null.
                     wizard.kodoprops = new File(ftext.getText());
                 }
             }).install();

            setFormComponent(ftext.getSelectPanel());
        }

        /**
         * Runs each time the pane is shown. Going back and changing the directory refreshes the
         * suggested path and overwrites any earlier edit here.
         */
        public void activate(Map m)
        {
            super.activate(m);
            File file = new File(wizard.workingdir, "kodo.properties");
            ftext.setText(file.getAbsolutePath());
        }
    }

    private class LicenseKey
        extends MultiPane.FormComponentPane
    {
        private static final String PROP = "LicenseKey";

        private final StartUpWizard wizard;
        private final XTextField licenseField;
        private final TextLabel    licenseLabel;

        private LicenseKey()
        {
            super(_loc.get("license-title"), 
                  _loc.get("license-desc"));

            this.wizard = StartUpWizard.this;
            {
                licenseField = new XTextField();
                licenseField.setName(_loc.get("license-field"));

                licenseLabel = new TextLabel();

                // The field and the status label are stacked, and the label shows why a key was
                // rejected.
                setFormComponents
                (
                    new JComponent[]
                    {
                        licenseField,

                        licenseLabel
                    }
                );
            }
        }

        public void activate(Map args)
        {
            super.activate(args);
            // Asks for the field to be checked whenever the pane is shown, not only after an edit.
            checkComponent(licenseField);
        }

        protected boolean validateComponent(JComponent comp)
        {
            // Base validation runs first. Only the license field gets the checks below, and any
            // other component passes.
            if (!super.validateComponent(comp))
                return false;

            if (comp == licenseField)
            {
                wizard.licenseString = licenseField.getText();

                // An empty key fails without setting a message, so the label keeps its previous
                // text.
                if (wizard.licenseString == null ||
                    wizard.licenseString.length() == 0)
                    return false;

                try
                {
                    // A separate configuration decodes the key, and any exception while doing so
                    // ends in the catch below as an invalid key.
                    JDBCConfiguration jcon =
                        new JDBCConfigurationImpl();
                    jcon.setLicenseKey(licenseField.getText());

                    License license = jcon.getLicense();

                    // Checks run in order: expiry, then two capability values. The first failure
                    // sets the label, and both capability failures share one message.
                    if (license.isExpired())
                    {
                        licenseLabel.setText
                            (_loc.get("license-expired"));
                        return false;
                    }

                    if (!license.hasCapabilities
                        (512))
                    {
                        licenseLabel.setText
                            (_loc.get("license-capabilities"));
                        return false;
                    }

                    if (!license.hasCapabilities
                        (4))
                    {
                        licenseLabel.setText
                            (_loc.get("license-capabilities"));
                        return false;
                    }

                    // Clears any earlier rejection message once the key passes.
                    licenseLabel.setText("");
                    return true;
                }
                catch (Exception e)
                {
                    licenseLabel.setText
                        (_loc.get("license-invalid"));
                    return false;
                }
            }

            return true;
        }
    }

    //////////////
    // Constants
    /////////////

    private static final Localizer _loc = Localizer.forPackage
        (StartUpWizard.class);

    /**
     * The ConfigurationFactory file property
     */
    public final static String FILE =
        "conffactory-file";
} // end of class StartUpWizard
