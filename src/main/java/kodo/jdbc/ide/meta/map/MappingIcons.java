/*
 * Builds and caches small drawn icons that stand for class and field mapping types, keyed by a
 * mapping type name with a CMAP or FMAP prefix. The lookups resolve the owning class's mapping
 * info through the repository, pick the class or field mapping type, add the matching prefix and
 * fetch the icon from the map for the requested size. The first time a size is asked for,
 * getIconMap draws every icon for that size with makeIcon, passing matching shape and paint
 * arrays, and stores the result in the shared static cache. main displays every icon for the sizes
 * given on the command line.
 */
package kodo.jdbc.ide.meta.map;

import com.belridex.ide.ui.swing.XButton;
import com.belridex.ide.ui.swing.XFrame;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;

import kodo.jdbc.meta.ClassMappingInfo;
import kodo.jdbc.meta.FieldMappingInfo;
import kodo.jdbc.meta.MappingInfo;
import kodo.jdbc.meta.MappingInfoRepository;
import kodo.meta.ClassMetaData;
import kodo.meta.Extensions;
import kodo.meta.FieldMetaData;

/**
 * <p>Provides icons for mapping types.</p>
 *
 */
public class MappingIcons
{
    /**
     * Maps an Integer size to that size's map from prefixed name to Icon; only getIconMap fills
     * it, and that method is synchronized, so concurrent first requests for a size build it once.
     */
    private static Map _icons = 
                Collections.synchronizedMap(new HashMap());

    /**
     * Prefix for field mapping icon names, for example "fmap-one-one".
     */
    private static final String FMAP = "fmap-";
    /**
     * Prefix for class mapping icon names, for example "cmap-flat".
     */
    private static final String CMAP = "cmap-";

    /**
     * Fully transparent 1x1 icon used when the metadata lookup finds nothing; with empty arrays
     * makeIcon only clears the image.
     */
    private static final Icon BLANK_ICON = 
        makeIcon(1, 1, new Shape[0], new Paint[0]);

    /**
     * Transparent placeholder matching the 16-pixel size of the small icons.
     */
    public static final Icon BLANK_16_ICON = 
        makeIcon(16, 16, new Shape[0], new Paint[0]);

    /**
     * Never returns null: any miss in the lookup below, including a type name with no drawn icon,
     * yields BLANK_ICON.
     */
    public static Icon getMappingIcon(Extensions ext,
        MappingInfoRepository repos) {
        Icon i = getMappingIconInternal(ext, repos);
        if (i != null)
            return i;
        return BLANK_ICON;
    }

    /**
     * Returns null when ext is neither class nor field metadata, when the repository has no
     * mapping info for the class, when the class has no entry for the field, or when no icon
     * exists for the type name. Field metadata is resolved through its owning class, so a field
     * icon needs the class's mapping info first.
     */
    private static Icon getMappingIconInternal(Extensions ext, 
        MappingInfoRepository repos) {
        boolean isClass = ext instanceof ClassMetaData;
        ClassMetaData cmd = (isClass) ? (ClassMetaData)ext :
            ((ext instanceof FieldMetaData) ?
            ((FieldMetaData)ext).getOwner() : null);
        if (cmd == null)
            return null;

        // get the class
        ClassMappingInfo classMappingInfo = 
            repos.getMappingInfo(cmd.getDescribedType(), false);
        if (classMappingInfo == null)
            return null;

        // class icon
        if (isClass)
            return getMappingIcon(false, classMappingInfo.getMappingType());

        // get the field
        MappingInfo mapping = (MappingInfo)
            classMappingInfo.getField(((FieldMetaData)ext).getName());
        if (mapping == null)
            return null;

        return getMappingIcon(true, mapping.getMappingType());
    }

    /**
     * Unlike the Extensions overload, this returns null for a null info and also when no icon
     * matches; a FieldMappingInfo gets the field prefix, any other MappingInfo the class prefix.
     */
    public static Icon getMappingIcon(MappingInfo info) {
        if (info == null)
            return null;
        return getMappingIcon(info instanceof FieldMappingInfo,
            info.getMappingType());
    }

