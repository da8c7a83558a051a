package com.mitetia.util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * The parts of android.util.Xml the platform-neutral code uses, over the XmlPull factory.
 */
public class Xml {
	private Xml() {
	}

	/** A namespace-aware parser, as android.util.Xml.newPullParser gives. */
	public static XmlPullParser newPullParser() {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newPullParser();
		} catch (XmlPullParserException e) {
			throw new RuntimeException(e);
		}
	}

	public static XmlSerializer newSerializer() {
		try {
			return XmlPullParserFactory.newInstance().newSerializer();
		} catch (XmlPullParserException e) {
			throw new RuntimeException(e);
		}
	}
}
