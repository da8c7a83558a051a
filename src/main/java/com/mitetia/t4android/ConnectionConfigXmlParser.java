/*
 * Reads a connection configuration XML document from a stream and keeps the results in fields that
 * the getters return. parse looks at the root element: a T4API root yields the server URL, the
 * connection list and locale-keyed contact text, while an HTML root yields one message from a
 * paragraph with id apimsg. The read methods walk the pull parser in nested loops. Each one
 * consumes its element up to the matching end tag so the caller's loop can go on from there, and
 * skip or getInnerXml consume elements that are not interpreted. Until parse runs, the getters
 * return the initial empty values.
 */
package com.mitetia.t4android;

import com.mitetia.connection.ConnectionClass;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ConnectionConfigXmlParser {
	private static final String TAG = "ConnectionConfigXmlParser";
    // We don't use namespaces
    private static final String ns = null;

    /**
     * Taken from the root's URL attribute; becomes null when a T4API root has no such attribute.
     */
    private String mURL = "";
    /**
     * Replaced as a whole by a T4API parse, so connections from an earlier parse are dropped.
     */
    private List<ConnectionConfig> connections = new ArrayList<ConnectionConfig>();
    private String apiMessage = "";
    /**
     * Keys are the child tag names under Support, such as en-US; values are each child's inner
     * markup rebuilt as text.
     */
    private HashMap<String,String> mContactInfo = new HashMap<String,String>();
    
    public String getURL() {
    	return mURL;
    }

    public List<ConnectionConfig> getConnections() {
    	return connections;
    }

    public String getAPIMessage() {
    	return apiMessage;
    }

    public String getContactInfo() {
    	// Get current Locale
        String locale = Locale.getDefault().toString();
        // Default locale strings use an underscore, e.g. en_US, while the keys use a hyphen, so
        // en_US becomes en-US before lookup.
        locale = locale.replace('_','-');
    	return getContactInfo(locale);
    }

    public String getContactInfo(String locale) {
        // Falls back to en-US, then to an empty string, so callers never get null.
        String info = mContactInfo.get(locale);
        if (info == null) {
        	info = mContactInfo.get("en-US");
        }
        if (info == null) {
        	info = "";
        }
    	return info;
    }

    /*
     * parse entry point. Looks for <T4API> or <HTML> tags, and switches requests
     * to the proper method. The stream is always closed.
     */
    public void parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // Moves past the document start to the root element's start tag.
            parser.nextTag();
            
            String tag = parser.getName();

            // The root name is compared ignoring case, so t4api and T4API are both accepted.
            if (tag.equalsIgnoreCase("T4API")) {
                // Parse T4API tag.
                connections = readT4API(parser);
            }
            else if (tag.equalsIgnoreCase("HTML")) {
                // Parse HTML tag.
            	apiMessage = readAPIMessage(parser);
            } else {
            	Log.e(TAG, "Unexpected tag in config file: '" + tag + "'. Expected <T4API> or <HTML>.");
            }
        } finally {
            in.close();
        }
    }

    private String readAPIMessage(XmlPullParser parser) throws XmlPullParserException, IOException {
        // With a null name this only checks that the parser is on a start tag, so any root name
        // passes.
        parser.require(XmlPullParser.START_TAG, ns, null);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            // Only the children of body are searched; head and any other top-level element are
            // skipped whole.
            if (parser.getName().equalsIgnoreCase("body")) {
                // Start reading body part of html.
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name = parser.getName();
                    String id = parser.getAttributeValue(null, "id");
                    // Both the tag name and the id value are matched ignoring case.
                    if (name.equalsIgnoreCase("p") && id != null && id.equalsIgnoreCase("apimsg")) {
                    	// Returns only when text comes right after the start tag, e.g. a p with id
                    	// apimsg holding Down yields Down.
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
    	// Reached when no matching paragraph exists, so a missing message is reported as empty
    	// rather than null.
    	return "";
    }

    private List<ConnectionConfig> readT4API(XmlPullParser parser) throws XmlPullParserException, IOException {
    	ConnectionClass ccl = null;
    	List<ConnectionConfig> connections = new ArrayList<ConnectionConfig>();
    	
        parser.require(XmlPullParser.START_TAG, ns, "T4API");

        // Check for URL attribute.
        mURL = parser.getAttributeValue(null, "URL");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
            	// Skip until the start or end of a tag.
                continue;
            }

        	// Both connection sections may appear, and their entries are merged into one list,
        	// each tagged with the class of the section it came from.
        	if (parser.getName().equalsIgnoreCase("Connections")) {
        		ccl = ConnectionClass.ExecuteAndQuote;
                connections.addAll(readConnections(parser, ccl));
        	}
        	else if (parser.getName().equals("ChartDataConnections")) {
        		ccl = ConnectionClass.ChartData;
                connections.addAll(readConnections(parser, ccl));
        	}
        	else if (parser.getName().equalsIgnoreCase("Support")) {
        		// Support adds no connections; it refills mContactInfo instead.
        		readSupportConfigs(parser);
            }
        	else {
        		// Unknown children are consumed with their whole subtree so the loop resumes at
        		// the next sibling.
        		skip(parser);
            }
        }
        return connections;
    }

    private List<ConnectionConfig> readConnections(XmlPullParser parser, ConnectionClass ccl) throws XmlPullParserException, IOException {
    	// Checks that the start tag matches the section implied by ccl; any other class skips the
    	// check.
    	if (ccl == ConnectionClass.ExecuteAndQuote) {
    		parser.require(XmlPullParser.START_TAG, ns, "Connections");
    	}
        else if (ccl == ConnectionClass.ChartData) {
    	   parser.require(XmlPullParser.START_TAG, ns, "ChartDataConnections");
        }
    	List<ConnectionConfig> connections = new ArrayList<ConnectionConfig>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            // Every child element is treated as a connection whatever its name; incomplete ones
            // come back null and are dropped.
            ConnectionConfig connectionConfig = readConnection(parser, ccl);
            if (connectionConfig != null) {
            	connections.add(connectionConfig);
            }
        }
        return connections;
    }

    private ConnectionConfig readConnection(XmlPullParser parser, ConnectionClass ccl) throws XmlPullParserException, IOException {
    	String name = parser.getName();
    	String hostAddress = parser.getAttributeValue(null, "HostAddress");
        // The port is 443 unless the host carries a :port suffix.
        int port = 443;
        if (hostAddress != null) {
        	// E.g. h:8443 splits into host h and port 8443; a non-numeric port throws
        	// NumberFormatException and aborts the parse.
        	String[] hosts = hostAddress.split(":");
        	if (hosts.length > 1) {
        		hostAddress = hosts[0];
        		port = Integer.parseInt(hosts[1]);
        	}
        }
    	String type = parser.getAttributeValue(null, "Type");
    	String timer = parser.getAttributeValue(null, "Timer");
        String maxpending= parser.getAttributeValue(null, "MaxPendingHeartbeats");
        // The connection element must be empty: nextTag has to land on its own end tag, or require
        // throws.
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, ns, name);
        
        if (timer == null)
        	timer = "30000"; // default 30 seconds
        // A non-numeric Timer or MaxPendingHeartbeats value throws NumberFormatException, which
        // aborts the whole parse.
        int i_timer = Integer.parseInt(timer);
        
        int i_maxpending = 3; // default max pending heartbeats
        if (maxpending != null)
        	i_maxpending = Integer.parseInt(maxpending);
        
        // The name is the element's tag name; a missing HostAddress or Type turns the entry into
        // null.
        if (name != null && hostAddress != null && type != null) {
        	return new ConnectionConfig(ccl, name, hostAddress, port, type, i_timer, i_maxpending);
        } else {
        	return null;
        }
    }
    
    private void readSupportConfigs(XmlPullParser parser) throws XmlPullParserException, IOException {
    	// Cleared first so a later Support section replaces the earlier contact entries rather
    	// than merging with them.
    	mContactInfo.clear();
    	parser.require(XmlPullParser.START_TAG, ns, "Support");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
			String tagName = parser.getName();
    		// Consumes the child through its end tag, so the loop continues at the next sibling.
    		String msg = getInnerXml(parser);
			if (msg != null) {
				mContactInfo.put(tagName, msg);
			}
        }
    }
    
    /*
     * Skips the current element and all of its children.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Must start on a start tag; depth counts open elements, e.g. <a><b/></a> goes 1, 2, 1, 0
        // and stops on the closing a tag.
        int depth = 1;
        while (depth != 0) {
            // nextToken also reports comments and other tokens, which fall through the switch and
            // leave depth unchanged.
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
     * Iterates over the contents of the current XML element and rebuilds
     * them as text, including the start and end tags of nested elements,
     * until the element's own end tag is reached.
     *
     * @param parser the parser positioned on the start tag of the element
     *
     * @return a string representing the inner XML contents of this node
     */
    private  String getInnerXml(XmlPullParser parser) throws XmlPullParserException, IOException {
    	StringBuilder sb = new StringBuilder();

    	// Starts at 1 for the element the parser is on; that element's own start and end tags are
    	// never written.
    	int depth = 1;
    	while (depth != 0) {
    		int type = parser.next();
    		switch (type) {
    		case XmlPullParser.START_TAG:
    			depth++;
    			StringBuilder sb2 = new StringBuilder();
    			for (int ind = 0; ind < parser.getAttributeCount(); ++ind) {
    				sb2.append(parser.getAttributeName(ind) + "=\"" + parser.getAttributeValue(ind) + "\" ");
    			}
    			// Start tags are written as <name attr="v" > with a space after the name and after
    			// each attribute, e.g. <b > for a tag with no attributes.
    			sb.append("<").append(parser.getName()).append(" ").append(sb2.toString()).append(">");
    			break;

    		case XmlPullParser.END_TAG:
    			depth--;
    			// Leaves out the final end tag, which closes the element itself; e.g. <en-US>Call
    			// <b>us</b></en-US> yields Call <b >us</b>.
    			if (depth > 0) {
    				sb.append("</").append(parser.getName()).append(">");
    			}
    			break;

    		default:
    			// Text and any other event are appended through getText.
    			sb.append(parser.getText());
    			break;
    		}
    	}
    	return sb.toString();
    }
}
