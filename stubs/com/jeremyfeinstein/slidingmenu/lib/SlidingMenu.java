// Stand-in for the SlidingMenu UI library (not served by any registry): a small working
// replacement. attachToActivity puts this view beside the window's content, setMenu fills it
// with the menu layout, showSecondaryMenu shows the menu over the content and showContent hides it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_WINDOW = 0;

    public SlidingMenu(Context context) {
        super(context);
        setVisibility(GONE);
    }

    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int mode) {
    }

    public void setShadowWidthRes(int resId) {
    }

    public void setFadeDegree(float degree) {
    }

    /** The content stays visible this many pixels beside the open menu. */
    public void setBehindOffset(int offset) {
        setPadding(0, 0, offset, 0);
    }

    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutId) {
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutId, this, true);
    }

    public void showSecondaryMenu() {
        setVisibility(VISIBLE);
        bringToFront();
    }

    public void showContent() {
        setVisibility(GONE);
    }
}
