/*
 * Adapts any XYItemRenderer so a plot can use it with one change in behaviour: drawing an item
 * that overruns the dataset's bounds is dropped instead of failing the paint. Each interface
 * method forwards its arguments unchanged to the single wrapped renderer in _renderer and returns
 * its result. All series styling, label, tooltip, grid, marker, legend and plot state therefore
 * lives in the delegate and is never copied here. An XYPlot calls initialise, then drawItem for
 * every item in each of getPassCount passes, and only drawItem adds a try/catch around the
 * forwarded call.
 */
package com.belridex.manage.jmx.gui;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.LegendItem;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.event.RendererChangeListener;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.XYLabelGenerator;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.chart.urls.XYURLGenerator;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataset;

/**
 *  Wraps the real {@link XYItemRenderer} to catch exceptions where
 *  the renderer tries to paint a range/domain outside of array bounds.
 */
class BelriDexXYItemRenderer implements XYItemRenderer
{
    /**
     * The wrapper's only state is this wrapped renderer, assigned once by the constructor and
     * never reassigned. It must be non-null: every method dereferences it, so a null delegate
     * makes the first call of any method throw NullPointerException.
     */
    private XYItemRenderer _renderer;

    /**
     * Package-private, so wrappers are built only inside this package. The reference is stored as
     * is, with no copy, so settings changed later on the delegate directly also show through the
     * wrapper.
     */
    BelriDexXYItemRenderer(XYItemRenderer delegate)
    {
        this._renderer = delegate;
    }

    /**
     * The state object comes from the delegate, and the plot hands it back into drawItem, so the
     * delegate receives its own state type there. This call has no guard, so an exception raised
     * during setup still reaches the plot.
     */
    public XYItemRendererState initialise(Graphics2D g2,
        Rectangle2D dataArea, XYPlot plot, XYDataset data, PlotRenderingInfo info)
        {
            return _renderer.initialise(g2, dataArea, plot, data, info);
        }

    /**
     * Reporting the delegate's count keeps multi-pass delegates intact. For example, a delegate
     * reporting 2 gets drawItem with pass 0 and with pass 1 for each item, and both calls go
     * through the guarded forwarding below.
     */
    public int getPassCount()
    {
        return _renderer.getPassCount();
    }

    public XYToolTipGenerator getToolTipGenerator(int series, int item)
    {
        return _renderer.getToolTipGenerator(series, item);
    }

    public void setToolTipGenerator(XYToolTipGenerator toolTipGenerator)
    {
        _renderer.setToolTipGenerator(toolTipGenerator);
    }

    public XYURLGenerator getURLGenerator()
    {
        return _renderer.getURLGenerator();
    }

    public void setURLGenerator(XYURLGenerator urlGenerator)
    {
        _renderer.setURLGenerator(urlGenerator);
    }

    /**
     * Listeners are registered on the delegate rather than on the wrapper. They therefore hear
     * about changes to the delegate's settings whether these are made through the setters here or
     * on the delegate directly. The wrapper itself fires no events.
     */
    public void addChangeListener(RendererChangeListener listener)
    {
        _renderer.addChangeListener(listener);
    }

    public void removeChangeListener(RendererChangeListener listener)
    {
        _renderer.removeChangeListener(listener);
    }

    /**
     * Per-item lookups such as this one are forwarded without the drawItem guard. An
     * IndexOutOfBoundsException thrown by the delegate here still reaches the caller.
     */
    public Paint getItemPaint(int series, int item)
    {
        return _renderer.getItemPaint(series, item);
    }

    public Paint getSeriesPaint(int series)
    {
        return _renderer.getSeriesPaint(series);
    }

    public void setSeriesPaint(int series, Paint paint)
    {
        _renderer.setSeriesPaint(series, paint);
    }

    public Paint getItemOutlinePaint(int series, int item)
    {
        return _renderer.getItemOutlinePaint(series, item);
    }

    public Paint getSeriesOutlinePaint(int series)
    {
        return _renderer.getSeriesOutlinePaint(series);
    }

    public Stroke getItemStroke(int series, int item)
    {
        return _renderer.getItemStroke(series, item);
    }

    public Stroke getSeriesStroke(int series)
    {
        return _renderer.getSeriesStroke(series);
    }

