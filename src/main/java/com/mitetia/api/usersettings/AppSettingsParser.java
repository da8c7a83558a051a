/*
 * Reads an <AppSettings> element into the shared AppSettings.instance by handing the parser to a
 * ConfigReader built on the default config context, then logs the light and dark bid colours in
 * hex.
 */
package com.mitetia.api.usersettings;

import com.mitetia.Log;
import com.mitetia.application.ConfigContext;
import com.mitetia.application.configuration.serialization.ConfigReader;
import com.mitetia.application.settings.AppSettings;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppSettingsParser implements ISettingsParser {

    private static final String TAG = "AppSettingsParser";

    @Override
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "AppSettings");

        ConfigReader reader = new ConfigReader(ConfigContext.Default);
        // Fills the existing singleton in place, so the log below shows the values just read,
        // padded to at least six hex digits.
        reader.parseConfigSettings(parser, AppSettings.instance);

        Log.d(TAG, "AppSettingsParser.parse(), DisplayLight.BidColor = 0x%06X, DisplayDark.BidColor = 0x%06X",
                AppSettings.instance.DisplayLight.BidColor,
                AppSettings.instance.DisplayDark.BidColor);
    }


}
