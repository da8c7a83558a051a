package com.mitetia.util;

import java.io.ByteArrayOutputStream;

/**
 * Standard Base64 (RFC 4648 alphabet, '=' padding). Written out because java.util.Base64 needs
 * Android API 26.
 */
public class Base64 {
	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	private Base64() {
	}

	public static String encodeBytes(byte[] source) {
		StringBuilder sb = new StringBuilder((source.length + 2) / 3 * 4);
		for (int i = 0; i < source.length; i += 3) {
			int n = (source[i] & 0xFF) << 16
					| (i + 1 < source.length ? (source[i + 1] & 0xFF) << 8 : 0)
					| (i + 2 < source.length ? source[i + 2] & 0xFF : 0);
			int chars = Math.min(source.length - i, 3) + 1;
			for (int j = 0; j < 4; j++)
				sb.append(j < chars ? ALPHABET.charAt(n >> (18 - 6 * j) & 63) : '=');
		}
		return sb.toString();
	}

	/**
	 * Skips whitespace and stops at the first '='.
	 * @throws IllegalArgumentException on any other character outside the alphabet.
	 */
	public static byte[] decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(s.length() * 3 / 4);
		int n = 0, bits = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '=') break;
			if (Character.isWhitespace(c)) continue;
			int v = ALPHABET.indexOf(c);
			if (v < 0) throw new IllegalArgumentException("Invalid Base64 character '" + c + "'");
			n = n << 6 | v;
			bits += 6;
			if (bits >= 8) {
				bits -= 8;
				out.write(n >> bits & 0xFF);
			}
		}
		return out.toByteArray();
	}
}
