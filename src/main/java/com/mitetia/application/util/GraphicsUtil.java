package com.mitetia.application.util;

import com.mitetia.datetime.NDateTime;

public final class GraphicsUtil {

	private GraphicsUtil() {};

	
	// function that checks two colors, and whether they contrast each other well or not
	// first, determine the variables
	public static final boolean getDoColorsContrast(int color1, int color2)
	{
		// Darkness is 1 minus weighted brightness over 255, so white gives 0.0 and black gives
		// 1.0. Mid gray (128,128,128) gives about 0.498, which still counts as light.
		double darkness1 = 1-(0.299*getRed(color1)+0.587*getGreen(color1)+0.114*getBlue(color1))/255;
		double darkness2 = 1-(0.299*getRed(color2)+0.587*getGreen(color2)+0.114*getBlue(color2))/255;
		// A darkness of exactly 0.5 fails both strict tests, so such a color counts as contrasting
		// with anything.
		if((darkness1<0.5 && darkness2<0.5)||(darkness1>0.5 && darkness2>0.5))
			return false;
		else
			return true;
	}
	
	// gets a contrasting color for the text, returns white or black
	public static final int getContrastingTextColor(int backColor) {
		double darkness = 1-(0.299*getRed(backColor)+0.587*getGreen(backColor)+0.114*getBlue(backColor))/255;
		// Light backgrounds (darkness below 0.5) get black text. Exactly 0.5 gets white.
		if(darkness<0.5)
			return colorFromRGB(0,0,0); //black
		else
			return colorFromRGB(255,255,255); //white
	}
	
	
	// next, we want to be able to apply highlights based on the darkness of the colors
	public static final int getHighlightColor(int backColor, float value) {
		double darkness = 1-(0.299*getRed(backColor)+0.587*getGreen(backColor)+0.114*getBlue(backColor))/255;
		// With a positive value, dark colors are lightened and light colors are darkened.
		if(darkness > 0.5)
			return shadeColor(backColor, value);
		else
			return shadeColor(backColor, -1*value);
	}
	 
	
	// lightens (or darkens) a color based on the passed parameter
	// positive value blends towards white, negative value scales towards black
	public static final int shadeColor(int sourceColor, float value) {
		int alpha = getAlpha(sourceColor);
		int red   = getRed(sourceColor);
		int green = getGreen(sourceColor);
		int blue  = getBlue(sourceColor);

		// Example with value 0.2 on red 100: scale 0.8, plus 51, gives 131. With value -0.2: scale
		// 0.8, plus 0, gives 80. Channels are not clamped here, and colorFromARGB keeps only their
		// low 8 bits, so value must stay within -1..1.
		float scaleFactor = (value < 0) ? (1 + value) : (1 - value);
		float prep = (value < 0) ? 0 : (255 * value);

		return colorFromARGB(alpha, 
										Math.round(red * scaleFactor + prep), 
										Math.round(green * scaleFactor + prep),
										Math.round(blue * scaleFactor + prep));
	}
	
	
	// this method gets a color contrasted from backColor, by the value percent
	// light colors are darkened, dark colors are lightened
	public static final int getContrastedColor(int backColor, float value)
	{
		double darkness = 1-(0.299*getRed(backColor)+0.587*getGreen(backColor)+0.114*getBlue(backColor))/255;
		// value is a percentage of 255. 20 gives 51, and 10 gives 25.5, truncated to 25.
		int amount = (int) (value * 255.0f/100);
		if(darkness < 0.5) {
			// light color, set it to darker color
			int red = getRed(backColor) - amount;
			int green = getGreen(backColor) - amount;
			int blue = getBlue(backColor) - amount;
			// The result is always opaque; backColor's alpha is not kept.
			return colorFromRGB(Math.min(255, Math.max(0, red)),
													 Math.min(255, Math.max(0, green)),
													 Math.min(255, Math.max(0, blue)));
		}
		else {
			// dark color, set it to lighter color
			int red = getRed(backColor) + amount;
			int green = getGreen(backColor) + amount;
			int blue = getBlue(backColor) + amount;
			return colorFromRGB(Math.min(255, Math.max(0, red)),
													 Math.min(255, Math.max(0, green)),
													 Math.min(255, Math.max(0, blue)));
		}
	}
	 

	 

