/*
 * Lays out a graph in horizontal bands. A breadth-first walk lets GroupedVisitor record an
 * ActorInfo and group for each node and track the widest node in each column kind. place then sets
 * the column x offsets and stacks one VisualizerGroup band for each "class" node, holding the
 * class, nodes that inherit from it, its outgoing neighbours and some foreign-key tables, followed
 * by a final band for every node still unplaced. doLayout must run before getLocation, getInfoMap
 * or getPreferredSize, because they read the visitor and the location map. Each location is
 * written both to _placed and to the node's ActorInfo.
 */
package kodo.jdbc.ide.meta.visual;

import com.belridex.graph.BreadthFirstWalk;
import com.belridex.graph.Edge;
import com.belridex.graph.Graph;
import com.belridex.graph.GraphVisitor;
import com.belridex.ide.visual.ActorInfo;
import com.belridex.ide.visual.GraphComponent;
import com.belridex.ide.visual.GraphLayout;
import com.belridex.ide.visual.GraphUI;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kodo.jdbc.meta.FieldMappingInfo;

public class ClassGraphLayout
    implements GraphLayout {

    /**
     * VPAD is the vertical gap between stacked nodes and between bands. HPAD is added to each
     * measured width and also starts the first column.
     */
    private static final int VPAD = 60;
    private static final int HPAD = 30;

    // sorted, position wise
    private static final short CLASS = 0;
    private static final short SUBCLASS = 1;
    private static final short OTHER = 2;
    private static final short TABLE = 3;

    /**
     * Indexed by the group constants 0 to 3. Because the array is static, every layout instance
     * shares it, and each place call rewrites it.
     */
    private static final float[] OFFSETS = new float[4]; // range must match
    // constants above

    private Map _placed = new HashMap();
    private GroupedVisitor _visitor;

    /**
     * A new visitor is built on each call, so sizes and the info map are rebuilt. _placed is not
     * cleared, and VisualizerGroup.place skips any node already in it.
     */
    public void doLayout(Graph g, GraphComponent gc, boolean initialLoad) {
        BreadthFirstWalk walk = new BreadthFirstWalk(g);
        _visitor = new GroupedVisitor(g, gc.getGraphUI());
        walk.addGraphVisitor(_visitor);
        walk.walk();
        _visitor.place();
    }

    public Point getLocation(Object node) {
        // Returns null for a node that has no recorded location.
        return (Point) _placed.get(node);
    }

    public Map getInfoMap() {
        return _visitor.getInfoMap();
    }

    public Dimension getPreferredSize() {
        // This equals OFFSETS[TABLE] plus the table width. For example, widths of 200 (class), 150
        // (other) and 180 (table) give 400+150+180+30 = 760.
        return new Dimension(_visitor._maxClassWidth * 2 + _visitor._maxOtherWidth + _visitor._maxTableWidth + HPAD, 
            _visitor.getHeight());
    }

    /**
     * Turn group constants into ints for sorting
     */
    protected static short getGroupConstant(Object group) {
        // Groups are matched with equals on fixed strings, so null or any other value becomes
        // OTHER.
        if ("class".equals(group)) {
            return CLASS;
        }

        if ("subclass".equals(group)) {
            return SUBCLASS;
        }

        if ("table".equals(group)) {
            return TABLE;
        }

        return OTHER;
    }

    protected class GroupedVisitor
        implements GraphVisitor {

        /**
         * Maps each group value to a TreeSet of its nodes, so Grouped nodes need a natural
         * ordering. That ordering decides the order in which class bands are stacked.
         */
        private Map _groups = new HashMap();
        /**
         * Holds nodes not yet placed. place removes each node it positions, and what remains goes
         * into the final band.
         */
        private HashSet _allNodes = new HashSet();
        private Graph _g;
        private GraphUI _ui;
        private Map _infoMap = new HashMap();
        private List _vizGroups = new ArrayList();
        private int _height;
        private int _maxClassWidth = 0;
        /**
         * Starts at HPAD, so the other column keeps some width even when no such nodes exist.
         */
        private int _maxOtherWidth = HPAD;
        private int _maxTableWidth = 0;

        private GroupedVisitor(Graph g, GraphUI ui) {
            _g = g;
            _ui = ui;
        }

        public void nodeSeen(Object node) {
            // Nodes that are not Grouped count as OTHER and are not put in _groups, so they reach
            // a band only through neighbour placement or the final band.
            short group = OTHER;

            if (node instanceof Grouped) {
                Grouped val = (Grouped) node;
                group = getGroupConstant(val.getGroup());

                Collection members = (Collection) _groups.get(val.getGroup());

                if (members == null) {
                    _groups.put(val.getGroup(), members = new TreeSet());
                }

                members.add(node);
            }

            ActorInfo info = new ActorInfo(node);
            _infoMap.put(node, info);

            // Widths are measured during the walk because place needs the maxima before it can fix
            // offsets. A class node 170 wide raises _maxClassWidth to at least 200.
            Dimension size = _ui.getUnscaledSize(info);

            switch (group) {
            case CLASS :
            case SUBCLASS :
                _maxClassWidth = Math.max(_maxClassWidth, size.width + HPAD);
                break;
            case TABLE :
                _maxTableWidth = Math.max(_maxTableWidth, size.width + HPAD);
                break;
            default :
                _maxOtherWidth = Math.max(_maxOtherWidth, size.width + HPAD);
                break;
            }

            _allNodes.add(node);
        }

        public void nodeVisited(Object node) {
        }

        public void edgeVisited(Edge e) {
        }

        public Collection getVisualizerGroups() {
            return _vizGroups;
        }

        public Map getInfoMap() {
            return _infoMap;
        }

        public int getHeight() {
            return _height;
        }

        public void place() {
            int subclassColumns = 2;

            // two subclass columns
            OFFSETS[SUBCLASS] = HPAD;
            // With two columns, subclassColumns / 2 is 1, so CLASS = HPAD + _maxClassWidth / 2.
            // For _maxClassWidth 200: SUBCLASS 30, CLASS 130, OTHER 430, TABLE 430 plus
            // _maxOtherWidth, which centres the class over both subclass columns when it is the
            // widest.
            OFFSETS[CLASS] = OFFSETS[SUBCLASS] + _maxClassWidth * (subclassColumns / 2) / 2;

            OFFSETS[OTHER] = OFFSETS[SUBCLASS] + _maxClassWidth * subclassColumns;
            OFFSETS[TABLE] = OFFSETS[OTHER] + _maxOtherWidth;

            // Bands start at VPAD, and each one moves _height down by its own height plus VPAD.
            _height = VPAD;
            VisualizerGroup v;
            Collection classes = (Collection) _groups.get("class");

            if (classes != null) {
                Iterator classIter = classes.iterator();

                while (classIter.hasNext()) {
                    v = new VisualizerGroup(_height, subclassColumns);
                    _vizGroups.add(v);

                    Object node = classIter.next();

                    v.place(node);
                    placeRelatedElements(node, v);

                    _height += v.getHeight() + VPAD;
                }
            }

            // This final band is always created. When nothing is left, its height is 0 and _height
            // still grows by VPAD.
            v = new VisualizerGroup(_height, subclassColumns);
            _vizGroups.add(v);

            // The set is swapped before iterating because place removes nodes from _allNodes.
            // Removing them from the new set avoids changing the set being iterated.
            Collection leftovers = _allNodes;
            _allNodes = new HashSet();

            Iterator leftoverIter = leftovers.iterator();

            while (leftoverIter.hasNext()) {
                v.place(leftoverIter.next());
            }

            _height += v.getHeight() + VPAD;
        }

        private void placeRelatedElements(Object node, VisualizerGroup v) {
            // Every incoming edge is cast to ConstantEdge. Only "inherit" edges pull in their
            // Grouped other end, and those in the "subclass" group are recursed into after the
            // outgoing edges, so a whole subclass tree lands in this band.
            Collection edgesTo = _g.getEdgesTo(node);
            Collection edgesFrom = _g.getEdgesFrom(node);

            Collection immediateSubs = new ArrayList();

            Iterator toIter = edgesTo.iterator();

            while (toIter.hasNext()) {
                ConstantEdge edge = (ConstantEdge) (toIter.next());

                if ("inherit".equals(edge.getConstant())) {
                    Object other = edge.getOther(node);

                    if (!(other instanceof Grouped)) {
                        continue;
                    }

                    Grouped grouped = (Grouped) other;

                    if (grouped == node) {
                        continue;
                    }

                    // place returns false for a node already placed, so a node shared by several
                    // classes stays in the first band that reached it.
                    v.place(grouped);

                    if ("subclass".equals(grouped.getGroup())) {
                        immediateSubs.add(grouped);
                    }
                }
            }

            Iterator fromIter = edgesFrom.iterator();

            while (fromIter.hasNext()) {
                Edge edge = (Edge) (fromIter.next());
                Object other = edge.getOther(node);

                // ClassNode neighbours are not placed from here.
                if (other instanceof ClassNode) {
                    continue;
                }

                v.place(other);

                if (other instanceof FieldMappingInfo) {
                    FieldMappingInfo fieldInfo = (FieldMappingInfo) other;

                    if (GraphManager.isForeignKey(fieldInfo)) {
                        Collection tableEdges = _g.getEdgesFrom(fieldInfo);
                        Iterator tableIter = tableEdges.iterator();

                        while (tableIter.hasNext()) {
                            edge = (Edge) (tableIter.next());
                            Object table = edge.getOther(fieldInfo);

                            if (table instanceof TableNode) {
                                Collection classEdges = _g.getEdgesTo(table);
                                boolean shouldPlace = true;
                                Iterator classIter = classEdges.iterator();

                                while (classIter.hasNext()) {
                                    edge = (Edge) (classIter.next());

                                    // A single incoming edge from a node that is not a
                                    // FieldMappingInfo stops the table from being placed here.
                                    // Such a table is left for another band or the final one.
                                    if (!(edge.getOther(table) instanceof FieldMappingInfo)) {
                                        shouldPlace = false;
                                        break;
                                    }
                                }

                                if (shouldPlace) {
                                    v.place(table);
                                }
                            }
                        }
                    }
                }
            }

            Iterator subIter = immediateSubs.iterator();

            while (subIter.hasNext()) {
                placeRelatedElements(subIter.next(), v);
            }
        }

        /**
         * One band. The class column, each subclass column, the others column and the tables
         * column each track their own running bottom y, all starting at the band's top.
         */
        protected class VisualizerGroup {

            private Object _class;
            private List[] _subclasses;
            private List _others = new ArrayList();
            private List _tables = new ArrayList();
            private int _classHeight;
            private int[] _subclassHeights;
            private int _othersHeight;
            private int _tablesHeight;
            private int _startHeight;
            private int _currentSubclassCol = 0;

            public VisualizerGroup(int yPos, int subclassColumns) {
                _startHeight = yPos;

                _subclasses = new List[subclassColumns];

                for (int i = 0; i < subclassColumns; i++) {
                    _subclasses[i] = new ArrayList();
                }

                _subclassHeights = new int[subclassColumns];

                for (int i = 0; i < subclassColumns; i++) {
                    _subclassHeights[i] = yPos;
                }

                _classHeight = yPos;
                _othersHeight = yPos;
                _tablesHeight = yPos;
            }

            public int getHeight() {
                int max = _classHeight;

                for (int i = 0; i < _subclassHeights.length; i++) {
                    max = Math.max(max, _subclassHeights[i]);
                }

                max = Math.max(max, Math.max(_othersHeight, _tablesHeight));

                // Tallest column bottom minus the band start. For example, start 60, class bottom
                // 100 and subclass bottoms 300 and 240 give 240.
                return max - _startHeight;
            }

            public boolean place(Object n) {
                if (_placed.containsKey(n)) {
                    return false;
                }

                ActorInfo info = (ActorInfo) _infoMap.get(n);
                Dimension size = _ui.getUnscaledSize(info);

                short group = OTHER;

                if (n instanceof Grouped) {
                    group = getGroupConstant(((Grouped) n).getGroup());
                }

                float col = OFFSETS[group];

                int startY;

                switch (group) {
                case CLASS :
                    // After the class is stacked, every subclass column bottom is reset to just
                    // below it, so subclasses start underneath the class.
                    setLeastDerivedClass(n);

                    startY = _classHeight;
                    _classHeight += size.height;

                    for (int i = 0; i < _subclassHeights.length; i++) {
                        _subclassHeights[i] = _classHeight;
                    }

                    break;
                case SUBCLASS :
                    // Subclasses take turns between columns: the first goes at the SUBCLASS
                    // offset, the second one _maxClassWidth further right, the third back in
                    // column 0. Each one has VPAD above it.
                    col += (float) (_maxClassWidth * _currentSubclassCol);

                    _subclasses[_currentSubclassCol].add(n);
                    _subclassHeights[_currentSubclassCol] += VPAD;
                    startY = _subclassHeights[_currentSubclassCol];

                    _subclassHeights[_currentSubclassCol] += size.height;

                    if (_currentSubclassCol >= _subclasses.length - 1) {
                        _currentSubclassCol = 0;
                    } else {
                        _currentSubclassCol++;
                    }

                    break;
                case TABLE :
                    addToTables(n);

                    // The first table in a band sits at the band's top, and each later table gets
                    // a VPAD gap.
                    if (_tables.size() > 1) {
                        _tablesHeight += VPAD;
                    }

                    startY = _tablesHeight;
                    _tablesHeight += size.height;

                    break;
                default :
                    addToOthers(n);

                    _othersHeight += VPAD;
                    startY = _othersHeight + VPAD;
                    _othersHeight += size.height;
                }

                // The float column offset is truncated to an int.
                Point loc = new Point((int) col, startY);
                info.x = loc.x;
                info.y = loc.y;

                // Recording the location here makes later place calls for this node return false.
                // Removing it from _allNodes keeps it out of the final band.
                _placed.put(n, loc);
                _allNodes.remove(n);

                return true;
            }

            private void setLeastDerivedClass(Object n) {
                _class = n;
            }

            private void addToOthers(Object n) {
                _others.add(n);
            }

            private void addToTables(Object n) {
                _tables.add(n);
            }
        }
    }
}