    /**
     * Builds the key from the flag and name, so true and "one-many" give "fmap-one-many", and
     * returns that 16-pixel icon, or null for a name with no drawn icon.
     */
    public static Icon getMappingIcon(boolean fieldMapping,
        String name) {
        return getSmallIcon(((fieldMapping) ? FMAP : CMAP) + name);
    }

    /**
     * Return the small mapping icon with the given name.
     */
    public static Icon getSmallIcon(String type) {
        return getIcon(type, 16);
    }

    /**
     * Return the large mapping icon with the given name.
     */
    public static Icon getLargeIcon(String type) {
        // Size 32 is a second, scaled set of the same icons, drawn on its first request.
        return getIcon(type, 32);
    }

    /**
     * Return the icon with the given name.
     *
     * @param size the size
     */
    public static Icon getIcon(String type, int size) {
        // Any size may be requested, because all geometry scales from it; the first call for a
        // size draws every icon at that size.
        Map map = getIconMap(size);
        if (map != null)
            return (Icon) map.get(type);
        return null;
    }

    /**
     * Draws shapes[i] with paints[i] in order, so later shapes cover earlier ones; w and h are
     * truncated to whole pixels. An OutlineColor paint strokes the shape's outline and any other
     * paint fills it. If paints is shorter than shapes, the extra shapes use the last paint set,
     * or the graphics default if none was set.
     */
    protected static Icon makeIcon(double w, double h, 
        Shape[] shapes, Paint[] paints) {

        BufferedImage image = new BufferedImage((int) w, (int) h, 
            BufferedImage.TYPE_INT_ARGB);

        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);

