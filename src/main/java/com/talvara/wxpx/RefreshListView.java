/*
 * Keeps the header hidden with a negative top padding equal to its measured height and shows it by
 * raising that padding as the finger moves down. Touch events drive the DONE, PULL, RELEASE and
 * REFRESHING states, and setState changes the arrow, the spinner, the tip text and the padding
 * together. REFRESHING stays until a caller invokes onRefreshComplete.
 */
package com.talvara.wxpx;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A list with a pull-down header (layout refreshhead): pulling the first row down past the
 * header's height and letting go asks the listener to refresh; onRefreshComplete hides the
 * header again.
 */
public class RefreshListView extends ListView {
    public interface OnRefreshListener {
        void onRefresh();
    }

    /**
     * While REFRESHING, move events change nothing, so a second pull cannot start.
     */
    private static final int DONE = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;

    private final LinearLayout header;
    private final ImageView arrow;
    private final ProgressBar progress;
    private final TextView tips;
    private final TextView lastUpdated;
    private int headHeight;
    private int state = DONE;
    /**
     * Y of the touch where the pull began, or -1 while no pull is being tracked.
     */
    private float startY = -1;
    private OnRefreshListener listener;

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.refreshhead, null);
        arrow = (ImageView) header.findViewById(R.id.head_arrowImageView);
        progress = (ProgressBar) header.findViewById(R.id.head_progressBar);
        tips = (TextView) header.findViewById(R.id.head_tipsTextView);
        lastUpdated = (TextView) header.findViewById(R.id.head_lastUpdatedTextView);
        // Measured while still unattached, with unspecified specs, so its natural height is known
        // before the first layout.
        header.measure(0, 0);
        headHeight = Math.max(header.getMeasuredHeight(), 1);
        header.setPadding(0, -headHeight, 0, 0);
        // Not selectable, so the header cannot be clicked or selected like a row.
        addHeaderView(header, null, false);
    }

    public void setonRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // A pull can begin only while the first row is visible; otherwise -1 leaves the
            // gesture to normal scrolling.
            startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
            break;
        case MotionEvent.ACTION_MOVE:
            // Starts tracking a drag that began lower down once the list reaches its top.
            if (startY < 0 && getFirstVisiblePosition() == 0)
                startY = ev.getY();
            if (startY >= 0 && state != REFRESHING) {
                // Halved so the header follows at half the finger's speed. Example: headHeight 60
                // and a drag of 150 px give pulled 75, so the state is RELEASE and the top padding
                // is 15.
                int pulled = (int) ((ev.getY() - startY) / 2);
                // A drag back up or no movement leaves the state and padding as they were.
                if (pulled > 0) {
                    setState(pulled >= headHeight ? RELEASE : PULL);
                    header.setPadding(0, pulled - headHeight, 0, 0);
                }
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Only a pull past the header's height refreshes; a shorter one closes the header
            // again.
            if (state == RELEASE) {
                setState(REFRESHING);
                if (listener != null)
                    listener.onRefresh();
            } else if (state == PULL) {
                setState(DONE);
            }
            startY = -1;
            break;
        }
        // Always passed on, so the list also scrolls during a pull.
        return super.onTouchEvent(ev);
    }

    public void onRefreshComplete() {
        setState(DONE);
        // Stamps the time the refresh finished, not the time it was asked for.
        lastUpdated.setText(DateFormat.format("yyyy-MM-dd kk:mm", System.currentTimeMillis()));
    }

    private void setState(int newState) {
        state = newState;
        arrow.setVisibility(newState == PULL || newState == RELEASE ? View.VISIBLE : View.GONE);
        progress.setVisibility(newState == REFRESHING ? View.VISIBLE : View.GONE);
        // The arrow turns half a circle once letting go would refresh.
        arrow.setRotation(newState == RELEASE ? 180 : 0);
        if (newState == PULL)
            tips.setText(R.string.pull_to_refresh_pull_label);
        else if (newState == RELEASE)
            tips.setText(R.string.pull_to_refresh_release_label);
        else if (newState == REFRESHING)
            tips.setText(R.string.pull_to_refresh_refreshing_label);
        // REFRESHING opens the header fully and DONE hides it; PULL and RELEASE keep whatever
        // padding the move handler set.
        header.setPadding(0, newState == REFRESHING ? 0 : newState == DONE ? -headHeight : header.getPaddingTop(), 0, 0);
    }
}
