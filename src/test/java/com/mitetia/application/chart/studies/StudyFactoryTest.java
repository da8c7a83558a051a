/*
 * Checks studies built by StudyFactory against values worked out by hand. Bars are one-minute
 * points on a fixed day, built either from closes alone or from an explicit high, low, close and
 * volume. Each study gets a ChartContext whose only data source is an EmptyBarDataProvider over
 * the series. It is updated once, and its points are read back as doubles. A proxy Host is
 * registered before any test so that studies can obtain renderers without a real platform.
 */
package com.mitetia.application.chart.studies;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import com.mitetia.Host;
import com.mitetia.application.chart.ChartContext;
import com.mitetia.application.chart.chartdata.BarDataPoint;
import com.mitetia.application.chart.chartdata.BarDataSeries;
import com.mitetia.application.chart.chartdata.DataLoadArgs;
import com.mitetia.application.chart.chartdata.IDataPointValue;
import com.mitetia.application.chart.chartdata.dataprovider.EmptyBarDataProvider;
import com.mitetia.application.chart.studies.indicators.CMFStudy;
import com.mitetia.application.chart.studies.indicators.RSIStudy;
import com.mitetia.application.chart.studies.overlays.HMAStudy;
import com.mitetia.application.chart.studies.overlays.SMAStudy;
import com.mitetia.datetime.NDateTime;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class StudyFactoryTest {

    /** Host whose renderer factory hands out do-nothing renderers (setters return the renderer). */
    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type) {
        // On each call the proxy returns itself when the return type accepts it, as with chained
        // setters, a fresh stub for any other interface return type, false for boolean, and null
        // otherwise.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Class<?> r = method.getReturnType();
            if (r.isInstance(proxy)) return proxy;
            if (r.isInterface()) return stub(r);
            return r == boolean.class ? Boolean.FALSE : null;
        });
    }

    @BeforeClass
    public static void registerHost() {
        Host.registerHostInterface(stub(Host.HostInterface.class));
    }

    /**
     * A fixed date keeps the bar times independent of the clock.
     */
    private static final NDateTime DAY = new NDateTime(2024, 3, 4);

    private static BarDataSeries bars(double... closes) {
        BarDataSeries series = new BarDataSeries(new DataLoadArgs.Builder().createDataLoadArgs());
        for (int i = 0; i < closes.length; i++) addBar(series, i, closes[i]);
        return series;
    }

    private static void addBar(BarDataSeries series, int minute, double close) {
        NDateTime t = DAY.AddHours(9).AddMinutes(minute);
        // Open, high, low and close all equal the close, and the volume is 1.
        series.AddDataPoint(BarDataPoint.CreateBar(DAY, t, t.AddMinutes(1), close, close, close, close, 1, 0, 1, 1, 0, 1, false));
    }

    private static double[] values(Study study) {
        List<Double> out = new ArrayList<>();
        // Each point of the study's data source is read through IDataPointValue.
        for (Object p : study.getDataSource()) out.add(((IDataPointValue) p).getValue());
        return out.stream().mapToDouble(Double::doubleValue).toArray();
    }

    private static Study create(String id, StudyConfigurable config, BarDataSeries series) {
        Study study = StudyFactory.createStudy(id, config, new ChartContext(null, null, null, new EmptyBarDataProvider(series), null));
        assertNotNull(id, study);
        // Runs the computation before any values are read.
        study.update();
        return study;
    }

    @Test
    public void smaAndRsiOnKnownBars() {
        BarDataSeries series = bars(10, 11, 10, 12, 13, 12);

        SMAStudy.Configuration sma = new SMAStudy.Configuration("");
        sma.Periods = 3;
        // Three-bar means: 10+11+10=31, 11+10+12=33, 10+12+13=35 and 12+13+12=37, each divided by
        // 3; six bars give four values.
        assertArrayEquals(new double[] {31 / 3.0, 11, 35 / 3.0, 37 / 3.0}, values(create("SMA", sma, series)), 1e-9);

        // Changes +1 -1 +2 +1 -1: the first RSI averages gains 3/3 and losses 1/3, later ones are
        // smoothed as (2 * previous + current) / 3.
        RSIStudy.Configuration rsiConfig = new RSIStudy.Configuration("");
        rsiConfig.Periods = 3;
        Study rsi = create("RSI", rsiConfig, series);
        // First value: gain 1, loss 1/3, RS 3, RSI 75. After +1: gain 1, loss 2/9, RS 4.5. After
        // -1: gain 2/3, loss 13/27, RS 18/13, giving 100 - 1300/31.
        double[] expected = {75, 100 - 100 / 5.5, 100 - 1300 / 31.0};
        assertArrayEquals(expected, values(rsi), 1e-9);

        // A new bar (+2) is computed incrementally from the stored state, as a full recompute would.
        addBar(series, 6, 14);
        // The new bar closes at 14 after 12, a change of +2.
        rsi.update();
        double[] updated = values(rsi);
        // compute() recomputes from scratch, so the incremental result must match it.
        rsi.compute();
        assertArrayEquals(values(rsi), updated, 1e-9);
        // Adding a bar must leave the earlier values unchanged.
        assertArrayEquals(expected, java.util.Arrays.copyOf(updated, 3), 1e-9);
    }

    @Test
    public void hmaOnKnownBars() {
        // Periods 4: WMA over 2 bars of 2 * WMA(2) - WMA(4), so the first value is at bar 4.
        HMAStudy.Configuration hma = new HMAStudy.Configuration("");
        hma.Periods = 4;
        // 2*WMA(2) - WMA(4) at bars 4 to 6 gives 2*6-4.5=7.5, 2*29/3-7.5=71/6 and
        // 2*43/3-11.5=103/6. Then WMA(2) gives (7.5+2*71/6)/3=187/18 and (71/6+2*103/6)/3=277/18.
        assertArrayEquals(new double[] {187 / 18.0, 277 / 18.0}, values(create("HMA", hma, bars(1, 2, 4, 7, 11, 16))), 1e-9);
    }

    @Test
    public void cmfOnKnownBars() {
        // High 10, low 8: closes 10, 8, 9, 10 give money-flow volumes 1, -3, 0, 4 for volumes 1, 3, 2, 4.
        BarDataSeries series = new BarDataSeries(new DataLoadArgs.Builder().createDataLoadArgs());
        double[] closes = {10, 8, 9, 10};
        int[] volumes = {1, 3, 2, 4};
        for (int i = 0; i < closes.length; i++) {
            NDateTime t = DAY.AddHours(9).AddMinutes(i);
            // Every bar has open 9, high 10 and low 8; only the close and the volume vary.
            series.AddDataPoint(BarDataPoint.CreateBar(DAY, t, t.AddMinutes(1), 9, 10, 8, closes[i], volumes[i], 0, 1, 1, 0, 1, false));
        }

        CMFStudy.Configuration cmf = new CMFStudy.Configuration("");
        cmf.Periods = 2;
        // Two-bar sums of money flow over volume: (1-3)/(1+3), (-3+0)/(3+2) and (0+4)/(2+4).
        assertArrayEquals(new double[] {-2 / 4.0, -3 / 5.0, 4 / 6.0}, values(create("CMF", cmf, series)), 1e-9);
    }

    @Test
    public void cmfOverAWindowOfMoreThanTwoBillionContracts() {
        // Two bars of 1.5 billion closing at their high: the window's 3 billion is all buying.
        BarDataSeries series = new BarDataSeries(new DataLoadArgs.Builder().createDataLoadArgs());
        for (int i = 0; i < 2; i++) {
            NDateTime t = DAY.AddHours(9).AddMinutes(i);
            // Each bar closes at its high of 10, so its money-flow multiplier is 1.
            series.AddDataPoint(BarDataPoint.CreateBar(DAY, t, t.AddMinutes(1), 9, 10, 8, 10, 1_500_000_000, 0, 1, 1, 0, 1, false));
        }

        CMFStudy.Configuration cmf = new CMFStudy.Configuration("");
        cmf.Periods = 2;
        // The sum of 3,000,000,000 exceeds Integer.MAX_VALUE, so the result is 1 only if the
        // window's volume sums do not wrap as 32-bit ints.
        assertArrayEquals(new double[] {1}, values(create("CMF", cmf, series)), 1e-9);
    }
}
