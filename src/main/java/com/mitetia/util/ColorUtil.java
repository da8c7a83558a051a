package com.mitetia.util;

/**
 * Colour ints packed as ARGB, as android.graphics.Color.
 */
public class ColorUtil {
	private ColorUtil() {
	}

	public static int argb(int alpha, int red, int green, int blue) {
		return (alpha << 24) | (red << 16) | (green << 8) | blue;
	}

	public static int rgb(int red, int green, int blue) {
		return argb(0xFF, red, green, blue);
	}

	/**
	 * Parses "#RRGGBB" (opaque) or "#AARRGGBB".
	 * @throws IllegalArgumentException for any other form.
	 */
	public static int parseColor(String colorString) {
		if (colorString.length() > 0 && colorString.charAt(0) == '#') {
			long color = Long.parseLong(colorString.substring(1), 16);
			if (colorString.length() == 7) return (int) (color | 0xFF000000L);
			if (colorString.length() == 9) return (int) color;
		}
		throw new IllegalArgumentException("Unknown color '" + colorString + "'");
	}
}