    /**
     * Setters change the delegate, so the new value is seen both through this wrapper's getters
     * and by any code that holds the delegate directly.
     */
    public void setStroke(Stroke stroke)
    {
        _renderer.setStroke(stroke);
    }

    public void setSeriesStroke(int series, Stroke stroke)
    {
        _renderer.setSeriesStroke(series, stroke);
    }

    public Stroke getBaseStroke()
    {
        return _renderer.getBaseStroke();
    }

    public void setBaseStroke(Stroke stroke)
    {
        _renderer.setBaseStroke(stroke);
    }

    public Shape getItemShape(int series, int item)
    {
        return _renderer.getItemShape(series, item);
    }

    public Shape getSeriesShape(int series)
    {
        return _renderer.getSeriesShape(series);
    }

    public boolean getItemVisible(int series, int item)
    {
        return _renderer.getItemVisible(series, item);
    }

    /**
     * The Boolean results and arguments in these overloads pass through untouched, null included,
     * because the wrapper neither converts nor defaults them.
     */
    public Boolean getSeriesVisible()
    {
        return _renderer.getSeriesVisible();
    }

    public void setSeriesVisible(Boolean visible)
    {
        _renderer.setSeriesVisible(visible);
    }

    /**
     * The notify flag is passed on as given, so the delegate alone decides whether listeners are
     * told about the change, exactly as if it had been called directly.
     */
    public void setSeriesVisible(Boolean visible, boolean notify)
    {
        _renderer.setSeriesVisible(visible, notify);
    }

    public Boolean getSeriesVisible(int series)
    {
        return _renderer.getSeriesVisible(series);
    }

    public void setSeriesVisible(int series, Boolean visible)
    {
        _renderer.setSeriesVisible(series, visible);
    }

    public void setSeriesVisible(int series, Boolean visible, boolean notify)
    {
        _renderer.setSeriesVisible(series, visible, notify);
    }

    public boolean getBaseSeriesVisible()
    {
        return _renderer.getBaseSeriesVisible();
    }

    public void setBaseSeriesVisible(boolean visible)
    {
        _renderer.setBaseSeriesVisible(visible);
    }

    public void setBaseSeriesVisible(boolean visible, boolean notify)
    {
        _renderer.setBaseSeriesVisible(visible, notify);
    }

    public void setPaint(Paint paint)
    {
        _renderer.setPaint(paint);
    }

    public Paint getBasePaint()
    {
        return _renderer.getBasePaint();
    }

    public void setBasePaint(Paint paint)
    {
        _renderer.setBasePaint(paint);
    }

    public void setSeriesOutlinePaint(int series, Paint paint)
    {
        _renderer.setSeriesOutlinePaint(series, paint);
    }

    public void setOutlinePaint(Paint paint)
    {
        _renderer.setOutlinePaint(paint);
    }

    public Paint getBaseOutlinePaint()
    {
        return _renderer.getBaseOutlinePaint();
    }

    public void setBaseOutlinePaint(Paint paint)
    {
        _renderer.setBaseOutlinePaint(paint);
    }

    public Stroke getItemOutlineStroke(int series, int item)
    {
        return _renderer.getItemOutlineStroke(series, item);
    }

    public Stroke getSeriesOutlineStroke(int series)
    {
        return _renderer.getSeriesOutlineStroke(series);
    }

    public void setOutlineStroke(Stroke stroke)
    {
        _renderer.setOutlineStroke(stroke);
    }

    public void setSeriesOutlineStroke(int series, Stroke stroke)
    {
        _renderer.setSeriesOutlineStroke(series, stroke);
    }

    public Stroke getBaseOutlineStroke()
    {
        return _renderer.getBaseOutlineStroke();
    }

    public void setBaseOutlineStroke(Stroke stroke)
    {
        _renderer.setBaseOutlineStroke(stroke);
    }

    public void setShape(Shape shape)
    {
        _renderer.setShape(shape);
    }

    public void setSeriesShape(int series, Shape shape)
    {
        _renderer.setSeriesShape(series, shape);
    }

    public Shape getBaseShape()
    {
        return _renderer.getBaseShape();
    }

