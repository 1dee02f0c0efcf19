/*
 * After every horizontal scroll, compares the scroll offset with the width of the first child and
 * tells the listener whether the view is at the right end, at the left end or between them.
 */
package com.talvara.wxpx;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * The column bar's scroll view: tells its listener whether it stands at the left end, the right
 * end or between them.
 */
public class BorderHorizontalScrollView extends HorizontalScrollView {
    public interface OnBorderListener {
        void onLeft();

        void onRight();

        void onMiddle();
    }

    private OnBorderListener listener;

    public BorderHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBorderListener(OnBorderListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener == null || getChildCount() == 0)
            return;
        // Right is tested first, so a child no wider than the view reports onRight even at l == 0.
        // Example: view 300 wide, child 800, l 500 gives 800 >= 800, so onRight.
        if (l + getWidth() >= getChildAt(0).getMeasuredWidth())
            listener.onRight();
        else if (l == 0)
            listener.onLeft();
        else
            listener.onMiddle();
    }
}
