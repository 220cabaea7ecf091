/*
 * Draws a class node as a vertical stack of rows: the class name, an optional mapping-type label
 * with a spacer, optional version and class indicator rows, then one row per field mapping, with
 * embedded fields listed recursively under their owner. Each layout query rebuilds the same stack
 * in a DrawTracker through addBase and addFields, so size, hit testing, edge anchors and selection
 * use the same row positions as the drawing. The field label is shared, and its text is reset for
 * each row before that row is measured or drawn.
 */
package kodo.jdbc.ide.meta.visual;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import com.belridex.graph.Edge;
import com.belridex.ide.ui.JLine;
import com.belridex.ide.util.IconManager;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.visual.ActorInfo;
import com.belridex.ide.visual.AnchorPoint;
import com.belridex.ide.visual.DirectedPoint;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

import kodo.jdbc.meta.FieldMappingInfo;
import kodo.jdbc.meta.MappingInfo;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * Renders a class.
 */
public class ClassRenderer extends AbstractRenderer
{
    /**
     * The Class is looked up once and cached in classRendererClass before the package's message
     * bundle is loaded.
     */
    private static final Localizer _loc = Localizer.forPackage
        (ClassRenderer.classRendererClass == null 
            ? (ClassRenderer.classRendererClass = loadClass("kodo.jdbc.ide.meta.visual.ClassRenderer")) 
            : ClassRenderer.classRendererClass);

    /**
     * Last computed size, reused by getSize for up to five seconds after _lastSizeCalculation.
     */
    private Dimension _size = null;

    private long _lastSizeCalculation = 0;

    /**
     * Shared by all renderers and loaded on first use by getClassIcon.
     */
    private static Icon _icon;

    private final ClassNode _node;

    private JLabel _classComponent;
    private JLabel _mappingComponent;
    private JLabel _verComponent;
    private JLabel _clsComponent;
    private JLabel _fieldComponent;
    private JLine _spacer;

    public ClassRenderer(ActorInfo info)
    {
        super(IdeUtils.getColor(_loc, "class-color"), info);
        _node = (ClassNode) info.getActor();
    }

    /**
     * Creates the labels on first use, builds them again once mapping info has appeared, and
     * refreshes texts that may have changed. The indicator texts are formatted from localized
     * messages with a null type when the indicator is absent or has an empty mapping type.
     */
    protected void initialize()
    {
        if (_classComponent == null)
            init();

        // if we used to have no info data and now have some, reinit
        if (_mappingComponent == null && _node.getInfo() != null)
            init();

        // the mapping type may have changed
        if (_mappingComponent != null && !ObjectUtils.equals(
            _mappingComponent.getText(), _node.getInfo().getMappingType()))
        {
            _mappingComponent.setText(_node.getInfo().getMappingType());
        }

        String type = _loc.get("classrenderer-version",
            getInfoType(_node.getVersionInd()));
        if (!StringUtils.equals(_verComponent.getText(), type))
            _verComponent.setText(type);

        type = _loc.get("classrenderer-cls", getInfoType(_node.getClassInd()));
        if (!StringUtils.equals(_clsComponent.getText(), type))
            _clsComponent.setText(type);
    }
            
    private static Icon getClassIcon()
    {
        if (_icon == null)
            _icon = IconManager.getIcon((kodoWorkbenchClass == null 
                ? (kodoWorkbenchClass = loadClass("kodo.jdbc.ide.meta.KodoWorkbench")) 
                : kodoWorkbenchClass), "mapping.gif");

        return _icon;
    }

    /**
     * The version and class labels start as blank placeholders and get their real text in
     * initialize; the mapping label is created only when the node already has mapping info.
     */
    private void init()
    {
        _spacer = new JLine();
        _spacer.setThickness(1);
        _spacer.setColor(_color);

        boolean isAbstract = Modifier.isAbstract
            (_node.getMetaData().getDescribedType().getModifiers());

        _classComponent = Utilities.label(shortName(),
            getClassIcon(), true, isAbstract);

        if (_node.getInfo() != null)
        {
            _mappingComponent = Utilities.label(_loc.get("classrenderer-class",
                _node.getInfo().getMappingType()));
        }

        _verComponent = Utilities.label("      ");
        _clsComponent = Utilities.label("      ");
        _fieldComponent = Utilities.label("");
    }

