/*
 * Keeps elements that have no dedicated parser as raw XML. parse re-serializes the current element
 * with its attributes, children and text, and appends a pair of element name and XML string to a
 * public list. The copy streams parser events into an XmlSerializer until the element's end tag
 * has been written, which leaves the parser on that end tag for the caller's loop.
 */
package com.mitetia.api.usersettings;

import com.mitetia.util.Pair;
import com.mitetia.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class RetainedSettingsParser implements ISettingsParser {

    /**
     * Grows with every parse call on this instance; nothing here clears it, and empty
     * serializations are not added.
     */
    public List<Pair <String, String>> retainedSettings = new ArrayList<Pair<String,String>>();

    @Override
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        String setting = parser.getName();
        // The parser must be on the element's start tag, since the name is read and the copy
        // begins from there.
        String xml = getOuterXml(parser);
        if (xml != null && !xml.isEmpty()) {
            retainedSettings.add(new Pair<String,String>(setting, xml));
        }
    }

    private String getInnerXml (XmlPullParser parser) throws XmlPullParserException, IOException {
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


    private String getOuterXml (XmlPullParser parser) throws XmlPullParserException, IOException {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);

        serializer.startTag(null, parser.getName());
        for (int i=0; i<parser.getAttributeCount(); i++) {
            serializer.attribute(null, parser.getAttributeName(i), parser.getAttributeValue(i));
        }

        // The serializer's depth is 1 after the outer startTag and returns to 0 only when the
        // matching end tag is written, e.g. for <Foo a="1"><Bar/></Foo>: Foo gives 1, Bar 2, end
        // Bar 1, end Foo 0.
        while (serializer.getDepth() != 0) {
            int type = parser.next();
            switch (type) {
                case XmlPullParser.START_TAG:
                    serializer.startTag(null, parser.getName());
                    for (int i=0; i<parser.getAttributeCount(); i++) {
                        serializer.attribute(null, parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    break;

                case XmlPullParser.END_TAG:
                    serializer.endTag(null, parser.getName());
                    break;

                default:
                    // Text and any other event go through serializer.text, which escapes
                    // characters such as < and & again.
                    serializer.text(parser.getText());
                    break;
            }
        }
        // Flushes the serializer so the writer holds the full text before it is read.
        serializer.endDocument();

        return writer.toString();
    }

}
