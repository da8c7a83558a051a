/*
 * Holds the market-view colors for bid, offer, trade, settlement, high/low and signed values, plus
 * a PriceColors flag. Each color is exposed to the configuration framework through a
 * PropertyConfig with a color-picker editor and is serialized as a color. The constructor chooses
 * the palette: the field initializers give the default colors, and the Dark theme overwrites all
 * eleven of them. The theme's name becomes the config ID, so each theme has its own ID. The
 * getValueColor overloads map a number's sign onto the positive or negative color and return
 * opaque black for zero.
 */
package com.mitetia.application.settings;

import com.mitetia.Resource;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.configuration.EditorType;
import com.mitetia.application.configuration.PropertyConfig;
import com.mitetia.application.configuration.Serialize;
import com.mitetia.util.ColorUtil;
import com.mitetia.util.ValueCompare;

import java.math.BigDecimal;

public class DisplaySettings extends Configurable {

	@PropertyConfig(
			idx = 0, 
			name = "prefs_display_color_bid", 
			description = "prefs_display_color_bid_summary", 
			editor = EditorType.ColorPicker)
	@Serialize(Serialize.As.Color)
	public int BidColor = ColorUtil.rgb(96, 96, 255);

	@PropertyConfig(
			idx = 1, 
			name = "prefs_display_color_bidbackground", 
			description = "prefs_display_color_bidbackground_summary", 
			editor = EditorType.ColorPicker)
	@Serialize(Serialize.As.Color)
	public int BidColorBackground = ColorUtil.rgb(173, 216, 230);

	@PropertyConfig(
			idx = 2, 
			name = "prefs_display_color_offer", 
			description = "prefs_display_color_offer_summary", 
			editor = EditorType.ColorPicker)
	@Serialize(Serialize.As.Color)
	public int OfferColor = ColorUtil.rgb(255, 96, 96);

	@PropertyConfig(
			idx = 3, 
			name = "prefs_display_color_offerbackground", 
			description = "prefs_display_color_offerbackground_summary", 
			editor = EditorType.ColorPicker)
	@Serialize(Serialize.As.Color)
	public int OfferColorBackground = ColorUtil.rgb(255,182,193);

	@PropertyConfig(
			idx = 4, 
			name = "prefs_display_color_trade", 
			description = "prefs_display_color_trade_summary", 
			editor = EditorType.ColorPicker)
	@Serialize(Serialize.As.Color)
	public int TradeColor = ColorUtil.rgb(0, 255, 0);

	@PropertyConfig(
			idx = 5, 
			name = "prefs_display_color_tradebackground", 
			description = "prefs_display_color_tradebackground_summary", 
			editor = EditorType.ColorPicker)
	@Serialize(Serialize.As.Color)
	public int TradeColorFade = ColorUtil.rgb(143, 188, 143);

	@PropertyConfig(
			idx = 6, 
			name = "prefs_display_color_settlement", 
			description = "prefs_display_color_settlement_summary", 
			editor = EditorType.ColorPicker)
	@Serialize(Serialize.As.Color)
	public int SettlementColor = ColorUtil.rgb(255, 255, 0);

	@PropertyConfig(
			idx = 7, 
			name = "prefs_display_color_high", 
			description = "prefs_display_color_high_summary", 
			editor = EditorType.ColorPicker)
	@Serialize(Serialize.As.Color)
	public int HighColor = ColorUtil.rgb(0, 0, 255);

	@PropertyConfig(
			idx = 8, 
			name = "prefs_display_color_low", 
			description = "prefs_display_color_low_summary", 
			editor = EditorType.ColorPicker)
	@Serialize(Serialize.As.Color)
	public int LowColor = ColorUtil.rgb(255, 0, 0);

	@PropertyConfig(
			idx = 9,
			name = "prefs_display_color_positivevalue",
			description = "prefs_display_color_positivevalue_summary",
			editor = EditorType.ColorPicker)
	@Serialize(Serialize.As.Color)
	public int PositiveValueColor = ColorUtil.rgb(0, 0, 255);

	@PropertyConfig(
			idx = 10,
			name = "prefs_display_color_negativevalue",
			description = "prefs_display_color_negativevalue_summary",
			editor = EditorType.ColorPicker)
	@Serialize(Serialize.As.Color)
	public int NegativeValueColor = ColorUtil.rgb(255, 0, 0);

	/**
	 * Unlike the color fields, this flag carries no PropertyConfig or Serialize annotation.
	 */
	public boolean PriceColors = false;

	/**
	 * Fixed at construction from the theme's enum name and returned unchanged by configID.
	 */
	private final String mConfigID;

	public DisplaySettings(DisplayTheme theme)
	{
		// Uses the enum constant's name, so DisplayTheme.Dark gives the ID "Dark"; a null theme
		// throws here.
		mConfigID = theme.name();

		// Field initializers run before this body, so any theme other than Dark keeps the RGB
		// defaults above. Dark replaces every annotated color, including the backgrounds and the
		// signed-value colors.
		if (theme.equals(DisplayTheme.Dark))
		{
			BidColor = ColorUtil.parseColor("#377eb8");
			BidColorBackground = ColorUtil.parseColor("#1c3f5c");
			OfferColor = ColorUtil.parseColor("#e41a1d");
			OfferColorBackground = ColorUtil.parseColor("#720d0f");
			TradeColor = ColorUtil.parseColor("#4daf4a");
			TradeColorFade = ColorUtil.parseColor("#275825");
			SettlementColor = ColorUtil.parseColor("#bfbf26");
			HighColor = ColorUtil.parseColor("#3b8338");
			LowColor = ColorUtil.parseColor("#ab1316");
			PositiveValueColor = ColorUtil.parseColor("#3b8338");
			NegativeValueColor = ColorUtil.parseColor("#ab1316");
		}
	}

	@Override
	public String configID()
	{
		return mConfigID;
	}

	@Override
	public String configurableName() {
		return Resource.localizeString("prefs_colors_title");
	}

	// Zero values are shown in opaque black.
	public int getValueColor(int value)
	{
		// Sign test on an int: 5 gives PositiveValueColor, -3 gives NegativeValueColor, 0 gives
		// black.
		if (value == 0)
			return 0xFF000000;
		else
			return (value > 0 ? PositiveValueColor : NegativeValueColor);
	}

	public int getValueColor(double value)
	{
		// Both 0.0 and -0.0 compare equal to 0 and return black. NaN is neither zero nor greater
		// than zero, so it falls through to NegativeValueColor.
		if (value == 0)
			return 0xFF000000;
		else
			return (value > 0 ? PositiveValueColor : NegativeValueColor);
	}

	public int getValueColor(BigDecimal value)
	{
		// The sign test uses compareTo, which ignores scale, so 2.50 and 2.5 both give
		// PositiveValueColor.
		if (ValueCompare.Equals(value, BigDecimal.ZERO))
			return 0xFF000000;
		else
			return (value.compareTo(BigDecimal.ZERO) > 0 ? PositiveValueColor : NegativeValueColor);
	}
}
