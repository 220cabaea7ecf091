/*
 * Builds the Swing workbench for editing persistence metadata and database mappings on top of the
 * generic Ide framework. preinitialize gets a JDBC configuration from a start-up wizard, saves it
 * and extends the class path. initialize checks the license and lays out split panes: explorers
 * and context on the left, editors and log on the right. It then loads classes, installs a class
 * resolver, restores the mapping repository, and wires explorers, editors, menus and toolbar. The
 * resolver reads the _loader field, which reloadClasses rebuilds whenever the class path setting
 * changes; compile and enhance share one progress dialog kept in _progress.
 */
package kodo.jdbc.ide.meta;

import com.belridex.conf.Configuration;
import com.belridex.ide.Ide;
import com.belridex.ide.IdeConfig;
import com.belridex.ide.IdeException;
import com.belridex.ide.IdeManager;
import com.belridex.ide.ui.FilePicker;
import com.belridex.ide.ui.HeaderPanel;
import com.belridex.ide.ui.LogTable;
import com.belridex.ide.ui.PlainSplitPane;
import com.belridex.ide.ui.ProgressDialog;
import com.belridex.ide.ui.SMenu;
import com.belridex.ide.ui.swing.XButton;
import com.belridex.ide.ui.swing.XScrollPane;
import com.belridex.ide.ui.swing.XTabbedPane;
import com.belridex.ide.ui.swing.XToolBar;
import com.belridex.ide.util.AliasComponents;
import com.belridex.ide.util.Dialogs;
import com.belridex.ide.util.IconManager;
import com.belridex.ide.util.SplashScreen;
import com.belridex.ide.util.Storage;
import com.belridex.license.LicenseException;
import com.belridex.log.LogOutputStream;
import com.belridex.log.MultiLogFactory;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import kodo.enhance.JDOEnhancer;
import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.ide.Icons;
import kodo.jdbc.ide.configuration.WorkbenchConfiguration;
import kodo.jdbc.ide.meta.actions.AbstractWorkbenchAction;
import kodo.jdbc.ide.meta.actions.EnhancerAction;
import kodo.jdbc.ide.meta.actions.MetaWizardAction;
import kodo.jdbc.ide.meta.actions.MountFileAction;
import kodo.jdbc.ide.meta.actions.NewQueryAction;
import kodo.jdbc.ide.meta.actions.OpenDocumentationAction;
import kodo.jdbc.ide.meta.actions.OpenMappingInfoAction;
import kodo.jdbc.ide.meta.actions.OpenMetaDataAction;
import kodo.jdbc.ide.meta.actions.ShowAboutAction;
import kodo.jdbc.ide.meta.actions.ViewDDL;
import kodo.jdbc.ide.meta.actions.ViewMappingXML;
import kodo.jdbc.ide.meta.actions.ViewMetaDataXML;
import kodo.jdbc.ide.meta.actions.ViewSourceCodeAction;
import kodo.jdbc.ide.meta.actions.VisualizeAction;
import kodo.jdbc.ide.meta.actions.WorkbenchAction;
import kodo.jdbc.ide.meta.editor.EditingPane;
import kodo.jdbc.ide.meta.editor.EditorFactory;
import kodo.jdbc.ide.meta.editor.FKEditorFactory;
import kodo.jdbc.ide.meta.editor.JDOQLEditorFactory;
import kodo.jdbc.ide.meta.editor.MappingEditorFactory;
import kodo.jdbc.ide.meta.editor.MappingInfoTracker;
import kodo.jdbc.ide.meta.editor.MetaDataEditorFactory;
import kodo.jdbc.ide.meta.editor.NextEditorAction;
import kodo.jdbc.ide.meta.editor.PreviousEditorAction;
import kodo.jdbc.ide.meta.editor.SaveEditorAction;
import kodo.jdbc.ide.meta.editor.TableEditorFactory;
import kodo.jdbc.ide.meta.editor.ViewCodeFactory;
import kodo.jdbc.ide.meta.editor.VisualizationEditorFactory;
import kodo.jdbc.ide.meta.explorer.MetaDataExplorer;
import kodo.jdbc.ide.meta.explorer.SchemaExplorer;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.jdbc.ide.meta.wizard.StartUpWizard;
import kodo.jdbc.meta.MappingRepository;
import kodo.jdbc.runtime.JDBCPersistenceManagerFactory;
import kodo.jdbc.schema.DynamicSchemaFactory;
import kodo.jdbc.sql.DBDictionary;
import kodo.meta.ClassMetaData;
import kodo.runtime.KodoPersistenceManagerFactory;
import kodo.util.ClassResolver;

import serp.util.Localizer;
import serp.util.MultiClassLoader;
import serp.util.Options;

