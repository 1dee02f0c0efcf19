/*
 * Removes the radio mark by setting an empty StateListDrawable as the button drawable, and uses a
 * state-list background that shows segment_bg_press while checked or pressed and segment_bg_normal
 * otherwise.
 */
package com.talvara.wxpx;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.widget.RadioButton;

/**
 * A column button of the list screens' RadioGroup: a segment without a radio mark, pressed-looking
 * while checked or pressed.
 */
public class SegmentedControlButton extends RadioButton {
    public SegmentedControlButton(Context context) {
        super(context);
        setButtonDrawable(new StateListDrawable());
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[] { android.R.attr.state_checked },
                context.getResources().getDrawable(R.drawable.segment_bg_press));
        bg.addState(new int[] { android.R.attr.state_pressed },
                context.getResources().getDrawable(R.drawable.segment_bg_press));
        // The empty state set matches every state, so it must come last: StateListDrawable uses
        // the first entry that matches.
        bg.addState(new int[0], context.getResources().getDrawable(R.drawable.segment_bg_normal));
        setBackgroundDrawable(bg);
        // Padding in raw pixels, on the left and right only.
        setPadding(20, 0, 20, 0);
    }
}
