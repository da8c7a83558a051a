/*
 * Turns a user-settings XML message into application state and reports which format version it
 * held. parse reads the text as UTF-8, clears ContextSettings.persistent and wraps the whole read
 * in one batch update, then branches on the root element. For <t4android>, each child goes to the
 * parser registered for its name, or else to a RetainedSettingsParser that keeps it as raw XML.
 * For <T4WebTraderSettings>, a separate parser reads the document and its results are copied into
 * AppSettings, QuoteBoardLayout and one context setting. The parser registry is a static map
 * shared by every instance. parseTimeStamp reads only the root's version and timestamp attributes.
 */
package com.mitetia.api.usersettings;

import com.mitetia.Log;
import com.mitetia.api.UserData;
import com.mitetia.application.ContextSettings;
import com.mitetia.application.quoteboard.settings.QuoteBoardLayout;
import com.mitetia.application.quoteboard.settings.QuoteBoardPage;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.datetime.NDateTime;
import com.mitetia.messages.MsgUserSettings;
import com.mitetia.util.Pair;
import com.mitetia.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*
            <?xml version="1.0" encoding="UTF-16BE"?>
            <T4WebTraderSettings>
                <QuoteBoard>
                    <Tabs SelectedIndex='0'>
                        <Tab Name="Default Tab" Active="1">
                        <Items>
                            <Item Market="EURUSD" Exchange="FX" Contract="Rates"/>
                            <Item Market="12005670" Exchange="CBOT" Contract="GRAIN"/>
                        </Items>
                        </Tab>
                    </Tabs>
                </QuoteBoard>
                <Order>
                    <SoundEnabled>1</SoundEnabled>
                    <ConfirmationEnabled>0</ConfirmationEnabled>
                    <CreationOrderType>-1</CreationOrderType>
                    <CreationOrderDuration>-1</CreationOrderDuration>
                    <CreationOrderQuantity>-1</CreationOrderQuantity>
                    <CreationOrderIncrement>-1</CreationOrderIncrement>
                    <CreationOrderIncrementType>-1</CreationOrderIncrementType>
                </Order>
                <Charts>
                    <Charts>
                        <Chart CType="2">
                        <Interface DateMode="3" VMode="0" Locked="1">
                            <Paintbar Enabled="0"/>
                        </Interface>
                        <Colors>
                            <X>FF000000</X>
                            <Y>FF000000</Y>
                            <XAxis>FF000000</XAxis>
                            <YAxis>FF000000</YAxis>
                            <Background>FFFFFFFF</Background>
                            <Grid>FF9B9B9B</Grid>
                            <CLine>FF000000</CLine>
                            <OpenClose>FF45B345</OpenClose>
                        </Colors>
                        <DataProvider>
                            <Security SessionID='10434380' Exchange='CBOT' Market='17250000' Contract='C'/>
                            <Period Unit='Minute' Size='5'/>
                            <Load Unit='Minute' Value='2'/>
                        </DataProvider>
                    </Chart>
                </Charts>
            </Charts>
        <AlertsList/>
        </T4WebTraderSettings>
*/

public class T4AndroidUserSettingsXmlParser {

    private static final String TAG = "UserSettingsXmlParser";
    /**
     * A null namespace makes require match on the element name alone, which fits parsers created
     * with namespace processing turned off.
     */
    private static final String ns = null;

    /**
     * Keys are lower-cased on every insert and on lookup, so element names match regardless of
     * case; registering the same name again replaces the earlier parser for all instances.
     */
    private static Map<String, ISettingsParser> mSettingsParsers = new HashMap<String, ISettingsParser>();
    static {
        registerSettingParser("AppSettings", new AppSettingsParser());
        registerSettingParser("QuoteBoardLayout", new QuoteBoardLayoutParser());
        registerSettingParser("ChartProfiles", new ChartProfilesSettingsParser());
        registerSettingParser("context_settings", new ContextSettingsParser());
    }

    public static void registerSettingParser (String settingName, ISettingsParser parser) {
        // A null settingName throws a NullPointerException here, whereas the instance method below
        // stores the parser under a null key.
        mSettingsParsers.put(settingName.toLowerCase(), parser);
    }

    /**
     * Returns the dt attribute of a <t4android> root parsed with UserData.TIMESTAMP_FORMAT. It
     * returns null for null or empty input, any other root, a missing dt, a non-numeric v or any
     * parsing failure, and logs errors instead of throwing them.
     */
    public static NDateTime parseTimeStamp(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }

