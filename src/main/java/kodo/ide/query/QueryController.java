/*
 * Wraps a query builder component in Swing actions that build a JDO query, pass it to a results
 * consumer, and record it in a recent-queries menu. Each query action opens a fresh
 * PersistenceManager from the current factory, asks the builder for the query and its parameter
 * map, hands both to the consumer, and then adds the builder's data to QueryMenu. Action enabled
 * states are recomputed on the Swing event thread after builder events and ancestor changes, by
 * trying to build a query. QueryMenu keeps history newest first, capped at twenty, and mirrors it
 * to Storage when that is initialized. Save and load write and read the builder data with Java
 * object streams, through one lazily created file chooser.
 */
package kodo.ide.query;

import com.belridex.ide.ui.ExceptionPanel;
import com.belridex.ide.ui.swing.XMenu;
import com.belridex.ide.ui.swing.XMenuItem;
import com.belridex.ide.util.Storage;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.filechooser.FileFilter;

import kodo.ide.browser.JDOQueryConsumer;
import kodo.query.KodoQuery;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * A query controller mediates between the query builder component, its menu,
 * and a results component.
 */
public class QueryController
{
    /**
     * Supplies every label here, including those used by QueryMenu and the file filter's
     * description.
     */
    static Localizer _loc = Localizer.forPackage
        (QueryController.class);

    /**
     * Not final, so setPersistenceManagerFactory can replace it, and every later action and enable
     * check opens its managers from the new factory.
     */
    PersistenceManagerFactory pmf;
    final JDOQueryBuilder builder;
    private final JDOQueryConsumer consumer;
    /**
     * Assigned after the action fields, but the actions read it only when they fire, so it is set
     * by then.
     */
    final QueryMenu previousQueries;
    /**
     * Created on first use by getFileChooser, so save and load share one dialog and its state.
     */
    private JFileChooser chooser = null;
    private final Action executeAction;
    private final Action sqlAction;
    private final Action clearQueryAction;
    private final Action showJavaAction;
    private final Action showXMLAction;
    private final Action saveAction;
    private final Action loadAction;
    private final Action recentQueriesAction;
    /**
     * One runnable reused by every resetActionsEnabled call, so each queued update runs
     * resetEnabledStatus.
     */
    private final Runnable actionRunnable;

