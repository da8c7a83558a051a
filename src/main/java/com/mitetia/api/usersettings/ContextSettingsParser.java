/*
 * Copies each <setting> child of a <context_settings> element into ContextSettings.persistent,
 * converting its text by the element's one-letter type attribute. The loop sends <setting>
 * children to readSetting and steps over every other element with skip. Both leave the parser on
 * the child's own end tag, which is how the loop reaches the parent's closing tag. A value that
 * fails to convert is logged and dropped, and parsing goes on with the next setting.
 */
package com.mitetia.api.usersettings;

import com.mitetia.Log;
import com.mitetia.application.ContextSettings;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ContextSettingsParser implements ISettingsParser {

    private static final String TAG = "ContextSettingsParser";


    @Override
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "context_settings");
        // Stops at the first END_TAG that next() returns, which is </context_settings> because
        // each child is fully consumed; text between children is passed over.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            if (name.equals("setting")) {
                readSetting(parser);
            } else {
                skip(parser);
            }
        }
    }


    /**
     * Must start on a <setting> start tag and returns on its end tag, so the closing require holds
     * on every branch.
     */
    private void readSetting(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "setting");

        String name = parser.getAttributeValue(null, "name");
        String type = parser.getAttributeValue(null, "type");
        // The type attribute is required: without it type is null and this call throws a
        // NullPointerException. Both "s" and "x" store the text unchanged.
        if (type.equals("s")) {
            String value = readText(parser);
            ContextSettings.persistent.saveString(name, value);

        } else if (type.equals("x")) {
            String value = readText(parser);
            ContextSettings.persistent.saveString(name, value);

        } else if (type.equals("i")) {
            String value = readText(parser);
            try {
                int i = Integer.parseInt(value);
                ContextSettings.persistent.saveInt(name, i);
            } catch (NumberFormatException e) {
                Log.e(TAG, "readSetting(), Error reading integer setting: name: " + name + ", value: " + value, e);
            }
        } else if (type.equals("f")) {
            String value = readText(parser);
            try {
                float f = Float.parseFloat(value);
                ContextSettings.persistent.saveFloat(name, f);
            } catch (NumberFormatException e) {
                Log.e(TAG, "readSetting(), Error reading float setting: name: " + name + ", value: " + value, e);
            }
        } else if (type.equals("b")) {
            String value = readText(parser);
            try {
                // parseBoolean yields true only for "true" in any letter case, so "1" or "yes" is
                // saved as false rather than rejected.
                boolean b = Boolean.parseBoolean(value);
                ContextSettings.persistent.saveBool(name, b);
            } catch (NumberFormatException e) {
                Log.e(TAG, "readSetting(), Error reading boolean setting: name: " + name + ", value: " + value, e);
            }
        } else if (type.equals("l")) {
            String value = readText(parser);
            try {
                long l = Long.parseLong(value);
                ContextSettings.persistent.saveLong(name, l);
            } catch (NumberFormatException e) {
                Log.e(TAG, "readSetting(), Error reading long setting: name: " + name + ", value: " + value, e);
            }
        } else if (type.equals("m")) {
            Log.e(TAG, "readSetting(), Error reading Set<string> setting. Not Implemented.");
            skip(parser);
        } else {
            // Unknown type letters are stepped over whole, and nothing is saved for that name.
            skip(parser);
        }

        parser.require(XmlPullParser.END_TAG, null, "setting");
    }


    // Reads the text or CDATA content of the current element.
    public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Returns "" for an empty element, because next() then lands on the end tag; after text,
        // nextTag moves to the end tag so the caller can require it.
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
        // Counts nesting from the current start tag: for <a><b/></a>, <b> raises depth to 2, its
        // end drops it to 1 and </a> to 0, leaving the parser on </a>.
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


}
