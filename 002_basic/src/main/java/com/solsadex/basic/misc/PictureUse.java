/*
 * Lists picture uses, each with a maximum width and height. FULL has negative bounds, so
 * isOriginalSize reports that no size limit applies.
 */
package com.solsadex.basic.misc;

/** Kind of use for pictures and their maximum size.
 */
public enum PictureUse
{
    FULL        (-1  , -1),
    XXLARGE     (4360, 4360),
    XLARGE      (2180, 2180),
    LARGE       (600 , 600),
    MEDIUM      (350 , 350),
    SMALL       (200 , 50),
    THUMBNAIL   (100 , 40),
    CELL_LIST   ( 50 , 16);

    private final int maxWidth;
    private final int maxHeight;

    private PictureUse(final int maxWidth, final int maxHeight)
    {
        this.maxWidth  = maxWidth;
        this.maxHeight = maxHeight;
    }

    /**
     * True when either bound is zero or negative; among the listed constants only FULL qualifies.
     */
    public boolean isOriginalSize()
    {
        return maxHeight <= 0 || maxWidth <= 0;
    }

    public int getMaxWidth()
    {
        return maxWidth;
    }

    public int getMaxHeight()
    {
        return maxHeight;
    }
}