    public QueryController(PersistenceManagerFactory pmf, JDOQueryBuilder builder,
        JDOQueryConsumer consumer)
    {
        this.pmf = pmf;
        this.builder = builder;
        this.consumer = consumer;

        this.executeAction =
            new AbstractAction(_loc.get("builder-menu-execute"),
                new ImageIcon(QueryController.class.getResource("jdoql_execute.gif")))
            {
                public void actionPerformed(ActionEvent e)
                {
                    queryAction(true);
                }
            };

        this.sqlAction =
            new AbstractAction(_loc.get("builder-menu-showsql"),
                new ImageIcon(QueryController.class.getResource("jdoql_sql.gif")))
            {
                public void actionPerformed(ActionEvent e)
                {
                    queryAction(false);
                }
            };

        this.showJavaAction =
            new AbstractAction(_loc.get("builder-menu-showjava"),
                new ImageIcon(QueryController.class.getResource("jdoql_showjava.gif")))
            {
                // The query and its parameter map come from the same manager, which is closed once
                // the consumer returns.
                public void actionPerformed(ActionEvent e)
                {
                    PersistenceManager pm = QueryController.this.pmf.
                        getPersistenceManager();
                    consumer.showJava(builder.getQuery(pm, true),
                        builder.getParameterMap(pm));
                    pm.close();
                    previousQueries.addQuery(builder.getQueryBuilderData());
                }
            };

        this.showXMLAction =
            new AbstractAction(_loc.get("builder-menu-showxml"),
                new ImageIcon(QueryController.class.getResource("jdoql_showxml.gif")))
            {
                public void actionPerformed(ActionEvent e)
                {
                    PersistenceManager pm = QueryController.this.pmf.
                        getPersistenceManager();

                    Query q = builder.getQuery(pm, true);
                    // The candidate class is only read from a KodoQuery; any other Query passes
                    // null to Strings.getClassName.
                    Class candidate = (q instanceof KodoQuery) ? ((KodoQuery) q)
                        .getCandidateClass() : null;
                    // The default XML name fills the localized pattern with the candidate's class
                    // name.
                    String name = _loc.get("builder-menu-defname", Strings
                        .getClassName(candidate));
                    consumer.showXML(name, q, builder.getParameterMap(pm));
                    pm.close();
                    previousQueries.addQuery(builder.getQueryBuilderData());
                }
            };

        this.clearQueryAction =
            new AbstractAction(_loc.get("builder-menu-clearquery"),
                new ImageIcon(QueryController.class.getResource("jdoql_clear.gif")))
            {
                public void actionPerformed(ActionEvent e)
                {
                    builder.clear();
                }
            };

        this.saveAction =
            new AbstractAction(_loc.get("builder-menu-savequery"),
                new ImageIcon(QueryController.class.getResource("jdoql_save.gif")))
            {
                // A cancelled save also returns normally from saveQuery, so the current query
                // still enters the recent list.
                public void actionPerformed(ActionEvent e)
                {
                    try
                    {
                        saveQuery();
                        previousQueries.addQuery(builder.getQueryBuilderData());
                    } catch (Exception ex)
                    {
                        ExceptionPanel.showErrorDialog(null, ex.getMessage(), ex);
                    }
                }
            };

        this.loadAction =
            new AbstractAction(_loc.get("builder-menu-loadquery"),
                new ImageIcon(QueryController.class.getResource("jdoql_load.gif")))
            {
                public void actionPerformed(ActionEvent e)
                {
                    try
                    {
                        // Loading replaces the builder's state but does not add it to the recent
                        // list.
                        loadQuery();
                    } catch (Exception ex)
                    {
                        ExceptionPanel.showErrorDialog(null, ex.getMessage(), ex);
                    }
                }
            };

        // Building the menu reads any stored history, so earlier queries appear before anything
        // runs.
        this.previousQueries =
            new QueryMenu(this, _loc.get("builder-menu-recentqueries"));

        this.recentQueriesAction =
            new AbstractAction(_loc.get("builder-menu-recentqueries"),
                new ImageIcon(QueryController.class.getResource("jdoql_recent.gif")))
            {
                public void actionPerformed(ActionEvent e)
                {
                    // The popup is anchored under the source when it is a Component, such as a
                    // toolbar button; otherwise showPopup falls back to a fixed offset.
                    QueryController.this.previousQueries.showPopup((e.getSource() instanceof Component) ? (Component) e
                        .getSource() : null);
                }
            };

        builder.addJDOQLProviderListener(new JDOQLProviderListener()
        {
            public void eventOccured(JDOQLProviderEvent e)
            {
                resetActionsEnabled();
            }
        });
        // Visibility affects enablement because resetEnabledStatus reads builder.isVisible(), so
        // ancestor changes must trigger a re-check.
        builder.addAncestorListener(new AncestorListener()
        {
            public void ancestorAdded(AncestorEvent event)
            {
                resetActionsEnabled();
            }

            public void ancestorMoved(AncestorEvent event)
            {
                resetActionsEnabled();
            }

            public void ancestorRemoved(AncestorEvent event)
            {
                resetActionsEnabled();
            }
        });

        this.actionRunnable = new Runnable()
        {
            public void run()
            {
                resetEnabledStatus();
            }
        };

        // The check is only queued here, so the actions keep their default enabled state until the
        // event thread runs it.
        resetActionsEnabled();
    }

    public void setPersistenceManagerFactory(PersistenceManagerFactory pmf)
    {
        this.pmf = pmf;
    }

    /**
     * Items follow getActions order with their icons removed; the recent-queries action becomes
     * the QueryMenu submenu, and Execute gets Enter plus the platform shortcut key (Ctrl, or
     * Command on macOS).
     */
    public void installMenu(JMenu menu)
    {
        Action[] actions = getActions();
        for (int i = 0; (actions != null) && (i < actions.length); i++)
        {
            if (actions[i] == this.recentQueriesAction)
            {
                JMenuItem item = menu.add(QueryController.this.previousQueries);
                item.setIcon(null);
            } else
            {
                JMenuItem item = menu.add(actions[i]);
                item.setIcon(null);
                if (actions[i] == this.executeAction)
                {
                    item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
                }
            }
        }
    }

    /**
     * Listener callbacks only queue the check; each call posts a separate run on the event thread.
     */
    private void resetActionsEnabled()
    {
        SwingUtilities.invokeLater(this.actionRunnable);
    }

