/*
 * Builds and maintains a graph of persistent classes, their fields and the database tables and
 * columns they map to, and keeps it in step with mapping-info edits. generateGraph or addToGraph
 * turn class metadata into ClassNode entries in _classes, and createClass and createField read
 * each mapping info's attribute keys to register column references on TableNode objects and add
 * ConstantEdge arcs. Table nodes come from the inherited reference-name bookkeeping, so the
 * newReference, notifyChanged and notifyRemoved overrides keep graph nodes and edges aligned with
 * table renames and removals. attributeChanged and attributeRemoved act on infos accepted by
 * isWatching and patch edges in place, except that a class's table change is always handled, while
 * configuration property changes can trigger a full regenerateGraph. Every edge made through
 * newConstantEdge is also indexed by the inner selection listener, so selecting a node highlights
 * its edges.
 */
package kodo.jdbc.ide.meta.visual;

import org.apache.commons.lang.ObjectUtils;
import com.belridex.graph.Edge;
import com.belridex.graph.Graph;
import com.belridex.ide.visual.GraphComponent;
import com.belridex.ide.visual.GraphDrawingEvent;
import com.belridex.ide.visual.GraphSelectionEvent;
import com.belridex.ide.visual.GraphSelectionListener;
import com.belridex.ide.visual.Selectable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kodo.jdbc.ide.configuration.WorkbenchConfiguration;
import kodo.jdbc.ide.meta.KodoWorkbench;
import kodo.jdbc.ide.meta.MappingInfoListener;
import kodo.jdbc.ide.meta.TempClassMappingInfo;
import kodo.jdbc.meta.ClassMappingInfo;
import kodo.jdbc.meta.FieldMappingInfo;
import kodo.jdbc.meta.MappingInfo;
import kodo.jdbc.meta.MappingInfoRepository;
import kodo.jdbc.meta.MappingRepository;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;

/**
 * Manages mapping info additions to the graph, and ties the graph look
 * and feel to the workbench configuration.
 */
