/*
 * Fills the area between two plotted series, using mColorA where series A's point has the smaller
 * y (higher on screen) and mColorB where it has the larger, and switching color at each point
 * where the two lines cross. The setters store the sources, fields, offset, colors, alpha and
 * hidden flag, and return the renderer for chaining. paintToContext reads these settings on each
 * paint and maps both series to screen points over the plot time range. It then hands the two
 * point lists to drawRibbonSegments, which splits the band at each crossing and fills one closed
 * path per piece. The paint and the path are reused from one paint to the next.
 */
package com.mitetia.t4android.chart.studies.renderers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.mitetia.application.chart.chartdata.IDataPointValue;
import com.mitetia.application.chart.chartdata.dataprovider.DataField;
import com.mitetia.application.chart.chartdata.dataprovider.IDataSource;
import com.mitetia.application.chart.render.ChartPaintContext;
import com.mitetia.application.chart.render.IStudyRibbonRenderer;
import com.mitetia.datetime.NDateTime;
import com.mitetia.t4android.chart.PaintArgs;
import com.mitetia.util.GeometryUtil;
import com.mitetia.util.Range;
import com.mitetia.util.RangeType;

import java.util.ArrayList;
import java.util.List;

public class RibbonRenderer implements IStudyRibbonRenderer {

    private static final String TAG = "RibbonRenderer";
    /**
     * Series A supplies the first point list and series B the second; both sources and both fields
     * must be set, or painting logs an error and stops.
     */
    private IDataSource<? extends IDataPointValue> mDataSrcA;
    private IDataSource<? extends IDataPointValue> mDataSrcB;
    private DataField mFieldA;
    private DataField mFieldB;
    private int mOffset = 0;
    private int mColorA = Color.RED;
    private int mColorB = Color.GREEN;
    /**
     * Alpha from 0 to 255 applied to both fill colors; 255 is opaque.
     */
    private int mAlpha = 255;
    private boolean mHidden = false;

    private final RectF mClipRect = new RectF();
    private final Paint mRibbonPaint = new Paint();
    /**
     * One path reused for every filled piece; it is rewound before each piece is built.
     */
    private final Path mRibbonPath;

    //<editor-fold desc="Ctor">
    public RibbonRenderer() {
        mRibbonPaint.setColor(mColorA);
        mRibbonPaint.setStyle(Paint.Style.FILL);
        mRibbonPaint.setAntiAlias(true);

        mRibbonPath = new Path();
        mRibbonPath.setFillType(Path.FillType.WINDING);
    }
    //</editor-fold>

    //<editor-fold desc="IStudyRibbonRenderer">
    @Override
    public IStudyRibbonRenderer setHidden(boolean value) {
        mHidden = value;
        return this;
    }

    /**
     * Pairs dataSource1 with dataField1 as series A and dataSource2 with dataField2 as series B;
     * nothing is checked here, so a missing source or field is only reported at paint time.
     */
    @Override
    public IStudyRibbonRenderer updateDataSource(
            IDataSource<? extends IDataPointValue> dataSource1, DataField dataField1,
            IDataSource<? extends IDataPointValue> dataSource2, DataField dataField2)
    {
        mDataSrcA = dataSource1;
        mDataSrcB = dataSource2;
        mFieldA = dataField1;
        mFieldB = dataField2;

        return this;
    }

    /**
     * The shift is in whole bar intervals; paintToContext turns it into pixels and widens the
     * fetched time range when it is non-zero.
     */
    @Override
    public IStudyRibbonRenderer setOffset(int value) {
        mOffset = value;
        return this;
    }

    @Override
    public IStudyRibbonRenderer setColorA(int value) {
        mColorA = value;
        return this;
    }

    @Override
    public IStudyRibbonRenderer setColorB(int value) {
        mColorB = value;
        return this;
    }

    @Override
    public IStudyRibbonRenderer setAlpha(int value) {
        mAlpha = value;
        return this;
    }
    //</editor-fold>

