package com.mitetia.api.usersettings;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses one section of the user settings XML; the parser is on the section's start tag.
 */
public interface ISettingsParser {
    void parse(XmlPullParser parser) throws IOException, XmlPullParserException;
}
