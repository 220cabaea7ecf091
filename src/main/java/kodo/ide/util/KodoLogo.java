/*
 * Draws a logo made of up to eight blocks as a Swing Icon or inside a panel, scaling it from a
 * fixed drawing space to whatever size is asked for. A BitSet selects which blocks paintLogo
 * draws, and each drawn block is built from three filled and outlined polygon faces. The color
 * mode, the two alpha values and the proportional-scaling flag are read on every paint, so setter
 * changes show at the next repaint. paintIcon translates to the icon position and paints at the
 * configured icon size, while LogoPanel paints at its own current size. paintLogo saves the
 * Graphics2D state on entry and restores it before returning; main opens a demo frame.
 */
package kodo.ide.util;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.BitSet;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Renders the Kodo logo as an icon. The logo can be rendered at any size.
 * It consists of 8 blocks; blocks 0, 2, 3, 6 and 7 are dark blue, blocks
 * 1, 4 and 5 are yellow. Which blocks are drawn can be selected using
 * {@link #setBlocks(boolean[])}.
 */
public class KodoLogo implements Icon {
    /**
     * Bit i selects block i. paintLogo reads only bits 0 through 7, so higher bits can be stored
     * but never change the drawing. The field is final, so setBlocks edits this set in place
     * instead of replacing it.
     */
    private final BitSet blocks;
    /**
     * Icon size in pixels, reported to Swing and used by paintIcon; the default is 16 by 16. No
     * check is made, so zero or negative values reach the scale factors unchanged.
     */
    private int iconWidth = 16;
    private int iconHeight = 16;
    /**
     * When true, paintLogo uses the smaller of the two scale factors for both axes, so the logo
     * keeps its shape.
     */
    private boolean proportionalScaling = true;
    private boolean gray = false;
    /**
     * Alpha values for the outlines and for the block fills, passed to AlphaComposite.getInstance
     * on every paint. A value outside 0 to 1 makes that call throw IllegalArgumentException.
     */
    private float lineAlpha = 1f;
    private float blockAlpha = 1f;

    /**
     * Create a new KodoLogo.
     */
    public KodoLogo() {
        // Delegates to the BitSet constructor, which clones the empty set, then turns on all eight
        // blocks in the clone.
        this(new BitSet(8));
        for (int i = 0; i < 8; i++) {
            blocks.set(i);
        }
    }

    /**
     * Create a new KodoLogo with the given gray mode.
     */
    public KodoLogo(boolean gray) {
        // The no-argument constructor runs first, so all eight blocks are on before the color mode
        // is set.
        this();
        setGray(gray);
    }

    /**
     * Create a new KodoLogo with the given icon sizes.
     */
    public KodoLogo(int width, int height) {
        // Only the icon size changes here; a direct call to paintLogo, as LogoPanel makes, takes
        // its size from its own arguments instead.
        this();
        iconWidth = width;
        iconHeight = height;
    }
    
    /**
     * By default, the Kodo logo is rendered using blue and yellow.
     * Installing the gray mode switches to a gray color scheme.
     */
    public void setGray(boolean gray) {
        // Read on every paint, so a change shows at the next repaint of the icon or panel.
        this.gray = gray;
    }
    
    /**
     * Returns the gray color mode state.
     */
    public boolean getGray() {
        return gray;
    }

    public void setIconWidth(int iconWidth) {
        this.iconWidth = iconWidth;
    }

    /**
     * Required by Icon; Swing uses it to reserve space, and paintIcon passes it as the drawing
     * width.
     */
    public int getIconWidth() {
        return iconWidth;
    }

    public void setIconHeight(int iconHeight) {
        this.iconHeight = iconHeight;
    }

    public int getIconHeight() {
        return iconHeight;
    }

    /**
     * Create a new KodoLogo based on the given block bit set.
     *
     * @see #setBlocks
     */
    public KodoLogo(BitSet blocks) {
        // Cloning keeps later changes to the caller's set from altering this logo; a null argument
        // throws NullPointerException at the clone call.
        this.blocks = (BitSet) blocks.clone();
    }

    /**
     * Select which logo blocks are drawn. The Kodo logo consists of 8 blocks;
     * blocks whose bit is set are painted, the others are left out. By
     * default, all blocks are drawn.
     *
     * @param bits the bit set where the bit at a particular position
     * indicates whether the corresponding block is drawn.
     */
    public void setBlocks(BitSet bits) {
        // Clearing every bit below length() empties the set, and the or then copies bits in, so
        // the result equals bits. Example: with all eight on and bits holding 1 and 4, the loop
        // clears 0 through 7 and only blocks 1 and 4 remain.
        for (int i = 0; i < blocks.length();)
            blocks.clear(i++);
        blocks.or(bits);
    }

    /**
     * Select which logo blocks are drawn. The Kodo logo consists of 8 blocks;
     * blocks whose entry is true are painted, the others are left out. By
     * default, all blocks are drawn.
     *
     * @param bits a boolean array with the truth of a particular position in
     * the array indicating whether the corresponding block is drawn.
     */
    public void setBlocks(boolean[] bits) {
        // All bits are cleared first, so blocks past the end of a short array end up off. Example:
        // {true, false, true} leaves only blocks 0 and 2 drawn; entries past index 7 set bits that
        // are never painted.
        for (int i = 0; i < blocks.length();)
            blocks.clear(i++);
        for (int i = 0; i < bits.length; i++) {
            if (bits[i])
                blocks.set(i);
            else
                blocks.clear(i);
        }
    }
    
    /**
     * Draws at the configured icon size. paintLogo does not use x and y, so the graphics is
     * translated to them for the drawing and moved back afterwards.
     */
    public void paintIcon(Component c, Graphics graphics, int x, int y) {
        // paintLogo restores the transform it saw on entry, which already includes this
        // translation, so the reverse translate below is what returns the origin to the caller's.
        graphics.translate(x, y);
        paintLogo(c, graphics, x, y, getIconWidth(), getIconHeight());
        graphics.translate(-x, -y);
    }

    /**
     * Paints the logo scaled to the given size.
     *
     * @param c the component that the logo is being drawn to. Its background
     * color is used for the block outlines; if null, white is used.
     * @param graphics the <tt>Graphics</tt> for this component.
     * @param x the X coordinate (not used).
     * @param y the Y coordinate (not used).
     * @param width the width of the Kodo logo.
     * @param height the height of the Kodo logo.
     */
    public void paintLogo(Component c, Graphics graphics, int x, int y, 
            int width, int height) {
        // Each setting changed below (composite, paint, stroke, antialiasing hint, transform) is
        // saved here and put back at the end, so the caller sees the Graphics unchanged
        // afterwards. The cast requires a Graphics2D.
        Graphics2D g = (Graphics2D) graphics;
        Composite origComposite = g.getComposite();
        Paint origPaint = g.getPaint();
        Stroke origStroke = g.getStroke();
        Object origAntiAlias = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        AffineTransform origTransform = g.getTransform();

        // The stroke width is in drawing units, and the scale is applied before any shape is
        // drawn, so outlines shrink with the logo. Example: at 16 by 16 the width becomes about
        // 1.6014 times 0.0589, roughly 0.09 pixel.
        float strokeWidth = 1.6014f;	// line width of strokes
        float stokeMiterlimit = 20f;	// miter join angle threshold
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_SQUARE,
                BasicStroke.JOIN_ROUND, stokeMiterlimit));
        
        // Both composites blend source over destination; fills use blockAlpha and outlines use
        // lineAlpha, so the two can fade independently.
        Composite lineComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, lineAlpha);
        Composite blockComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, blockAlpha);

        // The logo is drawn in a 231.164 x 271.875 space.
        double drawWidth = 231.164;
        double drawHeight = 271.875;
        // Example: a 16 by 16 icon gives 16 / 231.164 ≈ 0.0692 across and 16 / 271.875 ≈ 0.0589
        // down. Proportional scaling uses 0.0589 for both, so the logo is about 13.6 pixels wide
        // and 16 high, anchored at the top left with the spare width on the right.
        double scaleWidth = (double) width / drawWidth;
        double scaleHeight = (double) height / drawHeight;
        if (getProportionalScaling()) {
            scaleWidth = scaleHeight = Math.min(scaleWidth, scaleHeight);
        }
        // The graphics is scaled instead of the coordinates, so every literal below stays in the
        // 231.164 by 271.875 drawing units.
        g.scale(scaleWidth, scaleHeight);

        // The two block colors are built from packed RGB integers. Gray mode replaces both with
        // gray and a brighter gray but leaves the outline color alone.
        Paint lineColor = (c != null ? c.getBackground() : Color.white);
        Paint darkBlue = new Color(613286);
        Paint yellow = new Color(11189768);
        if (getGray()) {
            darkBlue = Color.gray;
            yellow = Color.gray.brighter();
        }

        // One path object is reused for every face: each face is built, filled in the block color
        // with blockComposite, outlined in lineColor with lineComposite, then reset so the next
        // face starts empty.
        GeneralPath path = new GeneralPath();
        
        // Blocks are painted in the order 0, 5, 4, 1, 2, 3, 6, 7, and each set bit draws three
        // faces. Where shapes overlap, a later face and its outline cover what was drawn before.
        if (blocks.get(0)) {
            // fill block-0 dark blue and outline it
            path.moveTo(48.124f, 225.697f);
            // getX and getY read the current point, so this vertex is relative to the one before:
            // from (48.124, 225.697) it goes to (48.562, 261.759). The next two steps give (0.801,
            // 236.197) and (0.801, 200.138) before the path returns to the start.
            path.lineTo(getX(path) + 0.438f, getY(path) + 36.062f);
            path.lineTo(0.801f, 236.197f);
            path.lineTo(getX(path), getY(path) + -36.059f);
            path.lineTo(48.124f, 225.697f);
            path.closePath();
            g.setPaint(darkBlue);
            g.setComposite(blockComposite);
            g.fill(path);
            g.setPaint(lineColor);
            g.setComposite(lineComposite);
            g.draw(path);
            path.reset();

            g.setComposite(origComposite);
            path.moveTo(95.885f, 199.725f);
            path.lineTo(48.562f, 225.56f);
            // Absolute and relative points are mixed: after the absolute vertex (48.562, 225.56),
            // this step moves a little left and up to about (47.471, 225.007) before the long
            // moves across.
            path.lineTo(getX(path) + -1.091f, getY(path) + -0.553f);
            path.lineTo(getX(path) + -46.669f, getY(path) + -24.87f);
            path.lineTo(getX(path) + 47.761f, getY(path) + -22.383f);
            path.lineTo(95.885f, 199.725f);
            path.closePath();
            g.setPaint(darkBlue);
            g.setComposite(blockComposite);
            g.fill(path);
            g.setPaint(lineColor);
            g.setComposite(lineComposite);
            g.draw(path);
            path.reset();

            g.setComposite(origComposite);
            path.moveTo(95.885f, 199.725f);
            path.lineTo(getX(path) + -47.106f, getY(path) + 25.695f);
            path.lineTo(getX(path) + -0.217f, getY(path) + 36.34f);
            path.lineTo(getX(path) + 47.323f, getY(path) + -25.975f);
            // Keeping x and using an absolute y returns the edge to exactly 199.725. After the
            // relative steps x is back at 95.885, so this face closes on its starting vertex.
            path.lineTo(getX(path), 199.725f);
            path.closePath();
            g.setPaint(darkBlue);
            g.setComposite(blockComposite);
            g.fill(path);
            g.setPaint(lineColor);
            g.setComposite(lineComposite);
            g.draw(path);
            path.reset();
            g.setComposite(origComposite);
        }
        // Block 5 and the blocks below repeat block 0's three-face pattern at other positions. In
        // every block the second and third faces start from the same vertex, so moving one face's
        // start means moving the other's too.
        if (blocks.get(5)) {
            // fill block-5 yellow and outline it
            path.moveTo(175.562f, 99.826f);
            path.lineTo(getX(path) + 0.436f, getY(path) + 36.06f);
            path.lineTo(getX(path) + -47.759f, getY(path) + -25.56f);
            path.lineTo(getX(path), 74.266f);
            path.lineTo(175.562f, 99.826f);
            path.closePath();
            g.setPaint(yellow);
            g.setComposite(blockComposite);
            g.fill(path);
            g.setPaint(lineColor);
            g.setComposite(lineComposite);
            g.draw(path);
            path.reset();

            g.setComposite(origComposite);
            path.moveTo(223.322f, 73.851f);
            path.lineTo(getX(path) + -47.324f, getY(path) + 25.837f);
            path.lineTo(getX(path) + -1.09f, getY(path) + -0.552f);
            path.lineTo(getX(path) + -46.669f, getY(path) + -24.87f);
            path.lineTo(getX(path) + 47.759f, getY(path) + -22.382f);
            path.lineTo(223.322f, 73.851f);
            path.closePath();
            g.setPaint(yellow);
            g.setComposite(blockComposite);
            g.fill(path);
            g.setPaint(lineColor);
            g.setComposite(lineComposite);
            g.draw(path);
            path.reset();

            g.setComposite(origComposite);
            path.moveTo(223.322f, 73.851f);
            path.lineTo(getX(path) + -47.105f, getY(path) + 25.699f);
            path.lineTo(getX(path) + -0.219f, getY(path) + 36.336f);
            path.lineTo(getX(path) + 47.324f, getY(path) + -25.974f);
            path.lineTo(getX(path), 73.851f);
            path.closePath();
            g.setPaint(yellow);
            g.setComposite(blockComposite);
            g.fill(path);
            g.setPaint(lineColor);
            g.setComposite(lineComposite);
            g.draw(path);
            path.reset();
            g.setComposite(origComposite);
        }
        if (blocks.get(4)) {
            // fill block-4 yellow and outline it
            path.moveTo(112.101f, 133.122f);
            path.lineTo(getX(path) + 0.436f, getY(path) + 36.061f);
            path.lineTo(getX(path) + -47.76f, getY(path) + -25.56f);
            path.lineTo(getX(path), getY(path) + -36.198f);
            path.lineTo(112.101f, 133.122f);
            path.closePath();
            g.setPaint(yellow);
            g.setComposite(blockComposite);
            g.fill(path);
            g.setPaint(lineColor);
            g.setComposite(lineComposite);
            g.draw(path);
            path.reset();

            g.setComposite(origComposite);
            path.moveTo(159.860f, 107.148f);
            path.lineTo(getX(path) + -47.543f, getY(path) + 25.836f);
            path.lineTo(getX(path) + -1.090f, getY(path) + -0.553f);
            path.lineTo(getX(path) + -46.452f, getY(path) + -25.006f);
            path.lineTo(getX(path) + 47.542f, getY(path) + -22.245f);
            path.lineTo(159.860f, 107.148f);
            path.closePath();
            g.setPaint(yellow);
            g.setComposite(blockComposite);
            g.fill(path);
            g.setPaint(lineColor);
            g.setComposite(lineComposite);
            g.draw(path);
            path.reset();

            g.setComposite(origComposite);
            path.moveTo(159.860f, 107.148f);
            path.lineTo(getX(path) + -47.324f, getY(path) + 25.559f);
            path.lineTo(getX(path), getY(path) + 36.476f);
            path.lineTo(getX(path) + 47.324f, getY(path) + -25.975f);
            // The absolute y returns this edge to the face's starting height of 107.148, which the
            // third faces of the other blocks do with their own start heights as well.
            path.lineTo(getX(path), 107.148f);
            path.closePath();
            g.setPaint(yellow);
            g.setComposite(blockComposite);
            g.fill(path);
            g.setPaint(lineColor);
            g.setComposite(lineComposite);
            g.draw(path);
            path.reset();
            g.setComposite(origComposite);
        }
        // Block 1's faces repeat block 2's shapes about 58.37 units lower (larger y), for example
        // start points 140.445 against 82.078.
        if (blocks.get(1)) {
            // fill block-1 yellow and outline it
            path.moveTo(48.420f, 166.420f);
            path.lineTo(getX(path) + 0.436f, getY(path) + 35.920f);
            path.lineTo(1.095f, 176.781f);
            path.lineTo(getX(path), getY(path) + -36.06f);
            path.lineTo(48.420f, 166.420f);
            path.closePath();
            g.setPaint(yellow);
            g.setComposite(blockComposite);
            g.fill(path);
            g.setPaint(lineColor);
            g.setComposite(lineComposite);
            g.draw(path);
            path.reset();

            g.setComposite(origComposite);
            path.moveTo(96.180f, 140.445f);
            path.lineTo(getX(path) + -47.542f, getY(path) + 25.836f);
            path.lineTo(getX(path) + -0.873f, getY(path) + -0.553f);
            path.lineTo(1.095f, 140.721f);
            path.lineTo(getX(path) + 47.542f, getY(path) + -22.243f);
            path.lineTo(96.180f, 140.445f);
            path.closePath();
            g.setPaint(yellow);
            g.setComposite(blockComposite);
            g.fill(path);
            g.setPaint(lineColor);
            g.setComposite(lineComposite);
            g.draw(path);
            path.reset();

            g.setComposite(origComposite);
            path.moveTo(96.180f, 140.445f);
            path.lineTo(getX(path) + -47.106f, getY(path) + 25.561f);
            path.lineTo(getX(path) + -0.217f, getY(path) + 36.334f);
            path.lineTo(getX(path) + 47.324f, getY(path) + -25.835f);
            path.lineTo(getX(path), 140.445f);
            path.closePath();
            g.setPaint(yellow);
            g.setComposite(blockComposite);
            g.fill(path);
            g.setPaint(lineColor);
            g.setComposite(lineComposite);
            g.draw(path);
            path.reset();
            g.setComposite(origComposite);
        }
        if (blocks.get(2)) {
            // fill block-2 dark blue and outline it
            path.moveTo(48.420f, 108.051f);
            path.lineTo(getX(path) + 0.436f, getY(path) + 36.061f);
            path.lineTo(1.095f, 118.552f);
            path.lineTo(getX(path), getY(path) + -36.060f);
            path.lineTo(48.420f, 108.051f);
            path.closePath();
            g.setPaint(darkBlue);
            g.setComposite(blockComposite);
            g.fill(path);
            g.setPaint(lineColor);
            g.setComposite(lineComposite);
            g.draw(path);
            path.reset();

            g.setComposite(origComposite);
            path.moveTo(96.180f, 82.078f);
            path.lineTo(getX(path) + -47.324f, getY(path) + 25.835f);
            path.lineTo(getX(path) + -1.091f, getY(path) + -0.553f);
            path.lineTo(1.095f, 82.492f);
            path.lineTo(getX(path) + 47.761f, getY(path) + -22.382f);
            path.lineTo(96.180f, 82.078f);
            path.closePath();
            g.setPaint(darkBlue);
            g.setComposite(blockComposite);
            g.fill(path);
            g.setPaint(lineColor);
            g.setComposite(lineComposite);
            g.draw(path);
            path.reset();

            g.setComposite(origComposite);
            path.moveTo(96.180f, 82.078f);
            path.lineTo(getX(path) + -47.106f, getY(path) + 25.697f);
            path.lineTo(getX(path) + -0.217f, getY(path) + 36.337f);
            path.lineTo(getX(path) + 47.324f, getY(path) + -25.975f);
            path.lineTo(getX(path), 82.078f);
            path.closePath();
            g.setPaint(darkBlue);
            g.setComposite(blockComposite);
            g.fill(path);
            g.setPaint(lineColor);
            g.setComposite(lineComposite);
            g.draw(path);
            path.reset();
            g.setComposite(origComposite);
        }
        if (blocks.get(3)) {
            // fill block-3 dark blue and outline it
            path.moveTo(48.575f, 48.743f);
            path.lineTo(getX(path) + 0.436f, getY(path) + 36.060f);
            path.lineTo(getX(path) + -47.760f, getY(path) + -25.560f);
            path.lineTo(getX(path), getY(path) + -36.060f);
            path.lineTo(48.575f, 48.743f);
            path.closePath();
            g.setPaint(darkBlue);
            g.setComposite(blockComposite);
            g.fill(path);
            g.setPaint(lineColor);
            g.setComposite(lineComposite);
            g.draw(path);
            path.reset();

            g.setComposite(origComposite);
            path.moveTo(96.335f, 22.768f);
            path.lineTo(49.011f, 48.605f);
            path.lineTo(getX(path) + -1.090f, getY(path) + -0.553f);
            path.lineTo(1.251f, 23.182f);
            path.lineTo(getX(path) + 47.760f, getY(path) + -22.381f);
            path.lineTo(96.335f, 22.768f);
            path.closePath();
            g.setPaint(darkBlue);
            g.setComposite(blockComposite);
            g.fill(path);
            g.setPaint(lineColor);
            g.setComposite(lineComposite);
            g.draw(path);
            path.reset();

            g.setComposite(origComposite);
            path.moveTo(96.335f, 22.768f);
            path.lineTo(49.230f, 48.467f);
            path.lineTo(getX(path) + -0.220f, getY(path) + 36.335f);
            path.lineTo(getX(path) + 47.324f, getY(path) + -25.975f);
            path.lineTo(getX(path), 22.768f);
            path.closePath();
            g.setPaint(darkBlue);
            g.setComposite(blockComposite);
            g.fill(path);
            g.setPaint(lineColor);
            g.setComposite(lineComposite);
            g.draw(path);
            path.reset();
            g.setComposite(origComposite);
        }
        if (blocks.get(6)) {
            // fill block-6 dark blue and outline it
            path.moveTo(114.239f, 199.720f);
            path.lineTo(getX(path) + 0.437f, getY(path) + 36.059f);
            path.lineTo(66.915f, 210.220f);
            path.lineTo(getX(path), getY(path) + -36.063f);
            path.lineTo(114.239f, 199.720f);
            path.closePath();
            g.setPaint(darkBlue);
            g.setComposite(blockComposite);
            g.fill(path);
            g.setPaint(lineColor);
            g.setComposite(lineComposite);
            g.draw(path);
            path.reset();

            g.setComposite(origComposite);
            path.moveTo(162.000f, 173.744f);
            path.lineTo(getX(path) + -47.324f, getY(path) + 25.836f);
            path.lineTo(getX(path) + -1.091f, getY(path) + -0.553f);
            path.lineTo(getX(path) + -46.670f, getY(path) + -24.870f);
            path.lineTo(getX(path) + 47.761f, getY(path) + -22.382f);
            path.lineTo(162.000f, 173.744f);
            path.closePath();
            g.setPaint(darkBlue);
            g.setComposite(blockComposite);
            g.fill(path);
            g.setPaint(lineColor);
            g.setComposite(lineComposite);
            g.draw(path);
            path.reset();

            g.setComposite(origComposite);
            path.moveTo(162.000f, 173.744f);
            path.lineTo(getX(path) + -47.106f, getY(path) + 25.698f);
            path.lineTo(getX(path) + -0.218f, getY(path) + 36.336f);
            // This absolute point has the same x as the face's start, 162.000, so the closing edge
            // back up to 173.744 is vertical.
            path.lineTo(162.000f, 209.804f);
            path.lineTo(getX(path), 173.744f);
            path.closePath();
            g.setPaint(darkBlue);
            g.setComposite(blockComposite);
            g.fill(path);
            g.setPaint(lineColor);
            g.setComposite(lineComposite);
            g.draw(path);
            path.reset();
            g.setComposite(origComposite);
        }
        if (blocks.get(7)) {
            // fill block-7 dark blue and outline it
            path.moveTo(182.603f, 235.009f);
            path.lineTo(getX(path) + 0.436f, getY(path) + 36.064f);
            path.lineTo(getX(path) + -47.758f, getY(path) + -25.562f);
            path.lineTo(getX(path), getY(path) + -36.061f);
            path.lineTo(182.603f, 235.009f);
            path.closePath();
            g.setPaint(darkBlue);
            g.setComposite(blockComposite);
            g.fill(path);
            g.setPaint(lineColor);
            g.setComposite(lineComposite);
            g.draw(path);
            path.reset();

            g.setComposite(origComposite);
            path.moveTo(230.363f, 209.039f);
            path.lineTo(getX(path) + -47.325f, getY(path) + 25.836f);
            path.lineTo(getX(path) + -1.090f, getY(path) + -0.555f);
            path.lineTo(getX(path) + -46.668f, getY(path) + -24.869f);
            path.lineTo(getX(path) + 47.758f, getY(path) + -22.382f);
            path.lineTo(230.363f, 209.039f);
            path.closePath();
            g.setPaint(darkBlue);
            g.setComposite(blockComposite);
            g.fill(path);
            g.setPaint(lineColor);
            g.setComposite(lineComposite);
            g.draw(path);
            path.reset();

            g.setComposite(origComposite);
            path.moveTo(230.363f, 209.039f);
            path.lineTo(getX(path) + -47.105f, getY(path) + 25.695f);
            path.lineTo(getX(path) + -0.220f, getY(path) + 36.340f);
            path.lineTo(getX(path) + 47.325f, getY(path) + -25.977f);
            path.lineTo(getX(path), 209.039f);
            path.closePath();
            g.setPaint(darkBlue);
            g.setComposite(blockComposite);
            g.fill(path);
            g.setPaint(lineColor);
            g.setComposite(lineComposite);
            g.draw(path);
            path.reset();
            g.setComposite(origComposite);
        }

        g.scale(1, 1);
        // The saved paint, composite, stroke and hint are put back. Setting the saved transform
        // last removes the scale applied above, together with any translation the caller made
        // before the call.
        g.setPaint(origPaint);
        g.setComposite(origComposite);
        g.setStroke(origStroke);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, origAntiAlias);
        g.setTransform(origTransform);
    }

    /**
     * Returns the path's current point as floats so vertices can be written relative to the
     * previous one. The path must already have a moveTo, since getCurrentPoint returns null on an
     * empty path.
     */
    private static float getX(GeneralPath path) {
        return (float) path.getCurrentPoint().getX();
    }

    private static float getY(GeneralPath path) {
        return (float) path.getCurrentPoint().getY();
    }
    
    /**
     * If proportion scaling is on (the default), then the logo will not distort when 
     * the width and height are unequal.
     */
    public void setProportionalScaling(boolean proportionalScaling) {
        // Read on every paint; when false, width and height scale separately and the logo
        // stretches to fill both.
        this.proportionalScaling = proportionalScaling;
    }
    
    public boolean getProportionalScaling() { return proportionalScaling; }
    
    public void setLineAlpha(float lineAlpha) {
        // Read on every paint: 0 makes outlines invisible and 1 draws them fully opaque in the
        // component's background color.
        this.lineAlpha = lineAlpha;
    }
    
    public float getLineAlpha() { return lineAlpha; }
    
    public void setBlockAlpha(float blockAlpha) {
        // Read on every paint; lowering it lets whatever is behind the logo show through the block
        // fills.
        this.blockAlpha = blockAlpha;
    }
    
    public float getBlockAlpha() { return blockAlpha; }
    
    /**
     * Returns a Kodo logo panel that may be added to a GUI.
     */
    public JPanel createPanel() {
        // The panel keeps a reference to this logo, so setters called later on the logo show in
        // the panel at its next repaint.
        return new LogoPanel(this);
    }   
    
    /**
     * Returns a panel with minimum and preferred size set to the specified parameters.
     * @param minx minimum width
     * @param miny minimum height
     */
    public JPanel createPanel(int minx, int miny) {
        // The same size is set as both minimum and preferred, so layouts that honour them start
        // the panel at that size.
        JPanel panel = createPanel();
        panel.setMinimumSize(new Dimension(minx, miny));
        panel.setPreferredSize(new Dimension(minx, miny));
        return panel;
    }
    
    /**
     * Painting component to allow a Kodo logo to be added to a GUI.
     */
    public static class LogoPanel extends JPanel {        
        /**
         * Shared with the KodoLogo that created the panel, not copied.
         */
        private final KodoLogo logo;
        
        public LogoPanel(KodoLogo logo) {
            this.logo = logo;
            // Non-opaque so the parent's background shows around the blocks; paintLogo also reads
            // this panel's background for the outline color.
            setOpaque(false);
        }
        
        @Override
        public void paintComponent(Graphics g) {
            // Paints at the panel's current size each time, so the logo rescales whenever the
            // panel is resized.
            Dimension size = getSize();
            logo.paintLogo(this, g, 0, 0, size.width, size.height);
            // Called after drawing; because the panel is not opaque, the default painting does not
            // fill the background, so the logo stays visible.
            super.paintComponent(g);
        }        
    }
    
    public static void main(String[] args) {
        // Demo: opens a 600 by 600 frame with the logo panel filling its center.
        JFrame frame = new JFrame();
        JPanel panel = new JPanel(new BorderLayout());
        frame.getContentPane().add(panel);
        KodoLogo logo = new KodoLogo();
        logo.setGray(false);
        JPanel logoPanel = logo.createPanel();
        panel.add(logoPanel, BorderLayout.CENTER);

        // When on, a transparent text area is laid over the logo panel, so typed text appears on
        // top of the logo.
        boolean useText = true;
        if (useText) {
            logoPanel.setLayout(new BorderLayout());
            JTextArea text = new JTextArea();
            text.setOpaque(false);
            logoPanel.add(text, BorderLayout.CENTER);
        }
        frame.setSize(new Dimension(600, 600));
        frame.show();
    }
}