    //<editor-fold desc="IChartRenderer">
    @Override
    public void paintToContext(ChartPaintContext paintCtx) {
        if (mHidden) {
            return;
        }

        if (mDataSrcA == null || mDataSrcB == null || mFieldA == null || mFieldB == null) {
            Log.e(TAG, "paintToContext(), Data source not defined.");
            return;
        }

        PaintArgs paintArgs;
        Canvas canvas;

        //<editor-fold desc="Fetch Context/PaintArgs/Canvas">
        canvas = (Canvas) paintCtx.getObject("canvas");

        if (canvas == null) {
            Log.e(TAG, "paintToContext(), No canvas present in the chart paint context.");
            return;
        }

        paintArgs = (PaintArgs) paintCtx.getObject("paint_args");

        if (paintArgs == null) {
            Log.e(TAG, "paintToContext(), No paint args present in the chart paint context.");
            return;
        }
        //</editor-fold>

        if (mDataSrcA.getCount() < 2) {
            // Only series A's count is checked here; series B's length is matched against A's
            // later, in drawRibbonSegments.
            return;
        }

        // The restore in the finally block balances this save, so an exception while building the
        // points still leaves the canvas state unchanged.
        canvas.save();

        try {
            float timePos;
            float valuePos;

            //<editor-fold desc="Collect points1">
            Double dataPtVal;

            // The offset is rounded to whole pixels so that every point shifts by the same amount:
            // an offset of 2 on a 7.5 px interval gives 15 px.
            float offsetPx = Math.round(mOffset * paintArgs.timeScale.getIntervalSize());
            Range<NDateTime> plotTimeRng = paintArgs.getPlotTimeRange();
            // With a non-zero offset, the fetch range is widened by the range the time scale gives
            // for that offset, so it covers more than the visible plot time.
            if(mOffset != 0) plotTimeRng = plotTimeRng.expanded(paintArgs.timeScale.getPlotTimeRange(mOffset));
            List<PointF> pts1 = new ArrayList<>();

            // A point whose field value is null is skipped, so pts1 can be shorter than the
            // fetched point list.
            for(IDataPointValue dpv: mDataSrcA.getPointsBetween(plotTimeRng, RangeType.Extended)) {

                dataPtVal = mFieldA.getDataPointValue(dpv);

                if (dataPtVal == null) {
                    continue;
                }

                timePos = paintArgs.timeScale.getTimePosition(dpv.getTime()) + offsetPx;
                valuePos = paintArgs.valueScale.getValuePosition(dataPtVal);

                pts1.add(new PointF(timePos, valuePos));
            }
            //</editor-fold>

            //<editor-fold desc="Collect points2">
            List<PointF> pts2 = new ArrayList<>();

            // Points are paired with pts1 by list index, not by time; if the two series skip
            // different numbers of nulls, the lists differ in size and drawRibbonSegments draws
            // nothing.
            for(IDataPointValue dpv: mDataSrcB.getPointsBetween(plotTimeRng, RangeType.Extended)) {

                dataPtVal = mFieldB.getDataPointValue(dpv);

                if (dataPtVal == null) {
                    continue;
                }

                timePos = paintArgs.timeScale.getTimePosition(dpv.getTime()) + offsetPx;
                valuePos = paintArgs.valueScale.getValuePosition(dataPtVal);

                pts2.add(new PointF(timePos, valuePos));
            }
            //</editor-fold>

            drawRibbonSegments(canvas, paintArgs, pts1, pts2);
        }
        catch (Exception ex) {
            Log.e(TAG, "paint(), Error", ex);
        }
        finally {
            canvas.restore();
        }
    }