    private String shortName()
    {
        Class cls = _node.getMetaData().getDescribedType();
        return Strings.getClassName(cls);
    }

    /**
     * Measures the same rows as the drawing: the header, the indicator rows that are present and
     * every field including embedded ones. It then pads the widest row width and the total height.
     * Within 5000 ms of the last measurement the cached Dimension is returned unchanged, even if
     * the node has changed.
     */
    public Dimension getSize()
    {
        // cache the size for five seconds
        if (_size != null
            && System.currentTimeMillis() - _lastSizeCalculation < 5000)
        {
            return _size;
        }

        DrawTracker track = addBase();
        if (!isNone(_node.getVersionInd()))
            track.add(_verComponent);
        if (!isNone(_node.getClassInd()))
            track.add(_clsComponent);
        // With no comparison, offset or target, addFields only adds rows and returns null.
        addFields(new ArrayList(), track, _node.getFieldInfos(),
            null, null, null);
        _lastSizeCalculation = System.currentTimeMillis();
        return _size = Utilities.getPaddedSize
            (track.getMaxX(), track.getSumY());
    }

    protected JComponent getInternalComponent()
    {
        return _classComponent;
    }

    /**
     * Draws the rows top to bottom and returns whether the selection point falls on this node.
     * When the point is not in the header, a box is drawn around the first indicator or field row
     * whose running bottom exceeds selOffset.y; if the header ends at 40 and the next row at 56, y
     * 50 selects that row.
     */
    protected boolean drawInternal(GraphManager manager, Graphics g,
        JComponent parent, Point selOffset)
    {
        // this has to be the same logic as in getSize
        Dimension dim = getSize();

        // first resize the spacers for the new size
        _spacer.setWidth(dim.width);

        DrawTracker track = new DrawTracker(_info, g, parent);
        track.draw(_classComponent, true);
        if (_mappingComponent != null)
            track.draw(_spacer, false);
        track.draw(_mappingComponent, true);

        // is the offset in the class?
        boolean classSel = (selOffset != null && selOffset.y < track.getSumY());

        boolean selected = classSel;
        if (!isNone(_node.getVersionInd()))
        {
            track.draw(_verComponent, true);
            if (!selected && selOffset != null && selOffset.y < track.getSumY())
            {
                selected = true;
                drawSelectionBox(g, track, dim);
            }
        }

        if (!isNone(_node.getClassInd()))
        {
            track.draw(_clsComponent, true);
            if (!selected && selOffset != null && selOffset.y < track.getSumY())
            {
                selected = true;
                drawSelectionBox(g, track, dim);
            }
        }

        if (_node.getFieldInfos().length > 0)
            track.draw(_spacer, false);
        // drawFields continues from the running flag, so at most one row gets a selection box.
        selected = drawFields(dim, new ArrayList(), g, track,
            _node.getFieldInfos(), selOffset, selected);

        return classSel || selected;
    }

