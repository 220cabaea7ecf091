/*
 * Runs a standalone IDE whose only view is a ConfigurationEditor. preinitialize creates the
 * configuration from a class name held in the localized resources, then fills it from the
 * command-line options. initialize builds a class loader and then the editor, which reads both
 * back through getConfiguration and getClassLoader. The editor's constructor calls getClass on the
 * configuration, so preinitialize or setConfiguration must run before initialize.
 */
package kodo.jdbc.ide.configuration;

import com.belridex.conf.Configuration;
import com.belridex.conf.Configurations;
import com.belridex.ide.Ide;
import com.belridex.ide.IdeException;
import com.belridex.ide.util.IconManager;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.SplashScreen;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import kodo.jdbc.ide.Icons;

import serp.util.Localizer;
import serp.util.MultiClassLoader;
import serp.util.Options;

/**
 * The configuration IDE.
 *
 */
public class ConfigurationIde 
    extends Ide{
    private static Localizer _loc = Localizer.forPackage
        (ConfigurationIde.class);
    private static IconManager _icon = IconManager.forClass
        (ConfigurationIde.class);

    private Configuration _conf;
    private ConfigurationEditor _config;
    private MultiClassLoader _loader;

    public String getName() {
        return _loc.get("configuration-name");
    }

    public ImageIcon getSplashScreen() {
        return Icons.getIde().getIcon("kodologobig.gif");
    }

    public ImageIcon getFrameIcon() {
        return Icons.getIde().getIcon("kodosmall.gif");
    }

    public Configuration getConfiguration() {
        return _conf;
    }

    public void setConfiguration(Configuration conf) {
        _conf = conf;
    }

    protected Configuration newConfiguration() {
        try {
            // The class name comes from the "configuration-class" resource and is loaded and
            // initialized through the loader that loaded Configuration itself.
            Class cls = Class.forName (_loc.get("configuration-class"), true,
                Configuration.class.getClassLoader());
            return (Configuration)cls.newInstance();
        } catch (Throwable e) {
            // Catching Throwable makes missing classes, linkage errors and failing constructors
            // all surface as an IdeException.
            throw new IdeException(e);
        }
    }

    public Dimension getDefaultFrameSize() {
        return IdeUtils.getDim(_loc, "configuration-dim");
    }

    public void preinitialize(Options opts, String[] args) {
        setConfiguration(newConfiguration());

        // populate the configuration from the given options
        Configurations.populateConfiguration(getConfiguration(), opts);
    }

    public void initialize(JComponent container, SplashScreen splash) {
        JPanel pane = (JPanel)container;
        // A one-by-one grid makes the single editor panel fill the whole container.
        pane.setLayout(new GridLayout(1, 1));

        splash.update(_loc.get("configuration-splash-ui"), 30);

        // get a classloader for the configuration editor
        _loader = new MultiClassLoader();
        // The loader combines this class's loader with the thread's context loader so the editor
        // can resolve classes visible to either; it must exist before the editor is constructed,
        // because the editor's constructor asks for it.
        _loader.addClassLoader(getClass().getClassLoader());
        _loader.addClassLoader(Thread.currentThread().getContextClassLoader());

        // set up the configuration editor
        _config = new ConfigurationEditor(this);
        // The editor panel is built here, on this first getComponent call.
        pane.add(_config.getComponent());
    }

    protected void shutdown() {
    }

    public ClassLoader getClassLoader() {
        return _loader;
    }

    public static void main(String args[]) {
        ConfigurationIde ide = new ConfigurationIde();
        Ide.main(ide, args);
    }
}
