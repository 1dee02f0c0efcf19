// Stand-in for Vitamio's VideoView (not served by any registry): a plain stand-in for the player
// that lets VideoScreenActivity run. It keeps the path, the play state and the position, and
// reports itself prepared when asked to start.
package io.vov.vitamio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import io.vov.vitamio.MediaPlayer;

public class VideoView extends View {
    private String path;
    private boolean playing;
    private long position;
    private MediaPlayer.OnPreparedListener preparedListener;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoPath(String path) {
        this.path = path;
    }


    public void setMediaController(MediaController controller) {
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void start() {
        if (!playing && path != null && preparedListener != null)
            preparedListener.onPrepared(new MediaPlayer());
        playing = path != null;
    }

    public void pause() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void seekTo(long pos) {
        position = pos;
    }

    public long getCurrentPosition() {
        return position;
    }

    public long getDuration() {
        return -1;
    }

    public int getBufferPercentage() {
        return 0;
    }
}
