/*
 * Reads a settings document rooted at T4WebTraderSettings from an XmlPullParser into the public
 * fields of one instance. parseT4WebTraderSettings hands each child element to a section method
 * (windows, colors, sounds, tabs). Each section method reads the text of the leaf elements it
 * knows and skips the rest, using the static readText and skip helpers of
 * T4AndroidUserSettingsXmlParser. The parser must be on the root start tag when parsing begins,
 * and the caller then reads the fields directly. Settings missing from the document keep their
 * zero, false or empty defaults.
 */
package com.mitetia.api.usersettings;

import com.mitetia.util.ColorUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class T4WebTraderUserSettingsXmlParser {
	private static final String TAG = T4WebTraderUserSettingsXmlParser.class.getSimpleName(); 	
	/**
	 * With a null namespace, XmlPullParser.require checks only the event type and element name, so
	 * elements in any namespace are accepted.
	 */
	private static final String namespace = null;		// No namespace.
	
	public T4WebTraderUserSettingsXmlParser() {
		
	}
	
	/**
	 * One tab from the tabs section: its title, its active flag and the market entries that
	 * parseTab builds from the pipe-separated lists.
	 */
	public static class Tab {
		public String name = "";
		public boolean active = false;
		public List<TabItem> items = new ArrayList<TabItem>();
	}
	
	public static class TabItem {
		public String exchange = "";
		public String contract = "";
		public String market = "";
	}
	
	/**
	 * Boolean settings become true for any element text other than exactly "0", so "1", "true" and
	 * even empty text all give true.
	 */
	public boolean hideAccountSummary = false;
	public boolean persistAlerts = false;
	
	/**
	 * Integer settings use Integer.parseInt, so non-numeric or empty text throws
	 * NumberFormatException out of the parse call, and fields assigned before that point keep
	 * their new values.
	 */
	public int orderSort = 0;
	public int positionSort = 0;
	public int quoteSort = 0;
	
	public int quoteBoardVolume = 0;
	public int contractVolume = 0;
	
	public int buyColor = 0;
	public int sellColor = 0;
	public int gainColor = 0;
	public int lossColor = 0;
	public int qBidColor = 0;
	public int qOfferColor = 0;
	public int qTradeColor = 0;
	public int cBidColor = 0;
	public int cOfferColor = 0;
	public int cTradeColor = 0;
	
	public boolean soundsEnabled = false;
	public int sounds = 0;
	
	/**
	 * Only parseTab adds to this list and nothing clears it, so parsing a second document into the
	 * same instance appends its tabs after the first ones.
	 */
	public List<Tab> tabs = new ArrayList<Tab>();

	/**
	 * Child names below are matched ignoring case, but require still needs the root named exactly
	 * T4WebTraderSettings and throws XmlPullParserException otherwise.
	 */
	public void parseT4WebTraderSettings(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, namespace, "T4WebTraderSettings");
		// The loop stops at the first END_TAG it reads, which has to be the root's own end tag, so
		// each handler must leave the parser on the end tag of the child it consumed; text and
		// other events between children fall through the check below.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;

			String name = parser.getName();
			if (name.equalsIgnoreCase("windows")) {
				parseWindows(parser);
			} else if (name.equalsIgnoreCase("colors")) {
				parseColors(parser);
			} else if (name.equalsIgnoreCase("sounds")) {
				parseSounds(parser);
			} else if (name.equalsIgnoreCase("tabs")) {
				parseTabs(parser);
			} else {
				T4AndroidUserSettingsXmlParser.skip(parser);
			}
		}
	}
		
	private void parseWindows(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, namespace, "windows");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;

			String name = parser.getName();
			if (name.equalsIgnoreCase("hideAcctSum")) {
				hideAccountSummary = !T4AndroidUserSettingsXmlParser.readText(parser).equals("0");
			} else if (name.equalsIgnoreCase("persistAlerts")) {
				persistAlerts = !T4AndroidUserSettingsXmlParser.readText(parser).equals("0");
			} else if (name.equalsIgnoreCase("orderSort")) {
				orderSort = Integer.parseInt(T4AndroidUserSettingsXmlParser.readText(parser));
			} else if (name.equalsIgnoreCase("positionSort")) {
				positionSort = Integer.parseInt(T4AndroidUserSettingsXmlParser.readText(parser));
			} else if (name.equalsIgnoreCase("quoteSort")) {
				quoteSort = Integer.parseInt(T4AndroidUserSettingsXmlParser.readText(parser));
			} else if (name.equalsIgnoreCase("qbVolume")) {
				quoteBoardVolume = Integer.parseInt(T4AndroidUserSettingsXmlParser.readText(parser));
			} else if (name.equalsIgnoreCase("dpVolume")) {
				contractVolume = Integer.parseInt(T4AndroidUserSettingsXmlParser.readText(parser));
			} else {
				T4AndroidUserSettingsXmlParser.skip(parser);
			}
		}		
	}

	public void parseColors(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, namespace, "colors");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;

			String name = parser.getName();
			if (name.equalsIgnoreCase("buy")) {
			    buyColor =  ColorUtil.parseColor(T4AndroidUserSettingsXmlParser.readText(parser));
			} else if (name.equalsIgnoreCase("sell")) {
			    sellColor =  ColorUtil.parseColor(T4AndroidUserSettingsXmlParser.readText(parser));
			} else if (name.equalsIgnoreCase("gain")) {
			    gainColor =  ColorUtil.parseColor(T4AndroidUserSettingsXmlParser.readText(parser));
			} else if (name.equalsIgnoreCase("loss")) {
			    lossColor =  ColorUtil.parseColor(T4AndroidUserSettingsXmlParser.readText(parser));
			} else if (name.equalsIgnoreCase("qBid")) {
			    qBidColor =  ColorUtil.parseColor(T4AndroidUserSettingsXmlParser.readText(parser));
			} else if (name.equalsIgnoreCase("qOffer")) {
			    qOfferColor =  ColorUtil.parseColor(T4AndroidUserSettingsXmlParser.readText(parser));
			} else if (name.equalsIgnoreCase("qTrade")) {
			    qTradeColor =  ColorUtil.parseColor(T4AndroidUserSettingsXmlParser.readText(parser));
			} else if (name.equalsIgnoreCase("cBid")) {
			    cBidColor =  ColorUtil.parseColor(T4AndroidUserSettingsXmlParser.readText(parser));
			} else if (name.equalsIgnoreCase("cOffer")) {
			    cOfferColor =  ColorUtil.parseColor(T4AndroidUserSettingsXmlParser.readText(parser));
			} else if (name.equalsIgnoreCase("cTrade")) {
			    cTradeColor =  ColorUtil.parseColor(T4AndroidUserSettingsXmlParser.readText(parser));
			} else {
				T4AndroidUserSettingsXmlParser.skip(parser);
			}
		}		
	}
	
	public void parseSounds(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, namespace, "sounds");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;

			String name = parser.getName();
			if (name.equalsIgnoreCase("enabled")) {
				soundsEnabled = !T4AndroidUserSettingsXmlParser.readText(parser).equals("0");
			} else if (name.equalsIgnoreCase("play")) {
				sounds = Integer.parseInt(T4AndroidUserSettingsXmlParser.readText(parser));
			} else {
				T4AndroidUserSettingsXmlParser.skip(parser);
			}
		}		
	}

	public void parseTabs(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, namespace, "tabs");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;

			String name = parser.getName();
	       // Starts by looking for the tab tag
	        if (name.equalsIgnoreCase("tab")) {
	            parseTab(parser);
	        } else {
		        T4AndroidUserSettingsXmlParser.skip(parser);
	        }
		}		
	}
	
	public void parseTab(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, namespace, "tab");
		// The tab is added before its children are read, so it appears in tabs even when it has no
		// title, markets or active element.
		Tab tab = new Tab(); 
		tabs.add(tab);
		
		// These stay empty unless their elements appear; their order in the document does not
		// matter because items are built only after the tab's end tag.
		String markets = "";
		String contracts = "";
		String exchanges = "";
		
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;

			String name = parser.getName();
			if (name.equalsIgnoreCase("markets")) {
				markets = T4AndroidUserSettingsXmlParser.readText(parser);
			} else if (name.equalsIgnoreCase("contracts")) {
				contracts = T4AndroidUserSettingsXmlParser.readText(parser);
			} else if (name.equalsIgnoreCase("exchanges")) {
				exchanges = T4AndroidUserSettingsXmlParser.readText(parser);
			} else if (name.equalsIgnoreCase("title")) {
				tab.name = T4AndroidUserSettingsXmlParser.readText(parser);
			} else if (name.equalsIgnoreCase("active")) {
				tab.active = !T4AndroidUserSettingsXmlParser.readText(parser).equals("0");
			} else {
				T4AndroidUserSettingsXmlParser.skip(parser);
			}
		}

		// Items are created only when markets is non-empty, one per market entry; for example
		// markets "M1|M2", contracts "C1" and exchanges "E1|E2" give (E1, C1, M1) and (E2, "",
		// M2). String.split drops trailing empty pieces, so "M1|" yields one item.
		if (!markets.isEmpty()) {
			// The pipe is escaped because split takes a regular expression, in which a bare |
			// would match the empty string.
			String[] marketItems = markets.split("\\|");
			String[] contractItems = contracts.split("\\|");
			String[] exchangeItems = exchanges.split("\\|");
			for (int i = 0; i < marketItems.length; ++i) {
				TabItem item = new TabItem();
				item.exchange = i < exchangeItems.length ? exchangeItems[i] : "";
				item.contract = i < contractItems.length ? contractItems[i] : "";
				item.market = marketItems[i];
				tab.items.add(item);
			}
		}
	}
}
