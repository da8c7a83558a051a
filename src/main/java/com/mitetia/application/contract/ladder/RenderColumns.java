/*
 * Iterates a list of ladder columns, skipping hidden ones and holding back a column whose render
 * alpha is below 255 so it is returned after all the others. The held column sits in mRenderLast,
 * and hasNext treats the index equal to the list size as one extra slot for it.
 */
package com.mitetia.application.contract.ladder;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Collection containing the Render Columns for iterating.
 */
public class RenderColumns implements Iterable<LadderColumn>
{
    /**
     * Held by reference, and visibility and alpha are read as iteration proceeds, so changes made
     * mid-iteration affect what is returned.
     */
    private final List<LadderColumn> mLadderColumns;

    public RenderColumns(List<LadderColumn> ladderColumns)
    {
        mLadderColumns = ladderColumns;
    }

    @Override
    public Iterator<LadderColumn> iterator()
    {
        return new Iterator<LadderColumn>()
        {
            int mCurrIndex = 0;
            // Holds one deferred column at a time; a later fading column found by next takes the
            // slot.
            LadderColumn mRenderLast = null;

            {
                // Check if the first column is part of a fadeout
                if (mLadderColumns.size() > 0 && mLadderColumns.get(mCurrIndex).getRenderAlpha() < 255)
                {
                    mRenderLast = mLadderColumns.get(mCurrIndex);

                    // Advance to the next visible column
                    mCurrIndex++;
                    while (mCurrIndex < mLadderColumns.size() && !mLadderColumns.get(mCurrIndex).getVisible())
                        mCurrIndex++;
                }
            }

            @Override
            public boolean hasNext()
            {
                // The second clause lets the deferred column be returned once, since next bumps
                // the index past the size after yielding it. Example: A, then B with alpha 128,
                // then C, all visible, yield A, C and finally B.
                return mCurrIndex < mLadderColumns.size() || (mRenderLast != null && mCurrIndex == mLadderColumns.size());
            }

            @Override
            public LadderColumn next()
            {
                if (mCurrIndex < mLadderColumns.size())
                {
                    LadderColumn ret = mLadderColumns.get(mCurrIndex);
                    mCurrIndex++;

                    // Advance to the next visible column
                    while (mCurrIndex < mLadderColumns.size() && !mLadderColumns.get(mCurrIndex).getVisible())
                        mCurrIndex++;

                    // Check if the next column is part of a fadeout
                    if (mCurrIndex < mLadderColumns.size() && mLadderColumns.get(mCurrIndex).getRenderAlpha() < 255)
                    {
                        // The fading column is taken out of the normal sequence, and the index
                        // skips on to the next visible column.
                        mRenderLast = mLadderColumns.get(mCurrIndex);

                        mCurrIndex++;
                        while (mCurrIndex < mLadderColumns.size() && !mLadderColumns.get(mCurrIndex).getVisible())
                            mCurrIndex++;
                    }
                    return ret;
                }

                if (mRenderLast != null && mCurrIndex == mLadderColumns.size())
                {
                    mCurrIndex++;
                    return mRenderLast;
                }

                // Reached once the list and any deferred column are exhausted.
                throw new NoSuchElementException();
            }

            // Does nothing, so removal through this iterator leaves the list unchanged.
            @Override
            public void remove()
            {
                // Unused
            }
        };
    }
}
