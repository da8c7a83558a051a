/*
 * Central lookup of UI colors for drawing code. Each method resolves a color resource through the
 * application's Resources with a null theme, so values are read on every call and nothing is
 * cached. Several methods share one resource; textColorPrimary alone backs four of them. Two
 * colors are derived from backgroundColor through GraphicsUtil.getHighlightColor.
 */
package com.mitetia.t4android;

import androidx.core.content.res.ResourcesCompat;

import com.mitetia.application.util.GraphicsUtil;

public class Colors {
    /**
     * Every method needs T4Application.instance() to return the running application; with a null
     * theme, no theme attributes apply to the lookup.
     */
    public static int backgroundColor() {
        return ResourcesCompat.getColor(T4Application.instance().getResources(), R.color.backgroundColor, null);
    }
    public static int secondaryBackgroundColor() {
        return ResourcesCompat.getColor(T4Application.instance().getResources(), R.color.secondaryBackgroundColor, null);
    }
    public static int textColorPrimary() {
        return ResourcesCompat.getColor(T4Application.instance().getResources(), R.color.textColorPrimary, null);
    }
    public static int priceForegroundColor() {
        // Same resource as textColorPrimary, so it always returns the same value as that method.
        return ResourcesCompat.getColor(T4Application.instance().getResources(), R.color.textColorPrimary, null);
    }
    public static int priceBackgroundColor() {
        // Derived from backgroundColor with factor 0.1f; cellBorderColor makes the same call with
        // 0.2f.
        return GraphicsUtil.getHighlightColor(ResourcesCompat.getColor(T4Application.instance().getResources(), R.color.backgroundColor, null), 0.1f);
    }
    public static int priceHighlightColor() {
        // Shares secondaryBackgroundColor with secondaryBackgroundColor() and
        // headerBackgroundColor().
        return ResourcesCompat.getColor(T4Application.instance().getResources(), R.color.secondaryBackgroundColor, null);
    }
    public static int bidOfferTextColor() {
        return ResourcesCompat.getColor(T4Application.instance().getResources(), R.color.textColorPrimary, null);
    }
    public static int inactiveBidOfferBackgroundColor() {
        return ResourcesCompat.getColor(T4Application.instance().getResources(), R.color.backgroundColor, null);
    }
    public static int priceLimitBackgroundColor() {
        return ResourcesCompat.getColor(T4Application.instance().getResources(), R.color.tertiarySystemBackgroundColor, null);
    }
    public static int cellBorderColor() {
        return GraphicsUtil.getHighlightColor(ResourcesCompat.getColor(T4Application.instance().getResources(), R.color.backgroundColor, null), 0.2f);
    }
    public static int headerBackgroundColor() {
        return ResourcesCompat.getColor(T4Application.instance().getResources(), R.color.secondaryBackgroundColor, null);
    }
    public static int headerTextColor() {
        return ResourcesCompat.getColor(T4Application.instance().getResources(), R.color.secondaryTextColor, null);
    }
    public static int chartGutterColor() {
        return ResourcesCompat.getColor(T4Application.instance().getResources(), R.color.chartGutterColor, null);
    }
    public static int chartBorderColor() {
        return ResourcesCompat.getColor(T4Application.instance().getResources(), R.color.chartBorderColor, null);
    }
    public static int chartLabelColor() {
        // Uses primaryTextColor, a different resource from the textColorPrimary used by the text
        // methods.
        return ResourcesCompat.getColor(T4Application.instance().getResources(), R.color.primaryTextColor, null);
    }
    public static int chartCrossHairColor() {
        return ResourcesCompat.getColor(T4Application.instance().getResources(), R.color.redColor, null);
    }
    public static int chartCrossHairTrackLabelBackgroundColor() {
        return ResourcesCompat.getColor(T4Application.instance().getResources(), R.color.tealColor, null);
    }
    public static int chartCrossHairTrackLabelTextColor() {
        return ResourcesCompat.getColor(T4Application.instance().getResources(), R.color.textColorPrimary, null);
    }
    public static int chartCrossHairTrackLabelBorderColor() {
        // borderColor is shared with chartTabBorderColor.
        return ResourcesCompat.getColor(T4Application.instance().getResources(), R.color.borderColor, null);
    }
    public static int chartTabBackgroundColor() {
        return ResourcesCompat.getColor(T4Application.instance().getResources(), R.color.backgroundColor, null);
    }
    public static int chartTabBorderColor() {
        return ResourcesCompat.getColor(T4Application.instance().getResources(), R.color.borderColor, null);
    }
}