    /**
     * Query actions need a visible builder and a query that builds without throwing, while clear
     * and save need only visibility. Load and recent queries are never changed here. Any exception
     * from getQuery is swallowed and counts as no query.
     */
    private void resetEnabledStatus()
    {
        PersistenceManager pm = this.pmf.getPersistenceManager();
        try
        {
            boolean actionsEnabled = this.builder.isVisible();
            boolean queryEnabled = false;
            if (actionsEnabled)
            {
                Query q = null;
                try
                {
                    q = this.builder.getQuery(pm, true);
                } catch (Exception ex)
                {
                    // pass
                }
                queryEnabled = (q != null);
            }
            this.executeAction.setEnabled(queryEnabled && actionsEnabled);
            this.sqlAction.setEnabled(queryEnabled && actionsEnabled);
            this.showJavaAction.setEnabled(queryEnabled && actionsEnabled);
            this.showXMLAction.setEnabled(queryEnabled && actionsEnabled);
            this.clearQueryAction.setEnabled(actionsEnabled);
            this.saveAction.setEnabled(actionsEnabled);
        } finally
        {
            // The probe manager is closed even if building or enabling throws.
            pm.close();
        }
    }

    /**
     * Synchronized so concurrent first calls create only one chooser.
     */
    private synchronized JFileChooser getFileChooser()
    {
        if (this.chooser != null)
        {
            return this.chooser;
        }
        this.chooser = new JFileChooser();
        JDOQLFileFilter ff = new JDOQLFileFilter();
        // The filter is both added and selected, so the dialog opens showing only .jql files and
        // folders.
        this.chooser.addChoosableFileFilter(ff);
        this.chooser.setFileFilter(ff);
        return this.chooser;
    }

    /**
     * Returns without writing when the dialog is cancelled or nothing is selected.
     */
    final void saveQuery()
        throws IOException
    {
        JFileChooser fileChooser = getFileChooser();
        int returnVal = fileChooser.showSaveDialog(null);
        if (returnVal != JFileChooser.APPROVE_OPTION)
        {
            return;
        }
        File f = fileChooser.getSelectedFile();
        if (f == null)
        {
            return;
        }

        // add the default suffix when the name has no extension
        if (f.getName().indexOf(".") == -1)
        {
            // For example, "report" becomes "report.jql", but "report.txt" or "my.query" is kept
            // as typed because it already contains a dot.
            f = new File(f.getAbsolutePath() + JDOQLFileFilter.SUFFIX);
        }

        // write
        JDOQueryBuilder.QueryBuilderData data = builder.getQueryBuilderData();
        // The builder data is written as one serialized object, the format that loadQuery(File)
        // reads back.
        FileOutputStream fout = new FileOutputStream(f);
        ObjectOutputStream oout = new ObjectOutputStream(fout);
        oout.writeObject(data);
        oout.close();
        fout.close();
    }

    /**
     * A cancelled open leaves the builder unchanged.
     */
    final void loadQuery()
        throws IOException, ClassNotFoundException
    {
        JFileChooser fileChooser = getFileChooser();
        int returnVal = fileChooser.showOpenDialog(null);
        if (returnVal != JFileChooser.APPROVE_OPTION)
        {
            return;
        }
        File f = fileChooser.getSelectedFile();
        if (f == null) return;

        loadQuery(f);
    }

    /**
     * Reads exactly one object. A file holding any other type fails the cast with
     * ClassCastException, which the load action shows in an error dialog.
     */
    public void loadQuery(File f)
        throws IOException, ClassNotFoundException
    {
        // read
        FileInputStream fin = new FileInputStream(f);
        ObjectInputStream oin = new ObjectInputStream(fin);
        JDOQueryBuilder.QueryBuilderData data =
            (JDOQueryBuilder.QueryBuilderData) oin.readObject();
        oin.close();
        fin.close();
        builder.setQueryBuilderData(data);
    }

    /**
     * Execute hands the query to the consumer, which keeps the manager, while show-SQL asks the
     * KodoQuery for its data store actions with the same parameters. Any failure, including a
     * non-Kodo query failing the cast, is shown in an error dialog. History is updated only when a
     * consumer exists.
     */
    final void queryAction(boolean execute)
    {
        PersistenceManager pm = null;
        try
        {
            pm = this.pmf.getPersistenceManager();
            // The transaction gives the query one context; when the manager stays here, finally
            // rolls it back, so nothing is committed.
            pm.currentTransaction().begin();
            KodoQuery q = (KodoQuery) builder.getQuery(pm, true);
            Map params = builder.getParameterMap(pm);
            if (this.consumer != null)
            {
                if (execute)
                {
                    this.consumer.setResults((Query) q, params);
                    // the consumer keeps the manager open while it shows the results
                    pm = null;
                } else
                {
                    this.consumer.showQuery(q.getDataStoreActions(params));
                }
                previousQueries.addQuery(builder.getQueryBuilderData());
            }
        } catch (Exception ex)
        {
            ExceptionPanel.showErrorDialog(null, ex.getMessage(), ex);
        } finally
        {
            // pm is null either because getPersistenceManager failed or because the consumer now
            // owns it.
            if (pm != null)
            {
                if (pm.currentTransaction().isActive())
                    pm.currentTransaction().rollback();
                pm.close();
            }
        }
    }