        // set all pixels to transparent
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR, 0.0f));
        g.setColor(null);
        // Under the CLEAR rule, every covered pixel loses its colour and alpha, whatever paint is
        // current, so the whole image starts transparent.
        g.fillRect(0, 0, image.getWidth(), image.getHeight());

        // draw the shapes
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 
            0.9f));
        // The composite set above is source-over at 0.9 alpha, so each shape is 90% opaque and
        // overlaps blend slightly.
        for (int i = 0; i < shapes.length; i++) {
            if (i < paints.length)
                g.setPaint(paints[i]);
            if (i < paints.length && paints[i] instanceof OutlineColor)
                g.draw(shapes[i]);
            else
                g.fill(shapes[i]);
        }

        // Releases the graphics context only; the image stays usable by the ImageIcon.
        g.dispose();
        return new ImageIcon(image);
    }

    /**
     * Returns a segment between the centres of two shapes, optionally pulled in so that it starts
     * and ends outside them. Each end moves by half of from's width (hpad) or height (vpad) plus
     * one; only from's size is used, so the two shapes should match in size. At 16 pixels,
     * CENTER_LEFT's centre x is 2.35 and CENTER_RIGHT's is 12.65; with an offset of 3.35 the line
     * runs from x 5.71 to 9.29, clear of both circles, which end at 4.71 and start at 10.29.
     */
    private static Shape line(Shape from, Shape to, boolean hpad,
        boolean vpad) {
        Rectangle2D fromr = from.getBounds2D();
        Rectangle2D tor = to.getBounds2D();
        double w = fromr.getWidth();
        double h = fromr.getHeight();
        double x1 = fromr.getCenterX();
        double y1 = fromr.getCenterY();
        double x2 = tor.getCenterX();
        double y2 = tor.getCenterY();

        if (vpad) {
            y1 = y1 + ((h / 2) + 1) * ((y1 < y2) ? 1 : -1);
            // The direction test here reads y1 after it was moved; the same holds for x2 below.
            y2 = y2 + ((h / 2) + 1) * ((y1 < y2) ? -1 : 1);
        }
        if (hpad) {
            x1 = x1 + ((w / 2) + 1) * ((x1 < x2) ? 1 : -1);
            x2 = x2 + ((w / 2) + 1) * ((x1 < x2) ? -1 : 1);
        }

        return new Line2D.Double(x1, y1, x2, y2);
    }

    /**
     * Returns the cached map for scale, or draws every icon at that size and caches it; a 16 map
     * and a 32 map hold the same names, with shapes twice as large in the second.
     */
    private static synchronized Map getIconMap(int scale) {
        Map icons = (Map) _icons.get(new Integer(scale));
        if (icons != null)
            return icons;
        icons = new HashMap();

        double w = scale;
        double h = scale;
        // Each marker is scale/3.4 across, which is 4.71 at 16 and 9.41 at 32, so three fit in a
        // row with room for the connecting lines.
        double cw = w / 3.4;
        double ch = h / 3.4;

        // Top-left corners on a 3x3 grid. The left column is at x 0 and the right at w - cw - 1
        // (10.29 at 16). The centre column is centred, less half a pixel. The top row is at y 1,
        // the bottom at h - ch - 1, and the middle is centred (5.65 at 16). The 1-pixel margins
        // keep markers off the image edge.
        Point2D.Double UL = new Point2D.Double(0, 1);
        Point2D.Double CL = new Point2D.Double(0, (h / 2) - (ch / 2));
        Point2D.Double LL = new Point2D.Double(0, h - ch - 1);
        Point2D.Double UR = new Point2D.Double(w - cw - 1, 1);
        Point2D.Double CR = new Point2D.Double(w - cw - 1, (h / 2) - (ch / 2));
        Point2D.Double LR = new Point2D.Double(w - cw - 1, h - ch - 1);
        Point2D.Double UC = new Point2D.Double((w / 2) - (cw / 2) - .5, 1);
        Point2D.Double CC = new Point2D.Double((w / 2) - (cw / 2) - .5, 
            (h / 2) - (ch / 2));
        Point2D.Double LC = new Point2D.Double((w / 2) - (cw / 2) - .5, 
            h - ch - 1);

        // Circle markers in the left and right grid cells.
        Shape UPPER_LEFT = new Ellipse2D.Double(UL.x, UL.y, cw, ch);
        Shape CENTER_LEFT = new Ellipse2D.Double(CL.x, CL.y, cw, ch);
        Shape LOWER_LEFT = new Ellipse2D.Double(LL.x, LL.y, cw, ch);
        Shape UPPER_RIGHT = new Ellipse2D.Double(UR.x, UR.y, cw, ch);
        Shape CENTER_RIGHT = new Ellipse2D.Double(CR.x, CR.y, cw, ch);
        Shape LOWER_RIGHT = new Ellipse2D.Double(LR.x, LR.y, cw, ch);

        // Square markers in the top-centre and bottom-row cells, used by the class inheritance
        // icons.
        Shape SQ_UC = new Rectangle2D.Double(UC.x, UC.y, cw, ch);
        Shape SQ_LL = new Rectangle2D.Double(LL.x, LL.y, cw, ch);
        Shape SQ_LR = new Rectangle2D.Double(LR.x, LR.y, cw, ch);
        Shape SQ_LC = new Rectangle2D.Double(LC.x, LC.y, cw, ch);

        // m1 and m2 are the x positions of two columns of half-width boxes on the right. At 16, m1
        // is 9 and m2 is 11.67, with boxes 2.35 wide; the map and binary icons use them.
        double m1 = w - (w / 2) + 1;
        double m2 = w - (w / 3) + 1;
        Shape UR_BOX1 = new Rectangle2D.Double(m1, UR.y, cw / 2, ch);
        Shape CR_BOX1 = new Rectangle2D.Double(m1, CR.y, cw / 2, ch);
        Shape LR_BOX1 = new Rectangle2D.Double(m1, LR.y, cw / 2, ch);
        Shape UR_BOX2 = new Rectangle2D.Double(m2, UR.y, cw / 2, ch);
        Shape CR_BOX2 = new Rectangle2D.Double(m2, CR.y, cw / 2, ch);
        Shape LR_BOX2 = new Rectangle2D.Double(m2, LR.y, cw / 2, ch);

        Shape SQ_CC = new Rectangle2D.Double(CC.x, CC.y, cw, ch);
        Shape CENTER = new Ellipse2D.Double(CC.x, 
            CC.y, cw, ch);

        // HALO1 is CENTER grown by w/6 and h/6 and kept concentric with it; at 16 it is 7.37
        // across and starts 1.33 left of and above CENTER.
        Ellipse2D.Double HALO1 = new Ellipse2D.Double(CC.x - ((w / 6) / 2), 
            CC.y - ((h / 6) / 2), cw + (w / 6), ch + (h / 6));
        Ellipse2D.Double HALO2 = new Ellipse2D.Double(CC.x - ((w / 4) / 2), 
            CC.y - ((h / 4) / 2), cw + (w / 4), ch + (h / 4));

        // Color(int) builds an opaque colour from a packed RGB value; the three unknownPCColor
        // names all refer to that one colour.
        Color pcColor = new Color(13260);
        Color unknownPCColor = new Color(10066176);
        Color unknownPCColor1 = unknownPCColor, 
            unknownPCColor2 = unknownPCColor, 
            unknownPCColor3 = unknownPCColor;
        Color unknownColor = Color.red;
        Color unsetColor = Color.gray;
        // Two brighter() steps from black give a near-black shade rather than pure black.
        Color simpleTypeColor = Color.black.brighter().brighter();
        Paint lineColor = Color.black.brighter().brighter();
        Color valueColor = Color.black;

        // Keys are FMAP or CMAP plus a mapping type name; a lookup for a type with no entry here
        // returns null.
        icons.put(FMAP + "unknown", makeIcon(w, h,
            new Shape[]{
                CENTER,
            },
            new Paint[]{
                unknownColor,
            }));

        // An outlined halo only, with no centre marker.
        icons.put(FMAP + "none", makeIcon(w, h,
            new Shape[]{
                HALO1,
            },
            new Paint[]{
                new OutlineColor(pcColor),
            }));

        // The halo outline is drawn first and the filled centre circle on top of it.
        icons.put(FMAP + "embedded", makeIcon(w, h,
            new Shape[]{
                HALO1,
                CENTER,
            },
            new Paint[]{
                new OutlineColor(unknownPCColor2),
                pcColor,
            }));

        // A filled circle joined to an outlined rounded square whose corner arcs are a fifth of
        // its size.
        icons.put(FMAP + "value", 
            makeIcon(w, h, 
            new Shape[]{
                CENTER_LEFT,
                new RoundRectangle2D.Double(CR.x, CR.y, cw, ch, cw / 5, 
                    ch / 5),
                line(CENTER_LEFT, CENTER_RIGHT, true, false),
            },
            new Paint[]{
                pcColor,
                new OutlineColor(valueColor),
                lineColor,
            }));

        // Three circles on each side, joined by four padded lines that cross between the rows.
        icons.put(FMAP + "many-many", makeIcon(w, h,
            new Shape[]{
                UPPER_LEFT,
                CENTER_LEFT,
                LOWER_LEFT,
                UPPER_RIGHT,
                CENTER_RIGHT,
                LOWER_RIGHT,
                line(UPPER_LEFT, CENTER_RIGHT, true, false),
                line(CENTER_LEFT, UPPER_RIGHT, true, false),
                line(CENTER_LEFT, LOWER_RIGHT, true, false),
                line(LOWER_LEFT, CENTER_RIGHT, true, false),
            },
            new Paint[]{
                pcColor,
                pcColor,
                pcColor,
                pcColor,
                pcColor,
                pcColor,
                lineColor,
                lineColor,
                lineColor,
                lineColor,
            }));

        // The three icons below share these shapes and differ only in the paints for the three
        // right-hand circles.
        Shape[] ONE_MANY_SHAPES =
        new Shape[]{
            CENTER_LEFT,
            UPPER_RIGHT,
            CENTER_RIGHT,
            LOWER_RIGHT,
            line(CENTER_LEFT, UPPER_RIGHT, true, false),
            line(CENTER_LEFT, CENTER_RIGHT, true, false),
            line(CENTER_LEFT, LOWER_RIGHT, true, false),
        };

        icons.put(FMAP + "one-many", 
            makeIcon(w, h, ONE_MANY_SHAPES,
            new Paint[]{
                pcColor,
                pcColor,
                pcColor,
                pcColor,
                lineColor,
                lineColor,
                lineColor,
            }));

        icons.put(FMAP + "collection", 
            makeIcon(w, h, ONE_MANY_SHAPES,
            new Paint[]{
                pcColor,
                simpleTypeColor,
                simpleTypeColor,
                simpleTypeColor,
                lineColor,
                lineColor,
                lineColor,
            }));

        icons.put(FMAP + "pc-collection", 
            makeIcon(w, h, ONE_MANY_SHAPES,
            new Paint[]{
                pcColor,
                unknownPCColor1,
                unknownPCColor2,
                unknownPCColor3,
                lineColor,
                lineColor,
                lineColor,
            }));

        // Shared by one-one and pc, which differ only in the right circle's paint.
        Shape[] ONE_ONE_SHAPES =
            new Shape[]{
                CENTER_LEFT,
                CENTER_RIGHT,
                line(CENTER_LEFT, CENTER_RIGHT, true, false),
            };
        icons.put(FMAP + "one-one", makeIcon(w, h,
            ONE_ONE_SHAPES, new Paint[]{
                pcColor,
                pcColor,
                lineColor,
            }));

        icons.put(FMAP + "pc", makeIcon(w, h,
            ONE_ONE_SHAPES, new Paint[]{
                pcColor,
                unknownPCColor2,
                lineColor,
            }));

        // A circle on the left and two columns of three narrow boxes on the right; the lines reach
        // only the first column. Every map icon below uses these shapes.
        Shape[] MAP_SHAPES =
            new Shape[]{
                CENTER_LEFT,
                UR_BOX1,
                CR_BOX1,
                LR_BOX1,
                UR_BOX2,
                CR_BOX2,
                LR_BOX2,
                line(CENTER_LEFT, UR_BOX1, true, false),
                line(CENTER_LEFT, CR_BOX1, true, false),
                line(CENTER_LEFT, LR_BOX1, true, false),
            };

        icons.put(FMAP + "map", makeIcon(w, h,
            MAP_SHAPES, new Paint[]{
                pcColor,
                simpleTypeColor,
                simpleTypeColor,
                simpleTypeColor,
                simpleTypeColor,
                simpleTypeColor,
                simpleTypeColor,
                lineColor,
                lineColor,
                lineColor,
            }));

        icons.put(FMAP + "many-many-map", makeIcon(w, h,
            MAP_SHAPES, new Paint[]{
                pcColor,
                pcColor,
                pcColor,
                pcColor,
                pcColor,
                pcColor,
                pcColor,
                lineColor,
                lineColor,
                lineColor,
            }));

        // In MAP_SHAPES, paint indexes 1-3 colour the first box column and 4-6 the second, so each
        // map icon colours the two columns independently.
        icons.put(FMAP + "many-n-map", makeIcon(w, h,
            MAP_SHAPES, new Paint[]{
                pcColor,
                pcColor,
                pcColor,
                pcColor,
                simpleTypeColor,
                simpleTypeColor,
                simpleTypeColor,
                lineColor,
                lineColor,
                lineColor,
            }));

        icons.put(FMAP + "many-pc-map", makeIcon(w, h,
            MAP_SHAPES, new Paint[]{
                pcColor,
                pcColor,
                pcColor,
                pcColor,
                unknownPCColor1,
                unknownPCColor2,
                unknownPCColor3,
                lineColor,
                lineColor,
                lineColor,
            }));

        icons.put(FMAP + "n-many-map", makeIcon(w, h,
            MAP_SHAPES, new Paint[]{
                pcColor,
                simpleTypeColor,
                simpleTypeColor,
                simpleTypeColor,
                pcColor,
                pcColor,
                pcColor,
                lineColor,
                lineColor,
                lineColor,
            }));

        icons.put(FMAP + "n-pc-map", makeIcon(w, h,
            MAP_SHAPES, new Paint[]{
                pcColor,
                simpleTypeColor,
                simpleTypeColor,
                simpleTypeColor,
                unknownPCColor1,
                unknownPCColor2,
                unknownPCColor3,
                lineColor,
                lineColor,
                lineColor,
            }));

        icons.put(FMAP + "pc-many-map", makeIcon(w, h,
            MAP_SHAPES, new Paint[]{
                pcColor,
                unknownPCColor1,
                unknownPCColor2,
                unknownPCColor3,
                pcColor,
                pcColor,
                pcColor,
                lineColor,
                lineColor,
                lineColor,
            }));

        icons.put(FMAP + "pc-map", makeIcon(w, h,
            MAP_SHAPES, new Paint[]{
                pcColor,
                unknownPCColor1,
                unknownPCColor2,
                unknownPCColor3,
                unknownPCColor3,
                unknownPCColor2,
                unknownPCColor1,
                lineColor,
                lineColor,
                lineColor,
            }));

        icons.put(FMAP + "pc-n-map", makeIcon(w, h,
            MAP_SHAPES, new Paint[]{
                pcColor,
                unknownPCColor1,
                unknownPCColor2,
                unknownPCColor3,
                simpleTypeColor,
                simpleTypeColor,
                simpleTypeColor,
                lineColor,
                lineColor,
                lineColor,
            }));

        // The right side is three rows of stroked glyphs from shapeOne and shapeZero in the narrow
        // box cells; byte-array below drops the middle row, and clob draws the same glyphs in
        // another outline colour.
        icons.put(FMAP + "blob", makeIcon(w, h,
            new Shape[]{
                CENTER_LEFT,
                shapeOne(UR_BOX1),
                shapeZero(UR_BOX2),
                shapeOne(CR_BOX1),
                shapeOne(CR_BOX2),
                shapeOne(LR_BOX1),
                shapeZero(LR_BOX2),
            },
            new Paint[]{
                pcColor,
                new OutlineColor(valueColor),
                new OutlineColor(valueColor),
                new OutlineColor(valueColor),
                new OutlineColor(valueColor),
                new OutlineColor(valueColor),
                new OutlineColor(valueColor),
            }));

        icons.put(FMAP + "byte-array", makeIcon(w, h,
            new Shape[]{
                CENTER_LEFT,
                shapeOne(UR_BOX1),
                shapeZero(UR_BOX2),
                shapeOne(LR_BOX1),
                shapeZero(LR_BOX2),
            },
            new Paint[]{
                pcColor,
                new OutlineColor(valueColor),
                new OutlineColor(valueColor),
                new OutlineColor(valueColor),
                new OutlineColor(valueColor),
            }));

        icons.put(FMAP + "clob", makeIcon(w, h,
            new Shape[]{
                CENTER_LEFT,
                shapeOne(UR_BOX1),
                shapeZero(UR_BOX2),
                shapeOne(CR_BOX1),
                shapeOne(CR_BOX2),
                shapeOne(LR_BOX1),
                shapeZero(LR_BOX2),
            },
            new Paint[]{
                pcColor,
                new OutlineColor(unknownPCColor),
                new OutlineColor(unknownPCColor),
                new OutlineColor(unknownPCColor),
                new OutlineColor(unknownPCColor),
                new OutlineColor(unknownPCColor),
                new OutlineColor(unknownPCColor),
            }));

        icons.put(FMAP + "virtual", makeIcon(w, h,
            new Shape[]{
                HALO1,
            },
            new Paint[]{
                new OutlineColor(unknownPCColor),
                pcColor,
            }));

        // Square counterpart of HALO1 with the same bounds, used by the class icons.
        Rectangle2D.Double SQ_HALO1 = 
            new Rectangle2D.Double(CC.x - ((w / 6) / 2), 
            CC.y - ((h / 6) / 2), cw + (w / 6), ch + (h / 6));

        // One square at top centre is linked down to three bottom squares; vertical padding starts
        // each line below the top square and ends it above the lower one, with x left unpadded.
        Shape[] INHERIT_SHAPES =
            new Shape[]{
                SQ_UC,
                SQ_LL,
                SQ_LC,
                SQ_LR,
                line(SQ_UC, SQ_LL, false, true),
                line(SQ_UC, SQ_LC, false, true),
                line(SQ_UC, SQ_LR, false, true),
            };
        // The three class icons share these shapes and differ in which squares are filled and
        // which are outlined.
        icons.put(CMAP + "flat", makeIcon(w, h,
            INHERIT_SHAPES, new Paint[]{
                pcColor,
                new OutlineColor(pcColor),
                new OutlineColor(pcColor),
                new OutlineColor(pcColor),
                lineColor,
                lineColor,
                lineColor,
            }));

        icons.put(CMAP + "vertical", makeIcon(w, h,
            INHERIT_SHAPES, new Paint[]{
                pcColor,
                pcColor,
                pcColor,
                pcColor,
                lineColor,
                lineColor,
                lineColor,
            }));

        icons.put(CMAP + "horizontal", makeIcon(w, h,
            INHERIT_SHAPES, new Paint[]{
                new OutlineColor(pcColor),
                pcColor,
                pcColor,
                pcColor,
                lineColor,
                lineColor,
                lineColor,
            }));

        // base and none differ only in filling versus outlining the square halo.
        icons.put(CMAP + "base", makeIcon(w, h,
            new Shape[]{
                SQ_HALO1,
            }, new Paint[]{
                pcColor,
            }));

        icons.put(CMAP + "none", makeIcon(w, h,
            new Shape[]{
                SQ_HALO1,
            }, new Paint[]{
                new OutlineColor(pcColor),
            }));

        icons.put(CMAP + "unknown", makeIcon(w, h,
            new Shape[]{
                SQ_CC,
            }, new Paint[]{
                unknownColor,
            }));

        // Stored once built, so later calls for the same scale return this map without redrawing.
        _icons.put(new Integer(scale), icons);
        return icons;
    }

    /**
     * A vertical line through the horizontal centre of inside's bounds, from one pixel below its
     * top to its bottom; it is stroked when paired with an OutlineColor.
     */
    private static Shape shapeOne(Shape inside) {
        Rectangle2D bounds = inside.getBounds2D();
        return new Line2D.Double(bounds.getCenterX(),
            bounds.getMinY() + 1,
            bounds.getCenterX(),
            bounds.getMaxY());
    }

    /**
     * An oval filling inside's bounds except the top pixel, so it spans the same height as
     * shapeOne.
     */
    private static Shape shapeZero(Shape inside) {
        Rectangle2D bounds = inside.getBounds2D();
        return new Ellipse2D.Double(bounds.getMinX(),
            bounds.getMinY() + 1,
            bounds.getWidth(),
            bounds.getHeight() - 1);
    }

    /**
     * Marker type: makeIcon strokes shapes whose paint is an OutlineColor and fills all others.
     * Passing getRGB to Color(int) keeps the RGB and makes the colour opaque.
     */
    private static class OutlineColor
        extends Color {

        public OutlineColor(Color c) {
            super(c.getRGB());
        }
    }

    /**
     * For each size given as an argument, such as "16 32", shows one button per icon with its key
     * as the tooltip. A non-numeric argument throws NumberFormatException, and buttons follow
     * HashMap iteration order rather than drawing order.
     */
    public static void main(String[] args)
        throws Exception {
        JFrame frame = new XFrame();
        frame.setSize(800, 600);
        Container content = frame.getContentPane();
        content.setLayout(new FlowLayout());

        for (int i = 0; i < args.length; i++) {
            Map icons = getIconMap(Integer.parseInt(args[i]));
            for (Iterator keys = icons.keySet().iterator(); keys.hasNext();) {
                String name = (String) keys.next();
                Icon icon = (Icon) icons.get(name);
                JButton button = new XButton(icon);
                button.setToolTipText(name);
                content.add(button);
            }
        }
        frame.show();
    }
}