    /**
     * Indents each field row by one space per entry in depth and recurses into embedded fields,
     * pushing the owner's name before the call and popping it after. The flag turns true at the
     * first row whose bottom passes offset.y, and from then on no further box is drawn.
     */
    private boolean drawFields(Dimension dim, List depth, Graphics g,
        DrawTracker track, FieldMappingInfo[] fields, Point offset,
        boolean selected)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < depth.size(); i++)
            buf.append(' ');

        for (int i = 0; i < fields.length; i++)
        {
            _fieldComponent.setText(buf + getLabel(depth, fields[i]));
            track.draw(_fieldComponent, true);

            if (!selected && offset != null && offset.y < track.getSumY())
            {
                selected = true;
                drawSelectionBox(g, track, dim);
            }

            // name can contain '.' for embedded fields
            FieldMappingInfo[] embedded = fields[i].getFields();
            if (embedded.length > 0)
            {
                // The owner's name stays on depth while its embedded fields are labelled, so
                // findMetaData can walk from the class down to them.
                depth.add(fields[i].getName());
                if (drawFields(dim, depth, g, track, embedded,
                    offset, selected))
                {
                    selected = true;
                }

                depth.remove(depth.size() - 1);
            }
        }

        return selected;
    }

    /**
     * When the edge names a specific part, the rows are walked in drawing order until the version
     * indicator, class indicator or matching field is reached, and the anchor sits beside that
     * row. Otherwise, or when nothing matches, the anchor is the node's horizontal centre: the
     * bottom, facing south, for the target end of an "inherit" edge, and the top, facing north,
     * for all other cases.
     */
    public DirectedPoint getAnchor(Edge e, ActorInfo other)
    {
        ConstantEdge edge = (ConstantEdge) e;
        // True when this node is the source; that side matches fields against getSecondFrom and
        // the target side against getSecondTo.
        boolean sourceSide = (edge.getTo() == other.getActor());

        // if not making a specific connection, just return a generic anchor
        if (edge.getSecondFrom() != null)
        {
            DrawTracker track = addBase();
            if (!isNone(_node.getVersionInd()))
                track.add(_verComponent);
            if (edge.getSecondFrom().equals(_node.getVersionInd()))
                return directAnchor(track, other, 6);

            if (!isNone(_node.getClassInd()))
                track.add(_clsComponent);
            if (edge.getSecondFrom().equals(_node.getClassInd()))
                return directAnchor(track, other, 7);

            FieldMappingInfo[] fields = _node.getFieldInfos();
            if (fields.length > 0)
                track.add(_spacer);

            Object field = (sourceSide) ? edge.getSecondFrom() 
                : edge.getSecondTo();
            Object ret = addFields(new ArrayList(), track,
                _node.getFieldInfos(), field, null, other);
            if (ret != null)
                return (DirectedPoint) ret;
        }

        Dimension size = getSize();

        // inheritance goes from the bottom of the node
        if ("inherit".equals(edge.getConstant()) && !sourceSide)
        {
            return new DirectedPoint(_info.x + (size.width / 2),
                _info.y + size.height + 3, DirectedPoint.SOUTH);
        }

        // other connections go from the top
        return new DirectedPoint(_info.x + (size.width / 2), _info.y,
            DirectedPoint.NORTH);
    }

    /**
     * Maps a point in the node to the part under it: null for the header, the version or class
     * indicator MappingInfo, or the FieldMappingInfo of a field row, embedded ones included. It
     * also returns null below the last row.
     */
    public Object getSecondNode(Point offset)
    {
        DrawTracker track = addBase();
        if (offset.y < track.getSumY())
            return null;

        if (!isNone(_node.getVersionInd()))
        {
            track.add(_verComponent);
            if (offset.y < track.getSumY())
                return _node.getVersionInd();
        }

        if (!isNone(_node.getClassInd()))
        {
            track.add(_clsComponent);
            if (offset.y < track.getSumY())
                return _node.getClassInd();
        }

        FieldMappingInfo[] fields = _node.getFieldInfos();
        if (fields.length > 0)
            track.add(_spacer);

        Object ret = addFields(new ArrayList(), track, _node.getFieldInfos(),
            null, offset, null);
        if (ret != null)
            return ret;
        
        return null;
    }

    /**
     * Works like getSecondNode but returns an anchor: the top centre for the header, including a
     * point exactly on its lower edge; a side anchor for an indicator or field row; and the top
     * centre again when no row contains the point.
     */
    public DirectedPoint getSelectionAnchor(Point offset, Point to)
    {
        DrawTracker track = addBase();
        if (offset.y <= track.getSumY())
            return new DirectedPoint(_info.x + (getSize().width / 2), _info.y, 
                DirectedPoint.NORTH);

        if (!isNone(_node.getVersionInd()))
        {
            track.add(_verComponent);
            if (offset.y < track.getSumY())
                return directAnchor(track, to, 6);
        }

        if (!isNone(_node.getClassInd()))
        {
            track.add(_clsComponent);
            if (offset.y < track.getSumY())
                return directAnchor(track, to, 7);
        }

        if (_node.getFieldInfos().length > 0)
            track.add(_spacer);

        Object ret = addFields(new ArrayList(), track, _node.getFieldInfos(),
            null, offset, to);
        if (ret != null)
            return (DirectedPoint) ret;
        return new DirectedPoint(_info.x + (getSize().width / 2), _info.y,
            DirectedPoint.NORTH);
    }

    /**
     * Calls initialize first so the labels exist and carry current text before being measured. The
     * spacer under the header is added only when add reports that the mapping label was added.
     */
    private DrawTracker addBase()
    {
        initialize();

        DrawTracker track = new DrawTracker();
        track.add(_classComponent);
        if (track.add(_mappingComponent))
            track.add(_spacer);
        return track;
    }

    /**
     * Walks field rows depth first, adding each to the tracker, and stops at the first row whose
     * bottom passes offset.y or whose mapping matches compare. It returns that FieldMappingInfo
     * when no target point is given, an anchor beside the row otherwise, and null when nothing
     * matches. An early return skips popping depth; each caller passes a fresh list.
     */
    private Object addFields(List depth, DrawTracker track,
        FieldMappingInfo[] fields, Object compare, Point offset, Point to)
    {
        if (fields == null)
            return null;

        for (int i = 0; i < fields.length; i++)
        {
            _fieldComponent.setText(getLabel(depth, fields[i]));
            track.add(_fieldComponent);

            if (offset != null && offset.y < track.getSumY())
            {
                // The last argument is i * 3 + 20 with the index within the current level: index 2
                // gives 26, apart from the 6 and 7 used for the indicator rows.
                if (to != null) 
                    return directAnchor(track, to, i * 3 + 20);
                return fields[i];
            }

            if (compare != null && compareField(compare, fields[i]))
                return directAnchor(track, to, i * 3 + 20);

            // name can contain '.' for embedded fields
            FieldMappingInfo[] embedded = fields[i].getFields();
            if (embedded.length > 0)
            {
                depth.add(fields[i].getName());
                Object ret = addFields(depth, track, embedded,
                    compare, offset, to);
                if (ret != null)
                    return ret;

                depth.remove(depth.size() - 1);
            }
        }

        return null;
    }

    /**
     * Puts the anchor on the right edge, facing east, when the other point is at or right of the
     * node's x, and on the left edge, facing west, otherwise. Its y is the middle of the last
     * added row, raised by 2.
     */
    private AnchorPoint directAnchor(DrawTracker track, Point other,
        int offset)
    {
        if (other.x >= _info.x)
        {
            return new AnchorPoint(_info.x
                + getSize().width, _info.y + track.getLastMid() - 2,
                DirectedPoint.EAST, offset);
        }
        return new AnchorPoint(_info.x, _info.y + track.getLastMid() - 2,
            DirectedPoint.WEST, offset);
    }

    /**
     * Collections show their element type, maps their key and element types, and other fields
     * their own type, with a missing element or key type shown as "unknown". Without metadata only
     * the mapping's name is shown.
     */
    private String getLabel(List depth, FieldMappingInfo field)
    {
        FieldMetaData fmd = findMetaData(depth, field);
        if (fmd == null)
            return field.getName();

        Class collClass = (collectionClass == null
            ? (collectionClass = loadClass("java.util.Collection")) 
            : collectionClass);
        if (collClass.isAssignableFrom(fmd.getType())) 
        {
            Class elementType = fmd.getElementType();
            String elementTypeName =
                elementType != null ? elementType.getName() : "unknown";
            return _loc.get("classrenderer-collection", field.getName(),
                getType(fmd), Strings.getClassName(elementTypeName));
        }
            
        Class mClass = (mapClass == null
            ? (mapClass = loadClass("java.util.Map")) 
            : mapClass);
        if (mClass.isAssignableFrom(fmd.getType())) {
            Class elementType = fmd.getElementType();
            String elementTypeName =
                elementType != null ? elementType.getName() : "unknown";
            Class keyType = fmd.getKeyType();
            String keyTypeName =
                keyType != null ? keyType.getName() : "unknown";
            return _loc.get("classrenderer-map", new Object[]{ 
                fmd.getName(), 
                getType(fmd), 
                Strings.getClassName(keyTypeName),
                Strings.getClassName(elementTypeName) 
            });
        }

        return _loc.get("classrenderer-fieldtype", fmd.getName(),
            getType(fmd));
    }

    /**
     * A name with a dot after its first character is looked up on the node's class by the part
     * after the first dot. Otherwise each name in depth is resolved in turn and the search moves
     * into that field's type metadata, so depth [address] with field city looks up city on
     * address's type. Any missing step yields null.
     */
    private FieldMetaData findMetaData(List depth, FieldMappingInfo field)
    {
        ClassMetaData meta = _node.getMetaData();

        int dot = field.getName().indexOf('.');
        if (dot > 0)
            return meta.getField(field.getName().substring(dot + 1));

        Iterator i = depth.iterator();
        FieldMetaData fmd;
        while (meta != null && i.hasNext())
        {
            String name = (String) i.next();
            fmd = meta.getField(name);
            if (fmd == null)
                return null;
            meta = fmd.getTypeMetaData();
        }

        if (meta == null)
            return null;
        return meta.getField(field.getName());
    }

    /**
     * compare is a comma-separated path such as "address,city"; when it has a comma after its
     * first character, its last segment must equal the field's name. The path is then followed
     * from the node's mapping info one getField at a time, and a match at any step returns true.
     */
    boolean compareField(Object compare, FieldMappingInfo field)
    {
        if (compare == null || !(compare instanceof String))
            return false;

        String depth = compare.toString();
        int index = depth.lastIndexOf(',');
        if (index > 0 && !depth.substring(index + 1).equals(field.getName()))
            return false;

        MappingInfo info = _node.getInfo();
        if (info == null)
            return false;

        StringTokenizer token = new StringTokenizer(depth, ",");
        while (token.hasMoreTokens())
        {
            info = info.getField(token.nextToken());
            if (field.equals(info))
                return true;
        }
        return false;
    }

    /**
     * An indicator counts as absent when it is null or IdeUtils.isEmpty reports its mapping type
     * empty.
     */
    private static final boolean isNone(MappingInfo info)
    {
        if (info == null)
            return true;

        String type = info.getMappingType();
        return IdeUtils.isEmpty(type);
    }

    private static final String getInfoType(MappingInfo info)
    {
        return isNone(info) ? null : info.getMappingType();
    }

    /**
     * Non-array types use the short class name. For arrays the last '[' in the JVM name gives the
     * dimension count and the next character the element kind: "[[I" has its last '[' at 1, reads
     * 'I' and yields "int[][]". An 'L' copies the rest of the name.
     */
    private static final String getType(FieldMetaData field)
    {
        Class type = field.getType();
        if (!type.isArray())
            return Strings.getClassName(type);

        String name = type.getName();
        StringBuffer buf = new StringBuffer();

        int length = name.lastIndexOf('[');
        switch (name.charAt(length + 1))
        {
            case 'L':
                buf.append(name.substring(length + 2));
                break;
            case 'I':
                buf.append("int");
                break;
            case 'J':
                buf.append("long");
                break;
            case 'D':
                buf.append("double");
                break;
            case 'F':
                buf.append("float");
                break;
            case 'B':
                buf.append("byte");
                break;
            case 'C':
                buf.append("char");
                break;
            case 'S':
                buf.append("short");
                break;
            case 'Z':
                buf.append("boolean");
                break;
        }

        for (int i = 0; i < length + 1; i++)
            buf.append("[]");
        return buf.toString();
    }

    /**
     * Cached Class objects, each filled on first use through loadClass.
     */
    static Class classRendererClass;
    static Class kodoWorkbenchClass;
    static Class collectionClass;
    static Class mapClass;
    
    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, an unchecked error, so the static
     * field initializers that call this need no catch.
     */
    static Class loadClass(String className) {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
