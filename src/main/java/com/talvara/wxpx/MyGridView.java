/*
 * Gives the grid an AT_MOST height large enough to hold all its rows, so it lays out every row
 * instead of scrolling inside its parent.
 */
package com.talvara.wxpx;

import android.content.Context;
import android.widget.GridView;

/**
 * A page of the home screen's app grid, inside a scroll view: it shows all its rows.
 */
public class MyGridView extends GridView {
    public MyGridView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shifted right by 2 because the top two bits of a MeasureSpec hold the mode, so the size
        // must fit in the remaining bits.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
