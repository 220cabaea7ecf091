package com.belridex.manage.jmx.gui;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeListener;

import org.jfree.chart.CrosshairInfo;
import org.jfree.chart.LegendItem;
import org.jfree.chart.Marker;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.RangeType;
import org.jfree.chart.renderer.XYItemRenderer;
import org.jfree.chart.renderer.XYItemRendererState;
import org.jfree.chart.urls.XYURLGenerator;
import org.jfree.data.XYDataset;

/**
 *  Wraps the real {@link XYItemRenderer} to catch exceptions where
 *  the renderer tries to paint a range/domain outside of array bounds.
 */
class BelriDexXYItemRenderer implements XYItemRenderer
{
    /**
     * Every call except drawItem forwards unchanged, so settings made through this wrapper land on
     * the delegate and stay in effect if the wrapper is removed.
     */
    private XYItemRenderer _renderer;

    /**
     * The delegate is stored without a null check; a null delegate fails on the first forwarded
     * call, not here.
     */
    BelriDexXYItemRenderer(XYItemRenderer delegate)
    {
        this._renderer = delegate;
    }

    public XYItemRendererState initialise(Graphics2D g2,
        Rectangle2D dataArea, XYPlot plot, XYDataset data, PlotRenderingInfo info)
        {
            // The state comes from the delegate, so drawItem later hands the delegate a state
            // object it created itself.
            return _renderer.initialise(g2, dataArea, plot, data, info);
        }

    /**
     * Passing the delegate's pass count through keeps multi-pass renderers drawing every pass.
     */
    public int getPassCount()
    {
        return _renderer.getPassCount();
    }

    public XYToolTipGenerator getToolTipGenerator()
    {
        return _renderer.getToolTipGenerator();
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

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        _renderer.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        _renderer.removePropertyChangeListener(listener);
    }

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


    /**
     * Only drawItem is guarded, because that is where series data is read while another thread may
     * be shrinking the series.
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
        CrosshairInfo crosshairInfo,
        int pass)
        {
            // An IndexOutOfBoundsException drops just this one item; the chart keeps painting the
            // rest of the series and the other series. Any other exception type still propagates.
            try
            {
                _renderer.drawItem(g2, state, dataArea, info, plot, 
                    domainAxis, rangeAxis, dataset, series, item, crosshairInfo, pass);
            }
            catch (IndexOutOfBoundsException ioobe)
            {
                // swallow IndexOutOfBounds exceptions raised while
                // painting items whose data is no longer available
            }

        }

    public LegendItem getLegendItem(int datasetIndex, int series)
    {
        return _renderer.getLegendItem(datasetIndex, series);
    }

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
     * The plot is read from and written to the delegate, so it keeps the plot reference it needs
     * while drawing.
     */
    public XYPlot getPlot()
    {
        return this._renderer.getPlot();
    }

    public void setPlot(XYPlot plot)
    {
        this._renderer.setPlot(plot);
    }

    /**
     * Range type comes from the delegate, so axis auto-ranging follows the wrapped renderer.
     */
    public RangeType getRangeType()
    {
        return this._renderer.getRangeType();
    }
}
