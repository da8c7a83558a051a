/*
 * Reads a host config document from a stream with a pull parser. A root T4API element yields the
 * SSI flags, the URL, connection configs and per-culture support text; a root HTML element yields
 * only the text of a paragraph with id "apimsg". parse must run before the getters; results stay
 * in fields until the next parse. skip and getInnerXml walk nested elements by counting depth, so
 * unknown content is passed over whatever its nesting.
 */
package com.mitetia.connection;

import com.mitetia.Log;
import com.mitetia.definitions.SimpleSignInMethod;
import com.mitetia.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ConnectionConfigXmlParser {
    private static final String TAG = "ConnectionConfigXmlParser";
    /**
     * A null namespace lets require match an element in any namespace.
     */
    private static final String ns = null;

    /**
     * Set to the URL attribute during parsing, which is null if the attribute is absent.
     */
    private String mURL = "";
    private Set<SimpleSignInMethod> mSSI = new HashSet<>();
    private boolean mSSISupported = false;
    private List<ConnectionConfig> connections = new ArrayList<>();
    private String apiMessage = "";
    private HashMap<String, String> mContactInfo = new HashMap<>();

    public ConnectionConfigXmlParser() {
    }

    public String getURL() {
        return mURL;
    }

    public boolean getSSISupported() {
        return mSSISupported;
    }

    /**
     * Gets the flags the API host supports for SSI authentication.
     *
     * @return SSI methods supported, or an empty set if not supported.
     */
    public Set<SimpleSignInMethod> getSSI() {
        return mSSI;
    }

    public List<ConnectionConfig> getConnections() {
        return connections;
    }

    // Message to end users. This message is contained in the config XML file
    // and parsed out for the host application.
    public String getAPIMessage() {
        return apiMessage;
    }

    /**
     * Gets the contact informations for support.
     *
     * @return A string containing client support information on where to get support.
     */
    public String getContactInfo() {
        // The default locale string "en_US" becomes the key "en-US".
        return getContactInfo(Locale.getDefault().toString().replace('_', '-'));
    }

    /**
     * Lookup falls back in two steps: for "fr-FR" with no entry, the "en-US" text is used, and an
     * empty string if that is missing too.
     */
    public String getContactInfo(String culture) {
        String localeContactInfo = mContactInfo.get(culture);
        if (localeContactInfo == null) {
            localeContactInfo = mContactInfo.get("en-US");
        }

        if (localeContactInfo == null) {
            localeContactInfo = "";
        }

        return localeContactInfo;
    }

    /**
     * The stream is closed in the finally block, even when parsing throws.
     */
    public void parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, element names are compared exactly as written.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // Moves to the root start tag, skipping whitespace and the XML declaration.
            parser.nextTag();

            String name = parser.getName();
            if (name.equalsIgnoreCase("T4API")) {
                connections = readT4API(parser);
            } else if (name.equalsIgnoreCase("HTML")) {
                // Get the API message contained within the config.xml file.
                apiMessage = readAPIMessage(parser);
            } else {
                Log.e(TAG, "Unexpected tag in config file: '" + name + "'. Expected <T4API> or <HTML>.");
            }
        } finally {
            in.close();
        }
    }

    private String readAPIMessage(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Passing the element's own name when it equals "html" in any case lets require accept
        // "HTML", "html" and so on.
        parser.require(XmlPullParser.START_TAG, ns, "html".equalsIgnoreCase(parser.getName()) ? parser.getName() : "html");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tag = parser.getName();
            if (tag.equalsIgnoreCase("body")) {
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }

                    String name = parser.getName();
                    String id = parser.getAttributeValue(null, "id");
                    // Returns the text directly inside the first such paragraph.
                    if (name.equalsIgnoreCase("p") && id != null && id.equalsIgnoreCase("apimsg")) {
                        if (parser.next() == XmlPullParser.TEXT) {
                            return parser.getText();
                        }
                    } else {
                        skip(parser);
                    }
                }
            } else {
                skip(parser);
            }
        }
        // An empty string means no apimsg paragraph was found.
        return "";
    }

    private List<ConnectionConfig> readT4API(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<ConnectionConfig> connections = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, ns, "T4API");

        mURL = parser.getAttributeValue(null, "URL");
        String ssiProp = parser.getAttributeValue(null, "SSI");
        if (ssiProp != null && ssiProp.length() > 0) {
            mSSISupported = true;

            // The flags are passed in as integer, the following method will
            // convert this to an enumeration of the flags themselves.
            mSSI = SimpleSignInMethod.fromFlags(Integer.parseInt(ssiProp));
        } else {
            mSSISupported = false;
        }

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // "Connections" matches in any case; "ChartDataConnections" below must match exactly.
            if (name.equalsIgnoreCase("Connections")) {
                connections.addAll(readConnections(parser, ConnectionClass.ExecuteAndQuote));
            }
            else if (name.equals("ChartDataConnections")) {
                connections.addAll(readConnections(parser, ConnectionClass.ChartData));
            }
            else if (name.equalsIgnoreCase("Support")) {
                readSupportConfigs(parser);
            }
            else {
                skip(parser);
            }
        }
        return connections;
    }

    private List<ConnectionConfig> readConnections(XmlPullParser parser, ConnectionClass connectionClass)
            throws XmlPullParserException, IOException {
        if (connectionClass == ConnectionClass.ExecuteAndQuote) {
            parser.require(XmlPullParser.START_TAG, ns, "Connections");
        }
        else if (connectionClass == ConnectionClass.ChartData) {
            parser.require(XmlPullParser.START_TAG, ns, "ChartDataConnections");
        }

        List<ConnectionConfig> connection = new ArrayList<>();

        // Each child start tag describes one connection; readConnection returns null for
        // incomplete ones, and those are dropped.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            ConnectionConfig parsedConnection = readConnection(parser, connectionClass);
            if (parsedConnection != null) {
                connection.add(parsedConnection);
            }
        }
        return connection;
    }

    private ConnectionConfig readConnection (XmlPullParser parser, ConnectionClass connectionClass)
            throws XmlPullParserException, IOException {

        String elementName = parser.getName();
        String hostAddress = parser.getAttributeValue(null, "HostAddress");
        int port;
        // "hostname:8443" splits into host "hostname" and port 8443; without a colon, port 443 is
        // used.
        if (hostAddress != null) {
            String[] addrParts = hostAddress.split(":");
            if (addrParts.length > 1) {
                hostAddress = addrParts[0];
                port = Integer.parseInt(addrParts[1]);
            } else {
                port = 443;
            }
        } else {
            port = 443;
        }

        String connectionType = parser.getAttributeValue(null, "Type");

        // Timeout values are in milliseconds.
        String timeOutMS = parser.getAttributeValue(null, "Timer");

        String maxPendingHeartbeats = parser.getAttributeValue(null, "MaxPendingHeartbeats");

        // Advance to the end tag for the connection
        parser.nextTag();

        // A connection element must have no child elements, or nextTag or require throws.
        parser.require(XmlPullParser.END_TAG, ns, elementName);

        int timeOutValue = 30000;
        if (timeOutMS != null) {
            // Parsed even if the connection is later rejected, so a non-numeric Timer still
            // throws.
            timeOutValue = Integer.parseInt(timeOutMS);
        }

        int maxHeartbeats = 3;
        if (maxPendingHeartbeats != null) {
            maxHeartbeats = Integer.parseInt(maxPendingHeartbeats);
        }

        // The element's own tag name becomes the config name; a missing HostAddress or Type yields
        // null.
        if (elementName != null && hostAddress != null && connectionType != null) {
            return new ConnectionConfig(connectionClass, elementName, hostAddress, port, connectionType, timeOutValue, maxHeartbeats);
        }
        return null;
    }

    private void readSupportConfigs(XmlPullParser parser)
            throws XmlPullParserException, IOException {

        // Cleared first, so a later Support element replaces the earlier text instead of merging
        // with it.
        mContactInfo.clear();

        parser.require(XmlPullParser.START_TAG, ns, "Support");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String key = parser.getName();
            // Consumes everything up to and including the culture element's end tag.
            String value = getInnerXml(parser);
            if (value != null) {
                // Hash the contactinfo based on their culture (language) string.
                // Example: <en-US>Info text.</en-US>, when parsed the key is "en-US"
                // and the value is "Info text.".
                mContactInfo.put(key, value);
            }
        }
    }

    /**
     * Must start on a start tag; it returns on the matching end tag. For <a><b/></a> the depth
     * goes 1, 2, 1, 0.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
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
     * Rebuilds the element's inner markup: <en-US>Call <b>us</b></en-US> returns "Call <b
     * >us</b>", and the outer tags are left out.
     */
    private String getInnerXml(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder sb = new StringBuilder();
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    if (depth > 0) {
                        sb.append("</").append(parser.getName()).append(">");
                    }
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    StringBuilder attron = new StringBuilder();
                    for (int i = 0; i < parser.getAttributeCount(); ++i) {
                        attron.append(parser.getAttributeName(i)).append("=\"").append(parser.getAttributeValue(i)).append("\" ");
                    }
                    // Each attribute is written as name="value" followed by a space, so a tag
                    // without attributes still gets a space before ">".
                    sb.append("<").append(parser.getName()).append(" ").append(attron.toString()).append(">");
                    break;
                default:
                    sb.append(parser.getText());
            }
        }
        return sb.toString();
    }
}
