/*
 * Represents a chart drawing tool that marks one moment in time with a vertical line, keeping its
 * color, thickness and target panels in a Configuration object. The constructors adopt the
 * supplied config only when it really is a Configuration; otherwise they build a default one. In
 * both cases they then write the given panels and study UID into it. getRenderer hands the current
 * settings and the first data point to a single reused VerticalLineRenderer. The tool reports an
 * empty value range and a time range of that single point's time.
 */
package com.mitetia.t4android.chart.drawingtools;

import android.graphics.Color;

import com.mitetia.application.chart.ChartContext;
import com.mitetia.application.chart.chartdata.DataPoint;
import com.mitetia.application.configuration.DefaultValue;
import com.mitetia.application.configuration.EditorType;
import com.mitetia.application.configuration.NumberFormatF;
import com.mitetia.application.configuration.PropertyConfig;
import com.mitetia.application.configuration.Serialize;
import com.mitetia.datetime.NDateTime;
import com.mitetia.t4android.chart.IPanel;
import com.mitetia.t4android.chart.IRenderer;
import com.mitetia.t4android.chart.drawingtools.renderers.VerticalLineRenderer;
import com.mitetia.util.Range;

import java.util.Collection;
import java.util.EnumSet;

public class VerticalLine extends DrawingTool {
    private static final String TAG = "VerticalLine";

    private final Configuration mConfig;
    private VerticalLineRenderer mRenderer;

    /**
     * Single-point constructor. When config is a Configuration, the Panels and StudyUID
     * assignments below write into the caller's own object, because it is kept by reference.
     */
    public VerticalLine(ChartContext chartContext, EnumSet<IPanel.PanelType> panels, String uid, Object config, DataPoint point) {
        super(chartContext, point);

        if(config instanceof Configuration) {
            mConfig = (Configuration) config;
        } else {
            mConfig = new Configuration("");
        }

        mConfig.Panels = panels;
        mConfig.StudyUID = uid;
    }

    /**
     * Same as the single-point constructor, but for a collection of points; only the first point
     * is ever drawn or used for the time range.
     */
    public VerticalLine(ChartContext chartContext, EnumSet<IPanel.PanelType> panels, String uid, Object config, Collection<DataPoint> points) {
        super(chartContext, points);

        if(config instanceof Configuration) {
            mConfig = (Configuration) config;
        } else {
            mConfig = new Configuration("");
        }

        mConfig.Panels = panels;
        mConfig.StudyUID = uid;
    }

    //region DrawingTool

    @Override
    public boolean displayOnPrimaryPanel() {
        return mConfig.Panels.contains(IPanel.PanelType.Primary);
    }

    @Override
    public boolean displayOnIndicatorPanel() {
        return mConfig.Panels.contains(IPanel.PanelType.Indicator);
    }

    @Override
    public String getIndicatorUID() { return mConfig.StudyUID; }

    @Override
    public boolean isComplete() {
        // One point is enough, so the tool is complete as soon as the first point is placed.
        return (getPoints().size() > 0);
    }

    @Override
    public IRenderer getRenderer() {
        // The renderer is created once, then refreshed with color, width and point on every call,
        // so configuration edits show up on the next paint.
        if(mRenderer == null) {
            mRenderer = new VerticalLineRenderer();
        }

        mRenderer.setColor(mConfig.LineColor)
                .setWidth(mConfig.LineThickness);

        if(getPoints().size() > 0) {
            mRenderer.setDataPoint(getPoints().get(0));
        } else {
            // With no points the renderer gets a null point, and its paint method then draws
            // nothing.
            mRenderer.setDataPoint(null);
        }

        return mRenderer;
    }

    @Override
    public Range<Double> getValueRange(Range<NDateTime> range) {
        // An empty value range keeps the line from widening the chart's vertical scale.
        return Range.empty();
    }

    @Override
    public Range<NDateTime> getTimeRange() {
        if(getPoints().size() > 0) {
            // A range covering a single instant, taken from the first point's time; any further
            // points are ignored.
            return Range.of(getPoints().get(0).getTime());
        } else {
            return Range.empty();
        }
    }

    //endregion


    // region Class Configuration

    public static class Configuration extends DrawingToolConfigurable {

        public Configuration(String studyUID) {
            super(studyUID);
        }

        @Override
        public String configID() {
            return "VerticalLine";
        }

        @Override
        public String configurableName() {
            return "VerticalLine";
        }

        @PropertyConfig(name = "tool_color", description = "linecolor_descr", editor = EditorType.ColorPicker, idx = 0)
        @DefaultValue("#0000FF")
        @Serialize(Serialize.As.Color)
        public int LineColor = Color.rgb(0, 0, 255);

        @PropertyConfig(name = "tool_line_width", description = "empty", idx = 1)
        @NumberFormatF(minValue = 1, maxValue = 10, displayDecimals = 0, increment = 1)
        @DefaultValue("2")
        public int LineThickness = 2;

        @PropertyConfig(name = "tool_display_value", description = "empty", idx = 2)
        @DefaultValue("false")
        public boolean ShowValue  = false;

    }

    // endregion

}