    public Action getExecuteAction()
    {
        return this.executeAction;
    }

    public Action getSqlAction()
    {
        return this.sqlAction;
    }

    public Action getClearQueryAction()
    {
        return this.clearQueryAction;
    }

    public Action getShowJavaAction()
    {
        return this.showJavaAction;
    }

    public Action getShowXMLAction()
    {
        return this.showXMLAction;
    }

    public Action getSaveAction()
    {
        return this.saveAction;
    }

    public Action getLoadAction()
    {
        return this.loadAction;
    }

    public Action getRecentQueriesAction()
    {
        return this.recentQueriesAction;
    }

    /**
     * Returns a new array each call, and installMenu uses this order as the menu order.
     */
    public Action[] getActions()
    {
        return new Action[]
        { getExecuteAction(), getSqlAction(), getShowJavaAction(),
            getShowXMLAction(), getClearQueryAction(), getSaveAction(),
            getLoadAction(), getRecentQueriesAction() };
    }

    /**
     * Layout: query items from index 0, newest first, or the disabled placeholder when there are
     * none, followed by a separator and the clear item. The clear and cap logic depend on those
     * last two components.
     */
    static class QueryMenu extends XMenu
    {
        /**
         * Storage key under which the history list is saved and cleared.
         */
        private static final String PREVIOUS_QUERIES = "previous-query-list";

        JMenuItem emptyItem;
        JMenuItem clearItem;
        /**
         * Separate popup copies of the placeholder and clear items exist because a Swing component
         * can have only one parent, and the popup would otherwise take them out of this menu.
         */
        private JMenuItem emptyPopupItem;
        JMenuItem clearPopupItem;

        /**
         * Null when Storage is not initialized; history then lives only in the menu.
         */
        Storage store;
        final QueryController queryController;

        private QueryMenu(QueryController queryController, String name)
        {
            super(name);
            this.queryController = queryController;
            if (Storage.isInitialized())
            {
                store = Storage.forClass(QueryController.class);
            } else
            {
                store = null;
            }

            // Added first so that items inserted at index 0 stay above it.
            addSeparator();

            ActionListener clearListener = new AbstractAction()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Removes from the top until only the separator and clear item remain; for
                    // example, three queries give five components, and three are removed.
                    while (QueryMenu.this.getMenuComponents().length > 2)
                    {
                        QueryMenu.this.remove(0);
                    }

                    QueryMenu.this.insert(QueryMenu.this.emptyItem, 0);
                    QueryMenu.this.clearItem.setEnabled(false);
                    QueryMenu.this.clearPopupItem.setEnabled(false);

                    // Storage errors are ignored because the menu is already cleared.
                    if (store != null) try
                    {
                        store.removeObjectProperty(PREVIOUS_QUERIES);
                    } catch (Exception ex)
                    {
                        // pass
                    }
                }
            };

            this.clearItem =
                new JMenuItem(_loc.get("builder-menu-clearqueries"));
            this.clearItem.addActionListener(clearListener);
            add(clearItem);
            this.clearPopupItem =
                new JMenuItem(_loc.get("builder-menu-clearqueries"));
            this.clearPopupItem.addActionListener(clearListener);

            List datas = null;
            if (store != null)
                try
                {
                    // Expects the List of builder data that addQuery stores; if reading fails, the
                    // trace is printed and the menu starts empty.
                    datas = (List) store.getObjectProperty(PREVIOUS_QUERIES);
                } catch (Exception ex)
                {
                    ex.printStackTrace(); // retrieval will be skipped
                }

            this.emptyItem = new JMenuItem(_loc.get("builder-previous-none"));
            this.emptyItem.setEnabled(false);

