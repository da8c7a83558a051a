package com.mitetia.application.contract.ladder;

/**
 * Represents the individual column of cells in a price ladder.
 */
public class LadderColumn {

    /** The unique identifier for this column. */
    public final LadderColumnId ColumnId;


    /** The width weight of this column. */
    private int mWidthWeight;

    /** The screen width of this ladder column. */
    private int mWidth;

    /** Whether this ladder column is visible. */
    private boolean mVisible = true;

    /** The position of this ladder column. */
    private int mPosition = 0;

    /** The position offset of this ladder column. */
    private int mPositionOffset = 0;

    /**
     * Starts at 255 until a renderer sets it.
     */
    private int mRenderAlpha = 255;

    /**
     * Creates a new ladder column.
     * @param columnId        The unique ladder column identifier.
     * @param widthWeight   The weight to use to compute the final width of this ladder column.
     */
    public LadderColumn( LadderColumnId columnId, int widthWeight ) {
        // The width weight is a relative share. The screen width is set separately through
        // setWidth.
        ColumnId = columnId;
        mWidthWeight = widthWeight;
    }


    /** Gets the width weight of this column. */
    public int getWidthWeight() {
        return mWidthWeight;
    }

    /** Sets the width weight of this column. */
    public void setWidthWeight( int weight ) {
        mWidthWeight = weight;
    }

    /** Gets the screen width of this ladder column. */
    public int getWidth() {
        return mWidth;
    }

    /** Sets the screen width of this ladder column. */
    public void setWidth( int width ) {
        mWidth = width;
    }

    /** Gets whether this ladder column is visible. */
    public boolean getVisible() {
        return mVisible;
    }

    /** Sets whether this ladder column is visible. */
    public void setVisible( boolean visible ) {
        mVisible = visible;
    }

    /** Gets the position of this ladder column. */
    public int getPosition() {
        return mPosition;
    }

    /** Sets the position of this ladder column. */
    public void setPosition( int position ) {
        mPosition = position;
    }

    /** Gets the position offset of this ladder column. */
    public int getPositionOffset() {
        return mPositionOffset;
    }

    /** Sets the position offset of this ladder column. */
    public void setPositionOffset( int offset ) {
        mPositionOffset = offset;
    }

    /** Gets the render alpha for this ladder column. */
    public int getRenderAlpha() {
        return mRenderAlpha;
    }

    /** Sets the render alpha for this ladder column. */
    public void setRenderAlpha( final int alpha ) {
        mRenderAlpha = alpha;
    }

    /** Gets the description for this ladder column. */
    @Override
    public String toString() {
        // Hidden columns show a "*" before the width, for example "[*120]" instead of "[120]".
        if( mVisible ) {
            return ColumnId.getDescription() + " [" + mWidth + "]";
        } else {
            return ColumnId.getDescription() + " [*" + mWidth + "]";
        }
    }

}
