package com.mitetia.api.usersettings;

import com.mitetia.application.chart.settings.ChartProfiles;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Restores the chart profiles from their section of the user settings.
 */
public class ChartProfilesSettingsParser implements ISettingsParser {
    @Override
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        ChartProfiles.restoreChartProfilesFromServer(parser);
    }
}
