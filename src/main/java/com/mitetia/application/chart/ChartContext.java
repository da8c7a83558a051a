/*
 * Bundles what a chart needs: its profile, primary market, bar data provider, market formatter and
 * a source of order book depth. The fields are fixed at construction, and depth is fetched from
 * the provider on each getDepth call rather than stored. getCustomized builds a sibling context
 * that shares every part except the bar provider, which is rebuilt from copied load arguments.
 */
package com.mitetia.application.chart;

import com.mitetia.application.chart.chartdata.DataLoadArgs;
import com.mitetia.application.chart.chartdata.dataprovider.IBarDataProvider;
import com.mitetia.application.chart.markets.IChartMarket;
import com.mitetia.application.chart.settings.ChartProfile;
import com.mitetia.application.contract.ladder.DepthSnapshot;
import com.mitetia.definitions.ChartType;

public class ChartContext {

    /**
     * This callback is what getDepth asks each time, so each call reflects the provider's current
     * snapshot.
     */
    public interface DepthProvider {
        DepthSnapshot getDepth();
    }

    public final ChartProfile Profile;
    public final IChartMarket PrimaryMarket;
    public final IBarDataProvider BarProvider;
    public final IMarketFormatter MarketFormatter;

    private final DepthProvider mDepthProvider;

    public ChartContext(DepthProvider depthProvider, ChartProfile profile, IChartMarket market, IBarDataProvider barProvider, IMarketFormatter formatter) {
        mDepthProvider = depthProvider;
        Profile = profile;
        PrimaryMarket = market;
        BarProvider = barProvider;
        MarketFormatter = formatter;
    }

    public DepthSnapshot getDepth() {
        return mDepthProvider.getDepth();
    }

    // customize for differing chart type or interval.
    public ChartContext getCustomized(ChartType chartType, BarInterval interval) {
        // The builder starts from the current provider's arguments, so only the chart type and bar
        // interval differ in the derived load request.
        DataLoadArgs dla = new DataLoadArgs.Builder(BarProvider.args())
                .setChartType(chartType)
                .setBarInterval(interval)
                .createDataLoadArgs();
        // The depth provider, profile, market and formatter are passed through by reference, so
        // both contexts share them.
        return new ChartContext(mDepthProvider, Profile, PrimaryMarket, BarProvider.getCustomized(dla), MarketFormatter);
    }

}
