package kodo.jdbc.runtime;

import com.belridex.conf.Configurable;
import com.belridex.conf.Configuration;
import com.belridex.graph.DepthFirstAnalysis;
import com.belridex.graph.Edge;
import com.belridex.graph.Graph;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOException;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.FieldMapping;
import kodo.jdbc.meta.Indicator;
import kodo.jdbc.meta.Mapping;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.PrimaryRow;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowImpl;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.RowManagerImpl;
import kodo.jdbc.sql.SQLExceptions;
import kodo.runtime.JDOState;
import kodo.runtime.KodoStateManager;
import kodo.util.FatalInternalException;

import serp.util.Localizer;

/**
 * Provides update functionality to the SQL store manager.
 *
 * @nojd
 */
public class UpdateManagerImpl
    implements UpdateManager, Configurable {

    private static final Localizer _loc = Localizer.forPackage
        (UpdateManagerImpl.class);

    private static final int INSERT = 0;
    private static final int UPDATE = 1;
    private static final int DELETE = 3;

    private JDBCConfiguration _conf = null;
    private DBDictionary _dict = null;
    private boolean _batch = false;
    private boolean _maxBatch = true;
    private SQLComparator _sqlComparator = null;

    /**
     * Whether statements should be ordered to maximize batches.
     */
    public boolean getMaximizeBatchSize() {
        return _maxBatch;
    }

    /**
     * Whether statements should be ordered to maximize batches.
     */
    public void setMaximizeBatchSize(boolean max) {
        _maxBatch = max;
    }

    public void setConfiguration(Configuration conf) {
        _conf = (JDBCConfiguration) conf;
        _dict = _conf.getDBDictionaryInstance();
        // batching requires dictionary support and the license capability
        _batch = _dict.batchLimit != 0 && _dict.batchParameterLimit != 0
            && _conf.getLicense().hasCapabilities(192);
    }

    public void startConfiguration() {
    }

    public void endConfiguration() {
    }

    public Collection flush(Collection states, JDBCStoreManager store) {
        Connection conn = store.getJDBCConnection();
        try {
            PreparedStatementManager psMgr = new PreparedStatementManager(store,
                _dict, conn, _batch);
            return flush(states, store, psMgr);
        } finally {
            // The connection is closed even if flushing throws; a failure on close is ignored so
            // it cannot mask the flush result.
            try {
                conn.close();
            } catch (SQLException se) {
            }
        }
    }

    /**
     * Flush the given states using the given prepared statement manager,
     * returning the collected exceptions, if any.
     */
    private Collection flush(Collection states, JDBCStoreManager store,
        PreparedStatementManager psMgr) {
        // in order to best optimize the ordering and batching of changes to
        // the db, we need to first gather them all into the various row
        // managers; this allows us to maximize batching and, more importantly,
        // lets us perform topological sorts of the rows based on their foreign
        // key values, preventing FK constraint violations that would otherwise
        // be thrown if we inserted, updated, and deleted the rows of each
        // object individually, in object order
        RowManagerImpl rowMgr = new RowManagerImpl();

        // remember custom mappings so that we can execute them last
        Collection customMappings = new LinkedList();

        // process each object individually to populate the row manager
        Collection exceps = populateRowManager(rowMgr, states, store,
            customMappings, null);

        // now run over rows and flush statements
        exceps = flush(rowMgr, psMgr, exceps);

        // execute all custom modifications
        for (Iterator itr = customMappings.iterator(); itr.hasNext();) {
            // Custom mappings run after all row statements so the rows they rely on are already
            // written; one failure does not stop the others.
            try {
                ((CustomMapping) itr.next()).execute(store);
            } catch (SQLException se) {
                exceps = addException(exceps, SQLExceptions.getDataStore(se,
                    _dict));
            } catch (JDOException je) {
                exceps = addException(exceps, je);
            }
        }

        // Statement-manager exceptions are appended after row and custom-mapping exceptions;
        // either list may be null, and null is returned when there are none.
        Collection psExceps = psMgr.getExceptions();
        if (exceps == null)
            return psExceps;
        if (psExceps == null)
            return exceps;
        exceps.addAll(psExceps);
        return exceps;
    }

    /**
     * Populate a row manager with the rows for an object and all of
     * its dependent mappings, inserting the appropriate FKs.
     */
    private Collection populateRowManager(RowManagerImpl rowMgr,
        Collection states, JDBCStoreManager store,
        Collection customMappings, Collection exceps) {

        KodoStateManager sm;
        for (Iterator itr = states.iterator(); itr.hasNext();) {
            sm = (KodoStateManager) itr.next();
            try {
                // if the instance is new and hasn't been flushed to the
                // database, insert it
                if (sm.getJDOState() == JDOState.PNEW && !sm.isFlushed()) {
                    insert(sm, (ClassMapping) sm.getMetaData(), rowMgr, store,
                        customMappings);
                }
                // if the instance is deleted, delete it
                else if (sm.getJDOState() == JDOState.PNEWFLUSHEDDELETED
                    || sm.getJDOState() == JDOState.PDELETED) {
                    delete(sm, (ClassMapping) sm.getMetaData(), rowMgr, store,
                        customMappings);
                }
                // if the instance is dirty and unflushed, or has been dirtied
                // again since its last flush, it needs to be updated
            	else if ((sm.getJDOState() == JDOState.PDIRTY && (!sm.isFlushed()
            		|| sm.isFlushedDirty()))
            		|| (sm.getJDOState() == JDOState.PNEW && sm.isFlushedDirty())
            		) {            		
                    BitSet dirty = sm.getDirty();
                    // get only the fields that actually need to be flushed
                    if (sm.isFlushed()) {
                        // The dirty set is cloned before removing flushed fields so the state
                        // manager's own bitset is not modified.
                        dirty = (BitSet) dirty.clone();
                        dirty.andNot(sm.getFlushed());
                    }
                    // Nothing left to write once already-flushed fields are removed, so no update
                    // rows are recorded.
                    if (dirty.length() > 0)
                        update(sm, dirty, (ClassMapping) sm.getMetaData(),
                            rowMgr, store, customMappings);
                }
            } catch (SQLException se) {
                exceps = addException(exceps, SQLExceptions.getDataStore(se,
                    _dict));
            } catch (JDOException je) {
                exceps = addException(exceps, je);
            }
        }
        return exceps;
    }

    /**
     * Add the given exception to the collection of collected exceptions.
     */
    protected Collection addException(Collection exceps, Exception err) {
        if (err instanceof SQLException)
            err = SQLExceptions.getDataStore((SQLException) err, _dict);
        if (exceps == null)
            exceps = new LinkedList();
        exceps.add(err);
        return exceps;
    }

    /**
     * Flush the filled row manager and return a list of exceptions, if any.
     */
    protected Collection flush(RowManagerImpl rowMgr,
        PreparedStatementManager psMgr, Collection exceps) {
        // Whole-row deletes, secondary deletes and whole-row updates go out before any FK-ordered
        // work, and secondary updates go out last, after all primary rows exist.
        flush(rowMgr.getAllRowDeletes(), psMgr);
        flush(rowMgr.getSecondaryDeletes(), psMgr);

        flush(rowMgr.getAllRowUpdates(), psMgr);

        // get the rows ordered by FK constraints
        Collection inserts = rowMgr.getInserts();
        Collection updates = rowMgr.getUpdates();
        Collection deletes = rowMgr.getDeletes();
        Graph[] graphs = new Graph[2];
        analyzeForeignKeys(inserts, updates, deletes, rowMgr, graphs);
        // Auto-increment constraints disable SQL sorting of graph nodes in flushGraph.
        boolean autoInc = rowMgr.hasAutoIncrementConstraints();

        // flush the rows that must be ordered before the plain inserts
        // and updates
        try {
            flushGraph(graphs[0], psMgr, autoInc);
        } catch (SQLException se) {
            exceps = addException(exceps, SQLExceptions.getDataStore(se,
                _dict));
        } catch (JDOException je) {
            exceps = addException(exceps, je);
        }

        // flush the inserts and updates that are not part of a graph
        flush(inserts, psMgr);
        flush(updates, psMgr);

        // flush the rows that must be ordered after them
        try {
            flushGraph(graphs[1], psMgr, autoInc);
        } catch (SQLException se) {
            exceps = addException(exceps, SQLExceptions.getDataStore(se,
                _dict));
        } catch (JDOException je) {
            exceps = addException(exceps, je);
        }

        // Plain deletes follow graph 1, so rows still referencing them have already been updated
        // or deleted.
        flush(deletes, psMgr);

        flush(rowMgr.getSecondaryUpdates(), psMgr);

        // flush any remaining statements and clean up
        psMgr.flush();

        return exceps;
    }

    /**
     * Insert the given instance, recording rows necessary into rowMgr.
     */
    private void insert(KodoStateManager sm, ClassMapping mapping,
        RowManager rowMgr, JDBCStoreManager store, Collection customMappings)
        throws SQLException {
        Boolean custom = mapping.isCustomInsert(sm);
        // A null result means the mapping does both a custom and a standard insert, so the custom
        // work runs and the row-based insert below still happens; only TRUE skips the rest.
        if (custom != Boolean.FALSE)
            mapping.insert(sm, store);
        if (custom == Boolean.TRUE)
            return;

        FieldMapping[] fields = mapping.getMappedFieldMappings();
        for (int i = 0; i < fields.length; i++)
            if (!checkCustomInsert(fields[i], sm, customMappings))
                fields[i].insert(sm, rowMgr);

        // delegate to superclass mapping if present; else handle
        // both base insertions here
        ClassMapping superMapping = mapping.getNonVirtualPCSuperclassMapping();
        if (superMapping == null) {
            Indicator ind = mapping.getVersionIndicator();
            if (ind != null && !checkCustomInsert(ind, sm, customMappings))
                ind.insert(sm, rowMgr);
    
            ind = mapping.getClassIndicator();
            if (ind != null && !checkCustomInsert(ind, sm, customMappings))
                ind.insert(sm, rowMgr);
        } else {
            // Superclass rows are recorded after the subclass field rows; the root mapping alone
            // records the version and class indicators.
            insert(sm, superMapping, rowMgr, store, customMappings);
        }
            
        mapping.insert(sm, rowMgr);
    }

    /**
     * Helper method to check whether the given mapping has a custom
     * insert, and if so, to add it to the given custom mappings collection,
     * returning true if the mapping is handled entirely by the custom insert.
     */
    private boolean checkCustomInsert(Mapping mapping, KodoStateManager sm,
        Collection customMappings) {
        Boolean custom = mapping.isCustomInsert(sm);
        // Null or TRUE both queue the custom action, run after all rows are flushed; only TRUE
        // also suppresses the standard row handling.
        if (custom != Boolean.FALSE)
            customMappings.add(new CustomMapping(INSERT, sm, mapping));
        return custom == Boolean.TRUE;
    }

    /**
     * Delete an instance represented by a given state manager,
     * recording all deletions into the given row manager.
     */
    private void delete(KodoStateManager sm, ClassMapping mapping,
        RowManager rowMgr, JDBCStoreManager store, Collection customMappings)
        throws SQLException {
        Boolean custom = mapping.isCustomDelete(sm);
        if (custom != Boolean.FALSE)
            mapping.delete(sm, store);
        if (custom == Boolean.TRUE)
            return;

        FieldMapping[] fields = mapping.getMappedFieldMappings();
        for (int i = 0; i < fields.length; i++)
            if (!checkCustomDelete(fields[i], sm, customMappings))
                fields[i].delete(sm, rowMgr);

        // delegate to superclass mapping if present; else handle
        // both base deletions here
        ClassMapping superMapping = mapping.getNonVirtualPCSuperclassMapping();
        if (superMapping == null) {
            Indicator ind = mapping.getVersionIndicator();
            if (ind != null && !checkCustomDelete(ind, sm, customMappings))
                ind.delete(sm, rowMgr);
    
            ind = mapping.getClassIndicator();
            if (ind != null && !checkCustomDelete(ind, sm, customMappings))
                ind.delete(sm, rowMgr);
        } else {
            delete(sm, superMapping, rowMgr, store, customMappings);
        }
            
        mapping.delete(sm, rowMgr);
    }

    /**
     * Helper method to check whether the given mapping has a custom
     * delete, and if so, to add it to the given custom mappings collection,
     * returning true if the mapping is handled entirely by the custom delete.
     */
    private boolean checkCustomDelete(Mapping mapping, KodoStateManager sm,
        Collection customMappings) {
        Boolean custom = mapping.isCustomDelete(sm);
        if (custom != Boolean.FALSE)
            customMappings.add(new CustomMapping(DELETE, sm, mapping));
        return custom == Boolean.TRUE;
    }

    /**
     * Update an instance represented by a given state manager,
     * recording all changes into the given row manager.
     */
    private void update(KodoStateManager sm, BitSet dirty, ClassMapping mapping,
        RowManager rowMgr, JDBCStoreManager store, Collection customMappings)
        throws SQLException {
        Boolean custom = mapping.isCustomUpdate(sm);
        if (custom != Boolean.FALSE)
            mapping.update(sm, store);
        if (custom == Boolean.TRUE)
            return;

        FieldMapping[] fields = mapping.getMappedFieldMappings();
        for (int i = 0; i < fields.length; i++)
            if (dirty.get(fields[i].getIndex())
                && !checkCustomUpdate(fields[i], sm, customMappings))
                fields[i].update(sm, rowMgr);

        // delegate to superclass mapping if present; else handle
        // both base updates here
        ClassMapping superMapping = mapping.getNonVirtualPCSuperclassMapping();
        if (superMapping == null) {
            Indicator ind = mapping.getVersionIndicator();
            if (ind != null && !checkCustomUpdate(ind, sm, customMappings))
                ind.update(sm, rowMgr);
    
            ind = mapping.getClassIndicator();
            if (ind != null && !checkCustomUpdate(ind, sm, customMappings))
                ind.update(sm, rowMgr);
        } else {
            update(sm, dirty, superMapping, rowMgr, store, customMappings);
        }
        
        mapping.update(sm, rowMgr);
    }

    /**
     * Helper method to check whether the given mapping has a custom
     * update, and if so, to add it to the given custom mappings collection,
     * returning true if the mapping is handled entirely by the custom update.
     */
    private boolean checkCustomUpdate(Mapping mapping, KodoStateManager sm,
        Collection customMappings) {
        Boolean custom = mapping.isCustomUpdate(sm);
        if (custom != Boolean.FALSE)
            customMappings.add(new CustomMapping(UPDATE, sm, mapping));
        return custom == Boolean.TRUE;
    }

    /**
     * Flush the rows in the given collection, if any. The rows will
     * be sorted if this store manager supports batching and has the batch
     * maximization option set to true.
     */
    protected void flush(Collection rows, PreparedStatementManager psMgr) {
        if (rows.size() == 0)
            return;

        // sort the rows by their SQL to give us a
        // better chance at grouping for batch execution
        if (_batch && _maxBatch && rows.size() > 2) {
            if (_sqlComparator == null)
                _sqlComparator = new SQLComparator(_dict);
            rows = new ArrayList(rows);
            Collections.sort((List) rows, _sqlComparator);
        }

        for (Iterator itr = rows.iterator(); itr.hasNext();) {
            RowImpl row = (RowImpl) itr.next();
            // dependent rows are flushed in graph order
            if (!row.isDependent())
                psMgr.flush(row);
        }
    }

    /**
     * Build the foreign key dependency graphs for the given insert, update,
     * and delete rows and set them in the given array at index 0 and 1.
     * Rows in graph 0 are flushed before the remaining inserts and updates,
     * rows in graph 1 after them.
     */
    private void analyzeForeignKeys(Collection inserts, Collection updates,
        Collection deletes, RowManagerImpl rowMgr, Graph[] graphs) {
        // map of instances to their insert rows
        Map insertMap = null;
        // The map is only needed to match deletes with reinserts of the same object, so it is
        // skipped when either side is empty; the 1.3 factor sizes it above the default load
        // factor, for example 10 inserts give capacity 13.
        if (!deletes.isEmpty() && !inserts.isEmpty()) {
            insertMap = new HashMap((int) (inserts.size() * 1.3));
            KodoStateManager sm;
            Object oid;
            for (Iterator itr = inserts.iterator(); itr.hasNext();) {
                sm = ((Row) itr.next()).getPrimaryKey();
                if (sm != null) {
                    oid = sm.getObjectId();
                    if (oid != null)
                        insertMap.put(oid, sm);
                }
            }
        }

        // Stays true unless some deleted object is inserted again in the same flush; in that case
        // updates must also be ordered after the deletes, so they join graph 1 instead of graph 0.
        boolean ignoreUpdates = true;
        Row row2;
        for (Iterator itr = deletes.iterator(); itr.hasNext();) {
            // check for an insert of the same object
            PrimaryRow row = (PrimaryRow) itr.next();
            row2 = getInsertRow(insertMap, rowMgr, row);
            if (row2 != null) {
                ignoreUpdates = false;
                // Edge from the delete row to the insert row of the same object, so the delete
                // runs first; the null FK marks this edge as having no column to break.
                graphs[1] = addEdge(graphs[1], row, (PrimaryRow) row2, null);
            }

            // analyze against existing foreign keys
            ForeignKey[] fks = row.getTable().getForeignKeys();
            KodoStateManager fkVal;
            for (int j = 0; j < fks.length; j++) {
                fkVal = row.getForeignKeySet(fks[j]);
                if (fkVal == null)
                    fkVal = row.getForeignKeyWhere(fks[j]);
                if (fkVal != null) {
                    // The action code 2 selects the delete row of the referenced object; the
                    // referencing delete must run before the referenced one.
                    row2 = rowMgr.getRow(fks[j].getPrimaryKeyTable(),
                        Row.ACTION_DELETE, fkVal, false);
                    // A row referencing itself adds no ordering constraint.
                    if (row2 != null && row2 != row)
                        graphs[1] = addEdge(graphs[1], row, (PrimaryRow) row2,
                            fks[j]);
                }
            }
        }

        // add references from inserted rows, and also from updated rows
        // if a deleted object is inserted again
        if (ignoreUpdates) {
            graphs[0] = analyzeAgainstInserts(inserts, rowMgr, graphs[0]);
        } else {
            graphs[1] = analyzeAgainstInserts(updates, rowMgr, graphs[1]);
            graphs[1] = analyzeAgainstInserts(inserts, rowMgr, graphs[1]);
        }
    }

    /**
     * Find the insert row for the object of the given delete row, or
     * return null if there is none.
     */
    private Row getInsertRow(Map insertMap, RowManager rowMgr, Row row) {
        if (insertMap == null)
            return null;

        KodoStateManager sm = row.getPrimaryKey();
        if (sm == null)
            return null;

        Object oid = sm.getObjectId();
        KodoStateManager nsm = (KodoStateManager) insertMap.get(oid);
        if (nsm == null) {
            return null;
        }
        return rowMgr.getRow(row.getTable(), Row.ACTION_INSERT, nsm, false);
    }

    /**
     * Add references to objects in the given collection of rows to the
     * analysis of the given graph.
     */
    private Graph analyzeAgainstInserts(Collection rows, RowManagerImpl rowMgr,
        Graph graph) {
        for (Iterator itr = rows.iterator(); itr.hasNext();) {
            PrimaryRow row = (PrimaryRow) itr.next();
            ForeignKey[] fks = row.getTable().getForeignKeys();
            Row row2;
            for (int j = 0; j < fks.length; j++) {
                if (row.getForeignKeySet(fks[j]) != null) {
                    row2 = rowMgr.getRow(fks[j].getPrimaryKeyTable(),
                        Row.ACTION_INSERT, row.getForeignKeySet(fks[j]), false);
                    // A self-reference needs no edge unless the FK is deferred or logical, since
                    // the database checks it against the same row in one statement.
                    if (row2 == null || (row2 == row && !fks[j].isDeferred() &&
                        !fks[j].isLogical()))
                        continue;

                    // Edge points from the referenced row to the referencing row so the referenced
                    // row is flushed first.
                    graph = addEdge(graph, (PrimaryRow) row2, row, fks[j]);
                }
            }
        }
        return graph;
    }

    /**
     * Add an edge between the two rows to the graph, creating the graph
     * if needed, and return it.
     */
    private Graph addEdge(Graph graph, PrimaryRow row1, PrimaryRow row2,
        ForeignKey fk) {
        if (graph == null)
            graph = new Graph();

        // Marking rows dependent keeps the plain flush loops from flushing them a second time
        // outside graph order.
        row1.setDependent(true);
        row2.setDependent(true);

        graph.addNode(row1);
        graph.addNode(row2);
        Edge edge = new Edge(row1, row2, true);
        edge.setUserObject(fk);
        graph.addEdge(edge);
        return graph;
    }

    /**
     * Flush the given graph to the database.
     */
    private void flushGraph(Graph graph, PreparedStatementManager psMgr,
        boolean autoInc)
        throws SQLException {
        if (graph == null)
            return;

        // find the order for the rows in the graph, and extract
        // constraints that have to be bypassed so that we can order
        // it all (from a topological sort perspective a cycle indicates
        // that the order of operations rule cannot be honored, so we
        // need to break the cycle manually)
        Comparator comp = null;
        // Sorting graph nodes by SQL is skipped when auto-increment constraints exist, since
        // reordering could flush a row before the row whose generated key it needs.
        if (!autoInc && _batch && _maxBatch) {
            if (_sqlComparator == null)
                _sqlComparator = new SQLComparator(_dict);
            comp = _sqlComparator;
        }
        DepthFirstAnalysis dfa = new DepthFirstAnalysis(graph);
        Collection nodes = dfa.getSortedNodes(comp);
        // back edges of the analysis
        Collection backs = dfa.getEdges(2);
        Collection insertUpdates = null;
        Collection deleteUpdates = null;

        // resolve cycles by setting back edge fks to null manually
        // and adding a deferred update to the regular ops; because we need
        // to resolve the delete cycle first, we use a separate collection
        // for delete and insert updates
        for (Iterator itr = backs.iterator(); itr.hasNext();) {
            Edge edge = (Edge) itr.next();
            ForeignKey fk = (ForeignKey) edge.getUserObject();
            // Only edges from a delete row to a reinsert of the same object carry a null FK; such
            // an edge in a cycle has no column to null, so the cycle cannot be broken.
            if (fk == null)
                throw new FatalInternalException(_loc.get("del-ins-cycle"));

            // if the to row is deleted, null the fk of the from row before
            // the deletes; otherwise null the fk of the to row and set it
            // again with an update afterward
            PrimaryRow row = (PrimaryRow) edge.getTo();
            RowImpl update;
            // A back edge into a deleted row can only come from a delete-delete FK edge, so the
            // from row's FK is nulled by an update flushed before any graph row; this lets both
            // deletes proceed without violating the constraint.
            if (row.getAction() == Row.ACTION_DELETE) {
                row = (PrimaryRow) edge.getFrom();
                update = new RowImpl(row.getTable(), 0);
                row.copyInto(update, true);
                update.setForeignKey(fk, null);
                if (deleteUpdates == null)
                    deleteUpdates = new LinkedList();
                deleteUpdates.add(update);
            } else {
                // For an inserted or updated target row, the FK value is cleared on the row itself
                // so it can be flushed in sort order, then restored by this separate update
                // flushed after all graph rows.
                update = new PrimaryRow(row.getTable(), 0,
                    null);
                if (row.getAction() == Row.ACTION_INSERT) {
                    // An update row with no primary key state cannot be addressed by a WHERE
                    // clause, so the cycle cannot be broken this way.
                    if (row.getPrimaryKey() == null)
                        throw new FatalInternalException(_loc.get("ref-cycle"));

                    // just set the primary key where values
                    update.wherePrimaryKey(row.getPrimaryKey());
                } else
                    row.copyInto(update, true);

                update.setForeignKey(fk, row.getForeignKeySet(fk));
                row.clearForeignKey(fk);
                if (insertUpdates == null)
                    insertUpdates = new LinkedList();
                insertUpdates.add(update);
            }
        }

        // Delete-side nulling must reach the database before the graph's deletes run, and
        // insert-side restores only after the referenced rows exist.
        if (deleteUpdates != null)
            flush(deleteUpdates, psMgr);

        // flush the operations
        for (Iterator itr = nodes.iterator(); itr.hasNext();)
            psMgr.flush((RowImpl) itr.next());

        // all cycles are resolved, flush the insert/update operations we
        // nulled for cycle resolution
        if (insertUpdates != null)
            flush(insertUpdates, psMgr);
    }

    private static class CustomMapping {

        private final int _action;
        private final KodoStateManager _sm;
        private final Mapping _mapping;

        public CustomMapping(int action, KodoStateManager sm, Mapping mapping) {
            _action = action;
            _sm = sm;
            _mapping = mapping;
        }

        public void execute(JDBCStoreManager store)
            throws SQLException {
            // An action code not listed here does nothing.
            switch (_action) {
                case INSERT:
                    _mapping.insert(_sm, store);
                    break;
                case UPDATE:
                    _mapping.update(_sm, store);
                    break;
                case DELETE:
                    _mapping.delete(_sm, store);
                    break;
            }
        }
    }

    private static class SQLComparator
        implements Comparator {

        private final DBDictionary _dict;

        public SQLComparator(DBDictionary dict) {
            _dict = dict;
        }

        /**
         * Orders rows by their SQL text so identical statements sit together and can share a
         * batch.
         */
        public int compare(Object o1, Object o2) {
            return ((RowImpl) o1).getSQL(_dict).compareTo
                (((RowImpl) o2).getSQL(_dict));
        }
    }
}
