/*
 * Turns every fling into a single left or right key step, so the gallery moves exactly one item in
 * the direction of the fling, whatever its speed.
 */
package com.talvara.wxpx;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * The rotation gallery of layout gallery: a fling moves one picture, not several.
 */
public class SlideOnePageGallery extends Gallery {
    public SlideOnePageGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A finger moving right brings in the item on the left; both velocities are ignored.
        boolean toLeft = e2.getX() > e1.getX();
        onKeyDown(toLeft ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
        return true;
    }
}
