/*
 * A list view whose measured height is always the sum of its rows' heights, whatever height its
 * parent offers.
 */
package com.talvara.wxpx;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The options list of layout vote, inside a scroll view: it takes the height of all its rows.
 */
public class VoteListview extends ListView {
    public VoteListview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MAX_VALUE >> 2 is the largest size a MeasureSpec's 30 size bits can hold. With AT_MOST,
        // ListView adds up the height of every row instead of clipping to the parent.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