    private void drawRibbonSegments(Canvas canvas, PaintArgs args, List<PointF> pts1, List<PointF> pts2) {

        if(pts1.size() < 2) return;
        if(pts1.size() != pts2.size()) return;

        int startIx = 0;
        // The first piece starts and ends its outline at B's first point, because no crossing
        // comes before it.
        PointF lastXsect = pts2.get(0);
        boolean a2b;
        String xsectTimeStr;
        for(int i = 1; i < pts1.size(); i++) {

            // Each segment pair is intersected; a null result, or a point outside this segment's x
            // span, counts as no crossing. Example: A from (0,10) to (10,30) and B from (0,30) to
            // (10,10) meet at (5,20), which lies inside 0..10.
            PointF linesXsect = GeometryUtil.lineIntersect(pts1.get(i - 1), pts1.get(i), pts2.get(i - 1), pts2.get(i));
            if (linesXsect != null && linesXsect.x >= pts1.get(i - 1).x && linesXsect.x <= pts1.get(i).x) {

                // The color comes from the side A was on before the crossing; in the example 10 <
                // 30 is true, which selects mColorA.
                a2b = pts1.get(i - 1).y < pts2.get(i - 1).y;
                xsectTimeStr = args.timeScale.getPositionTime(linesXsect.x, false).toDateTimeString();
                Log.d(TAG, String.format("drawRibbonSegments(), pts1.Y: %.0f, pts2.Y: %.0f, pathstartidx: %d, twist: %s, time: %s",
                        pts1.get(startIx).y, pts2.get(startIx).y, startIx, a2b, xsectTimeStr));
                mRibbonPaint.setColor(a2b ? mColorA : mColorB);
                // Paint.setColor also replaces the alpha with the color's own, so the alpha has to
                // be set again after every color change.
                mRibbonPaint.setAlpha(mAlpha);
                mRibbonPath.rewind();

                // The outline runs from the previous crossing (or B's first point) forward along A
                // to the new crossing, then back along B to startIx, and close joins it to the
                // start. In the example this gives the triangle (0,30), (0,10), (5,20).
                mRibbonPath.moveTo(lastXsect.x, lastXsect.y);
                mRibbonPath.lineTo(pts1.get(startIx).x, pts1.get(startIx).y);
                for(int k = startIx+1; k < i; k++) {
                    mRibbonPath.lineTo(pts1.get(k).x, pts1.get(k).y);
                }
                mRibbonPath.lineTo(linesXsect.x, linesXsect.y);
                mRibbonPath.lineTo(pts2.get(i-1).x, pts2.get(i-1).y);
                for(int k = i-1; k > startIx; k--) {
                    mRibbonPath.lineTo(pts2.get(k-1).x, pts2.get(k-1).y);
                }
                mRibbonPath.close();
                canvas.drawPath(mRibbonPath, mRibbonPaint);

                // The next piece starts at this segment's right-hand points and at this crossing.
                startIx = i;
                lastXsect = linesXsect;
            }
        }

        // The last piece runs from the last crossing to the final points and takes its color from
        // A's side at the end. In the example 30 < 10 is false, so mColorB fills the triangle
        // (5,20), (10,30), (10,10).
        if(startIx != pts1.size()) {

            int i = pts1.size()-1;

            a2b = pts1.get(i).y < pts2.get(i).y;
            mRibbonPaint.setColor(a2b ? mColorA : mColorB);
            mRibbonPaint.setAlpha(mAlpha);
            mRibbonPath.rewind();

            mRibbonPath.moveTo(lastXsect.x, lastXsect.y);
            mRibbonPath.lineTo(pts1.get(startIx).x, pts1.get(startIx).y);
            for(int k = startIx+1; k < pts1.size(); k++) {
                mRibbonPath.lineTo(pts1.get(k).x, pts1.get(k).y);
            }
            mRibbonPath.lineTo(pts2.get(i).x, pts2.get(i).y);
            for(int k = i; k > startIx; k--) {
                mRibbonPath.lineTo(pts2.get(k-1).x, pts2.get(k-1).y);
            }
            mRibbonPath.close();
            canvas.drawPath(mRibbonPath, mRibbonPaint);
        }
    }
    //</editor-fold>
}