    public void setBaseShape(Shape shape)
    {
        _renderer.setBaseShape(shape);
    }

    public boolean isItemLabelVisible(int series, int item)
    {
        return _renderer.isItemLabelVisible(series, item);
    }

    public boolean isSeriesItemLabelsVisible(int series)
    {
        return _renderer.isSeriesItemLabelsVisible(series);
    }

    public void setItemLabelsVisible(boolean visible)
    {
        _renderer.setItemLabelsVisible(visible);
    }

    public void setItemLabelsVisible(Boolean visible)
    {
        _renderer.setItemLabelsVisible(visible);
    }

    public void setItemLabelsVisible(Boolean visible, boolean notify)
    {
        _renderer.setItemLabelsVisible(visible, notify);
    }

    public void setSeriesItemLabelsVisible(int series, boolean visible)
    {
        _renderer.setSeriesItemLabelsVisible(series, visible);
    }

    public void setSeriesItemLabelsVisible(int series, Boolean visible)
    {
        _renderer.setSeriesItemLabelsVisible(series, visible);
    }

    public void setSeriesItemLabelsVisible(int series, Boolean visible, boolean notify)
    {
        _renderer.setSeriesItemLabelsVisible(series, visible, notify);
    }

    public Boolean getBaseItemLabelsVisible()
    {
        return _renderer.getBaseItemLabelsVisible();
    }

    public void setBaseItemLabelsVisible(boolean visible)
    {
        _renderer.setBaseItemLabelsVisible(visible);
    }

    public void setBaseItemLabelsVisible(Boolean visible)
    {
        _renderer.setBaseItemLabelsVisible(visible);
    }

    public void setBaseItemLabelsVisible(Boolean visible, boolean notify)
    {
        _renderer.setBaseItemLabelsVisible(visible, notify);
    }

    public XYLabelGenerator getLabelGenerator(int series, int item)
    {
        return _renderer.getLabelGenerator(series, item);
    }

    public XYLabelGenerator getSeriesLabelGenerator(int series)
    {
        return _renderer.getSeriesLabelGenerator(series);
    }

    public void setLabelGenerator(XYLabelGenerator generator)
    {
        _renderer.setLabelGenerator(generator);
    }

    public void setSeriesLabelGenerator(int series, XYLabelGenerator generator)
    {
        _renderer.setSeriesLabelGenerator(series, generator);
    }

    public XYLabelGenerator getBaseLabelGenerator()
    {
        return _renderer.getBaseLabelGenerator();
    }

    public void setBaseLabelGenerator(XYLabelGenerator generator)
    {
        _renderer.setBaseLabelGenerator(generator);
    }

    public XYToolTipGenerator getSeriesToolTipGenerator(int series)
    {
        return _renderer.getSeriesToolTipGenerator(series);
    }

    public void setSeriesToolTipGenerator(int series, XYToolTipGenerator generator)
    {
        _renderer.setSeriesToolTipGenerator(series, generator);
    }

    public XYToolTipGenerator getBaseToolTipGenerator()
    {
        return _renderer.getBaseToolTipGenerator();
    }

    /**
     * Generator objects are handed to the delegate itself, not wrapped, so tooltips, URLs and
     * labels come from whatever generators the delegate is configured with.
     */
    public void setBaseToolTipGenerator(XYToolTipGenerator generator)
    {
        _renderer.setBaseToolTipGenerator(generator);
    }

    public Font getItemLabelFont(int series, int item)
    {
        return _renderer.getItemLabelFont(series, item);
    }

    public Font getItemLabelFont()
    {
        return _renderer.getItemLabelFont();
    }

    public void setItemLabelFont(Font font)
    {
        _renderer.setItemLabelFont(font);
    }

    public Font getSeriesItemLabelFont(int series)
    {
        return _renderer.getSeriesItemLabelFont(series);
    }

    public void setSeriesItemLabelFont(int series, Font font)
    {
        _renderer.setSeriesItemLabelFont(series, font);
    }

    public Font getBaseItemLabelFont()
    {
        return _renderer.getBaseItemLabelFont();
    }

    public void setBaseItemLabelFont(Font font)
    {
        _renderer.setBaseItemLabelFont(font);
    }

