/*
 * Defines a chart panel that paints itself and holds studies, added individually or cleared. It
 * exposes its context, time and value scales, and its plot and value-scale bounds. It also
 * provides hooks for time scrolling, cross-hair tracking and animation-timed redraws.
 */
package com.mitetia.t4android.chart;

import android.content.Context;
import android.graphics.RectF;

import com.mitetia.application.chart.scales.IValueScale;
import com.mitetia.application.chart.scales.TimeScale;
import com.mitetia.application.chart.studies.Study;
import com.mitetia.datetime.NDateTime;
import com.mitetia.util.Range;

public interface IPanel extends IRenderer {
    @SuppressWarnings("unused")
    enum PanelType {
        Primary,
        Indicator
    }

    void beginAddStudies();
    void addStudy(Study Study);
    void endAddStudies();
    void clearStudies();
    int studyCount();

    Context getContext();
    TimeScale getTimeScale();
    RectF getPlotAreaBounds();
    IValueScale getValueScale();
    RectF getValueScaleRect();

    void updateOnTimeScroll(Range<NDateTime> NewDisplayRange);
    void updateCrossHairTrackPosition(NDateTime T);

    void postInvalidateOnAnimation();
}
