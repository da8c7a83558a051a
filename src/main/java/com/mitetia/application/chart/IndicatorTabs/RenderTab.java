/*
 * Pairs a fixed Tab with mutable layout values, which start at width 150, position 0, alpha 255
 * and feedback level 1.
 */
package com.mitetia.application.chart.IndicatorTabs;

public class RenderTab {

    public float Width = 150.0f;
    public float Position = 0.0f;
    public float PositionOffset = 0.0f;
    public int RenderAlpha = 255;
    public float TouchFeedbackLevel = 1.0f;
    public int Drop = 0;
    public final Tab Tab;

    public RenderTab(Tab tab) {

        this.Tab = tab;
    }
}
