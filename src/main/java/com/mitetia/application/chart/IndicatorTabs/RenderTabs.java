/*
 * Iterates a list of RenderTab in order, but a tab whose RenderAlpha is below 255 is held back
 * when it sits at index 0 or comes right after the tab just returned. That tab is skipped in place
 * and returned once after the list runs out. For example, [A, B(alpha 128), C] yields A, C, B.
 */
package com.mitetia.application.chart.IndicatorTabs;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class RenderTabs implements Iterable<RenderTab> {


    /**
     * Holds the caller's list itself rather than a copy, so the iterator reads its current
     * contents.
     */
    private final List<RenderTab> mTabs;

    public RenderTabs(List<RenderTab> tabs) {

        mTabs = tabs;
    }

    @Override
    public Iterator<RenderTab> iterator() {
        return new Iterator<RenderTab>() {

            int mCurrIndex = 0;
            // Holds the skipped tab with alpha below 255, which is returned after the last index.
            RenderTab mRenderLast = null;

            {
                // Checks the first tab up front, because next only looks ahead at the tab after
                // the one it returns.
                if(mTabs.size() > 0) {

                    if (mTabs.get(mCurrIndex).RenderAlpha < 255) {
                        mRenderLast = mTabs.get(mCurrIndex);
                        mCurrIndex++;
                    }
                }
            }

            @Override
            public boolean hasNext() {

                // True while indexes remain, and true once more at index == size if a tab was held
                // back.
                return mCurrIndex < mTabs.size() || (mRenderLast != null && mCurrIndex == mTabs.size());
            }

            @Override
            public RenderTab next() {

                if(mCurrIndex < mTabs.size()) {

                    RenderTab res = mTabs.get(mCurrIndex);
                    mCurrIndex++;

                    if(mCurrIndex < mTabs.size()) {

                        if (mTabs.get(mCurrIndex).RenderAlpha < 255) {
                            mRenderLast = mTabs.get(mCurrIndex);
                            mCurrIndex++;
                        }
                    }

                    return res;
                }
                else if(mRenderLast != null && mCurrIndex == mTabs.size()) {

                    // Moves the index past size so that hasNext turns false after the held-back
                    // tab is returned.
                    mCurrIndex++;
                    return mRenderLast;
                }

                throw new NoSuchElementException();
            }


            @Override
            public void remove() {

            }
        };
    }
}