	// returns color fading between first and last color
	// previousColor - fade from color
	// nextColor - fade to color
	// previousEndTime - time of previous end time
	// nextStartTime - time of next start time
	// fadeInterval - length of time it takes to fade between the two colors in minutes
	public static final int getFadedColor(int previousColor, int nextColor, 
			NDateTime previousEndTime, NDateTime nextStartTime,
			int fadeInterval)
	{
		// this method will return a derivation between previousColor and nextColor
		float origR, origG, origB, origAlpha;
		float destR, destG, destB, destAlpha;
		float currentR, currentG, currentB, currentAlpha;
							
		origAlpha = getAlpha(previousColor);
		origR = getRed(previousColor);
		origG = getGreen(previousColor);
		origB = getBlue(previousColor);
		destAlpha = getAlpha(nextColor);
		destR = getRed(nextColor);
		destG = getGreen(nextColor);
		destB = getBlue(nextColor);
		// fraction of the fade that has elapsed, from 0 to 1
		float fraction = (float)Math.max(0.0, Math.min(nextStartTime.Subtract(previousEndTime).getTotalMinutes(), fadeInterval)) / fadeInterval;
		
		currentR = origR + (destR - origR) * fraction;
		currentG = origG + (destG - origG) * fraction;
		currentB = origB + (destB - origB) * fraction;
		currentAlpha = origAlpha + (destAlpha - origAlpha) * fraction;
		currentAlpha = Math.max(0, Math.min(255, currentAlpha)); //restrict values to valid color values range
		currentR = Math.max(0, Math.min(255, currentR));
		currentG = Math.max(0, Math.min(255, currentG));
		currentB = Math.max(0, Math.min(255, currentB));
		// The casts truncate toward zero, so 127.9 becomes 127.
		return colorFromARGB((int)currentAlpha, (int)currentR, (int)currentG, (int)currentB);
	}
	
	
	// lighten color by adding amount to each color channel, capped at 255
	public static int lightenColor(int in, int amount) {
		// Only the upper bound is capped, so amount is expected to be non-negative.
		int red   = Math.min(255, getRed(in) + amount);
		int green = Math.min(255, getGreen(in) + amount);
		int blue  = Math.min(255, getBlue(in) + amount);
		return colorFromARGB(getAlpha(in), red, green, blue);
	}
	

	
	// FOR CLEANER CODING, I'VE SEPARATED OUT THE BIT SHIFTING INTO METHOD CALLS FOR CASTING ARGB
	public static final int colorFromARGB(int alpha, int red, int green, int blue) {
		// Each component is masked to 8 bits, so 256 becomes 0 and -1 becomes 255.
		return ((alpha & 0xFF) << 24) |    // alpha
			     ((red & 0xFF) << 16) |    // red
			     ((green & 0xFF) << 8)  |  // green
			     ((blue & 0xFF) << 0);     // blue
	}
	
	
	public static final int colorFromRGB(int red, int green, int blue) {
		return ((0xFF) << 24) |						 // opaque (no transparency)
					 ((red & 0xFF) << 16) |  	 // red
				   ((green & 0xFF) << 8)  |    // green
					 ((blue & 0xFF) << 0);       // blue
	}
	
	
	// FOR CLEANER CODING, I'VE SEPARATED OUT THE BIT SHIFTING INTO METHOD CALLS FOR CASTING ARGB
	public static final int getAlpha(int color) {
		// The unsigned shift is needed: with alpha 0xFF the masked value is negative, and a signed
		// shift would give -1 instead of 255.
		return (color & 0xFF000000) >>> 24;
	}
	
	
	public static final int getBlue(int color) {
		return color & 0x000000FF;
	}
	
	
	public static final int getGreen(int color) {
		// Masking first keeps the signed shift free of the sign bit.
		return (color & 0x0000FF00) >> 8;
	}
	
	

	public static final int getRed(int color) {
		return (color & 0x00FF0000) >> 16;
	}
	
	
}