/**
 * Entry point into the Workbench proper.
 */
public class KodoWorkbench
    extends Ide
    implements WorkbenchController
{
    ////////////////////////
    // Instance variables //
    ////////////////////////

    private static Localizer _loc = Localizer.forPackage
        (KodoWorkbench.class);
    /**
     * Icons loaded relative to this class are used for the explorer, editor and context panel
     * headers; the log panel and frame icons come from Icons.getIde() instead.
     */
    private static IconManager _icon = IconManager.forClass
        (KodoWorkbench.class);

    /**
     * Localized once when the class loads; installWorkbenchMenus looks up the query menu under
     * this name.
     */
    public static final String QUERY_MENU = _loc.get("query-menu");

    /**
     * Package-visible; set in initialize and registered as a metadata listener of the mapping
     * repository.
     */
    MetaDataExplorer _explorer;

    private SchemaExplorer _schemaExplorer;
    private JInternalFrame _explorerFrame;
    private JToolBar _toolbar;
    /**
     * Obtained in preinitialize; initialize then replaces its log factory and class resolver, so
     * every later reader sees those replacements.
     */
    private JDBCConfiguration _config;
    private EditingPane _editor;
    private JInternalFrame _editorFrame;
    /**
     * The single progress dialog shared by all progress calls; null while none is showing, and
     * progressEnd resets it to null.
     */
    private ProgressDialog _progress;
    private LogTable _logTable;
    /**
     * Chains the configuration's original log factory with the log table; while a progress dialog
     * is open it is added here too, so log output also reaches the dialog.
     */
    private MultiLogFactory _logFactory;
    private JInternalFrame _logFrame;
    /**
     * Package-visible and replaced on each reloadClasses; the resolver installed in initialize
     * reads this field on every call, so it hands out whichever loader is current.
     */
    MultiClassLoader _loader;
    /**
     * Holds the configured class path entries; the compiler is given this loader as well.
     */
    private IdeClassLoader _ideLoader;
    private IdeMappingRepository _mappingRepos;
    private Storage _sto;
    private ClassResolver _resolver;
    /**
     * _top splits horizontally; _left holds the explorer tabs above the context panel, _right the
     * editors above the log.
     */
    private JSplitPane _top, _left, _right;
    private MappingInfoManager _manager;
    private MappingInfoTracker _tracker;
    private NewQueryAction _newQueryAction;
    private VisualizationEditorFactory _visualFactory;


    /////////////////
    // Constructor //
    /////////////////

    private KodoWorkbench() {
    }


    ////////
    // Ide //
    ////////

    public String getName() {
        return _loc.get("metadata-name");
    }

    public ImageIcon getSplashScreen() {
        return Icons.getIde().getIcon
            ("kodologobig.gif");
    }

    public ImageIcon getFrameIcon() {
        return Icons.getIde().getIcon
            ("kodosmall.gif");
    }

    public Configuration newConfiguration() {
        // Passes the workbench resolver along; before initialize assigns _resolver it is still
        // null, and that null is what is passed.
        JDBCConfiguration conf = new JDBCConfigurationImpl(false);
        conf.setClassResolver(_resolver);
        return conf;
    }

    protected IdeConfig newConfig() {
        return new WorkbenchConfiguration();
    }

    public WorkbenchConfiguration getWorkbenchConfiguration() {
        // newConfig supplies a WorkbenchConfiguration, which this cast relies on.
        return (WorkbenchConfiguration) getConfig();
    }

    public Configuration getConfiguration() {
        return getJDBCConfiguration();
    }

    public void setJDBCConfiguration(JDBCConfiguration config) {
        _config = config;
    }

    public JDBCConfiguration getJDBCConfiguration() {
        return _config;
    }

    /**
     * Save the configuration that is currently coming from a Kodo properties
     * file.
     */
    public void saveJDBCConfiguration() {
        File save = getWorkbenchConfiguration().getKodoProperties();
        JDBCConfiguration conf = getJDBCConfiguration();

        FileOutputStream fos;
        try {
            // Writes the configuration as properties to the file named by the workbench
            // configuration; the path is recorded in storage under "conffactory-file" only after
            // the stream closes without error, and on an IOException the error is raised and
            // nothing is recorded.
            Properties props = conf.toProperties(false);
            fos = new FileOutputStream(save);
            props.store(fos, null);
            fos.close();

            // _sto is assigned by getStorage, which preinitialize calls before its first save.
            _sto.setProperty("conffactory-file", save.getAbsolutePath());
        }
        catch (IOException ioe) {
            raiseError(_loc.get("kodoprops-ioesave", save, ioe), ioe);
        }
    }

    /**
     * Builds a factory from a clone of the workbench configuration, with caching turned off and a
     * repository holding the IDE's metadata; it reads _mappingRepos, so it needs initialize to
     * have run first.
     */
    public KodoPersistenceManagerFactory newPersistenceManagerFactory() {
        JDBCConfiguration conf = (JDBCConfiguration) getJDBCConfiguration().
            clone();
        // the clone copies only properties: resolve classes through the
        // workbench's loader, as its own configuration does
        conf.setClassResolver(getJDBCConfiguration().
            getClassResolverInstance());

        // disable caching
        conf.setQueryCompilationCache("false");
        conf.setQueryCache("false");
        conf.setDataCache("false"); 

        // create a repository that has the same metadata that the IDE wants
        MappingRepository repos = new MappingRepository(conf,
            _mappingRepos.getDelegate());
        // Sharing the mapping info repository means the factory sees the mapping info the
        // workbench holds.
        repos.setMappingInfoRepository
            (_mappingRepos.getMappingInfoRepository());
        // Each metadata known to the IDE delegate is requested from the new repository up front.
        ClassMetaData[] metas = _mappingRepos.getDelegate().getMetaDatas();
        for (int i = 0; i < metas.length; i++)
            repos.getMapping(metas[i], false);

        // use a dynamic schema factory so that schema info is not
        // looked up from the DB
        DynamicSchemaFactory factory = new DynamicSchemaFactory();
        factory.setConfiguration(conf);
        repos.setSchemaGroup(factory);
        // The repository is set on the configuration before the factory is built from that
        // configuration.
        conf.setMetaDataRepository(repos);

        JDBCPersistenceManagerFactory pmf = new JDBCPersistenceManagerFactory
            (conf);
        return pmf;
    }

    public Dimension getDefaultFrameSize() {
        Dimension d = super.getDefaultFrameSize();
        // Caps the default size at 1000x700: a 1280x1024 default gives 1000x700, while 800x600
        // stays 800x600.
        return new Dimension(Math.min(1000, d.width), Math.min(700, d.height));
    }

    public JComponent newContentContainer() {
        JComponent container = super.newContentContainer();
        container.setBorder(BorderFactory.createEmptyBorder());
        // A 1x1 grid makes the single split pane that initialize adds fill the whole container.
        container.setLayout(new GridLayout(1, 1));
        return container;
    }

    private Storage getStorage() {
        // Created on first use and cached in _sto, which saveJDBCConfiguration and the recompile
        // path read directly.
        if (_sto == null)
            _sto = Storage.forClass(KodoWorkbench.class);
        return _sto;
    }

    public void preinitialize(Options opts, String[] args) {
        // The "properties" or "p" option names a properties file for the start-up wizard; it is
        // null when absent.
        String file = opts.getProperty("properties", "p", null);
        JDBCConfiguration conf =
            StartUpWizard.getConfiguration(KodoWorkbench.this, getStorage(),
                file);
        // With no configuration from the wizard, nothing is saved and the class path is left as
        // is.
        if (conf == null)
            return;

        setJDBCConfiguration(conf);
        // Saving at once also records the properties file path in storage.
        saveJDBCConfiguration();

        // add the specified directory to the classpath if it is not already
        // there
        List cp = new ArrayList(Arrays.asList(getWorkbenchConfiguration().
            getClassPath()));
        // The "directory" or "d" option: with class path {"lib"} and directory "build" the result
        // is {"lib", "build"}; if "build" is already listed the class path is not touched.
        String wd = opts.getProperty("directory", "d", null);
        if (!cp.contains(wd)) {
            cp.add(wd);
            getWorkbenchConfiguration().setClassPath((String[]) cp.
                toArray(new String[0]));
        }

        // Only an existing directory becomes the file picker's starting directory.
        if (wd != null && new File(wd).isDirectory())
            FilePicker.lastDirectory = new File(wd);
    }

    /**
     * Steps run in a needed order: the log factory is replaced before classes and the repository
     * load, so their output reaches the log table; classes load before the resolver that returns
     * _loader; the repository exists before the schema explorer and the editor factories, which
     * read it.
     */
    public void initialize(JComponent container, SplashScreen splash) {
        ////////////////////
        // Initialize UI: //
        ////////////////////
        splash.update(_loc.get("metadata-splash-init"), 5);
        _manager = new MappingInfoManager();
        _tracker = new MappingInfoTracker(this);

        // Both capability checks must pass; if either throws, licensed stays false and the
        // exception below, naming the configured license key, stops initialization before any
        // panel is built.
        boolean licensed = false;
        try { 
            getJDBCConfiguration().getLicense().assertCapabilities(512);
            getJDBCConfiguration().getLicense().assertCapabilities(4);
            licensed = true;
        }
        catch (LicenseException ignored) {
        }

        if (!licensed)
            throw new LicenseException(_loc.get("metadata-license", 
                getJDBCConfiguration().getLicenseKey()));

        // The horizontal top pane takes the left and right vertical panes, each with an empty
        // border.
        container.add(_top = new PlainSplitPane(JSplitPane.HORIZONTAL_SPLIT));
        _top.setBorder(BorderFactory.createEmptyBorder());
        _top.setLeftComponent
            (_left = new PlainSplitPane(JSplitPane.VERTICAL_SPLIT));
        _left.setBorder(BorderFactory.createEmptyBorder());
        _top.setRightComponent
            (_right = new PlainSplitPane(JSplitPane.VERTICAL_SPLIT));
        _right.setBorder(BorderFactory.createEmptyBorder());

        splash.update(_loc.get("metadata-splash-log"), 5);

        // logging
        _logTable = new LogTable();
        // The framework's own log is taken from the log table under this class's name.
        getManager().setLog(_logTable.getLog(getClass().getName()));
        _right.setBottomComponent(newPanel(Icons.getIde().getIcon("log.gif"),
            "log-title", new XScrollPane(_logTable)));
        // The original factory stays in the chain while output is also fed to the log table;
        // installing the wrapper on the configuration routes Kodo logging through it.
        _logFactory = new MultiLogFactory(getJDBCConfiguration().getLogFactory(),
            _logTable);
        getJDBCConfiguration().setLogFactory(_logFactory);

        splash.update(_loc.get("metadata-splash-repos"), 10);

        // load the classes from the configured classpath
        reloadClasses();

        // set up a resolver that uses this workbench's classloader
        getJDBCConfiguration().setClassResolver
            (_resolver = new ClassResolver() {
                // Ignores both the context class and the environment loader and returns the
                // current _loader field.
                public ClassLoader getClassLoader(Class context, ClassLoader env) {
                    return _loader;
                }
            });

        // this forces the meta-data menu to be before the schema menu
        getManager().getMenu().get(MetaDataExplorer.METADATA_MENU, 'E');
        getManager().getMenu().get(SchemaExplorer.MENU, 'S');

        // initialize the repository
        _mappingRepos = new IdeMappingRepository(this);
        try {
            // If restoring fails, the error is shown and a fresh repository replaces the failed
            // one without initialize being called on it, so startup carries on.
            _mappingRepos.initialize(true);
        }
        catch (Exception e) {
            raiseError(_loc.get("repos-restore-error"), e);
            _mappingRepos = new IdeMappingRepository(this);
        }

        splash.update(_loc.get("metadata-splash-db"), 30);

        // log the database platform
        DBDictionary dict = getJDBCConfiguration().getDBDictionaryInstance();
        // The database platform name is only logged when debug logging is enabled.
        String msg = _loc.get("metadata-connection", dict.platform);
        if (getManager().getLog().isDebugEnabled())
            getManager().getLog().debug(msg);

        // open the explorer and editing panels
        splash.update(_loc.get("metadata-splash-ide"), 20);
        _toolbar = new XToolBar();
        addToolbar(_toolbar);
        _explorer = new MetaDataExplorer(this);
        // The explorer is registered as a listener before any editor is built.
        _mappingRepos.addMetaDataListener(_explorer);

        _schemaExplorer = new SchemaExplorer(this, _mappingRepos.
            getSchemaGroup());
        _schemaExplorer.initialize(KodoWorkbench.this);

        splash.update(_loc.get("metadata-splash-ide"), 10);

        JTabbedPane tabs = new XTabbedPane();
        tabs.setName("Explorer Tabs");
        tabs.addTab(_loc.get("metadata-explorer-metadata"),
            new XScrollPane(_explorer.getComponent(), 20, 30));
        tabs.addTab(_loc.get("metadata-explorer-schema"),
            new XScrollPane(_schemaExplorer.getComponent(), 20, 30));
        // The selected tab is restored from storage key "explorer-tab", defaulting to the first
        // tab, and stored again when it changes.
        initBeanProperty(tabs, "explorer-tab", "SelectedIndex", 0);
        _left.setTopComponent(newPanel(_icon.getIcon("explorer.gif"),
            "explorer-title", tabs));

        // buildFactories reads _mappingRepos and _resolver, both assigned above.
        _editor = new EditingPane(this, buildFactories());
        HeaderPanel panel = newPanel(_icon.getIcon("editor.gif"),
            "editor-title", _editor.getComponent());
        _right.setTopComponent(panel);
        panel.synchronizeTabbedPane(_editor.getTabbedPane());
        JPanel context =
            newPanel(_icon.getIcon("context.gif"), "context-title",
                _editor.getContextComponent());
        _left.setBottomComponent(context);

        splash.update(_loc.get("metadata-splash-ide"), 10);
        // Explorers install their actions before configureToolBar collects them.
        _explorer.installActions(this);
        _schemaExplorer.installActions(this);

        // installWorkbenchMenus creates _newQueryAction, which getActions hands to
        // configureToolBar, so the menus are set up before the toolbar.
        installWorkbenchMenus();
        Storage.forClass(KodoWorkbench.class);
        configureToolBar();

        splash.update(_loc.get("metadata-splash-ide"), 10);
        // Divider positions are restored from storage, with 200, 500 and 500 pixels used when
        // nothing is stored yet.
        initBeanProperty(_top, "top-divider", "DividerLocation", 200);
        initBeanProperty(_left, "left-divider", "DividerLocation", 500);
        initBeanProperty(_right, "right-divider", "DividerLocation", 500);

        // Later changes to the workbench configuration are dispatched by property name.
        getConfig().addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                workbenchConfigurationChanged(evt);
            }
        });

        // Applies the anti-alias setting once, since the listener above only reacts to later
        // changes.
        initConfiguration();
    }

    /**
     * Each known property name triggers its own refresh, and any other name is only logged at
     * debug level: a class path change rebuilds the loaders, a properties file change writes the
     * current configuration to the newly named file.
     */
    private void workbenchConfigurationChanged(PropertyChangeEvent evt) {
        if (getManager().getLog().isDebugEnabled())
            getManager().getLog().debug(evt.getPropertyName() + ": "
                + evt.getNewValue() + "->" + evt.getOldValue());

        if ("kodo.ide.AntiAlias".equals(evt.getPropertyName()))
            initAntiAliasing();

        if ("kodo.ide.ClassPath".equals(evt.getPropertyName()))
            reloadClasses();

        if ("kodo.ide.KodoProperties".equals(evt.getPropertyName()))
            saveJDBCConfiguration();

        if ("com.belridex.ide.LookAndFeel".equals(evt.getPropertyName())) {
            try {
                IdeManager.setLookAndFeel(getConfig().getLookAndFeel());
                // Any failure here, errors included, is reported through raiseError instead of
                // being thrown.
                SwingUtilities.updateComponentTreeUI(getManager().getFrame());
            } catch (Throwable t) {
                raiseError(t);
            }
        }
    }

    private void installWorkbenchMenus() {
        SMenu query = getManager().getMenu().get(QUERY_MENU);

        // Kept in a field so getActions can offer it to the toolbar.
        query.addItem(_newQueryAction = new NewQueryAction(this));

        SMenu tools = getManager().getMenu().get(_loc.get("tools-menu"));
        // Rebuilds the class loaders, then reloads the metadata explorer; always enabled.
        tools.addItem(new AbstractWorkbenchAction(_loc.get("reload-action"),
            (Icon) null, KodoWorkbench.this) {
            public void safeActionPerformed() throws Exception {
                reloadClasses();
                getExplorer().reload();
            }

            public boolean isActionEnabled() {
                return true;
            }
        });

        tools.addItem(new AbstractWorkbenchAction(_loc.get
            ("recompile-action"), (Icon) null, KodoWorkbench.this) {
            // Maps each selected class to a source file found on the loader's resource path:
            // "com.x.Outer$Inner" becomes "com.x.Outer", then "com/x/Outer.java", so nested
            // classes share their outer class's source; resources not found or not plain files are
            // skipped.
            public void safeActionPerformed() throws Exception {
                ClassMetaData[] selected = _explorer.
                    getSelectedClassMetaDatas(true);
                String name;
                List sources = new ArrayList();
                URL url;
                File f;
                for (int i = 0; selected != null && i < selected.length; i++) {
                    name = selected[i].getDescribedType().getName();
                    if (name.lastIndexOf('$') != -1)
                        name = name.
                            substring(0, name.lastIndexOf('$'));
                    name = name.replace('.', '/') + ".java";

                    url = _loader.getResource(name);
                    if (url != null) {
                        try {
                            // toURI decodes escaped characters such as %20 in the path; if the
                            // conversion fails, the URL's raw file part is used instead.
                            f = new File(url.toURI());
                        } catch (Exception e) {
                            f = new File(url.getFile());
                        }
                        if (f.isFile())
                            sources.add(f);
                    }
                }

                // The list may be empty, in which case compile returns without doing anything;
                // this overload forces compilation.
                compile((File[]) sources.toArray(new File[0]));
            }

            public boolean getBlocking() {
                return false;
            }

            // Enabled only while at least one class is selected in the explorer.
            public boolean isActionEnabled() {
                ClassMetaData[] selected = _explorer.
                    getSelectedClassMetaDatas(true);
                return selected != null && selected.length > 0;
            }
        });

        SMenu help = getManager().getMenu().get(_loc.get("help-menu"));
        help.addItem(new ShowAboutAction(this));
        help.addItem(new OpenDocumentationAction(this));
    }

    private void initConfiguration() {
        initAntiAliasing();
    }

    private void initAntiAliasing() {
        // Both flags follow the single anti-alias setting, and the frame repaint after 10 ms makes
        // the change show.
        AliasComponents.antiAliasComponents = ((WorkbenchConfiguration)
            getConfig()).getAntiAlias();
        AliasComponents.antiAliasText = ((WorkbenchConfiguration)
            getConfig()).getAntiAlias();
        getManager().getFrame().repaint(10);
    }

    private void configureToolBar() {
        // The set merges the actions of the editor, the explorer and this workbench; toolbar order
        // comes from the calls below, not from the set.
        Set actions = new HashSet();
        actions.addAll(Arrays.asList(_editor.getActions()));
        actions.addAll(Arrays.asList(_explorer.getActions()));
        actions.addAll(Arrays.asList(getActions()));

        addToolBarAction(MountFileAction.class, actions);
        addToolBarAction(MetaWizardAction.class, actions);
        addToolBarAction(SaveEditorAction.class, actions);
        // 30x20 gaps separate the button groups.
        _toolbar.addSeparator(new Dimension(30, 20));

        addToolBarAction(PreviousEditorAction.class, actions);
        addToolBarAction(NextEditorAction.class, actions);
        _toolbar.addSeparator(new Dimension(30, 20));

        addToolBarAction(OpenMetaDataAction.class, actions);
        addToolBarAction(OpenMappingInfoAction.class, actions);
        addToolBarAction(VisualizeAction.class, actions);
        _toolbar.addSeparator(new Dimension(30, 20));

        addToolBarAction(ViewMetaDataXML.class, actions);
        addToolBarAction(ViewMappingXML.class, actions);
        addToolBarAction(ViewDDL.class, actions);
        addToolBarAction(ViewSourceCodeAction.class, actions);
        _toolbar.addSeparator(new Dimension(30, 20));

        addToolBarAction(EnhancerAction.class, actions);
        _toolbar.addSeparator(new Dimension(30, 20));

        addToolBarAction(NewQueryAction.class, actions);
    }


    /////////////////////
    // WorkbenchController //
    /////////////////////

    /**
     * Get the <code>Action</code>s that are unique to this workbench.
     */
    private Action[] getActions() {
        // Holds only the query action, which installWorkbenchMenus creates before configureToolBar
        // runs.
        return (new Action[]
            { _newQueryAction, });
    }

    /**
     * Add the given action to the toolbar of the given class which is
     * in the set of actions.
     */
    private void addToolBarAction(Class actionClass, Set actions) {
        // Looks for an action whose class equals actionClass exactly, so subclasses do not match,
        // and that has a small icon; a matching class without an icon is passed over, and with no
        // match no button is added.
        Iterator i = actions.iterator();
        WorkbenchAction act = null;
        Icon icon = null;

        while (i.hasNext()) {
            act = (WorkbenchAction) i.next();
            if ((icon = (Icon) act.
                getValue(WorkbenchAction.SMALL_ICON)) != null)
                if (act.getClass() == actionClass)
                    break;
            // Reset on every pass so a loop that ends without a match leaves act null.
            act = null;
        }

        if (act == null)
            return;

        JButton button = new XButton();
        button.setAction(act);
        button.setIcon(icon);
        // The button shows only the icon; the action's label becomes its tooltip.
        button.setToolTipText(act.getLabel());
        button.setText("");
        _toolbar.add(button);
    }

    /**
     * Persist a bean property through Storage.
     *
     * @param comp the JComponent to perform set/get on
     * @param label the label of the key to persist on
     * @param property the property name to persist, getPropertyName and
     * setPropertyName must be valid on comp, and of type int.
     * @param def the value to use when none is stored
     */
    public void initBeanProperty(final JComponent comp, final String label,
        final String property, int def) {
        // For example, label "top-divider", property "DividerLocation" and def 200 call
        // setDividerLocation(200) on the first run, then the stored value on later runs.
        final Storage sto = Storage.forClass(KodoWorkbench.class);

        // set property
        int amount = sto.getIntProperty(label, def);
        try {
            // Needs a public set method taking an int; a failure is only printed, leaving the
            // property unchanged, and the listener below is still added.
            comp.getClass().getMethod("set" + property,
                new Class[]
                {
                    int.class
                }).invoke(comp, new Object[]
                { new Integer(amount)
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Fires on every property change of the component, not only this property, re-reading the
        // value each time and storing it as a decimal string such as "250".
        comp.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                try {
                    Object newValue = comp.getClass().getMethod("get" +
                        property, new Class[]
                        { }).invoke(comp, null);
                    sto.setProperty(label, newValue + "");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public IdeClassLoader getIdeLoader() {
        return _ideLoader;
    }

    public void reloadClasses() {
        _loader = new MultiClassLoader();
        // Fresh loaders are created on every call, with the loader that loaded this workbench as
        // the parent.
        _ideLoader = new IdeClassLoader(getClass().getClassLoader());

        String[] paths = getWorkbenchConfiguration().getClassPath();
        for (int i = 0; paths != null && i < paths.length; i++) {
            try {
                // Null entries are skipped; an entry that fails is printed and skipped while the
                // remaining paths are still added.
                if (paths[i] != null)
                    _ideLoader.addPath(new File(paths[i]));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        _loader.addClassLoader(_ideLoader);

        // Still null on the first call from initialize, because the repository is created
        // afterwards; on later calls the mappings are reset, and failures are reported instead of
        // thrown.
        if (_mappingRepos != null) {
            try {
                _mappingRepos.resetMappings();
            }
            catch (Throwable t) {
                raiseError(t);
            }
        }

        // The frame may not exist yet while initialization is still running.
        if (getManager().getFrame() != null)
            getManager().getFrame().repaint(10);
    }

    public void compile(File[] sourceFiles) {
        compile(sourceFiles, true);
    }

    /**
     * Null or empty input returns before any dialog opens; a maximum of Integer.MAX_VALUE keeps
     * the maximum check in progress from closing the dialog, and the finally block closes it even
     * if compilation throws.
     */
    public void compile(File[] sourceFiles, boolean forceCompile) {
        if (sourceFiles == null || sourceFiles.length == 0)
            return;

        progress(_loc.get("compiling"), 0, Integer.MAX_VALUE);
        try {
            com.belridex.ide.util.Compiler compiler =
                new com.belridex.ide.util.Compiler();
            compiler.setLoader(_ideLoader);
            compiler.setLoggingWriter
                (new OutputStreamWriter(new LogOutputStream
                    (_logFactory.getLog("kodo.Tool"), 3)));
            compiler.setVerbose(true);
            File dir = getConfig().getWorkingDirectory();
            // With no working directory set, the output location is left to the compiler's
            // default.
            if (dir != null) {
                compiler.setOutputDirectory(dir);
            }
            // The HashSet drops duplicate source files.
            compiler.setSourceFiles(new HashSet<File>(Arrays.asList(sourceFiles)));
            compiler.setForce(forceCompile);
            compiler.compile();
        } finally {
            progressEnd();
        }
    }

    /**
     * Converts metadata to their class names and hands them to enhance(String[]); the File
     * overload below passes absolute paths the same way.
     */
    public void enhance(ClassMetaData[] metas) {
        Collection enhance = new LinkedList();
        for (int i = 0; i < metas.length; i++)
            enhance.add(metas[i].getDescribedType().getName());
        enhance((String[]) enhance.toArray(new String[enhance.size()]));
    }

    public void enhance(File[] files) {
        Collection enhance = new LinkedList();
        for (int i = 0; i < files.length; i++)
            enhance.add(files[i].getAbsolutePath());
        enhance((String[]) enhance.toArray(new String[enhance.size()]));
    }

    public void enhance(String[] args) {
        try {
            // The first call opens the dialog at 0 with maximum Integer.MAX_VALUE; the second goes
            // through progress(msg) and moves it to 1.
            progress(_loc.get("enhancer-enhancing"), 0, Integer.MAX_VALUE);

            progress(_loc.get("enhancer-enhancing"));

            try {
                // Runs with the workbench configuration, the IDE repository's delegate and the
                // current _loader; the other arguments are fixed.
                JDOEnhancer.run(getJDBCConfiguration(), args,
                    getRepository().getDelegate(), null, getClassLoader(), null,
                    true, false);
            }
            catch (Throwable ioe) {
                // Any failure, errors included, is wrapped in an IdeException carrying a localized
                // message, and the finally block still closes the progress dialog.
                throw new IdeException(_loc.get("enhancer-io", ioe), ioe);
            }
        }
        finally {
            progressEnd();
        }
    }


    //////////////////
    // Other methods //
    //////////////////

    protected void shutdown() {
    }

    protected HeaderPanel newPanel(Icon icon, String postfix,
        JComponent body) {
        // The title key is "metadata-" plus the postfix, so "log-title" looks up
        // "metadata-log-title".
        HeaderPanel panel = new HeaderPanel(icon, _loc.get("metadata-"
            + postfix), null, body);
        // A 1x1 minimum size lets the split dividers shrink a panel almost completely.
        panel.setMinimumSize(new Dimension(1, 1));
        return panel;
    }

    /**
     * The editing pane receives the factories in list order; the visualization factory is also
     * kept in a field for getVisualizationEditorFactory; it reads _mappingRepos and _resolver,
     * which initialize sets before calling it.
     */
    private EditorFactory[] buildFactories() {
        Collection factories = new LinkedList();
        factories.add(new MappingEditorFactory(this));
        factories.add(new MetaDataEditorFactory(this));
        factories.add(new TableEditorFactory(_mappingRepos));
        factories.add(new FKEditorFactory(_mappingRepos));
        factories.add(_visualFactory = new VisualizationEditorFactory
            (_mappingRepos));
        factories.add(new JDOQLEditorFactory(this, _resolver));
        factories.add(new ViewCodeFactory(_mappingRepos));

        return (EditorFactory[]) factories.toArray
            (new EditorFactory[factories.size()]);
    }

    public VisualizationEditorFactory getVisualizationEditorFactory() {
        return _visualFactory;
    }

    public IdeMappingRepository getRepository() {
        return _mappingRepos;
    }

    public ClassLoader getClassLoader() {
        return _loader;
    }

    public SchemaExplorer getSchemaExplorer() {
        return _schemaExplorer;
    }

    public EditingPane getEditingPane() {
        return _editor;
    }

    public boolean askYesNo(String question, String title, String yes,
        String no, boolean yesDefault) {
        // The two buttons are yes then no, and the default button is chosen by yesDefault.
        int option =
            Dialogs.showOptionDialog(getManager().getFrame(), question, title,
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                (Icon) null,
                new Object[]
                {
                    yes,
                    no
                }, yesDefault ? yes : no);

        // Only the result matching JOptionPane.YES_OPTION gives true; any other result gives
        // false.
        return option == JOptionPane.YES_OPTION;
    }

    public boolean askYesNo(String question, String title, String yes,
        String no) {
        return askYesNo(question, title, yes, no, true);
    }

    public void raiseError(Throwable t) {
        getManager().raiseError(t);
    }

    public void raiseError(String msg, Throwable t) {
        getManager().raiseError(msg, t);
    }

    public void dialog(String msg) {
        Dialogs.showMessageDialog(getManager().getFrame(), msg);
    }

    public boolean progress(String msg, int cur, int max) {
        // A current value of -1 closes any open dialog and reports success.
        if (cur == -1) {
            progressEnd();
            return true;
        }

        if (_progress == null) {
            // A maximum of -1 means none is given: a new dialog then uses 100, while an open
            // dialog keeps its maximum; a popup delay of 0 shows it at once, and it joins the log
            // factory so log lines appear in it.
            _progress =
                new ProgressDialog(getManager().getFrame(), msg, "", 0,
                    (max == -1) ? 100 : max);
            _progress.setMillisToPopup(0);
            _logFactory.addLogFactory(_progress);

            _progress.show();
        }

        if (max != -1)
            _progress.setMaximum(max);
        _progress.setProgress(cur);
        _progress.setNote("");

        // Reaching the maximum closes the dialog: progress("x", 100, 100) closes it and returns
        // true, because _progress is then null.
        if (cur >= _progress.getMaximum())
            progressEnd();

        // False tells the caller the user cancelled; what to do about it is left to the caller.
        if (_progress != null && _progress.isCanceled())
            return false;

        return true;
    }

    public boolean progress(String msg, int cur) {
        return progress(msg, cur, -1);
    }

    public boolean progress(String msg) {
        // Steps the current value by one, for example from 4 to 5; with no dialog open it starts
        // one at 0.
        return progress(msg, (_progress == null) ? 0 : _progress
            .getProgress() + 1);
    }

    public void progressEnd() {
        if (_progress == null)
            return;

        // Detached from the log factory before closing, so later log output does not go to the
        // closed dialog.
        _logFactory.removeLogFactory(_progress);
        _progress.close();
        _progress = null;
    }

    public KodoWorkbench getWorkbench() {
        return this;
    }

    public MetaDataExplorer getExplorer() {
        return _explorer;
    }

    public MappingInfoManager getMappingInfoManager() {
        return _manager;
    }

    public MappingInfoTracker getMappingInfoTracker() {
        return _tracker;
    }


    ////////////////
    // Entry point //
    ////////////////

    public static KodoWorkbench runMain(String[] args) {
        // The constructor is private, so this is the only way to create the workbench; the
        // instance is returned after Ide.main returns.
        KodoWorkbench ide = new KodoWorkbench();
        Ide.main(ide, args);
        return ide;
    }

    public static void main(String[] args) {
        runMain(args);
    }
}