            if ((datas == null) || (datas.size() == 0))
            {
                insert(this.emptyItem, 0);
                this.clearItem.setEnabled(false);
                this.clearPopupItem.setEnabled(false);
            } else
            {
                // Inserting from last to first at index 0 keeps the stored order: [A,B,C] inserts
                // C, then B, then A, giving A,B,C.
                for (int i = datas.size() - 1; i >= 0; i--)
                {
                    insert
                        (new QueryMenuItem(this, (JDOQueryBuilder.QueryBuilderData)datas.get(i)), 0);
                }
            }

            this.emptyPopupItem = new JMenuItem(_loc.get("builder-previous-none"));
            this.emptyPopupItem.setEnabled(false);
        }

        /**
         * New items wrap the same data objects, so this menu keeps its own items. The popup opens
         * just below the component, using its height, or 50 pixels down when there is none.
         */
        final void showPopup(Component component)
        {
            JPopupMenu menu = new JPopupMenu();
            Component[] components = getMenuComponents();
            for (int i = 0; (components != null) && (i < components.length); i++)
            {
                if (components[i] instanceof QueryMenuItem)
                {
                    menu.add
                        (new QueryMenuItem(this,
                            ((QueryMenuItem) components[i]).data));
                }
            }

            if (menu.getComponentCount() == 0)
            {
                menu.add(this.emptyPopupItem);
            }
            menu.addSeparator();
            menu.add(this.clearPopupItem);

            menu.show(component, 0,
                ((component == null) ? 50 : component.getSize().height));
        }

        /**
         * Moves the query to the top, dropping equal entries found lower down. If it is already
         * first, the method returns early without rewriting storage.
         */
        final void addQuery(final JDOQueryBuilder.QueryBuilderData data)
        {
            this.clearItem.setEnabled(true);
            this.clearPopupItem.setEnabled(true);

            Component[] cs = getMenuComponents();
            // The placeholder is removed before the new item goes in at index 0.
            if (cs.length > 0) if (cs[0] == this.emptyItem)
    {
                remove(0);
            } else if ((cs[0] instanceof QueryMenuItem)
                && (((QueryMenuItem) cs[0]).data).equals(data))
            {
                return; // already have it at top
            }
            cs = getMenuComponents();
            // Matches use QueryBuilderData.equals, so a re-run query moves up rather than
            // appearing twice.
            for (int i = 0; i < cs.length; i++)
                if ((cs[i] instanceof QueryMenuItem)
                    && (((QueryMenuItem) cs[i]).data.equals(data)))
                {
                    remove(i);
                }

            insert(new QueryMenuItem(this, data), 0);

            // Twenty-two components means twenty queries plus the separator and clear item. With
            // twenty queries, adding one gives 23, and removing index 20 drops the oldest.
            while (getMenuComponents().length > 22)
            {
                remove(20);
            }

            // Saves the items newest first, the order the constructor reads them back in.
            if (store != null)
            {
                ArrayList datas = new ArrayList();
                cs = getMenuComponents();
                for (int i = 0; i < cs.length; i++)
                {
                    if (cs[i] instanceof QueryMenuItem)
                    {
                        datas.add(((QueryMenuItem) cs[i]).data);
                    }
                }

                try
                {
                    store.setObjectProperty(PREVIOUS_QUERIES, datas);
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                    // skip serialization
                }
            }
        }

        /**
         * Labelled with the data's toString(); clicking it restores that data into the
         * controller's builder without reordering the history.
         */
        static class QueryMenuItem extends XMenuItem
        {
            JDOQueryBuilder.QueryBuilderData data;
            final QueryMenu queryMenu;

            private QueryMenuItem(QueryMenu queryMenu, JDOQueryBuilder.QueryBuilderData data)
            {
                super(data.toString());
                this.queryMenu = queryMenu;
                this.data = data;
                addActionListener(new AbstractAction()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        queryMenu.queryController.builder.setQueryBuilderData(data);
                    }
                });
            }
        }
    }

    /**
     * Folders always pass so the user can navigate; files pass only if the name ends with ".jql",
     * case-sensitively, so "q.JQL" is hidden.
     */
    static class JDOQLFileFilter extends FileFilter
    {
        public static final String SUFFIX = ".jql";

        public boolean accept(File file)
        {
            if (file.isDirectory()) return true;

            String filename = file.getName();
            return filename.endsWith(JDOQLFileFilter.SUFFIX);
        }

        public String getDescription()
        {
            return _loc.get("builder-filter-queries");
        }
    }
}