        try {
            ByteArrayInputStream in = new ByteArrayInputStream(s.getBytes("UTF8"));
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                // Moves to the root start tag, past the declaration and leading whitespace; only
                // the root's attributes are read, and the rest of the document is never parsed.
                parser.nextTag();
                String name = parser.getName();
                if (name.equalsIgnoreCase("t4android")) {
                    String v = parser.getAttributeValue(null, "v");
                    if (v != null && !v.isEmpty()) {
                        // Validates the version attribute; a malformed value aborts parsing.
                        Integer.parseInt(v);
                    }

                    String dt = parser.getAttributeValue(null, "dt");
                    if (dt != null && !dt.isEmpty()) {
                        return NDateTime.from(dt, UserData.TIMESTAMP_FORMAT);
                    }
                }
            } catch (XmlPullParserException e) {
                Log.e(TAG, "parseTimeStamp(), Parser error.", e);
            } catch (Exception e) {
                Log.e(TAG, "parseTimeStamp(), Error processing user settings.", e);
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "parseTimeStamp(), Encoding error processing user settings.", e);
        }
        return null;
    }


    /**
     * Held per instance, so retained elements from one parser object do not mix with another's,
     * while registered parsers are shared through the static map.
     */
    private RetainedSettingsParser mRetainedSettingsParser = new RetainedSettingsParser();

    public void registerSettingsParser (String settingName, ISettingsParser parser) {
        // Writes to the same static map as registerSettingParser, so a parser registered through
        // any instance is used by all of them.
        mSettingsParsers.put(settingName != null ? settingName.toLowerCase() : null, parser);
    }

    public List<Pair<String, String>> getRetainedSettings() {
        // Returns the live list, which keeps growing with each parse call on this instance.
        return mRetainedSettingsParser.retainedSettings;
    }

    /**
     * Returns the v attribute of a <t4android> root as an int (0 when absent), 0 for a
     * <T4WebTraderSettings> root, and -1 for a <UserSettings> root, any other root, or any
     * exception, which is logged instead of thrown.
     */
    public int parse (MsgUserSettings msgUserSettings) {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(msgUserSettings.Settings.getBytes("UTF8"));
            try {
                return parse(in);
            } catch (XmlPullParserException e) {
                Log.e(TAG, "Parser error processing user settings.", e);
                return -1;
            } catch (Exception e) {
                Log.e(TAG, "Error processing user settings.", e);
                return -1;
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Encoding error processing user settings.", e);
        }
        return -1;
    }

    private int parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            // Clearing before the batch starts keeps keys that are absent from this document from
            // surviving an earlier load; the settings parsers then refill the store inside the
            // batch.
            ContextSettings.persistent.clear();
            ContextSettings.persistent.beginBatchUpdate();

            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();

            String name = parser.getName();
            if (name.equalsIgnoreCase("t4android")) {
                return readT4AndroidSettings(parser);
            } else if (name.equalsIgnoreCase("T4WebTraderSettings")) {
                readT4WebTraderSettings(parser);
                return 0;
            } else if (!name.equalsIgnoreCase("UserSettings")) {
                Log.e(TAG, "Unexpected tag in config file: '" + name + "'. Expected <t4android>.");
            }
        } finally {
            in.close();
            // Runs on every path, including exceptions, so beginBatchUpdate above is always
            // matched by an end, even when parsing fails partway.
            ContextSettings.persistent.endBatchUpdate(false);
        }
        return -1;
    }


    /**
     * Expects the parser on the <t4android> start tag. A non-numeric v throws
     * NumberFormatException before any child is read, and the public parse turns that into -1.
     */
    private int readT4AndroidSettings(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "t4android");

        String v = parser.getAttributeValue(null, "v");
        int version = 0;

        if (v != null && !v.isEmpty()) {
            version = Integer.parseInt(v);
        }

        // Each child handler must consume input through its element's own end tag, because this
        // loop stops at the first END_TAG that next() returns, and that must be </t4android>.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            Log.d(TAG, "readT4AndroidSettings(), Element: " + parser.getName());


            // Lookup ignores case, but the parser it finds may still require its exact element
            // name.
            ISettingsParser settingsParser = mSettingsParsers.get(name.toLowerCase());

            if (settingsParser != null) {
                settingsParser.parse(parser);
            } else {
                mRetainedSettingsParser.parse(parser);
            }
        }

        // Called once after all children are read, whether or not any of them touched AppSettings.
        AppSettings.settingsUpdated(true);


        return version;
    }


    // Reads the text or CDATA content of the current element.
    public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        int type = parser.next();
        if (type == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        } else if (type == XmlPullParser.CDSECT) {
            result = parser.getText();
        }
        return result;
    }

    public static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.nextToken()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Returns the markup between the current start tag and its matching end tag, without those two
     * tags. Names and attribute values are written as reported, and each attribute is followed by
     * a space. For <a><b x="1">t</b></a> called on <a>, it returns <b x="1" >t</b> and leaves the
     * parser on </a>.
     */
    public static String getInnerXml (XmlPullParser parser) throws  XmlPullParserException, IOException {
        StringBuilder result = new StringBuilder();
        int depth = 1;
        while (depth != 0) {
            int type = parser.next();
            switch (type) {
                case XmlPullParser.START_TAG:
                    depth++;
                    StringBuilder attrBuilder = new StringBuilder();
                    for (int i=0; i<parser.getAttributeCount(); i++) {
                        attrBuilder.append(parser.getAttributeName(i) + "=\"" + parser.getAttributeValue(i) + "\" ");
                    }
                    result.append("<" + parser.getName() + " " + attrBuilder.toString() +">");
                    break;

                case XmlPullParser.END_TAG:
                    depth--;
                    if (depth > 0) {
                        result.append("</" + parser.getName() +">");
                    }
                    break;

                default:
                    result.append(parser.getText());
                    break;
            }
        }
        return result.toString();
    }


    private void readT4WebTraderSettings(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Only the web-trader parser's result fields are used afterwards; each one is copied into
        // the shared settings objects below.
        T4WebTraderUserSettingsXmlParser webTraderParser = new T4WebTraderUserSettingsXmlParser();
        webTraderParser.parseT4WebTraderSettings(parser);
        // Hiding the account summary turns off both the P&L and cash displays, and showing it
        // turns both on.
        AppSettings.instance.General.ShowPL = !webTraderParser.hideAccountSummary;
        AppSettings.instance.General.ShowCash = !webTraderParser.hideAccountSummary;

        if (!webTraderParser.soundsEnabled) {
            AppSettings.instance.Sounds.OnFill.Enabled = false;
            AppSettings.instance.Sounds.OnPartialFill.Enabled = false;
            AppSettings.instance.Sounds.OnPitFill.Enabled = false;
            AppSettings.instance.Sounds.OnSubmission.Enabled = false;
            AppSettings.instance.Sounds.OnWorking.Enabled = false;
            AppSettings.instance.Sounds.OnPulled.Enabled = false;
            AppSettings.instance.Sounds.OnRejected.Enabled = false;
        } else {
            // Each sound takes one bit of the sounds mask, with OnFill and OnPitFill both reading
            // 0x20; e.g. sounds = 0x22 enables OnFill, OnPitFill and OnSubmission and disables the
            // other four.
            AppSettings.instance.Sounds.OnFill.Enabled = (webTraderParser.sounds & 0x20) == 0x20;
            AppSettings.instance.Sounds.OnPartialFill.Enabled = (webTraderParser.sounds & 0x10) == 0x10;
            AppSettings.instance.Sounds.OnPitFill.Enabled = (webTraderParser.sounds & 0x20) == 0x20;
            AppSettings.instance.Sounds.OnSubmission.Enabled = (webTraderParser.sounds & 0x02) == 0x02;
            AppSettings.instance.Sounds.OnWorking.Enabled = (webTraderParser.sounds & 0x08) == 0x08;
            AppSettings.instance.Sounds.OnPulled.Enabled = (webTraderParser.sounds & 0x01) == 0x01;
            AppSettings.instance.Sounds.OnRejected.Enabled = (webTraderParser.sounds & 0x04) == 0x04;
        }

        // Only the light display palette receives these colours; DisplayDark keeps its current
        // values.
        AppSettings.instance.DisplayLight.BidColor = webTraderParser.buyColor;
        AppSettings.instance.DisplayLight.OfferColor = webTraderParser.sellColor;
        AppSettings.instance.DisplayLight.TradeColor = webTraderParser.cTradeColor;
        AppSettings.instance.DisplayLight.PositiveValueColor = webTraderParser.gainColor;
        AppSettings.instance.DisplayLight.NegativeValueColor = webTraderParser.lossColor;


        // Create QuoteBoard pages.
        QuoteBoardLayout.instance.Pages.clear();
        // Existing pages were just cleared, so the layout ends with one page per tab. The index
        // counts every tab, including tabs with no items, so it matches the tab's position in the
        // list.
        int tabIndex = 0;
        for (T4WebTraderUserSettingsXmlParser.Tab tab : webTraderParser.tabs) {
            QuoteBoardPage page = new QuoteBoardPage();
            page.PageName = tab.name;
            QuoteBoardLayout.addPage(page);

            for (T4WebTraderUserSettingsXmlParser.TabItem item: tab.items) {
                QuoteBoardPage.PageEntry entry = new QuoteBoardPage.PageEntry();
                entry.ExchangeID = item.exchange;
                entry.ContractID = item.contract;
                entry.MarketID = item.market;
                page.Entries.add(entry);
            }

            if (tab.active) {
                // Each active tab saves its position under the same key; e.g. an active third tab
                // saves 2.
                ContextSettings.persistent.saveInt("quoteboard.currentpage", tabIndex);
            }
            tabIndex++;
        }
    }
}