    public Paint getItemLabelPaint(int series, int item)
    {
        return _renderer.getItemLabelPaint(series, item);
    }

    public Paint getItemLabelPaint()
    {
        return _renderer.getItemLabelPaint();
    }

    public void setItemLabelPaint(Paint paint)
    {
        _renderer.setItemLabelPaint(paint);
    }

    public Paint getSeriesItemLabelPaint(int series)
    {
        return _renderer.getSeriesItemLabelPaint(series);
    }

    public void setSeriesItemLabelPaint(int series, Paint paint)
    {
        _renderer.setSeriesItemLabelPaint(series, paint);
    }

    public Paint getBaseItemLabelPaint()
    {
        return _renderer.getBaseItemLabelPaint();
    }

    public void setBaseItemLabelPaint(Paint paint)
    {
        _renderer.setBaseItemLabelPaint(paint);
    }

    /**
     * Label positions, like the label fonts and paints above, are resolved entirely by the
     * delegate. The wrapper adds no default or fallback of its own for any series or item.
     */
    public ItemLabelPosition getPositiveItemLabelPosition(int series, int item)
    {
        return _renderer.getPositiveItemLabelPosition(series, item);
    }

    public ItemLabelPosition getPositiveItemLabelPosition()
    {
        return _renderer.getPositiveItemLabelPosition();
    }

    public void setPositiveItemLabelPosition(ItemLabelPosition position)
    {
        _renderer.setPositiveItemLabelPosition(position);
    }

    public void setPositiveItemLabelPosition(ItemLabelPosition position, boolean notify)
    {
        _renderer.setPositiveItemLabelPosition(position, notify);
    }

    public ItemLabelPosition getSeriesPositiveItemLabelPosition(int series)
    {
        return _renderer.getSeriesPositiveItemLabelPosition(series);
    }

    public void setSeriesPositiveItemLabelPosition(int series, ItemLabelPosition position)
    {
        _renderer.setSeriesPositiveItemLabelPosition(series, position);
    }

    public void setSeriesPositiveItemLabelPosition(int series, ItemLabelPosition position, boolean notify)
    {
        _renderer.setSeriesPositiveItemLabelPosition(series, position, notify);
    }

    public ItemLabelPosition getBasePositiveItemLabelPosition()
    {
        return _renderer.getBasePositiveItemLabelPosition();
    }

    public void setBasePositiveItemLabelPosition(ItemLabelPosition position)
    {
        _renderer.setBasePositiveItemLabelPosition(position);
    }

    public void setBasePositiveItemLabelPosition(ItemLabelPosition position, boolean notify)
    {
        _renderer.setBasePositiveItemLabelPosition(position, notify);
    }

    public ItemLabelPosition getNegativeItemLabelPosition(int series, int item)
    {
        return _renderer.getNegativeItemLabelPosition(series, item);
    }

    public ItemLabelPosition getNegativeItemLabelPosition()
    {
        return _renderer.getNegativeItemLabelPosition();
    }

    public void setNegativeItemLabelPosition(ItemLabelPosition position)
    {
        _renderer.setNegativeItemLabelPosition(position);
    }

    public void setNegativeItemLabelPosition(ItemLabelPosition position, boolean notify)
    {
        _renderer.setNegativeItemLabelPosition(position, notify);
    }

    public ItemLabelPosition getSeriesNegativeItemLabelPosition(int series)
    {
        return _renderer.getSeriesNegativeItemLabelPosition(series);
    }

    public void setSeriesNegativeItemLabelPosition(int series, ItemLabelPosition position)
    {
        _renderer.setSeriesNegativeItemLabelPosition(series, position);
    }

    public void setSeriesNegativeItemLabelPosition(int series, ItemLabelPosition position, boolean notify)
    {
        _renderer.setSeriesNegativeItemLabelPosition(series, position, notify);
    }

    public ItemLabelPosition getBaseNegativeItemLabelPosition()
    {
        return _renderer.getBaseNegativeItemLabelPosition();
    }

    public void setBaseNegativeItemLabelPosition(ItemLabelPosition position)
    {
        _renderer.setBaseNegativeItemLabelPosition(position);
    }

