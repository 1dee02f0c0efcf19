// Stand-in for Vitamio's MediaController (not served by any registry): a plain stand-in that
// holds its player and anchor; show() does nothing visible.
package io.vov.vitamio.widget;

import android.content.Context;
import android.view.View;

public class MediaController {
    public interface MediaPlayerControl {
        void start();

        void pause();

        long getDuration();

        long getCurrentPosition();

        void seekTo(long pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();
    }

    private MediaPlayerControl player;
    private View anchor;
    private boolean enabled;

    public MediaController(Context context) {
    }

    public void setAnchorView(View view) {
        anchor = view;
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void show() {
    }
}
