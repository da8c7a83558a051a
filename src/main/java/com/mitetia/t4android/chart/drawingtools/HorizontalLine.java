/*
 * Implements a horizontal-line drawing tool anchored at a single chart value, along with its
 * editable colour, width and value settings. Each constructor adopts the passed Configuration or
 * makes a blank one, then overwrites its panel set and study UID from the arguments. Panel checks
 * and the indicator UID are read from that configuration. getRenderer reuses one renderer and
 * reapplies colour, width and the first data point on every call. The value range is just the
 * line's value, and the time range is always empty.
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
import com.mitetia.t4android.chart.drawingtools.renderers.HorizontalLineRenderer;
import com.mitetia.util.Range;

import java.util.Collection;
import java.util.EnumSet;

public class HorizontalLine extends DrawingTool {
    private static final String TAG = "HorizontalLine";

    private HorizontalLineRenderer mRenderer;
    private final Configuration mConfig;

    public HorizontalLine(ChartContext chartContext,
                          EnumSet<IPanel.PanelType> panelTypes,
                          String indicatorUID,
                          Object config,
                          DataPoint dataPoint) {
        super(chartContext, dataPoint);
        // Any config object that is not a Configuration is ignored in favour of a fresh one with
        // an empty name, so the defaults apply.
        if (config instanceof Configuration) {
            mConfig = (Configuration) config;
        } else {
            mConfig = new Configuration("");
        }
        // These assignments change the passed Configuration itself, so a caller that shares it
        // sees the new panels and UID.
        mConfig.Panels = panelTypes;
        mConfig.StudyUID = indicatorUID;
    }

    public HorizontalLine(ChartContext indicatorContext,
                          EnumSet<IPanel.PanelType> panelTypes,
                          String indicatorUID,
                          Object config,
                          Collection<DataPoint> dataPoints) {
        super(indicatorContext, dataPoints);
        if (config instanceof Configuration) {
            mConfig = (Configuration) config;
        } else {
            mConfig = new Configuration("");
        }
        mConfig.Panels = panelTypes;
        mConfig.StudyUID = indicatorUID;
    }

    @Override
    public boolean displayOnPrimaryPanel() {
        return mConfig.Panels.contains(IPanel.PanelType.Primary);
    }

    @Override
    public boolean displayOnIndicatorPanel() {
        return mConfig.Panels.contains(IPanel.PanelType.Indicator);
    }

    @Override
    public String getIndicatorUID() {
        return mConfig.StudyUID;
    }

    @Override
    public boolean isComplete() {
        // One point is enough for a horizontal line, so a tool built with a point is complete at
        // once.
        return getPoints().size() > 0;
    }

    @Override
    public IRenderer getRenderer() {
        // The renderer is created once, lazily; colour, width and point are pushed on every call,
        // so configuration edits show on the next draw.
        if (mRenderer == null) {
            mRenderer = new HorizontalLineRenderer();
        }

        mRenderer.setColor(mConfig.LineColor)
                .setWidth(mConfig.LineThickness);
        if (getPoints().size() > 0) {
            mRenderer.setDataPoint(getPoints().get(0));
        } else {
            // With no point, the renderer receives null instead of keeping an earlier point.
            mRenderer.setDataPoint(null);
        }

        return mRenderer;
    }

    @Override
    public Range<Double> getValueRange(Range<NDateTime> timeVisibleRange) {
        // The visible time range is ignored: a line at 1.25 reports the single-value range 1.25
        // for any window.
        if (getPoints().size() > 0) {
            // return the Y value of the single point in the list
            return Range.of(getPoints().get(0).getValue());
        } else {
            // nothing available
            return Range.empty();
        }
    }

    @Override
    public Range<NDateTime> getTimeRange() {
        // nothing ever
        return Range.empty();
    }

    /**
     * Settings for the line; both names returned below are the outer TAG string, used as the
     * configurable name and as the config id.
     */
    public static class Configuration extends DrawingToolConfigurable {
        public Configuration(String name) {
            super(name);
        }

        @Override
        public String configurableName() {
            return TAG;
        }

        @Override
        public String configID() {
            return TAG;
        }

        /**
         * The default string and the initial field value both give pure blue, so a fresh object
         * and one reset to defaults agree.
         */
        @PropertyConfig(name = "tool_color", description = "linecolor_descr", idx = 0, editor = EditorType.ColorPicker)
        @DefaultValue("#0000FF")
        @Serialize(Serialize.As.Color)
        public int LineColor =  Color.rgb(0, 0, 255);

        /**
         * Limited to 1 through 10 in whole steps, with a default of 2; the value is passed to the
         * renderer as its width.
         */
        @PropertyConfig(name = "tool_line_width", description = "empty", idx = 1)
        @NumberFormatF(minValue = 1, maxValue = 10, displayDecimals = 0, increment = 1.0f)
        @DefaultValue("2")
        public int   LineThickness = 2;

        @PropertyConfig(name = "tool_display_value", description = "empty", idx = 2)
        @DefaultValue("false")
        public boolean ShowValue = false;
    }

}
