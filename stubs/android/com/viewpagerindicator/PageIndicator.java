// Stand-in for the ViewPagerIndicator library's interface (the library exists only for the old support ViewPager).
package com.viewpagerindicator;

import androidx.viewpager.widget.ViewPager;

/**
 * A view that shows which page of a ViewPager is current.
 */
public interface PageIndicator {
    /** Follows the pager's pages and current page. */
    void setViewPager(ViewPager view);

    /** Listener that receives the pager's page changes through the indicator. */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