public class GraphManager
    extends ReferenceNames
    implements MappingInfoListener, GraphConstants, PropertyChangeListener {
    /**
     * Attribute key for column names; handlers also test getKey(key).endsWith(COL), so keys such
     * as pk-column or ref-column take the column path too.
     */
    private static final String COL = "column";
    /**
     * Attribute key naming a table; on a field info its presence (see isForeignKey) sends the
     * field down the foreign-key path, whose columns attach to that named table instead of the
     * class table.
     */
    private static final String TABLE = "table";

    private final KodoWorkbench _workbench;
    private final WorkbenchConfiguration _config;

    /**
     * Keyed by fully qualified class name; holds nodes built through createClass and also ones
     * added on demand by getNode for superclasses and related classes, which are not passed to
     * createClass there.
     */
    private Map _classes = new HashMap(); // Name -> ClassNode
    /**
     * Maps each field info to the class node it belongs to; getOwner uses it to route attribute
     * events for fields.
     */
    private Map _fieldClass = new HashMap(); // MappingInfo -> ClassNode
    /**
     * Path of enclosing embedded field names for each field info, empty for top-level fields;
     * getFieldLink joins it into the qualified edge label.
     */
    private Map _fieldDepth = new HashMap(); // MappingInfo -> List(String)
    /**
     * Infos whose attribute events are acted on; isWatching also accepts indicator infos reachable
     * from a class node, so those need not be here.
     */
    private Set _watch = new HashSet();
    private MappingRepository _repos;
    private MappingInfoRepository _infos;
    /**
     * Null until generateGraph runs; addToGraph uses that to decide whether to build a graph or
     * extend the current one.
     */
    private Graph _graph;
    private GraphDetail _detail;
    /**
     * Set by manage and cleared by unmanage; removeClass and attributeRemoved call it without a
     * null check, so those need manage to have been called first.
     */
    private GraphComponent _component = null;

    /**
     * Single listener instance that every newConstantEdge overload registers edges with; manage
     * and unmanage attach and detach it.
     */
    private EdgeSelectionListener _edgeSelectionListener =
    new EdgeSelectionListener();

    /**
     * Derives the mapping-info repository from the mapping repository and subscribes to
     * mapping-info events only when the detail shows schema, though unmanage always unsubscribes.
     */
    public GraphManager(KodoWorkbench workbench, MappingRepository repos,
        GraphDetail detail) {
        _workbench = workbench;
        _config = workbench.getWorkbenchConfiguration();
        _repos = repos;
        _infos = _repos.getMappingInfoRepository();
        _detail = detail;

        if (_detail.getShowSchema())
            _workbench.getMappingInfoManager().addInfoListener(this);
    }

    public GraphComponent getComponent() {
        return _component;
    }

    public KodoWorkbench getWorkbench() {
        return _workbench;
    }

    /**
     * Build a graph and return it.
     */
    public Graph generateGraph(ClassMetaData[] metas) {
        // Replaces both the graph and the class index, so nodes from an earlier graph are dropped
        // rather than merged.
        _graph = new Graph();
        _classes = new HashMap();

        // getNode adds each node to the new graph before createClass links its table, superclass
        // and fields.
        for (int i = 0; i < metas.length; i++)
            createClass(getNode(metas[i]));
        return _graph;
    }

    /**
     * Used if detail changes.
     */
    public void regenerateGraph() {
        // Snapshot of the metadata for every class node, including superclass and related nodes
        // added implicitly, so those are rebuilt in full too.
        Collection nodes = _classes.values();
        Set metas = new HashSet();
        Iterator i = nodes.iterator();

        while (i.hasNext()) {
            Object next = i.next();
            if (next instanceof ClassNode)
                metas.add(((ClassNode) next).getMetaData());
        }

        // Copied into an array first because removeClass mutates _classes while these classes are
        // being replayed.
        ClassMetaData[] cmds = (ClassMetaData[]) metas.toArray(
                new ClassMetaData[0]);

        for (int index = 0; cmds != null && index < cmds.length; index++)
            removeClass(cmds[index]);

        // When a graph exists, addToGraph extends it with fresh nodes built under the current
        // detail settings and scrolls to the first one.
        addToGraph(cmds);
    }

    /**
     * Create temporary mapping info for the class provided.
     */
    public synchronized void createTemporaryMapping(ClassNode node) {
        // Returns without change for a null node or one that already has mapping info, so existing
        // info is never replaced.
        if (node == null || node.getInfo() != null)
            return;

        // The temporary info is watched at once so attribute events on it update the graph.
        ClassMappingInfo clsInfo = new TempClassMappingInfo(node.getMetaData().
                getDescribedType().getName());
        _watch.add(clsInfo);

        // Same root-class test as createClass: no persistent superclass, or one equal to Object,
        // whose Class is loaded once and cached in objectClass.
        Class superType = node.getMetaData().getPCSuperclass();
        if (superType == null || (objectClass == null
                ? (objectClass = classForName("java.lang.Object"))
                : objectClass).equals(superType)) {
            // It's the superclass
            MappingInfo info = null;

            // Root classes get placeholder class and version indicators with mapping type none,
            // both watched.
            info = new MappingInfo();
            info.setMappingType("none");
            clsInfo.setClassIndicator(info);
            _watch.add(info);

            info = new MappingInfo();
            info.setMappingType("none");
            clsInfo.setVersionIndicator(info);
            _watch.add(info);
        }

        // Every field gets a placeholder info of type none and is indexed to the node, but no
        // edges are drawn here and the fields are not added to _watch.
        FieldMetaData[] fields = node.getFields();
        for (int i = 0; i < fields.length; i++) {
            FieldMappingInfo field = new FieldMappingInfo(fields[i].getName());
            field.setMappingType("none");
            clsInfo.addField(field);
            _fieldClass.put(field, node);
        }

        node.setInfo(clsInfo);
    }

    /**
     * Add more classes to the graph.  Returns false if no classes
     * were added or if the graph had to be generated first, meaning that
     * the viewport doesn't get scrolled.
     */
    public boolean addToGraph(ClassMetaData[] metas) {
        // With no graph yet, the whole array becomes the initial graph and false is returned so
        // the viewport is not scrolled.
        if (_graph == null) {
            generateGraph(metas);
            return false;
        }

        ClassNode first = null;
        // Only the first node is remembered for scrolling; later ones are created the same way.
        for (int i = 0; i < metas.length; i++) {
            if (first == null)
                createClass(first = getNode(metas[i]));
            else
                createClass(getNode(metas[i]));
        }

        // Needs a managed component; the result is whatever scrollTo reports.
        if (first != null)
            return _component.scrollTo(first);
        return false;
    }

    /**
     * Import the schema to be used with the mapping data.  It is used to
     * flesh out the tables so that we can determine FK relationships for
     * reference mapping.
     */
    public void importSchema(SchemaGroup group) {
        // Registers each table and column with this manager as referant, through getTable and the
        // column names, so dereference(TableNode) can later release exactly these references.
        Schema[] schemas = group.getSchemas();
        for (int i = 0; i < schemas.length; i++) {
            Table[] tables = schemas[i].getTables();
            for (int j = 0; j < tables.length; j++) {
                TableNode table = getTable(this, tables[j].getFullName());

                Column[] cols = tables[j].getColumns();
                for (int k = 0; k < cols.length; k++)
                    table.getColumns().reference(this, cols[k].getName());
            }
        }
    }

    /**
     * Mirror of importSchema for one table: drops this manager's references on its columns and
     * then on the table itself; null is ignored.
     */
    public void dereference(TableNode table) {
        if (table == null)
            return;

        table.getColumns().dereference(this);
        table.removeReference(this);
    }

    /**
     * Manage the graph component so that it listens to changes in
     * the mapping info for classes on the graph.
     */
    public void manage(GraphComponent gc) {
        // Only one component may be managed at a time; a second call throws with the new
        // component's description.
        if (_component != null)
            throw new IllegalArgumentException(gc.toString());

        _component = gc;
        _component.addSelectionListener(_edgeSelectionListener);
        // Listening to the workbench configuration routes display-setting changes into
        // propertyChange.
        _config.addPropertyChangeListener(this);
    }

    /**
     * Stop listening to mapping info changes and removing
     * all references.
     */
    public void unmanage() {
        // Reverses manage and the constructor's subscription, then empties the class, field-owner
        // and watch indexes before calling the inherited clear.
        _workbench.getMappingInfoManager().removeInfoListener(this);
        _component.removeSelectionListener(_edgeSelectionListener);
        _component = null;
        _classes.clear();
        _fieldClass.clear();
        _watch.clear();
        _config.removePropertyChangeListener(this);
        clear();
    }

    /**
     * Get the class node for the given type, creating it if needed.
     */
    private ClassNode getNode(ClassMetaData type) {
        // Looks up by the described type's name so both overloads share one cache.
        return getNode(type.getDescribedType());
    }

    private ClassNode getNode(Class type) {
        String name = type.getName();
        ClassNode node = (ClassNode) _classes.get(name);
        // On a miss, metadata is fetched from the innermost delegate repository; when none is
        // found null is returned and no node is created.
        if (node == null) {
            ClassMetaData meta = _repos.getInnermostDelegate().getMetaData(type,
                        type.getClassLoader(), false);
            if (meta == null)
                return null;

            // New nodes are indexed and added to the graph together, so _classes and the graph
            // stay in step.
            node = new ClassNode(meta);
            _classes.put(name, node);
            _graph.addNode(node);
        }
        return node;
    }

    private void createClass(ClassNode cls) {
        // Info may be null for unmapped classes; it is still stored on the node so later checks
        // see that no info exists.
        ClassMappingInfo info = _infos.getMappingInfo(cls.getMetaData().
                getDescribedType(), false);
        _watch.add(info);
        cls.setInfo(info);

        // Root classes whose info lacks a version or class indicator get one of mapping type none
        // set on that info.
        if (info != null) {
            Class superType = cls.getMetaData().getPCSuperclass();
            if (superType == null || (objectClass == null
                    ? (objectClass = classForName("java.lang.Object"))
                    : objectClass).equals(superType)) {
                MappingInfo metaInfo;
                // It's the superclass
                if (info.getVersionIndicator() == null) {
                    metaInfo = new MappingInfo();
                    metaInfo.setMappingType("none");
                    info.setVersionIndicator(metaInfo);
                }

                if (info.getClassIndicator() == null) {
                    metaInfo = new MappingInfo();
                    metaInfo.setMappingType("none");
                    info.setClassIndicator(metaInfo);
                }
            }
        }

        TableNode table = null;

        // Schema links depend on the nearest class up the superclass chain whose info names a
        // table, found by findTableOwner.
        if (_detail.getShowSchema()) {
            table = assignTable(cls, findTableOwner(cls));
            if (table != null) {
                // With no pk-column attributes, the class info's column-like attributes are linked
                // as a foreign key to the same table instead.
                if (!linkColumns(info, table, "pk-column", cls, null, "pk")) {
                    // Maybe it's a FK?
                    makeForeignKey(info, cls, table);
                }

                // Make the schema link
                _graph.addEdge(newConstantEdge(cls, table, "class-map"));

                // Indicators are watched here and their column edges carry the indicator itself as
                // second-from, which is how handleChangedAttribute and unlinkColumns find them
                // later.
                MappingInfo metaInfo = info.getClassIndicator();
                if (metaInfo != null) {
                    _watch.add(metaInfo);
                    linkColumns(metaInfo, table, "column", metaInfo, cls,
                        metaInfo, "data-col");
                }

                metaInfo = info.getVersionIndicator();
                if (metaInfo != null) {
                    _watch.add(metaInfo);
                    linkColumns(metaInfo, table, "column", metaInfo, cls,
                        metaInfo, "data-col");
                }
            }
        }

        // The superclass node may be created here without createClass, so it shows with no info or
        // fields until it is added itself.
        if (_detail.getShowSuperclass()) {
            ClassMetaData meta = cls.getMetaData();
            if (meta != null && _detail.getShowSuperclass()) {
                Class superClass = meta.getPCSuperclass();
                if (superClass != null) {
                    ClassNode superNode = getNode(superClass);
                    if (superNode != null)
                        _graph.addEdge(newConstantEdge(cls, superNode,
                                "inherit"));
                }
            }
        }

        if (cls.getInfo() != null) {
            FieldMappingInfo[] fields = cls.getInfo().getFields();

            // One depth list is shared by the whole field walk; createField pushes and pops
            // embedded names on it.
            ArrayList depth = new ArrayList();
            for (int i = 0; i < fields.length; i++)
                createField(depth, cls, table, fields[i]);
        }
    }

    /**
     * Add a field to the graph.  The field is linked to all
     * columns that it's mapped to.  If a field is a foreign
     * key link, then a table/class link is made via a relationship
     * node.  Fields don't have to have the table specified, they
     * then inherit the classes' table.
     */
    private void createField(ArrayList depth, ClassNode cls, TableNode table,
        FieldMappingInfo field) {
        // Each field is watched and indexed before drawing; depth is cloned because the shared
        // list keeps changing during the walk.
        _watch.add(field);
        _fieldClass.put(field, cls);
        _fieldDepth.put(field, depth.clone());

        // Relation edges between classes come from field metadata, found by following the embedded
        // path from the class.
        if (_detail.getShowFCOType()) {
            ClassMetaData meta = cls.getMetaData();
            FieldMetaData fmd = findMetaData(depth, meta, field.getName());
            if (fmd != null)
                linkField(fmd, cls, field);
        }

        if (!_detail.getShowSchema()) // Not dependent on table existence
            return;

        // Do FKs
        if (isForeignKey(field) && _detail.getShowReferenceMappings()) {
            // A foreign-key field becomes a node of its own, joined to its class by a field-map
            // edge labelled with its qualified name, and its columns attach to the table named in
            // its own table attribute.
            _graph.addNode(field);
            _graph.addEdge(newConstantEdge(cls, field, getFieldLink(field),
                    null, "field-map"));
            makeForeignKey(field, field,
                getTable(field, field.getAttribute("table")));
        } else if (table != null) // Skip ones without tables at all
        {
            // Other fields link only their plain column attributes to the class table, with the
            // qualified field name as second-from.
            linkColumns(field, table, "column", field, cls,
                getFieldLink(field), "data-col");
        }

        // Embedded fields are walked depth-first with this field's name pushed, so field street
        // inside address is labelled address,street.
        FieldMappingInfo[] embedded = field.getFields();
        if (embedded.length > 0) {
            depth.add(field.getName());
            for (int i = 0; i < embedded.length; i++)
                createField(depth, cls, table, embedded[i]);
            depth.remove(depth.size() - 1);
        }
    }

    private void linkField(FieldMetaData fmd, ClassNode cls,
        FieldMappingInfo field) {
        // Fields with an inverse owner are skipped and draw no edge.
        if (fmd.getInverseOwner() != null)
            return;

        String name;
        Class related;

        // type codes: 15 persistent class, 12 collection, 13 map
        if (fmd.getTypeCode() == 15) {
            related = fmd.getType();
            name = getFieldLink(field);
        } else if (fmd.getTypeCode() == 12 &&
            fmd.getElementTypeCode() == 15) {
            related = fmd.getElementType();
            name = getFieldLink(field);
        } else if (fmd.getTypeCode() == 13) {
            // For maps the edge is labelled with the field's type name rather than the field link,
            // and both key and element codes must be 15 or nothing is drawn.
            related = fmd.getElementType();
            name = fmd.getTypeName();

            if (fmd.getElementTypeCode() != 15 ||
                fmd.getKeyTypeCode() != 15)
                return;
        } else
            return;

        // getNode may add the related class as a bare node; types without metadata yield null and
        // no edge.
        ClassNode relatedNode = getNode(related);
        if (relatedNode != null) {
            ConstantEdge edge = newRelationEdge(cls, relatedNode, name, fmd);
            _graph.addEdge(edge);
        }
    }

    /**
     * Get the qualified name
     */
    private String getFieldLink(FieldMappingInfo info) {
        // Joins the stored embedded path with commas before the field name, e.g. path [address]
        // and name street give address,street; fields with no stored path use the bare name.
        StringBuffer buf = new StringBuffer();
        List depth = (List) _fieldDepth.get(info);
        if (depth == null)
            return info.getName();

        Iterator i = depth.iterator();
        while (i.hasNext()) {
            buf.append(i.next());
            buf.append(',');
        }

        buf.append(info.getName());
        return buf.toString();
    }

    private FieldMetaData findMetaData(List depth, ClassMetaData meta,
        String name) {
        FieldMetaData field = null;
        // An empty path means a top-level field looked up directly on the class.
        if (depth.size() == 0)
            return meta.getField(name);

        // Walks the embedded path through each field's type metadata, then looks up the field
        // named by name in the innermost embedded type.
        for (int i = 0; i < depth.size(); i++) {
            if (meta == null)
                return null;

            field = meta.getField((String) depth.get(i));
            if (field == null)
                return null;
            meta = field.getTypeMetaData();
        }

        // Null type metadata on the last embedded field yields null instead of a lookup.
        if (meta == null)
            return null;
        return meta.getField(name);
    }

    /**
     * Every change repaints when a component is managed; only the six listed display properties
     * also force regenerateGraph first.
     */
    public void propertyChange(PropertyChangeEvent e) {
        String p = e.getPropertyName();
        if ("kodo.ide.ShowReferenceMappings".equals(p) ||
            "kodo.ide.ShowColumnMappings".equals(p) ||
            "kodo.ide.ShowPrimaryKeys".equals(p) ||
            "kodo.ide.ShowPersistentRelations".equals(p) ||
            "kodo.ide.ShowSuperclasses".equals(p) ||
            "kodo.ide.ShowSchemas".equals(p))
            regenerateGraph();
        if (_component != null)
            _component.repaint();
    }

    //////
    //
    // ReferenceNames
    //
    // Use the mapping info on table names to associate different
    // fields and classes with actual table columns.
    //
    /////

    /**
     * Gets the table for a given name.
     */
    private TableNode getTable(Object ref, String name) {
        // Null names give no table; otherwise ref is registered under the name through the
        // inherited reference call.
        if (name == null)
            return null;

        return (TableNode) reference(ref, name);
    }

    /**
     * True iff the mapping info contains the table key.
     */
    protected static boolean isForeignKey(MappingInfo info) {
        // Also true for keyed variants such as table.x, because containsKey compares the part of
        // each attribute name before the first dot.
        return containsKey(info, TABLE);
    }

    /**
     * Assigns a table to a class
     */
    private TableNode assignTable(ClassNode cls, MappingInfo info) {
        // The previous table is looked up before the name is overwritten, so the class's reference
        // can be moved rather than duplicated.
        TableNode oldTable = (TableNode) getReference(cls.getTableName());
        cls.setTableOwner(info);
        if (info == null)
            cls.setTableName(null);
        else
            cls.setTableName(info.getAttribute(TABLE));

        // When no table is named, the class's hold on the old table is released and null returned.
        if (cls.getTableName() == null) {
            if (oldTable != null)
                oldTable.removeReference(cls);
            return null;
        }

        // First assignment registers a new reference; later ones rename the class's existing
        // reference from the old table name to the new one.
        if (oldTable == null)
            return getTable(cls, cls.getTableName());
        else
            return (TableNode) changeReferenceName(cls, oldTable.getName(),
                    cls.getTableName());
    }

    /**
     * Gets the info for the class that owns the table for the class
     * on the given tree.
     */
    private ClassMappingInfo findTableOwner(ClassNode cls) {
        return findTableOwner(cls.getMetaData());
    }

    private ClassMappingInfo findTableOwner(ClassMetaData meta) {
        if (meta == null)
            return null;

        // Walks up the persistent superclass chain and returns the first info carrying a table
        // attribute; a class with no info, or running past the top, gives null.
        ClassMappingInfo info = _infos.getMappingInfo(meta.getDescribedType(),
                false);
        if (info == null)
            return null;

        String table = info.getAttribute(TABLE);
        if (table != null)
            return info;

        return findTableOwner(meta.getPCSuperclassMetaData());
    }

    /**
     * Link all columns to a foreign key.  This is the handy method for
     * fields that are an FK.
     *
     * @return true iff any columns were found/added
     */
    private boolean makeForeignKey(MappingInfo info, Object ref,
        TableNode table) {
        // Null info links nothing and reports false.
        if (info == null)
            return false;

        // Every column-like key is linked, but the result reports only ref-column attributes, so
        // info with just a column attribute returns false.
        _graph.addNode(ref);
        linkColumns(info, table, COL, ref, null, "data-col");
        linkColumns(info, table, "element-column", ref, null, "data-col");
        linkColumns(info, table, "key-column", ref, null, "key-col");
        linkColumns(info, table, "value-column", ref, null, "key-col");
        return linkColumns(info, table, "ref-column", ref, null, "ref-target");
    }

    private boolean linkColumns(MappingInfo info, TableNode table, String key,
        Object ref, Object from2, String edge) {
        // Shorthand where the referant also serves as the edge's from node.
        return linkColumns(info, table, key, ref, ref, from2, edge);
    }

    /**
     * Link all columns that match the given key to the source. Also adds
     * the arc as defined by the parameter edge.
     */
    private boolean linkColumns(MappingInfo info, TableNode table, String key,
        Object ref, Object from, Object from2, String edge) {
        // Needs both info and a table; getColumns returns null rather than an empty array when no
        // attribute matches.
        if (info == null || table == null)
            return false;

        String[] cols = getColumns(info, key);
        if (cols == null)
            return false;

        for (int i = 0; i < cols.length; i++) {
            // Each column is registered with ref and, when an edge constant is given, joined by a
            // directed edge whose second ends record from2 and the column name, visible as
            // showLine decides.
            table.getColumns().reference(ref, cols[i]);
            if (edge != null) {
                ConstantEdge constantEdge = newConstantEdge(from, table, from2,
                        cols[i], Utilities.DIRECTED, edge);
                constantEdge.setVisible(showLine(info, edge));

                _graph.addEdge(constantEdge);
            }
        }

        // True iff at least one matching column was found.
        return cols.length > 0;
    }

    private void unlinkColumns(MappingInfo info, TableNode table, String key,
        Object ref, Object from, Object from2) {
        // Inverse of linkColumns for one key: drops ref from each named column and removes edges
        // from from to the table whose second ends match the column and from2.
        if (table == null || info == null)
            return;

        String[] cols = getColumns(info, key);
        if (cols == null)
            return;

        ReferenceNames columns = table.getColumns();
        // Edges are fetched once for the from/table pair and filtered per column;
        // ObjectUtils.equals lets a null from2 match edges with no second-from.
        Collection edges = _graph.getEdges(from, table);

        for (int i = 0; i < cols.length; i++) {
            Reference col = columns.getReference(cols[i]);
            if (col != null)
                col.removeReference(ref);

            Iterator itr = edges.iterator();
            while (itr.hasNext()) {
                ConstantEdge edge = (ConstantEdge) itr.next();
                if (cols[i].equals(edge.getSecondTo()) &&
                    ObjectUtils.equals(from2, edge.getSecondFrom())) {
                    _graph.removeEdge(edge);
                    _edgeSelectionListener.removeEdge(edge);
                }
            }
        }
    }

    ///////////////////////////////
    //
    // Misc mapping tools
    //
    ///////////////////////////////

    private static boolean containsKey(MappingInfo info, String key) {
        // An exact attribute counts first; otherwise any attribute whose name before the first dot
        // equals key.
        if (info.getAttribute(key) != null)
            return true;

        String[] names = info.getAttributeNames();
        for (int i = 0; i < names.length; i++)
            if (key.equals(getKey(names[i])))
                return true;
        return false;
    }

    private static String getKey(String unfiltered) {
        // Strips everything from the first dot, e.g. column.1 becomes column; names without a dot
        // are returned unchanged.
        int index = unfiltered.indexOf('.');
        if (index < 0)
            return unfiltered;
        return unfiltered.substring(0, index);
    }

    private static String[] getColumns(MappingInfo info, String key) {
        // An exact attribute wins and yields one column; otherwise every dotted variant
        // contributes, in getAttributeNames order, and no match returns null.
        String value = info.getAttribute(key);
        if (value != null)
            return new String[] { value };
        Collection cols = new ArrayList();
        String[] names = info.getAttributeNames();
        for (int i = 0; i < names.length; i++)
            if (key.equals(getKey(names[i])))
                cols.add(info.getAttribute(names[i]));

        if (cols.size() == 0)
            return null;
        return (String[]) cols.toArray(new String[cols.size()]);
    }

    public ClassNode getOwner(MappingInfo info) {
        // Fields resolve through _fieldClass and class infos through their class name; any other
        // info is treated as an indicator and found by identity against each node's version and
        // class indicators.
        if (info instanceof FieldMappingInfo) {
            return (ClassNode) _fieldClass.get(info);
        } else if (info instanceof ClassMappingInfo) {
            return (ClassNode) _classes.get(((ClassMappingInfo) info).getClassName());
        } else {
            // Look through class meta versions
            Iterator i = _classes.values().iterator();
            while (i.hasNext()) {
                ClassNode cls = (ClassNode) i.next();
                if (cls.getInfo() == null)
                    continue;

                if (cls.getInfo().getVersionIndicator() == info)
                    return cls;

                if (cls.getInfo().getClassIndicator() == info)
                    return cls;
            }
        }

        return null;
    }

    private boolean showLine(MappingInfo info, String constant) {
        // Column edges follow the reference-mapping setting for foreign-key infos and the
        // column-mapping setting otherwise; constants not listed stay visible.
        if ("data-col".equals(constant)) {
            if (isForeignKey(info))
                return _detail.getShowReferenceMappings();
            return _detail.getShowColumnMappings();
        } else if ("key-col".equals(constant) || "data-col".equals(constant) ||
            "data-col".equals(constant) || "ref-target".equals(constant))
            return _detail.getShowReferenceMappings();
        else if ("inherit".equals(constant))
            return _detail.getShowSuperclass();
        else if ("pk".equals(constant))
            return _detail.getShowPrimaryKey();
        else if ("data-col".equals(constant))
            return _detail.getShowColumnMappings();
        else
            return true;
    }

    /**
     * The constant of the line to draw.
     */
    private static String getConstant(MappingInfo src, String key) {
        // Infos that are neither class nor field info, such as indicators, always draw data-col
        // edges; otherwise the column key picks the constant, and unknown keys give null, which
        // draws no edge.
        if (!(src instanceof ClassMappingInfo))
            if (!(src instanceof FieldMappingInfo))
                return "data-col";

        if ("ref-column".equals(key))
            return "ref-target";
        if ("element-column".equals(key))
            return "data-col";
        if ("key-column".equals(key))
            return "key-col";
        if ("value-column".equals(key))
            return "key-col";
        if (COL.equals(key))
            return "data-col";
        if ("pk-column".equals(key))
            return "pk";

        return null;
    }

    /**
     * True iff the class should own the table name on the other node.
     * Avoids propagation of table names down tree.
     */
    private boolean shouldOwn(ClassMappingInfo look, ClassNode cls) {
        // A class always owns its own table name.
        if (look.getClassName().equals(cls.getMetaData().getDescribedType().
                getName()))
            return true;

        ClassMetaData meta = cls.getMetaData();
        // Climbs from cls toward its roots: reaching look means cls inherits look's table, while a
        // class with its own table attribute or with no info stops the climb with false.
        while (meta != null) {
            ClassMappingInfo info = _infos.getMappingInfo(meta.getDescribedType(),
                    false);
            if (info == null)
                return false;
            if (info.getClassName().equals(look.getClassName()))
                return true;
            if (containsKey(info, TABLE))
                return false;
            meta = meta.getPCSuperclassMetaData();
        }

        return false;
    }

    private boolean isWatching(MappingInfo info) {
        // Direct membership covers classes and fields; indicators are also accepted when some
        // class node holds them by identity.
        if (_watch.contains(info))
            return true;

        if (info instanceof ClassMappingInfo ||
            info instanceof FieldMappingInfo)
            return false;

        // Do for class meta info versions
        Iterator i = _classes.values().iterator();
        while (i.hasNext()) {
            ClassNode cls = (ClassNode) i.next();
            if (cls.getInfo() == null)
                continue;

            if (cls.getInfo().getVersionIndicator() == info)
                return true;

            if (cls.getInfo().getClassIndicator() == info)
                return true;
        }

        return false;
    }

    //
    // MappingInfoListener Implementation
    //
    private void changingClassTable(ClassMappingInfo info) {
        // Each class that should own the changed table is unlinked, reassigned and relinked in
        // that order, so cleanup runs against the table name it held before.
        Iterator i = _classes.values().iterator();
        while (i.hasNext()) {
            ClassNode cls = (ClassNode) i.next();
            if (!shouldOwn(info, cls))
                continue;

            unlinkColumnFields(cls);
            assignTable(cls, info);
            linkColumnFields(cls);
        }
    }

    private void removedClassTable(ClassMappingInfo info) {
        Iterator i = _classes.values().iterator();
        while (i.hasNext()) {
            ClassNode cls = (ClassNode) i.next();
            // Only classes whose table currently comes from the removed info are affected; each
            // falls back to the nearest inherited table owner, or none.
            if (!info.equals(cls.getTableOwner()))
                continue;

            unlinkColumnFields(cls);

            ClassMappingInfo owner = findTableOwner(cls);
            assignTable(cls, owner);
            linkColumnFields(cls);
        }
    }

    /**
     * Needs info and a table for the class's name; relinks the class-map edge, primary or foreign
     * key columns, non-foreign-key top-level fields and both indicators.
     */
    private void linkColumnFields(ClassNode cls) {
        ClassMappingInfo info = cls.getInfo();
        if (info == null)
            return;

        TableNode table = (TableNode) getReference(cls.getTableName());
        if (table == null)
            return;

        _graph.addEdge(newConstantEdge(cls, table, "class-map"));
        if (!linkColumns(info, table, "pk-column", cls, null, "pk")) // It's a FK
        makeForeignKey(info, cls, table);
        FieldMappingInfo[] fields = info.getFields();
        for (int i = 0; table != null && i < fields.length; i++)
            if (!isForeignKey(fields[i]))
                linkColumns(fields[i], table, COL, fields[i], cls,
                    getFieldLink(fields[i]), "data-col");

        MappingInfo metaInfo = info.getVersionIndicator();
        linkColumns(metaInfo, table, COL, metaInfo, cls, metaInfo, "data-col");

        metaInfo = info.getClassIndicator();
        linkColumns(metaInfo, table, COL, metaInfo, cls, metaInfo, "data-col");
    }

    /**
     * Reverse of linkColumnFields: after per-column cleanup, every remaining edge from the class
     * to its table is removed, including class-map and key edges.
     */
    private void unlinkColumnFields(ClassNode cls) {
        ClassMappingInfo info = cls.getInfo();
        if (info == null)
            return;

        FieldMappingInfo[] fields = info.getFields();
        TableNode table = (TableNode) getReference(cls.getTableName());
        if (table == null)
            return;

        for (int i = 0; i < fields.length; i++)
            if (!isForeignKey(fields[i]))
                unlinkColumns(fields[i], table, COL, fields[i], cls,
                    getFieldLink(fields[i]));

        MappingInfo metaInfo = info.getVersionIndicator();
        unlinkColumns(metaInfo, table, COL, metaInfo, cls, metaInfo);

        metaInfo = info.getClassIndicator();
        unlinkColumns(metaInfo, table, COL, metaInfo, cls, metaInfo);

        Collection edges = _graph.getEdges(cls, table);
        Iterator i = edges.iterator();
        while (i.hasNext()) {
            Edge edge = (Edge) i.next();
            _graph.removeEdge(edge);
            _edgeSelectionListener.removeEdge(edge);
        }
    }

    /**
     * Keys ending in column add one column reference and edge; an exact table key turns a field
     * into a foreign-key node.
     */
    public void handleNewAttribute(MappingInfo info, String keyName,
        String newValue) {
        String key = getKey(keyName);

        ClassNode cls = getOwner(info);
        String constant = null;

        // Defaults: the info is the referant and the class the edge source, against the class's
        // table.
        if (key.endsWith(COL)) {
            Object ref = info;
            Object from = cls;
            Object from2 = null;
            TableNode table = (TableNode) getReference(cls.getTableName());

            if (info instanceof FieldMappingInfo) {
                // Foreign-key fields draw from the field node to the field's own table, and only
                // when reference mappings are shown.
                if (isForeignKey(info)) {
                    if (!_detail.getShowReferenceMappings())
                        return;
                    table = (TableNode) getReference(info.getAttribute(TABLE));
                    from = info;
                } else {
                    // Plain fields react only to the exact column key; other column-like keys
                    // return.
                    if (!COL.equals(key))
                        return;
                    from2 = getFieldLink((FieldMappingInfo) info);
                }
            } else if (info instanceof ClassMappingInfo) {
                // Class-level columns are registered under the class node.
                ref = cls;
            } else {
                // Indicators react only to column and always draw data-col edges with themselves
                // as second-from.
                if (!COL.equals(key))
                    return;
                from2 = info;
                constant = "data-col";
            }

            if (table == null)
                return;

            table.getColumns().reference(ref, newValue);
            if (constant == null)
                constant = getConstant(info, key);
            if (constant != null) {
                ConstantEdge edge = newConstantEdge(from, table, from2,
                        newValue, constant);
                edge.setVisible(showLine(info, constant));
                _graph.addEdge(edge);
            }
        } else if (TABLE.equals(keyName)) {
            if (!(info instanceof FieldMappingInfo))
                return;

            // We probably have columns first, then table.  Visually
            // the table is going to be moved so our current link breaks.
            FieldMappingInfo field = (FieldMappingInfo) info;
            // Removal is keyed on the field's qualified link as second-from, matching how
            // createField drew its column edges.
            TableNode table = (TableNode) getReference(cls.getTableName());
            unlinkColumns(info, table, COL, info, cls, getFieldLink(field));

            if (!_detail.getShowReferenceMappings())
                return;

            // The new table is registered with the field as referant, and the field is drawn as
            // its own node linked from the class.
            table = getTable(info, newValue);
            makeForeignKey(info, info, table);
            _graph.addEdge(newConstantEdge(cls, info, getFieldLink(field), null,
                    "field-map"));
        }
    }

    /**
     * Column renames retarget matching edges; table changes move the referant's table reference.
     */
    public void handleChangedAttribute(MappingInfo info, String keyName,
        String oldValue, String newValue) {
        String key = getKey(keyName);

        ClassNode cls = getOwner(info);
        TableNode table = (TableNode) getReference(cls.getTableName());
        Object ref = info;
        Object from = cls;
        Object from2 = null;

        // Chooses referant, source and second-from the same way as handleNewAttribute so the
        // matching edges can be found.
        if (info instanceof FieldMappingInfo) {
            if (isForeignKey(info)) {
                if (!_detail.getShowReferenceMappings())
                    return;
                from = info;
                table = (TableNode) getReference(info.getAttribute(TABLE));
            } else {
                from2 = getFieldLink((FieldMappingInfo) info);
            }
        } else if (info instanceof ClassMappingInfo) {
            ref = cls;
        } else {
            from2 = info;
        }

        if (key.endsWith(COL)) {
            if (table == null)
                return;

            // The column reference is renamed for ref, and edges are retargeted rather than
            // recreated when old column, second-from and constant all match, e.g. renaming column
            // ID to PK updates only that field's data-col edge.
            String newColumn = table.getColumns().changeReferenceName(ref,
                    oldValue, newValue).getName();
            Collection edges = _graph.getEdges(from, table);
            Iterator i = edges.iterator();
            while (i.hasNext()) {
                ConstantEdge edge = (ConstantEdge) i.next();
                if (oldValue.equals(edge.getSecondTo()) &&
                    ObjectUtils.equals(from2, edge.getSecondFrom()) &&
                    ObjectUtils.equals(getConstant(info, key),
                        edge.getConstant()))
                    edge.setSecondTo(newColumn);
            }
        } else if (TABLE.equals(key)) {
            if (info instanceof FieldMappingInfo && isForeignKey(info) &&
                !_detail.getShowReferenceMappings())
                return;

            // Class infos with a key of exactly table are routed to changingClassTable by
            // attributeChanged before this point.
            table = (TableNode) changeReferenceName(ref, oldValue, newValue);
        }
    }

    public void attributeChanged(MappingInfo info, String keyName,
        String oldValue, String newValue) {
        // Class table changes bypass the watch check, since changingClassTable examines every
        // class node that may inherit the table.
        if (TABLE.equals(keyName) && info instanceof ClassMappingInfo) {
            changingClassTable((ClassMappingInfo) info);
            return;
        }

        if (!isWatching(info) || keyName == null)
            return;

        // A null old value marks a new attribute.
        if (oldValue == null)
            handleNewAttribute(info, keyName, newValue);
        else
            handleChangedAttribute(info, keyName, oldValue, newValue);
    }

    /**
     * Renamed keys are ignored; the graph is not updated.
     */
    public void attributeKeyChanged(MappingInfo info, String oldKey,
        String newKey) {
    }

    /**
     * Mapping type changes are ignored.
     */
    public void typeChanged(MappingInfo info, String oldType, String newType) {
    }

    public void attributeRemoved(MappingInfo info, String key, String value) {
        // Events for unwatched infos, or with a null key or value, are ignored.
        if (!isWatching(info) || key == null || value == null)
            return;

        ClassNode cls = getOwner(info);
        if (getKey(key).endsWith(COL)) {
            TableNode table = (TableNode) getReference(cls.getTableName());
            Object from = cls;
            Object ref = info;
            Object from2 = null;

            if (info instanceof FieldMappingInfo) {
                if (isForeignKey(info)) {
                    from = info;
                    table = (TableNode) getReference(info.getAttribute(TABLE));
                } else {
                    from2 = getFieldLink((FieldMappingInfo) info);
                }
            } else if (!(info instanceof ClassMappingInfo)) {
                from2 = info;
            }

            if (table == null)
                return;

            // The removed value names the column: the referant is dropped from it, and edges to
            // that column with matching second-from are removed.
            Reference col = table.getColumns().getReference(value);
            if (col != null)
                col.removeReference(ref);

            Collection edges = _graph.getEdges(from, table);
            Iterator i = edges.iterator();
            while (i.hasNext()) {
                ConstantEdge edge = (ConstantEdge) i.next();
                if (value.equals(edge.getSecondTo()) &&
                    ObjectUtils.equals(edge.getSecondFrom(), from2)) {
                    _graph.removeEdge(edge);
                    _edgeSelectionListener.removeEdge(edge);
                }
            }
        } else if (TABLE.equals(key)) {
            // Removing a class's table falls back to an inherited owner, as in removedClassTable.
            if (info instanceof ClassMappingInfo) {
                removedClassTable((ClassMappingInfo) info);
                return;
            }

            // Column may not be on the tree, so we don't check for it
            TableNode table = (TableNode) getReference(value);

            if (info instanceof FieldMappingInfo) {
                // The field stops being a foreign-key node: it leaves the view and graph, releases
                // the old table and its columns, and its columns are relinked to the class table
                // as data-col edges registered under the class node.
                _component.removeActor(info);
                _graph.removeNode(info);

                if (table != null) {
                    table.getColumns().dereference(info);
                    table.removeReference(info);
                }

                table = (TableNode) getReference(cls.getTableName());
                if (table != null)
                    linkColumns(info, table, COL, cls,
                        getFieldLink((FieldMappingInfo) info), "data-col");
            }
        }
    }

    public void fieldAdded(MappingInfo info, FieldMappingInfo field) {
        // Only bookkeeping happens here; nothing is drawn, and fields of unknown owners are
        // ignored.
        ClassNode owner = getOwner(info);
        if (owner == null)
            return;

        _fieldClass.put(field, owner);
        List depth = new ArrayList();
        // allocateDepth returns null for a class-level parent or an unfound field, in which case
        // no path is stored and getFieldLink falls back to the bare name.
        depth = allocateDepth(depth, info, field);
        if (depth != null)
            _fieldDepth.put(field, depth);
        _watch.add(field);
    }

    public void fieldRemoved(MappingInfo info, FieldMappingInfo field) {
        // Only the indexes are updated; the graph itself is not changed here.
        _fieldDepth.remove(field);
        _fieldClass.remove(field);
        _watch.remove(field);
    }

    /**
     * Depth-first search for field below info, pushing each embedded field's name before
     * descending and popping it if the field is not found there; the same list is returned holding
     * the path on success.
     */
    private List allocateDepth(List depth, MappingInfo info,
        FieldMappingInfo field) {
        if (info == null)
            return null;

        if (info instanceof ClassMappingInfo)
            return null;

        FieldMappingInfo[] fields = info.getFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].equals(field))
                return depth;

            FieldMappingInfo[] embedded = fields[i].getFields();
            if (embedded.length > 0) {
                depth.add(fields[i].getName());
                // The search continues inside the embedded field.
                List newDepth = allocateDepth(depth, fields[i], field);
                if (newDepth != null)
                    return newDepth;
                depth.remove(depth.size() - 1);
            }
        }

        return null;
    }

    //////
    //
    // ReferenceNames Implementation
    //
    /////

    protected synchronized Reference newReference(String name) {
        // Builds a TableNode bound to this manager and adds it to the graph before handing it
        // back.
        TableNode table = new TableNode(this, name);

        _graph.addNode(table);
        return table;
    }

    /**
     * Moves a referant from one table to another: its column references transfer by name, and each
     * of its edges to the old table is replaced by one to the new table.
     */
    protected void notifyChanged(Object referant, Reference oldRef,
        Reference newRef) {
        if (oldRef == newRef)
            return;

        TableNode oldTable = (TableNode) oldRef;
        TableNode newTable = (TableNode) newRef;

        ReferenceNames columns = oldTable.getColumns();
        String[] cols = columns.getNames();
        for (int i = 0; i < cols.length; i++) {
            Reference column = columns.getReference(cols[i]);
            // Only columns this referant uses move; other referants keep their links to the old
            // table.
            if (column.references(referant)) {
                column.removeReference(referant);
                newTable.getColumns().reference(referant, cols[i]);
            }
        }

        Collection edges = _graph.getEdges(referant, oldTable);
        Iterator i = edges.iterator();

        while (i.hasNext()) {
            ConstantEdge edge = (ConstantEdge) i.next();
            _graph.removeEdge(edge);
            _edgeSelectionListener.removeEdge(edge);
            // The replacement keeps the second ends and constant; the old edge leaves the
            // selection index first so it is no longer highlighted.
            edge = newConstantEdge(referant, newTable, edge.getSecondFrom(),
                    edge.getSecondTo(), edge.getConstant());
            _graph.addEdge(edge);
        }
    }

    private ConstantEdge newConstantEdge(Object from, Object to,
        String constant) {
        // Every plain edge is indexed by the selection listener at creation, so node selection can
        // highlight it.
        ConstantEdge e = new ConstantEdge(from, to, constant);
        _edgeSelectionListener.addEdge(e);
        return e;
    }

    private ConstantEdge newConstantEdge(Object from, Object to,
        Object secondFrom, Object secondTo, String constant) {
        ConstantEdge e = new ConstantEdge(from, to, secondFrom, secondTo,
                constant);
        _edgeSelectionListener.addEdge(e);
        return e;
    }

    private ConstantEdge newConstantEdge(Object from, Object to,
        Object secondFrom, Object secondTo, boolean directed, String constant) {
        ConstantEdge e = new ConstantEdge(from, to, secondFrom, secondTo,
                directed, constant);
        _edgeSelectionListener.addEdge(e);
        return e;
    }

    private ConstantEdge newRelationEdge(ClassNode cls, ClassNode relatedNode,
        String name, FieldMetaData fmd) {
        // Relation edges are not registered with the selection listener, so selecting a node does
        // not highlight them.
        return new RelationEdge(cls, relatedNode, name, fmd);
    }

    protected void notifyRemoved(Reference ref) {
        // Removes the table node from the view when a component is managed, and from the graph in
        // every case.
        if (_component != null)
            _component.removeActor(ref);
        _graph.removeNode(ref);
    }

    /**
     * Remove an entire class from the graph
     */
    public void removeClass(ClassMetaData meta) {
        // Classes not on the graph are ignored.
        ClassNode node = (ClassNode) _classes.get(meta.getDescribedType().
                getName());

        if (node == null)
            return;

        _classes.remove(meta.getDescribedType().getName());
        _component.removeActor(node);
        _graph.removeNode(node);

        // Releases the node's references through the inherited dereference.
        dereference(node);

        // Purges every field owned by the node from all three indexes; removing through the
        // iterator avoids a ConcurrentModificationException.
        Iterator i = _fieldClass.entrySet().iterator();

        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            if (!node.equals(entry.getValue()))
                continue;
            _fieldDepth.remove(entry.getKey());
            _watch.remove(entry.getKey());
            i.remove();
        }

        _watch.remove(node.getInfo());

        // Indicator infos are dropped from the watch set when the node reports them.
        if (node.getClassInd() != null)
            _watch.remove(node.getInfo().getClassIndicator());
        if (node.getVersionInd() != null)
            _watch.remove(node.getInfo().getVersionIndicator());

        return;
    }

    /**
     * Subclass that handles selection
     */
    private class EdgeSelectionListener implements GraphSelectionListener {
        /**
         * Maps each edge endpoint to the set of edges touching it.
         */
        private Map _nodeEdgesMap = new HashMap();
        /**
         * Edges currently highlighted, cleared before each new selection.
         */
        private Set _selected = new HashSet();

        /**
         * Drawing events need no handling.
         */
        public void drewSelection(GraphDrawingEvent gse) {
        }

        /**
         * Highlights every indexed edge touching the selected node after clearing the old
         * highlight; a node with no indexed edges leaves the selection as it is.
         */
        public void nodeSelected(GraphSelectionEvent gse) {
            Collection c = null;

            synchronized (_nodeEdgesMap) {
                c = (Collection) _nodeEdgesMap.get(gse.getNode());
            }

            if (c == null)
                return;

            synchronized (_selected) {
                // Runs under the same _selected lock, which is reentrant, so clearing and
                // reselecting happen as one step.
                selectionCancelled();
                Iterator iter = c.iterator();

                while (iter.hasNext()) {
                    Selectable s = (Selectable) iter.next();
                    s.setSelected(true);
                    _selected.add(s);
                }
            }
        }

        public void selectionCancelled() {
            synchronized (_selected) {
                Iterator iter = _selected.iterator();

                while (iter.hasNext())
                    ((Selectable) iter.next()).setSelected(false);
                _selected.clear();
            }
        }

        /**
         * Indexed under both ends; a self-loop lands in one set and HashSet ignores the second
         * add.
         */
        public void addEdge(ConstantEdge e) {
            Collection c;

            synchronized (_nodeEdgesMap) {
                c = (Collection) _nodeEdgesMap.get(e.getTo());
                if (c == null) {
                    _nodeEdgesMap.put(e.getTo(), c = new HashSet());
                }
                c.add(e);

                c = (Collection) _nodeEdgesMap.get(e.getFrom());
                if (c == null) {
                    _nodeEdgesMap.put(e.getFrom(), c = new HashSet());
                }
                c.add(e);
            }
        }

        /**
         * Empty sets are dropped so the map holds only nodes that still have edges.
         */
        public synchronized void removeEdge(Edge e) {
            Collection c;

            synchronized (_nodeEdgesMap) {
                c = (Collection) _nodeEdgesMap.get(e.getTo());
                if (c != null) {
                    c.remove(e);
                    if (c.size() == 0)
                        _nodeEdgesMap.remove(e.getTo());
                }

                c = (Collection) _nodeEdgesMap.get(e.getFrom());
                if (c != null) {
                    c.remove(e);
                    if (c.size() == 0)
                        _nodeEdgesMap.remove(e.getFrom());
                }
            }
        }
    }

    /**
     * Lazily filled with the Class for java.lang.Object on the first root-class test and shared by
     * all instances.
     */
    static Class objectClass;

    /**
     * Wrapper for Class.forName that throws a NoClassDefFoundError
     * if the class is not found.
     */
    static Class classForName(String className) {
        // Turns the checked lookup failure into an error, so callers inside expressions need no
        // try block.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
