/*
 * Writes every point of a data provider's source to the debug log, one line per point. Each line
 * gives the point's time, then every field of the provider's data definition with its formatted
 * value.
 */
package com.mitetia.application.chart.chartdata;

import com.mitetia.Log;
import com.mitetia.application.chart.chartdata.dataprovider.DataDefinition;
import com.mitetia.application.chart.chartdata.dataprovider.DataField;
import com.mitetia.application.chart.chartdata.dataprovider.IDataProvider;
import com.mitetia.application.chart.chartdata.dataprovider.IDataSource;
import com.mitetia.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Data useful stuff
 */
public class DataUtil
{
    private DataUtil() {}

    public static <T extends IDataPoint> void dumpDataSeries(final IDataProvider dataProvider, final String tag)
    {
        List<String> list = new ArrayList<String>();
        IDataSource<T> dataSource = (IDataSource<T>) dataProvider.getDataSource();
        DataDefinition dataDefinition = dataProvider.getDataDefinition();
        for(T point : dataSource)
        {
            // The list is reused across points and cleared first, so each line holds only the
            // current point, in the form "Time: <time>, <name>: <value>, ...".
            list.clear();
            list.add("Time: " + point.getTime());
            for(DataField dataField : dataDefinition)
            {
                Object o = dataField.getFormattedDataPointValue(point);
                list.add(dataField.getName() + ": " + o);
            }
            Log.d(tag, TextUtils.join(", ", list));
        }
    }

}
