package com.mitetia.util;

/**
 * The parts of android.text.TextUtils the platform-neutral code uses.
 */
public class TextUtils {
	private TextUtils() {
	}

	/** The items' toString() values separated by delimiter. */
	public static String join(CharSequence delimiter, Iterable<?> tokens) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Object token : tokens) {
			if (!first) sb.append(delimiter);
			sb.append(token);
			first = false;
		}
		return sb.toString();
	}

	/** Escapes &lt; &gt; &amp; &quot; and ' for HTML/XML text. */
	public static String htmlEncode(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