    public void setBaseNegativeItemLabelPosition(ItemLabelPosition position, boolean notify)
    {
        _renderer.setBaseNegativeItemLabelPosition(position, notify);
    }


    /**
     * Forwards all twelve arguments in the same order and adds only a catch for
     * IndexOutOfBoundsException. Example: the plot asks for series 0, item 42 after that series
     * has shrunk to 40 items, and the delegate's lookup throws. The exception stops here, and
     * because nothing reaches the plot, it goes on to the next item instead of abandoning the
     * whole repaint. Exceptions of any other type still propagate.
     */
    public void drawItem(Graphics2D g2,
        XYItemRendererState state,
        Rectangle2D dataArea,
        PlotRenderingInfo info,
        XYPlot plot,
        ValueAxis domainAxis,
        ValueAxis rangeAxis,
        XYDataset dataset,
        int series, int item,
        CrosshairState crosshairState,
        int pass)
        {
            try
            {
                // The exception can arrive partway through the delegate's call. Some of the item's
                // shapes may already be on g2, while whatever the delegate had not yet done for
                // that item, including any crosshair update, is skipped.
                _renderer.drawItem(g2, state, dataArea, info, plot, 
                    domainAxis, rangeAxis, dataset, series, item, crosshairState, pass);
            }
            catch (IndexOutOfBoundsException ioobe)
            {
                // swallow IndexOutOfBounds exceptions raised while
                // painting items whose data is no longer available
            }

        }

    /**
     * The legend entry is built by the delegate, so its paint, stroke and shape are the ones
     * drawItem uses for the same series.
     */
    public LegendItem getLegendItem(int datasetIndex, int series)
    {
        return _renderer.getLegendItem(datasetIndex, series);
    }

    /**
     * Grid bands, grid lines and markers are drawn by the delegate with no exception guard. Their
     * arguments carry axis values and data areas rather than dataset indices.
     */
    public void fillDomainGridBand(Graphics2D g2, XYPlot plot,
        ValueAxis axis, Rectangle2D dataArea, double start, double end)
        {
            this._renderer.fillDomainGridBand(g2, plot, axis, dataArea, start, end);
        }

    public void fillRangeGridBand(Graphics2D g2, XYPlot plot, ValueAxis axis, 
        Rectangle2D dataArea, double start, double end)
        {
            this._renderer.fillRangeGridBand(g2, plot, axis, dataArea, start, end);
        }

    public void drawDomainGridLine(Graphics2D g2, XYPlot plot,
        ValueAxis axis, Rectangle2D dataArea, double value)
        {
            this._renderer.drawDomainGridLine(g2, plot, axis, dataArea, value);
        }

    public void drawRangeGridLine(Graphics2D g2, XYPlot plot, ValueAxis axis,
        Rectangle2D dataArea, double value)
        {
            this._renderer.drawRangeGridLine(g2, plot, axis, dataArea, value);
        }

    public void drawDomainMarker(Graphics2D g2, XYPlot plot, ValueAxis axis,
        Marker marker, Rectangle2D dataArea)
        {
            this._renderer.drawDomainMarker(g2, plot, axis, marker, dataArea);
        }

    public void drawRangeMarker(Graphics2D g2, XYPlot plot, ValueAxis axis,
        Marker marker, Rectangle2D dataArea)
        {
            this._renderer.drawRangeMarker(g2, plot, axis, marker, dataArea);
        }

    /**
     * The wrapper keeps no plot reference of its own. This returns whatever plot was last given to
     * the delegate, through setPlot here or on the delegate directly.
     */
    public XYPlot getPlot()
    {
        return this._renderer.getPlot();
    }

    /**
     * Storing the plot in the delegate means that, once a plot calls this, both the delegate's
     * getPlot and the wrapper's getPlot report the plot the wrapper is installed in.
     */
    public void setPlot(XYPlot plot)
    {
        this._renderer.setPlot(plot);
    }

    /**
     * The range extent comes from the delegate, so axis auto-ranging follows the wrapped renderer.
     */
    public Range getRangeExtent(XYDataset dataset)
    {
        // This call is not guarded, so an exception thrown while the delegate scans the dataset
        // reaches the axis code that asked for the extent.
        return this._renderer.getRangeExtent(dataset);
    }
}
