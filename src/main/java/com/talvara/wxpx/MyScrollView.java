/*
 * Passes every touch event that reaches its own onTouchEvent to an optional GestureDetector first,
 * then scrolls as usual, so whoever owns the detector sees flings made over the scroll view.
 */
package com.talvara.wxpx;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * The home screen's scroll view: the touches it handles itself also feed the app grid's gesture
 * detector, so a sideways fling turns the grid's page.
 */
public class MyScrollView extends ScrollView {
    private GestureDetector gestureDetector;

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGestureDetector(GestureDetector detector) {
        gestureDetector = detector;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (gestureDetector != null)
            gestureDetector.onTouchEvent(ev);
        // The detector's return value is ignored, so normal scrolling still happens and still
        // decides the result.
        return super.onTouchEvent(ev);
    }
}
