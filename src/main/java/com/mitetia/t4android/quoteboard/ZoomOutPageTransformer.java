package com.mitetia.t4android.quoteboard;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Page transition. While a page is dragged, it and its neighbour shrink and fade, down to
 * MIN_SCALE and MIN_ALPHA, and slide towards each other by the space the shrinking frees. For
 * example, at position 0.1: scale is 0.9 and alpha is 0.5 + (0.9 - 0.85) / 0.15 × 0.5 ≈ 0.67;
 * from position 0.15 on, scale stays 0.85 and alpha 0.5.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override public void transformPage(View view, float position) {

        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();

        if (position < -1 || position > 1) { // off-screen
            view.setAlpha(0);

        } else { // [-1,1]
            // Shrink the page (between MIN_SCALE and 1).
            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
            float vertMargin = pageHeight * (1 - scaleFactor) / 2;
            float horzMargin = pageWidth * (1 - scaleFactor) / 2;
            if (position < 0) {
                view.setTranslationX(horzMargin - vertMargin / 2);
            } else {
                view.setTranslationX(-horzMargin + vertMargin / 2);
            }
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

            // Fade the page relative to its size.
            view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
        }
    }
}
